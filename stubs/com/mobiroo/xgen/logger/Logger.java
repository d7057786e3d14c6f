/* Stand-in for the Mobiroo IAP SDK logger (not available here): writes through android.util.Log. */
package com.mobiroo.xgen.logger;

import android.util.Log;

public class Logger {
	private static final String TAG = "Logger";

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void info(String msg) {
		Log.i(TAG, msg);
	}

	public static void error(String msg) {
		Log.e(TAG, msg);
	}

	public static void verbose(String msg) {
		Log.v(TAG, msg);
	}
}
