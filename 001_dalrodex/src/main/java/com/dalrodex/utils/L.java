/*
 * Static wrappers that send messages to android.util.Log under the tag "dalrodex".
 */
package com.dalrodex.utils;

import android.util.Log;

/**
 * Logging over android.util.Log under one tag.
 */
public class L {

	private static final String TAG = "dalrodex";

	/**
	 * Reports whether DEBUG output is loggable for the tag; d, i and e log without checking it.
	 */
	public static boolean isEnabled() {
		return Log.isLoggable(TAG, Log.DEBUG);
	}

	public static void d(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
