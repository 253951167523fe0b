/*
 * Runs a MyRunnable as a thread; stopThread clears its running flag without interrupting.
 */
package com.bellalix.data;

public class MyThread extends Thread
{
	protected MyRunnable runnableWithStopMethod;

	public MyThread(MyRunnable r)
	{
		super(r);
		runnableWithStopMethod = r;
	}

	public void stopThread()
	{
		runnableWithStopMethod.stopRunning();
	}

}
