package com.bellalix.data;

public abstract class MyRunnable implements Runnable
{
	/**
	 * Subclasses are expected to check this flag in run and return once it turns false. Volatile,
	 * as stopRunning is called from another thread.
	 */
	protected volatile boolean running = true;

	@Override
	public void run()
	{

	}

	public void stopRunning()
	{
		running = false;
	}

}
