/*
 * Feeds AspectJ advice on Facebook SDK 3.x, cocos2d-x plugin and Unity plugin entry points into
 * the static tracker FacebookUtils_v3. Login start is flagged when the LoginButton is clicked,
 * when a Unity login is finalized with an open session, or when the cocos2d-x plugin reports
 * success; the login itself is reported later, when the "me" graph response arrives. Each graph
 * request is registered before executeAsync runs and resolved after its callback completes. Share
 * and app-request flags set before a dialog opens are read when its result comes back.
 */
package com.dalrodex.facebook;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.dalrodex.utils.L;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class FacebookLoggerAspect_v3x {
	
    private static final String TAG = FacebookLoggerAspect_v3x.class.getSimpleName();
	
    /**
     * Matched against the resultCode argument of UserWrapper.onActionResult.
     */
    private static final int ACTION_RET_LOGIN_SUCCEED = 0;     // login succeeded
    private static final int ACTION_RET_LOGIN_FAILED  = 1;     // login failed
    private static final int ACTION_RET_LOGOUT_SUCCEED  = 2;     // logout succeeded
	 
	
	// login result reported through the cocos2dx user plugin
	@Around("execution(* org.cocos2dx.plugin.UserWrapper.onActionResult(..)) && args(.., resultCode, message)")
	public void adviceFinishLogin(ProceedingJoinPoint pjp, int resultCode, String message) throws Throwable
   	{
		// The plugin's own handling runs first and tracking follows; result codes other than
		// success and failure, logout included, are not tracked here.
		pjp.proceed();		
	    switch (resultCode)
	    {
	        case ACTION_RET_LOGIN_SUCCEED:
	        	// Success only marks the login as started; the success report with the user id is
	        	// sent when the "me" graph response completes.
	        	FacebookUtils_v3.setLoginStarted();
	            break;
	        case ACTION_RET_LOGIN_FAILED:
	    		// A failure goes straight to FacebookUtils with an "UNKNOWN" user id, without
	    		// checking or clearing the started flag.
	    		FacebookUtils.trackLoginFinished(FacebookUtils.OperationResult.Failed, "UNKNOWN");
	    		
	            break;	       
		}
   	}	
	
	// used in case user called login using LoginButton
	@Around("execution(void com.facebook.widget.LoginButton.LoginClickListener.onClick(..)) && args(..)")
	public void adviceExplicitLoginStart(ProceedingJoinPoint pjp) throws Throwable
   	{
		// The flags are set before proceeding so they are already in place when the click handler
		// begins the login.
		FacebookUtils_v3.setExplicitLogin();
		FacebookUtils_v3.setLoginStarted();
		
		pjp.proceed();
   	}
	
	// used in case user called login using FB unity class
	@Around("execution(void com.facebook.unity.FBLogin.finalizeLogin(..)) && args(session, ..)")
	public void adviceExplicitLoginStart(ProceedingJoinPoint pjp,Session session) throws Throwable
   	{
		Log.i(TAG, "adviceExplicitLoginStart");
		// Only a session that is already open and has a non-empty access token counts as a started
		// login.
		if (session.isOpened() && session.getAccessToken() != null && !session.getAccessToken().equals(""))
		{
			FacebookUtils_v3.setExplicitLogin();
			FacebookUtils_v3.setLoginStarted();
		}
		pjp.proceed(); 

	}
	
	/**
	 * A call() pointcut, so this fires at every woven call site before the tokens are cleared.
	 */
	@Before("(call(void com.facebook.Session.closeAndClearTokenInformation()))")
	public void adviceLogoutClearTokens (){
		FacebookUtils_v3.trackLogout();
	}

	@Before("execution(* com.facebook.widget.FacebookDialog.present())")
	public void adviceShareStart()   {
		// Sets the flag that makes the later dialog activity result count as a share rather than
		// an app invite.
		FacebookUtils_v3.trackStartExplicitShare();
	}	
	
	@Around("execution(* com.facebook.UiLifecycleHelper.handleFacebookDialogActivityResult(..)) && args(requestCode, resultCode, data, ..)")
	public boolean adviceShareFinished(ProceedingJoinPoint pjp, int requestCode, int resultCode, Intent data) throws Throwable
	{
		L.i("adviceShareFinished");

		// The original return value is passed back unchanged; if proceed throws, no result is
		// tracked.
		Boolean success =  (Boolean) pjp.proceed();
		FacebookUtils_v3.trackHandleActivityResultFinished(data);
		return success;
	}
	
	// remembers the graph request before it is executed
	@Around("execution(* com.facebook.Request.executeAsync())")
	public RequestAsyncTask adviceGraphRequestExecute(ProceedingJoinPoint pjp) throws Throwable
	{
		// getThis() is the Request being executed. It is registered before proceeding, so its path
		// is in the map when the callback fires and a data parameter can be added before sending.
		FacebookUtils_v3.startGraphRequest((Request)pjp.getThis());
		L.i("adviceGraphRequestExecute");	
		
		return (RequestAsyncTask)pjp.proceed();		
	}	
	
	/**
	 *  Tracks the result of a graph request once its callback has completed,
	 *  using the reason remembered on executeAsync().
	 */
	@Around("execution(void com.facebook.Request.Callback.onCompleted(com.facebook.Response)) && args(response)")
	public void adviceOnCallback(ProceedingJoinPoint pjp, Response response) throws Throwable
	{
		L.i("adviceOnCallback");
		pjp.proceed();
		// Runs after the app's own callback; finishGraphRequest reports only paths that
		// startGraphRequest stored.
		FacebookUtils_v3.finishGraphRequest(response);
	}	
	
	//used in cocos2dx (native)
	@Before("execution(* org.cocos2dx.plugin.ShareFacebook.appRequest(org.json.JSONObject))")
	public void adviceOnAppRequest_cocos() {	
		L.i("adviceOnAppRequest");
		// Without this flag, trackAppInviteFinished(Bundle, FacebookException) returns without
		// reporting.
		FacebookUtils_v3.trackStartsAppRequest();
	}	
	
	// web dialog completion
	@Around("execution(void com.facebook.widget.WebDialog.OnCompleteListener.onComplete(android.os.Bundle, com.facebook.FacebookException)) && args(values, error)")
	public void adviceOnCompleteWebDialog(ProceedingJoinPoint pjp, Bundle values, FacebookException error) throws Throwable 
	{
		pjp.proceed();
		// Reports the web dialog outcome after the listener has run.
		FacebookUtils_v3.trackAppInviteFinished(values, error);
	}
	
	//used for unity
	@Before("execution(* com.facebook.unity.FB.AppRequest(java.lang.String))")
	public void adviceOnAppRequest_unity() {	
		L.i("adviceOnAppRequest");
		FacebookUtils_v3.trackStartsAppRequest();
	}
	
}
