/*
 * Stand-in for the cocos2d-x user plugin's entry point, which no registry serves: just the method
 * that the hooks' pointcut matches. The engine hands a login or logout result on here.
 */
package org.cocos2dx.plugin;

public class UserWrapper {

	/**
	 * Empty here, so the result goes no further than this call.
	 */
	public static void onActionResult(Object adapter, int resultCode, String message) {
	}
}
