/*
 * Tests the static login, logout, request, share and score tracking of FacebookUtils by reading
 * what PubkitLog recorded. Before each test the log is cleared and the private static
 * sIsSilentLogin is set back to true, because static state would otherwise carry over from one
 * test to the next. lines() also holds the setFacebookNetwork and resetSocialNetwork entries
 * around each report, which reports() leaves out. Arguments appear tab-separated after the call's
 * name.
 */
package com.dalrodex.facebook;

import static org.junit.Assert.assertEquals;

import com.dalrodex.facebook.FacebookUtils.OperationResult;
import com.dalrodex.stubs.PubkitLog;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookUtilsTest {

	@Before
	public void reset() throws Exception {
		PubkitLog.clear();
		// The field is private and static, so it is made accessible and set on null.
		Field silent = FacebookUtils.class.getDeclaredField("sIsSilentLogin");
		silent.setAccessible(true);
		silent.set(null, true);
	}

	@Test
	public void explicitLoginIsReportedOnceBetweenNetworkSwitches() throws Exception {
		// After setExplicitLogin the first boolean of the success report is false, with user 42.
		// The flag resets at once, so the failure that follows reports true. Each report is
		// wrapped in setFacebookNetwork and resetSocialNetwork.
		FacebookUtils.setExplicitLogin();
		FacebookUtils.trackLoginFinished(OperationResult.Success, "42");
		FacebookUtils.trackLoginFinished(OperationResult.Failed, null);

		assertEquals(Arrays.asList("setFacebookNetwork\tfacebook", "logSocialLogin\tfalse\t42\tfacebook",
				"resetSocialNetwork\tnone", "setFacebookNetwork\tfacebook",
				"logSocialLoginFailed\ttrue\tfacebook", "resetSocialNetwork\tnone"), PubkitLog.lines());
	}

	@Test
	public void unknownResultAndLogoutReportNoLoginButResetTheExplicitFlag() throws Exception {
		FacebookUtils.setExplicitLogin();
		// Unknown reports nothing yet still clears the explicit flag, as the Canceled report with
		// true shows. trackLogout also clears it, so the login after it reports true with user 2.
		FacebookUtils.trackLoginFinished(OperationResult.Unknown, "1");
		FacebookUtils.trackLoginFinished(OperationResult.Canceled, "1");
		FacebookUtils.setExplicitLogin();
		FacebookUtils.trackLogout();
		FacebookUtils.trackLoginFinished(OperationResult.Success, "2");

		assertEquals(Arrays.asList("logSocialLoginCanceled\ttrue", "logSocialLogout",
				"logSocialLogin\ttrue\t2"), PubkitLog.reports());
	}

	@Test
	public void requestDetailsKeepWhatParsedAndMarkTheRestUnknown() throws Exception {
		// An id without a from object gives UNKNOWN as the sender. A null JSONObject gives an
		// empty id and sender but still passes the count 8.
		FacebookUtils.trackRequestDetails(new JSONObject("{\"id\":\"7_8\"}"), 5);
		FacebookUtils.trackRequestDetails(new JSONObject("{\"id\":\"7_8\",\"from\":{\"id\":\"9\"}}"), 7);
		FacebookUtils.trackRequestDetails(null, 8);

		assertEquals(Arrays.asList("logSocialRequestDetails\t7_8\tUNKNOWN\t5",
				"logSocialRequestDetails\t7_8\t9\t7", "logSocialRequestDetails\t\t\t8"),
				PubkitLog.reports());
	}

	@Test
	public void sharesScoresAndRequestsReachTheNativeLibrary() throws Exception {
		// The first argument chooses between logSocialShare and logSocialShareCanceled, and the
		// second is logged as given.
		FacebookUtils.trackShareFinished(false, true);
		FacebookUtils.trackShareFinished(true, false);
		// The score 1234567890123 is beyond int range and must reach the log unchanged. A failed
		// submit carries no value, so the 5 is not logged.
		FacebookUtils.trackSubmitScore(true, 1234567890123L);
		FacebookUtils.trackSubmitScore(false, 5);
		// The report methods pass their arguments on in order; for example "r1", "[1, 2]" and 99
		// become one tab-separated line.
		FacebookUtils.reportSocialRequestSent("r1", "[1, 2]", 99);
		FacebookUtils.reportSocialRequestFailed("r2", "denied");
		FacebookUtils.reportSocialRequestsFound(3);
		FacebookUtils.reportSocialRequestDetails("r3", "4", 5);

		assertEquals(Arrays.asList("logSocialShare\ttrue", "logSocialShareCanceled\tfalse",
				"logSocialSubmitScore\t1234567890123", "logSocialSubmitScoreFailed",
				"logSocialRequestSent\tr1\t[1, 2]\t99", "logSocialRequestFailed\tr2\tdenied",
				"logSocialRequestsFound\t3", "logSocialRequestDetails\tr3\t4\t5"), PubkitLog.reports());
	}
}
