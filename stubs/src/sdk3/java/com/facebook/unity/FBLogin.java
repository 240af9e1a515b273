/*
 * Stand-in for Facebook's Unity plugin login class, which no registry serves: just the method that
 * the hooks' pointcut matches. The plugin finishes a login with the session here.
 */
package com.facebook.unity;

import com.facebook.Session;

public class FBLogin {

	/**
	 * Empty here: the session is ignored and no login is finished.
	 */
	public static void finalizeLogin(Session session, String callbackId) {
	}
}
