/*
 * Sends Graph requests through the sessions and execute helper of FacebookV3TestCase to the local
 * Graph API server, then compares PubkitLog.reports() with the expected lines in order. One test
 * posts a score with a session and then without one. The other sends an app request to sixty ids
 * and then makes the calls a recipient would, so each call's line, or the lack of one, is pinned
 * down.
 */
package com.dalrodex.facebook;

import static com.dalrodex.stubs.PubkitLog.reports;
import static org.junit.Assert.assertEquals;

import android.os.Bundle;

import com.facebook.HttpMethod;
import com.facebook.Response;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class GraphRequestsTest extends FacebookV3TestCase {

	private static Bundle score(String score) {
		Bundle parameters = new Bundle();
		parameters.putString("score", score);
		return parameters;
	}

	@Test
	public void scoreIsReportedAsSentOrFailed() throws Exception {
		execute(openSession("token-s"), "me/scores", score("1200"), HttpMethod.POST);
		// With no session, no access_token reaches the server, which answers 400, so the expected
		// line is the failure and carries no score.
		execute(null, "me/scores", score("1300"), HttpMethod.POST);

		assertEquals(Arrays.asList("logSocialSubmitScore\t1200", "logSocialSubmitScoreFailed"), reports());
	}

	@Test
	public void appRequestsAreReportedWithTheirIdsStampAndCount() throws Exception {
		Session sender = openSession("token-from");
		Session friend = openSession("token-to");
		// The server gives "token-to" a user id on this first request; before it, userOf would
		// return null.
		execute(friend, "me", null, HttpMethod.GET);
		String friendId = server.userOf("token-to");
		Bundle parameters = new Bundle();
		parameters.putString("message", "join");
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 1; i <= 60; i++) {
			ids.add(String.valueOf(i));
		}
		parameters.putStringArrayList("ids", ids);
		Response sent = execute(sender, friendId + "/apprequests", parameters, HttpMethod.POST);
		String request = (String) sent.getGraphObject().getProperty("request");
		// The test never sets "data", so this reads the stamp the request actually carried when it
		// was sent.
		String stamp = sent.getRequest().getParameters().getString("data");
		execute(null, friendId + "/apprequests", new Bundle(), HttpMethod.POST);
		execute(friend, "me/apprequests", null, HttpMethod.GET);
		execute(friend, request + "_" + friendId, null, HttpMethod.GET);
		// No request 9 exists on the server, so this gets a 400 and adds no line: six calls follow
		// the sessions but only four lines are expected.
		execute(friend, "9_9", null, HttpMethod.GET);

		ArrayList<String> reported = new ArrayList<String>();
		for (int i = 1; i <= 50; i++) {
			reported.add(String.valueOf(i));
		}
		// Of the 60 ids sent, the first 50 are expected, then this marker with the full count, so
		// the list prints as "[1, 2, …, 50, USER_LIST_TRANCATED_60]".
		reported.add("USER_LIST_TRANCATED_60");
		assertEquals(Arrays.asList("logSocialRequestSent\t" + request + "\t" + reported + "\t" + stamp,
				"logSocialRequestFailed\tUNKNOWN\tAn active access token must be used to query information about the current user.",
				"logSocialRequestsFound\t1",
				"logSocialRequestDetails\t" + request + "_" + friendId + "\t" + server.userOf("token-from") + "\t-1"),
				reports());
	}
}
