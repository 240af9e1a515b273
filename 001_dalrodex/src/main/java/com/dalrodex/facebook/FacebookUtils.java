/*
 * Each public track and report method wraps one native logging call in an anonymous Executor and
 * passes it to logFacebookEvent, so the call runs inside the network bracket set up there. The
 * static flag sIsSilentLogin carries state between calls: setExplicitLogin clears it before a
 * login, trackLoginFinished passes it to the native login report and then restores it to true, and
 * trackLogout also leaves it true. The native library is loaded when the class is first
 * initialized, before any of these calls can run.
 */
package com.dalrodex.facebook;

import com.dalrodex.utils.L;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports Facebook activity to the native dalrodex_pubkit library. Every report runs between
 * setFacebookNetwork and resetSocialNetwork, through logFacebookEvent.
 */
public class FacebookUtils {

	private static final String TAG = FacebookUtils.class.getSimpleName();

	private static final int MAX_IDS_AMOUNT_TO_REPORT   = 50;

    private static final String USER_LIST_TRANCATED_X  ="USER_LIST_TRANCATED_";

	private static final String UNKNOWN = "UNKNOWN";

	private static final String DATA_ARGUMENT = "data";

	public enum OperationResult {
		Success, Failed, Canceled, Unknown
	}

	/**
	 * Each constant keeps the path string given to its constructor, and getPath returns it
	 * unchanged.
	 */
	public static enum FacebookEvent {
		Score("/score"),
		AppRequests("/apprequests"),
		SocialRequestDetails("SocialRequestDetails"),
		ShareApi("/feed"),
		ME("me"),
		FRIENDS("me/friends");

		private String mPath;

		private FacebookEvent(String path) {
			this.mPath = path;
		}

		public String getPath() {
			return mPath;
		}
	}

	// internal flag to check for explicit login
	private static boolean sIsSilentLogin = true;

	private static HashMap<String, FacebookEvent> map = new HashMap<String, FacebookEvent>();

	private static interface Executor {
		public void execute();
	};

	static {
		// Runs once when the class is initialized; if the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and the class fails to initialize, so none of its methods
		// become usable.
		System.loadLibrary("dalrodex_pubkit");
	}

