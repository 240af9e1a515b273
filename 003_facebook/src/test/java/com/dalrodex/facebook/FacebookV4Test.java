/*
 * Each test drives a public entry point of the Facebook SDK, such as login, a share or invite
 * dialog, ShareApi or a raw GraphRequest, and then compares the lines in the native log with
 * PubkitLog.reports(). setUp rebuilds the per-test state: a fresh activity, no current token, an
 * empty log and reset static fields in the hook classes. The Graph API server and the SDK's
 * initialization are created once and shared by every test in the JVM. Because of that, user ids
 * given to tokens carry over between tests.
 */
package com.dalrodex.facebook;

import static com.dalrodex.stubs.PubkitLog.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import com.dalrodex.stubs.GraphApiServer;
import com.dalrodex.stubs.PubkitLog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app on Facebook SDK 4.x: logs in, shares and runs Graph requests against the Graph API
 * stand-in, and reads what reached the native library.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookV4Test {

	/**
	 * Extras of a dialog's result intent; putting them in makes the SDK read that result as an
	 * error of this type and text.
	 */
	private static final String ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";
	private static final String ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";

	/**
	 * Static so that only one server, and one SDK initialization, serves every test instance that
	 * JUnit creates.
	 */
	private static GraphApiServer server;

	/**
	 * Holds every outcome that reaches appCallback: the result object, the string "cancel" or the
	 * exception, in the order they came.
	 */
	private final List<Object> results = new ArrayList<Object>();
	private final CallbackManager callbackManager = CallbackManager.Factory.create();
	private Activity activity;

	private final FacebookCallback<Object> appCallback = new FacebookCallback<Object>() {
		public void onSuccess(Object result) {
			results.add(result);
		}

		public void onCancel() {
			results.add("cancel");
		}

		public void onError(FacebookException error) {
			results.add(error);
		}
	};

	@Before
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void setUp() throws Exception {
		Application application = RuntimeEnvironment.getApplication();
		shadowOf(application).grantPermissions(Manifest.permission.INTERNET);
		shadowOf(application).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
		shadowOf(application.getPackageManager()).addActivityIfNotPresent(new ComponentName(application, FacebookActivity.class));
		// The application id is set before sdkInitialize, and both run only for the first test,
		// together with starting the server.
		if (server == null) {
			server = new GraphApiServer(System.getProperty("javax.net.ssl.trustStore"), "changeit");
			FacebookSdk.setApplicationId("1234");
			FacebookSdk.sdkInitialize(application);
		}
		// Points the SDK's requests at the local server's port; this is redone for every test, not
		// only the first.
		FacebookSdk.setFacebookDomain(System.getProperty("graph.domain") + ":" + server.getPort());
		// Clears any token a previous test left, so no test starts logged in.
		AccessToken.setCurrentAccessToken(null);
		activity = Robolectric.buildActivity(Activity.class).create().get();
		// Raw cast because appCallback takes Object while LoginManager wants a callback for
		// LoginResult; results are only stored, so any type works.
		LoginManager.getInstance().registerCallback(callbackManager, (FacebookCallback) appCallback);
		// Empties the log so that reports() holds only this test's lines.
		PubkitLog.clear();
		// Resets the static state of both hook classes. Final fields are skipped, every boolean
		// becomes false except sIsSilentLogin, which becomes true, and maps are emptied in place.
		// Other fields are left as they are. Every field is read and written with a null instance.
		for (Class<?> tracker : new Class<?>[] { FacebookUtils.class, FacebookUtils_v4.class }) {
			for (Field field : tracker.getDeclaredFields()) {
				field.setAccessible(true);
				if (Modifier.isFinal(field.getModifiers())) {
					continue;
				} else if (field.getType() == boolean.class) {
					field.set(null, field.getName().equals("sIsSilentLogin"));
				} else if (Map.class.isAssignableFrom(field.getType())) {
					((Map<?, ?>) field.get(null)).clear();
				}
			}
		}
	}

	private static AccessToken token(String token) {
		// The user id is "u-" plus the token, so token("token-login") logs in user
		// "u-token-login", which the login test expects. The second argument matches the
		// application id set in setUp.
		return new AccessToken(token, "1234", "u-" + token, null, null, AccessTokenSource.TEST_USER, null, null);
	}

	/** Runs the request as the app does, and waits until the app's callback has run. */
	private static GraphResponse execute(AccessToken token, String path, Bundle parameters, HttpMethod method)
			throws Exception {
		final List<GraphResponse> responses = new ArrayList<GraphResponse>();
		new GraphRequest(token, path, parameters, method, new GraphRequest.Callback() {
			@Override
			public void onCompleted(GraphResponse response) {
				responses.add(response);
			}
		}).executeAsync().get(10, TimeUnit.SECONDS);
		// The callback can be posted to the main looper, which Robolectric runs only when idled.
		// So this idles the looper up to 100 times, 10 ms apart, or about one second, until the
		// callback has stored its response.
		for (int i = 0; i < 100 && responses.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly one callback per request; none within the wait fails here.
		assertTrue(responses.size() == 1);
		return responses.get(0);
	}

	private void loginResult(int resultCode, Intent data) {
		// Login is started first so that the result delivered under 64206 is taken as the answer
		// to it.
		LoginManager.getInstance().logInWithReadPermissions(activity, Collections.singletonList("public_profile"));
		callbackManager.onActivityResult(64206, resultCode, data);
	}

	@Test
	public void loginResultsAreReportedAndTheLoginButtonMakesThemExplicit() throws Exception {
		// Canceled with no data: expected as "logSocialLoginCanceled\ttrue", and appCallback
		// stores "cancel".
		loginResult(Activity.RESULT_CANCELED, null);
		// OK with an empty intent holds no login result, so it is expected as a failure, still
		// flagged true.
		loginResult(Activity.RESULT_OK, new Intent());
		Class<?> clickListener = Class.forName("com.facebook.login.widget.LoginButton$LoginClickListener");
		Constructor<?> listener = clickListener.getDeclaredConstructor(com.facebook.login.widget.LoginButton.class);
		Method onClick = clickListener.getMethod("onClick", View.class);
		listener.setAccessible(true);
		onClick.setAccessible(true);
		// The listener is built with a null button, so the SDK's click handler throws, and that is
		// ignored. The hooks have seen the click by then: the next login's expected flag is false,
		// while the two before it were true.
		try {
			onClick.invoke(listener.newInstance((Object) null), (Object) null);
		} catch (InvocationTargetException sdkNeedsTheButton) {
		}
		// Builds a real LoginClient.Result through its private factory, with no request and
		// token("token-login"), and places it under the extra the SDK reads. The third login then
		// succeeds as "u-token-login".
		Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod(
				"createTokenResult", Class.forName("com.facebook.login.LoginClient$Request"), AccessToken.class);
		tokenResult.setAccessible(true);
		loginResult(Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result",
				(android.os.Parcelable) tokenResult.invoke(null, null, token("token-login"))));

		assertEquals(Arrays.asList("logSocialLoginCanceled\ttrue", "logSocialLoginFailed\ttrue",
				"logSocialLogin\tfalse\tu-token-login"), reports());
		// One cancel, one error and one LoginResult.
		assertEquals(3, results.size());
	}

	@Test
	public void logOutIsReported() throws Exception {
		// No token is set, yet the logout is still expected to be reported.
		LoginManager.getInstance().logOut();

		assertEquals(Collections.singletonList("logSocialLogout"), reports());
	}

	@Test
	public void dialogResultsAreSharesAfterShareDialogAndInvitesAfterAppInviteDialog() throws Exception {
		ShareLinkContent link = new ShareLinkContent.Builder().setContentUrl(Uri.parse("https://dalrodex.test/")).build();
		AppInviteContent invite = new AppInviteContent.Builder().setApplinkUrl("https://dalrodex.test/app").build();
		ShareDialog.show(activity, link);
		// OK with an empty intent counts as a completed share, flagged true because a dialog made
		// it.
		callbackManager.onActivityResult(64207, Activity.RESULT_OK, new Intent());
		ShareDialog.show(activity, link);
		// OK carrying the UserCanceled error type is expected as a canceled share, not as a
		// failure.
		callbackManager.onActivityResult(64207, Activity.RESULT_OK, new Intent().putExtra(ERROR_TYPE, "UserCanceled"));
		ShareDialog.show(activity, link);
		callbackManager.onActivityResult(64207, Activity.RESULT_CANCELED, null);
		// Registering the invite dialog on the same callback manager lets the results under 64213
		// reach it.
		new AppInviteDialog(activity).registerCallback(callbackManager,
				(FacebookCallback<AppInviteDialog.Result>) (FacebookCallback<?>) appCallback);
		AppInviteDialog.show(activity, invite);
		// A successful invite has no request id, recipients or stamp here, so it is expected as
		// UNKNOWN, an empty list and -1.
		callbackManager.onActivityResult(64213, Activity.RESULT_OK, new Intent());
		AppInviteDialog.show(activity, invite);
		// The ServiceError's description, "no app", becomes the text of the failed request.
		callbackManager.onActivityResult(64213, Activity.RESULT_OK,
				new Intent().putExtra(ERROR_TYPE, "ServiceError").putExtra(ERROR_DESCRIPTION, "no app"));

		assertEquals(Arrays.asList("logSocialShare\ttrue", "logSocialShareCanceled\ttrue", "logSocialShareCanceled\ttrue",
				"logSocialRequestSent\tUNKNOWN\t\t-1", "logSocialRequestFailed\tUNKNOWN\tno app"), reports());
	}

	@Test
	public void implicitSharesAreReportedWithoutTheDialogFlag() throws Exception {
		// No token is current, and this share is expected as a canceled one with the dialog flag
		// false.
		ShareApi.share(new ShareLinkContent.Builder().setContentUrl(Uri.parse("https://dalrodex.test/")).build(),
				(FacebookCallback<Sharer.Result>) (FacebookCallback<?>) appCallback);
		Bundle post = new Bundle();
		post.putString("message", "hello");
		// The server stores the post and returns its id: expected as a share with the flag false.
		// Without a token, the next call gets a 400 and is expected as canceled.
		execute(token("token-feed"), "me/feed", post, HttpMethod.POST);
		execute(null, "me/feed", post, HttpMethod.POST);

		assertEquals(Arrays.asList("logSocialShareCanceled\tfalse", "logSocialShare\tfalse",
				"logSocialShareCanceled\tfalse"), reports());
	}

	@Test
	public void graphRequestsAreReportedWithTheirIdsStampAndCount() throws Exception {
		Bundle score = new Bundle();
		score.putString("score", "1200");
		execute(token("token-from"), "me/scores", score, HttpMethod.POST);
		execute(null, "me/scores", score, HttpMethod.POST);
		// This first call with "token-to" makes the server create the friend's id and return it as
		// "id".
		String friendId = execute(token("token-to"), "me", null, HttpMethod.GET).getJSONObject().getString("id");
		Bundle parameters = new Bundle();
		ArrayList<String> ids = new ArrayList<String>();
		ArrayList<String> reported = new ArrayList<String>();
		// Ids 51 to 60 are added as null and then removed. The expected list ends "…, 50,
		// USER_LIST_TRANCATED_60]", while all 60 ids are sent.
		for (int i = 1; i <= 60; i++) {
			ids.add(String.valueOf(i));
			reported.add(i <= 50 ? String.valueOf(i) : null);
		}
		reported.removeAll(Collections.singleton(null));
		reported.add("USER_LIST_TRANCATED_60");
		parameters.putStringArrayList("ids", ids);
		// The path starts with the friend's id rather than "me", so the server stores the friend
		// as the recipient.
		GraphResponse sent = execute(token("token-from"), friendId + "/apprequests", parameters, HttpMethod.POST);
		String request = sent.getJSONObject().getString("request");
		String stamp = sent.getRequest().getParameters().getString("data");
		// With no token, the server's 400 error message becomes the failure text, with UNKNOWN in
		// place of a request id.
		execute(null, friendId + "/apprequests", new Bundle(), HttpMethod.POST);
		Bundle to = new Bundle();
		to.putString("to", friendId);
		// The recipient goes in "to" and no "ids" are sent, so the expected line has an empty
		// field between the request id and the stamp.
		GraphResponse sentTo = execute(token("token-from"), "me/apprequests", to, HttpMethod.POST);
		// The friend now receives both requests sent above, so two are expected as found.
		execute(token("token-to"), "me/apprequests", null, HttpMethod.GET);
		// Without a token the lookup fails, which is expected as a count of -1.
		execute(null, "me/apprequests", null, HttpMethod.GET);
		// The details name the sender, the id the server gave "token-from".
		execute(token("token-to"), request + "_" + friendId, null, HttpMethod.GET);

		assertEquals(Arrays.asList("logSocialSubmitScore\t1200", "logSocialSubmitScoreFailed",
				"logSocialRequestSent\t" + request + "\t" + reported + "\t" + stamp,
				"logSocialRequestFailed\tUNKNOWN\tAn active access token must be used to query information about the current user.",
				"logSocialRequestSent\t" + sentTo.getJSONObject().getString("request") + "\t\t"
						+ sentTo.getRequest().getParameters().getString("data"),
				"logSocialRequestsFound\t2", "logSocialRequestsFound\t-1",
				"logSocialRequestDetails\t" + request + "_" + friendId + "\t" + server.userOf("token-from") + "\t-1"),
				reports());
	}
}
