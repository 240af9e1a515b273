/*
 * A static holder whose getApplicationContext returns null until setApplicationContext has run.
 */
package com.dalrodex.utils;

import android.content.Context;

/**
 * Holds the application context that the app hands in once at start.
 */
public class AppContextHolder {

	private static Context sApplicationContext;

	public static void setApplicationContext(Context context) {
		// Storing the application context instead of the context passed in avoids keeping an
		// Activity alive.
		sApplicationContext = context.getApplicationContext();
	}

	public static Context getApplicationContext() {
		return sApplicationContext;
	}
}
