/*
 * Base of the Facebook tests. Before each test it points the SDK at the local GraphApiServer, sets
 * a fixed application id, clears PubkitLog and resets the static tracking state of FacebookUtils
 * and FacebookUtils_v3. openSession opens a session from a bare access token. execute runs a Graph
 * request and waits for its callback, so a subclass can script a login, request or logout and then
 * read the reports.
 */
package com.dalrodex.facebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.dalrodex.stubs.GraphApiServer;
import com.dalrodex.stubs.PubkitLog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Settings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the app: opens sessions, runs Graph requests against the Graph API stand-in, and reads what
 * reached the native library.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class FacebookV3TestCase {

	/**
	 * Static and created on the first test only, so every later test reuses the same running
	 * server.
	 */
	static GraphApiServer server;

	@Before
	public void resetFacebook() throws Exception {
		if (server == null) {
			server = new GraphApiServer(System.getProperty("javax.net.ssl.trustStore"), "changeit");
		}
		// The domain comes from the graph.domain property and the port from the running server, so
		// the SDK's requests reach the local server.
		Settings.setFacebookDomain(System.getProperty("graph.domain") + ":" + server.getPort());
		Settings.setApplicationId("1234");
		PubkitLog.clear();
		// Static fields survive between tests, so every non-final boolean becomes false except
		// sIsSilentLogin, which becomes true, and every non-final map is emptied. Final fields are
		// skipped because reflection cannot set a static final field.
		for (Class<?> tracker : new Class<?>[] { FacebookUtils.class, FacebookUtils_v3.class }) {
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

	static Session openSession(String token) {
		Session session = new Session.Builder(RuntimeEnvironment.getApplication()).build();
		// The token string is what server.userOf later maps to a user in AppHooksTest.
		session.open(AccessToken.createFromExistingAccessToken(token, null, null, AccessTokenSource.TEST_USER, null), null);
		return session;
	}

	/** Runs the request as the app does, and waits until the app's callback has run. */
	static Response execute(Session session, String path, Bundle parameters, HttpMethod method) throws Exception {
		final List<Response> responses = new ArrayList<Response>();
		// get waits up to 10 seconds for the request task, but the callback may still be pending
		// on the main looper. The loop idles the looper every 10 ms, for at most 100 rounds, until
		// one response has arrived.
		new Request(session, path, parameters, method, new Request.Callback() {
			@Override
			public void onCompleted(Response response) {
				responses.add(response);
			}
		}).executeAsync().get(10, TimeUnit.SECONDS);
		for (int i = 0; i < 100 && responses.isEmpty(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// Exactly one callback per request is required.
		assertTrue(responses.size() == 1);
		return responses.get(0);
	}
}
