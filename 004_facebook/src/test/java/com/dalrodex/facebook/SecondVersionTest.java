/*
 * Covers two cases where these hooks report otherwise than in 002_facebook. A login started by the
 * Unity plugin or by the login button is reported by the next "me" request. An error that has no
 * description is reported with UNKNOWN as its text.
 */
package com.dalrodex.facebook;

import static com.dalrodex.stubs.PubkitLog.reports;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Session;
import com.facebook.UiLifecycleHelper;
import com.facebook.unity.FB;
import com.facebook.unity.FBLogin;
import com.facebook.widget.WebDialog;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Where this version of the hooks behaves otherwise than 002_facebook's. */
public class SecondVersionTest extends FacebookV3TestCase {

	@Test
	public void unityLoginAndLoginButtonStartTheLoginThatMeReports() throws Exception {
		Session session = openSession("token-explicit");
		// The stubbed finalizeLogin does nothing, so the line that follows comes only from the
		// hooks and the next "me" call.
		FBLogin.finalizeLogin(session, "1");
		execute(session, "me", null, HttpMethod.GET);
		AppHooksTest.clickLoginButton();
		execute(session, "me", null, HttpMethod.GET);
		// A second "me" after the button's login adds no line; only two logins are expected.
		execute(session, "me", null, HttpMethod.GET);

		String user = server.userOf("token-explicit");
		assertEquals(Arrays.asList("logSocialLogin\tfalse\t" + user, "logSocialLogin\tfalse\t" + user), reports());
	}

	@Test
	public void errorsWithoutDescriptionAreUnknown() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// The error carries a type but no description, so its text is expected as UNKNOWN.
		new UiLifecycleHelper(activity, null).onActivityResult(64207, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.platform.status.ERROR_TYPE", "ServiceError"));
		FB.AppRequest("{}");
		// The listener's body is empty, so the second UNKNOWN failure comes from the hooks around
		// onComplete, which gets an exception without a message.
		new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(android.os.Bundle values, FacebookException error) {
			}
		}.onComplete(null, new FacebookException());

		assertEquals(Arrays.asList("logSocialRequestFailed\tUNKNOWN\tUNKNOWN", "logSocialRequestFailed\tUNKNOWN\tUNKNOWN"),
				reports());
	}
}
