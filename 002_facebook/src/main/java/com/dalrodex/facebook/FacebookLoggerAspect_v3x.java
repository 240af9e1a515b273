/*
 * Intercepts Facebook SDK v3 calls and cocos2d-x and Unity plugin calls with AspectJ advice, and
 * forwards login, logout, share, app-request and Graph request events to FacebookUtils_v3, which
 * holds the shared flags. Start points record before the wrapped code runs, and completion points
 * proceed first so the outcome is known. The Graph pair depends on this order: executeAsync
 * registers the request path before sending, and the callback hook reports and removes that path
 * afterwards.
 */
package com.dalrodex.facebook;

import android.content.Intent;
import android.os.Bundle;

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

	private static final String TAG = FacebookLoggerAspect_v3x.class
			.getSimpleName();

	private static final int ACTION_RET_LOGIN_SUCCEED = 0;
	private static final int ACTION_RET_LOGIN_FAILED = 1;
	private static final int ACTION_RET_LOGOUT_SUCCEED = 2;

	@Around("execution(* org.cocos2dx.plugin.UserWrapper.onActionResult(..)) && args(.., resultCode, message)")
	public void adviceFinishLogin(ProceedingJoinPoint pjp, int resultCode,
			String message) throws Throwable {

		pjp.proceed();

		// Code 0 only marks login as started; the success itself is reported later from the "me"
		// Graph response. Code 1 reports a failure with an unknown user id, and code 2 (logout)
		// falls to default.
		switch (resultCode) {
		case ACTION_RET_LOGIN_SUCCEED:
			FacebookUtils_v3.setLoginStarted();
			break;
		case ACTION_RET_LOGIN_FAILED:
			FacebookUtils.trackLoginFinished(FacebookUtils.OperationResult.Failed, "UNKNOWN");
			break;
		default:
			break;

		}
	}

	@Around("execution(void com.facebook.widget.LoginButton.LoginClickListener.onClick(..)) && args(..)")
	public void adviceExplicitLoginStart(ProceedingJoinPoint pjp)
			throws Throwable {

		// Set before the click handler runs, so any login it triggers already counts as explicit.
		FacebookUtils_v3.setExplicitLogin();
		pjp.proceed();
	}

	@Around("execution(void com.facebook.unity.FBLogin.finalizeLogin(..)) && args(session, ..)")
	public void adviceExplicitLoginStart(ProceedingJoinPoint pjp,
			Session session) throws Throwable {

		// Only an open session with a non-empty token counts as an explicit login, checked before
		// finalizeLogin proceeds.
		if (session.isOpened() && session.getAccessToken() != null
				&& !session.getAccessToken().equals("")) {
			FacebookUtils_v3.setExplicitLogin();
		}

		pjp.proceed();
	}

	@Before("(call(void com.facebook.Session.closeAndClearTokenInformation()))")
	public void adviceLogoutClearTokens() {

		// A call pointcut, woven at each call site, so logout is tracked before the tokens are
		// cleared.
		FacebookUtils_v3.trackLogout();
	}

	@Before("execution(* com.facebook.widget.FacebookDialog.present())")
	public void adviceShareStart() {
		// Raises the dialog-share flag so the later activity result goes to share tracking rather
		// than invite tracking.
		FacebookUtils_v3.trackStartExplicitShare();
	}

	/**
	 * The wrapped result is returned unchanged.
	 */
	@Around("execution(* com.facebook.UiLifecycleHelper.handleFacebookDialogActivityResult(..)) && args(requestCode, resultCode, data, ..)")
	public boolean adviceShareFinished(ProceedingJoinPoint pjp,
			int requestCode, int resultCode, Intent data) throws Throwable {

		L.i("adviceShareFinished");
		Boolean result = (Boolean) pjp.proceed();
		FacebookUtils_v3.trackHandleActivityResultFinished(data);

		return result;
	}

	@Around("execution(* com.facebook.Request.executeAsync())")
	public RequestAsyncTask adviceGraphRequestExecute(ProceedingJoinPoint pjp)
			throws Throwable {
		// Must run before proceed so the path is registered and any "data" tag added before the
		// request is sent.
		FacebookUtils_v3.startGraphRequest((Request) pjp.getThis());

		L.i("adviceGraphRequestExecute");

		return (RequestAsyncTask) pjp.proceed();
	}

	@Around("execution(void com.facebook.Request.Callback.onCompleted(com.facebook.Response)) && args(response)")
	public void adviceOnCallback(ProceedingJoinPoint pjp, Response response)
			throws Throwable {

		L.i("adviceOnCallback");

		pjp.proceed();

		// Runs after the app callback and reports the event registered by the executeAsync advice.
		FacebookUtils_v3.finishGraphRequest(response);
	}

	@Before("execution(* org.cocos2dx.plugin.ShareFacebook.appRequest(org.json.JSONObject))")
	public void adviceOnAppRequest_cocos() {
		L.i("adviceOnAppRequest");

		FacebookUtils_v3.trackStartsAppRequest();
	}

	@Around("execution(void com.facebook.widget.WebDialog.OnCompleteListener.onComplete(android.os.Bundle, com.facebook.FacebookException)) && args(values, error)")
	public void adviceOnCompleteWebDialog(ProceedingJoinPoint pjp,
			Bundle values, FacebookException error) throws Throwable {

		pjp.proceed();

		FacebookUtils_v3.trackAppInviteFinished(values, error);
	}

	@Before("execution(* com.facebook.unity.FB.AppRequest(java.lang.String))")
	public void adviceOnAppRequest_unity() {
		L.i("adviceOnAppRequest");

		FacebookUtils_v3.trackStartsAppRequest();
	}

}