	public static void trackLogout() {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				// The logout report is sent first; the flag reset afterwards makes the next login
				// count as silent unless setExplicitLogin is called again.
				logSocialLogout();
				if (!sIsSilentLogin) {
					// handle explicit logout - reset ths flag to silent
					sIsSilentLogin = true;
				}
			}
		});
	}

	/**
	 * Has to be called before the login result is tracked so that trackLoginFinished reports it as
	 * explicit; the flag holds only until the next login or logout report.
	 */
	public static void setExplicitLogin() {
		sIsSilentLogin = false;
	}

	public static void trackLoginFinished(final OperationResult result,
			final String userId) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				// Unknown falls to the default branch and sends no report, yet the flag is still
				// reset below.
				switch (result) {
				case Canceled:
					logSocialLoginCanceled(sIsSilentLogin);
					break;
				case Failed:
					logSocialLoginFailed(sIsSilentLogin);
					break;
				case Success:
					logSocialLogin(sIsSilentLogin, userId);
					break;
				default:
					break;
				}
				// Restores the silent default after every outcome, so an explicit login marked by
				// setExplicitLogin affects only the next login report.
				sIsSilentLogin = true;
			}

		});
	}

	public static void trackShareFinished(final boolean isCanceled,
			final boolean isShareWithDialog) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				if (isCanceled) {
					logSocialShareCanceled(isShareWithDialog);
				} else {
					logSocialShare(isShareWithDialog);
				}
			}

		});
	}

	public static void trackSubmitScore(final boolean isSuccess,
			final long score) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				if (isSuccess) {
					logSocialSubmitScore(score);
				} else {
					logSocialSubmitScoreFailed();
				}
			}

		});
	}

	/**
	 * get existing request/invite parameters
	 * 
	 * @param response
	 *            json response
	 * @param uniqueId
	 *            - must be a unique id
	 */
	public static void trackRequestDetails(final JSONObject response,
			final long uniqueId) {
		logFacebookEvent(new Executor() {
			@Override
			public void execute() {
				// Both start empty; on a null response no lookup is attempted and the empty
				// strings are sent as they are.
				String whichRequest = "";
				String whoFromUserId = "";
				try {
					if (response != null) {
						// id is read before from, so when id is present but from is missing, the
						// request id is kept and only the sender becomes UNKNOWN.
						whichRequest = (String) response.get("id");
						whoFromUserId = (String) response.getJSONObject("from").get("id");
					}

				} catch (JSONException e) {
					e.printStackTrace();
					// Only values that were never filled are replaced; for example, a response
					// without "id" sends UNKNOWN for both.
					if (whichRequest.isEmpty())
						whichRequest = UNKNOWN;
					if (whoFromUserId.isEmpty())
						whoFromUserId = UNKNOWN;
				}
				// Reached after success, null input or a JSON error alike, so a details report is
				// sent in each of those cases.
				logSocialRequestDetails(whichRequest, whoFromUserId, uniqueId);
			}
		});
	}

	private static String getWhichRequest(JSONObject response) {
		try {
			if (response == null)
				return UNKNOWN;
			L.i(response.toString());
			return (String) response.get("request");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return UNKNOWN;
	}

	/**
	 * A null executor skips the bracket entirely. The finally block makes resetSocialNetwork run
	 * even when the wrapped call throws, and the exception still propagates to the caller.
	 */
	private static void logFacebookEvent(Executor executor) {
		if (executor != null) {
			setFacebookNetwork();

			try {
				executor.execute();
			} finally {
				resetSocialNetwork();
			}
		}
	}

	public static void reportSocialRequestSent(final String whichRequest,
			final String whichTargetUserId, final long uniqueRequestId) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				logSocialRequestSent(whichRequest, whichTargetUserId,
						uniqueRequestId);
			}

		});
	}

	public static void reportSocialRequestFailed(final String whichRequest,
			final String failureReason) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				logSocialRequestFailed(whichRequest, failureReason);
			}

		});
	}

	public static void reportSocialRequestsFound(final int requestsCount) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				logSocialRequestsFound(requestsCount);
			}

		});
	}

	public static void reportSocialRequestDetails(final String whichRequest,
			final String whoFromUserId, final long uniqueId) {
		logFacebookEvent(new Executor() {

			@Override
			public void execute() {
				logSocialRequestDetails(whichRequest, whoFromUserId, uniqueId);
			}

		});
	}

	public static native void logSocialLogin(boolean silentLogin, String userId);

	public static native void logSocialLoginFailed(boolean silentLogin);

	public static native void logSocialLoginCanceled(boolean silentLogin);

	public static native void logSocialLogout();

	public static native void logSocialShare(boolean shareWithDialog);

	public static native void logSocialShareCanceled(boolean shareWithDialog);

	/**
	 * logFacebookEvent pairs this with resetSocialNetwork; calling the public native loggers
	 * directly runs them outside that pairing.
	 */
	public static native void setFacebookNetwork();

	public static native void resetSocialNetwork();

	public static native void logSocialSubmitScore(long score);

	public static native void logSocialSubmitScoreFailed();

	/**
	 * The request natives are private, so they are reached only through the report methods and
	 * therefore always inside the bracket.
	 */
	private static native void logSocialRequestSent(String whichRequest,
			String whichTargetUserId, long uniqueRequestId);

	private static native void logSocialRequestFailed(String whichRequest,
			String failureReason);

	private static native void logSocialRequestsFound(int requestsCount);

	private static native void logSocialRequestDetails(String whichRequest,
			String whoFromUserId, long uniqueId);

}
