package com.bellalix.data;

import android.content.Context;
import android.widget.Toast;

/**
 * A toast for debugging only; off in the app.
 */
public class DebugToast {

	/**
	 * A compile-time constant; while it is false the toast branch below never runs.
	 */
	public static final boolean ENABLED = false;

	public static void makeText(Context context, String text, int duration) {
		if (ENABLED) {
			Toast.makeText(context, text, duration).show();
		}
	}
}
