/*
 * Stand-in for Facebook's Unity plugin entry class, which no registry serves: just the method that
 * the hooks' pointcut matches. Unity starts an app request dialog here.
 */
package com.facebook.unity;

public class FB {

	/**
	 * Empty here, so no dialog opens, unlike in the plugin.
	 */
	public static void AppRequest(String params) {
	}
}
