/*
 * Stand-in for the cocos2d-x Facebook share plugin, which no registry serves: just the method that
 * the hooks' pointcut matches. The engine starts an app request dialog here.
 */
package org.cocos2dx.plugin;

import org.json.JSONObject;

public class ShareFacebook {

	/**
	 * Empty here: info is ignored and no dialog opens.
	 */
	public void appRequest(JSONObject info) {
	}
}
