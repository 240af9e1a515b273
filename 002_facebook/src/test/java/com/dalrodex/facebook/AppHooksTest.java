/*
 * Checks that logins, logouts, dialog results and app requests coming through the Facebook SDK,
 * the cocos2d-x plugin classes and the com.facebook.unity classes lead to the expected PubkitLog
 * reports. It relies on FacebookV3TestCase, whose execute sends Graph requests to the local
 * server, so a login is reported with the user that server assigns to the token. SDK objects that
 * cannot be built normally here are reached by reflection, and the exceptions they throw along the
 * way are caught.
 */
package com.dalrodex.facebook;

import static com.dalrodex.stubs.PubkitLog.reports;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.unity.FB;
import com.facebook.unity.FBLogin;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.facebook.widget.WebDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.cocos2dx.plugin.ShareFacebook;
import org.cocos2dx.plugin.UserWrapper;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class AppHooksTest extends FacebookV3TestCase {

	/**
	 * These are the keys of a platform error result; putting UserCanceled under ERROR_TYPE makes a
	 * dialog result count as canceled.
	 */
	private static final String ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";
	private static final String ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";

	/** The SDK's R class is missing, so no LoginButton can be built: its click listener is reached directly. */
	static void clickLoginButton() throws Exception {
		// LoginClickListener is an inner class, so its constructor takes the enclosing
		// LoginButton, passed here as null. The exception that onClick then throws is ignored,
		// because the next me request is still expected to report an explicit login.
		Class<?> type = Class.forName(LoginButton.class.getName() + "$LoginClickListener");
		Constructor<?> listener = type.getDeclaredConstructor(LoginButton.class);
		Method onClick = type.getMethod("onClick", View.class);
		listener.setAccessible(true);
		onClick.setAccessible(true);
		try {
			onClick.invoke(listener.newInstance((Object) null), (Object) null);
		} catch (InvocationTargetException sdkNeedsTheButton) {
		}
	}

	@Test
	public void pluginLoginIsReportedWithTheUserOfMeAndFailureAtOnce() throws Exception {
		Session session = openSession("token-login");
		// Result code 2 before any login reports nothing. Code 0 followed by a me request reports
		// a login with the server's user for the token. A me request without a session gives
		// UNKNOWN as the user. Code 1 reports the failed login at once, without any request.
		UserWrapper.onActionResult(null, 2, "logout");
		execute(session, "me", null, HttpMethod.GET);
		UserWrapper.onActionResult(null, 0, "ok");
		execute(session, "me", null, HttpMethod.GET);
		UserWrapper.onActionResult(null, 0, "ok");
		execute(null, "me", null, HttpMethod.GET);
		UserWrapper.onActionResult(null, 1, "failed");

		assertEquals(Arrays.asList("logSocialLogin\ttrue\t" + server.userOf("token-login"),
				"logSocialLogin\ttrue\tUNKNOWN", "logSocialLoginFailed\ttrue"), reports());
	}

	@Test
	public void unityAndLoginButtonLoginsAreExplicit() throws Exception {
		Session session = openSession("token-unity");
		// finalizeLogin with a session that was never opened leaves no report, and the plugin
		// login after it still reports true. finalizeLogin with the open session, and the login
		// button click, are each followed by a login reported with false.
		FBLogin.finalizeLogin(new Session.Builder(RuntimeEnvironment.getApplication()).build(), "1");
		UserWrapper.onActionResult(null, 0, "ok");
		execute(session, "me", null, HttpMethod.GET);
		FBLogin.finalizeLogin(session, "2");
		execute(session, "me", null, HttpMethod.GET);
		clickLoginButton();
		execute(session, "me", null, HttpMethod.GET);

		String user = server.userOf("token-unity");
		assertEquals(Arrays.asList("logSocialLogin\ttrue\t" + user, "logSocialLogin\tfalse\t" + user,
				"logSocialLogin\tfalse\t" + user), reports());
	}

	@Test
	public void closingTheSessionIsALogout() throws Exception {
		// Opening the session reports nothing; clearing it yields exactly one logSocialLogout.
		openSession("token-logout").closeAndClearTokenInformation();

		assertEquals(Collections.singletonList("logSocialLogout"), reports());
	}

	@Test
	public void dialogResultsAreSharesAfterPresentAndInvitesOtherwise() throws Exception {
		// FacebookDialog's constructor is private, so it is called by reflection with a null
		// fragment, pending call and callback. present() may throw here, and that exception is
		// ignored.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		UiLifecycleHelper helper = new UiLifecycleHelper(activity, null);
		Constructor<FacebookDialog> dialog = FacebookDialog.class.getDeclaredConstructor(Activity.class,
				android.support.v4.app.Fragment.class, FacebookDialog.PendingCall.class,
				Class.forName(FacebookDialog.class.getName() + "$OnPresentCallback"));
		dialog.setAccessible(true);
		Intent error = new Intent().putExtra(ERROR_TYPE, "UserCanceled").putExtra(ERROR_DESCRIPTION, "closed");
		Bundle bridgeError = new Bundle();
		bridgeError.putString("error_description", "no app");
		Bundle bridgeArgs = new Bundle();
		bridgeArgs.putBundle("error", bridgeError);
		// Each round presents a dialog and then delivers one result with the same request code. An
		// empty intent counts as a share, while the UserCanceled error and a null intent count as
		// canceled shares.
		for (Intent result : new Intent[] { new Intent(), error, null }) {
			try {
				dialog.newInstance(activity, null, null, null).present();
			} catch (RuntimeException needsTheFacebookApp) {
			}
			helper.onActivityResult(64207, Activity.RESULT_OK, result);
		}
		// No dialog is presented before these two results, so they count as app requests. A plain
		// intent gives a sent request with UNKNOWN id, no recipients and -1, and bridge args
		// holding an error description give a failed request with that message.
		helper.onActivityResult(64207, Activity.RESULT_OK, new Intent());
		helper.onActivityResult(64207, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.platform.protocol.BRIDGE_ARGS", bridgeArgs));

		assertEquals(Arrays.asList("logSocialShare\ttrue", "logSocialShareCanceled\ttrue", "logSocialShareCanceled\ttrue",
				"logSocialRequestSent\tUNKNOWN\t\t-1", "logSocialRequestFailed\tUNKNOWN\tno app"), reports());
	}

	@Test
	public void webDialogAppRequestsAreReportedOnceStarted() throws Exception {
		// The body is empty, yet the expected reports follow calls to this listener's onComplete.
		WebDialog.OnCompleteListener app = new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
			}
		};
		Bundle values = new Bundle();
		values.putString("request", "55");
		// No app request has been started yet, so request 55 is not reported.
		app.onComplete(values, null);
		new ShareFacebook().appRequest(new JSONObject());
		// After ShareFacebook.appRequest, recipients under "to" are reported as [7, 8]. After
		// FB.AppRequest, the "to[0]" form gives [9], and the error gives a failed request with
		// UNKNOWN id and the exception message.
		values.putStringArrayList("to", new ArrayList<String>(Arrays.asList("7", "8")));
		app.onComplete(values, null);
		FB.AppRequest("{}");
		values.remove("to");
		values.putString("to[0]", "9");
		app.onComplete(values, null);
		FB.AppRequest("{}");
		app.onComplete(null, new FacebookException("denied"));

		assertEquals(Arrays.asList("logSocialRequestSent\t55\t[7, 8]\t-1", "logSocialRequestSent\t55\t[9]\t-1",
				"logSocialRequestFailed\tUNKNOWN\tdenied"), reports());
	}
}
