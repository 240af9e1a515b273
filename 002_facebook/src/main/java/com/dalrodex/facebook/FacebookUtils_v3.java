/*
 * Links start hooks to completion hooks through static flags and a graph-path map, and turns
 * Facebook SDK v3 results into reports on FacebookUtils. startGraphRequest classifies a Graph
 * request, stores a FacebookEvent under its graph path and tags app-request calls with a
 * time-based "data" id; finishGraphRequest later finds the same path, dispatches on the event and
 * drops the entry. Dialog results arrive as Intents, are decoded into an error Bundle and then an
 * exception, and the share and app-request flags decide how they are counted before being reset.
 */
package com.dalrodex.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

@SuppressWarnings("deprecation")
public class FacebookUtils_v3 {

	private static final String TAG = FacebookUtils_v3.class.getSimpleName();

	/*
	 * For facebook browser based activity response parsing ..
	 */

	/**
	 * Bridge argument name of the error bundle.
	 */
	private static final String BRIDGE_ARG_ERROR_BUNDLE = "error";

	/**
	 * Intent extra parameter name for bridge arguments.
	 */
	private static final String EXTRA_PROTOCOL_BRIDGE_ARGS = "com.facebook.platform.protocol.BRIDGE_ARGS";

	/**
	 * Bridge argument parameter name for "type" of an error.
	 */
	private static final String BRIDGE_ARG_ERROR_TYPE = "error_type";

	/**
	 * STATUS Intent extra parameter name for the "type" of an error.
	 */
	private static final String STATUS_ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";

	/**
	 * Bridge argument parameter name for the "description" of an
	 * error.
	 */
	private static final String BRIDGE_ARG_ERROR_DESCRIPTION = "error_description";

	/**
	 * STATUS Intent extra parameter name for the "description" of an error.
	 */
	private static final String STATUS_ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";

	/**
	 * Error type returned when the user canceled.
	 */
	private static final String ERROR_USER_CANCELED = "UserCanceled";

	/**
	 * Target id lists longer than this are cut to this many entries plus one marker entry; see
	 * getWhichTargetUserIds.
	 */
	private static final int MAX_IDS_AMOUNT_TO_REPORT = 50;
	
	private static final String USER_LIST_TRANCATED_X = "USER_LIST_TRANCATED_";
	
	/**
	 * Placeholder for values that could not be determined.
	 */
	private static final String UNKNOWN = "UNKNOWN";
	
	private static final String DATA_ARGUMENT = "data";
	
	private static boolean sIsSilentLogin = true;
	
	/**
	 * Once set by setLoginStarted, it lets trackLoginFinished and the ME Graph case report a
	 * login.
	 */
	private static boolean sIsLoginStarted = false; 
	
	/**
	 * Set by trackStartExplicitShare and cleared at the end of trackShareFinished(Intent); it
	 * chooses share over invite handling for activity results.
	 */
	private static boolean sIsShareWithDialog = false;
	private static boolean sIsShareStarted = false;
	
	private static boolean sIsInviteWithDialog = false;
	
	/**
	 * Gate for the WebDialog completion path: set by trackStartsAppRequest and cleared after each
	 * handled completion.
	 */
	private static boolean sIsAppRequestStarted = false; 
	
	/**
	 * One pending event per graph path: a second request with the same path overwrites the first
	 * entry, and the first response to finish removes it.
	 */
	private static HashMap<String, FacebookUtils.FacebookEvent> map = new HashMap<String, FacebookUtils.FacebookEvent>();

	/*
	 *  ------------------------------------------------------------
	 */

	public static void trackLogout() {
		FacebookUtils.trackLogout();
	}

	public static void setExplicitLogin() {
		FacebookUtils.setExplicitLogin();
	}

	public static void setLoginStarted() {
		sIsLoginStarted = true;
	}
	
	public static void trackLoginFinished(FacebookUtils.OperationResult result,
			String userId) {
		
		// Drops completions that arrive before login has been marked started.
		if (sIsLoginStarted) {
			FacebookUtils.trackLoginFinished(result, userId);
		}
	}
	
	public static void trackStartExplicitShare() {
		sIsShareWithDialog = true;
	}
	
	public static boolean isStartExplicitShare() {
		return sIsShareWithDialog;
	}
	
	public static void trackStartExplicitInvite() {
		sIsInviteWithDialog = true;
	}
	
	public static void trackStartsAppRequest() {
		sIsAppRequestStarted = true;
	}

	
	public static void trackHandleActivityResultFinished(Intent data) {
		// Without the share flag, every activity result is handled as an app invite.
		if (sIsShareWithDialog) {
			trackShareFinished(data);
		} else {
			trackAppInviteFinished(data);
		}
	}
	
	/**
	 * The request id is never known on this path, so both outcomes report UNKNOWN. A null intent
	 * becomes a synthetic cancel bundle, so it is reported as a failed request rather than a sent
	 * one.
	 */
	public static void trackAppInviteFinished(Intent data) {
		L.i(TAG + " trackAppInviteFinished");

		String whichRequest = UNKNOWN;
        Bundle errorData = getErrorDataFromResultIntent(data);
        FacebookException facebookException = getExceptionFromErrorData(errorData);
        
        if (facebookException != null) {
			
        	// failed
        	String failureReason = facebookException.getMessage();
			L.i("logSocialRequestFailed: " + whichRequest + " $$$ "
					+ failureReason);

			FacebookUtils.reportSocialRequestFailed(whichRequest, failureReason);

			L.i(TAG + " track report sent failed");
			
		} else {

			// No request id or target users are available here; report empty data.

			long uniqueRequestId = -1;
			String whichTargetUserId = "";
			
			L.i("logSocialRequestSent: " + whichRequest + " $$$ "
					+ whichTargetUserId + " $$$ " + uniqueRequestId);

			FacebookUtils.reportSocialRequestSent(whichRequest,
					whichTargetUserId, uniqueRequestId);

			L.i(TAG + " track report sent");

		}
		
		sIsInviteWithDialog = false;
	}
	
	

	/**
	 * WebDialog completion, ignored unless an app request was started. The request id comes from
	 * the "request" value; with no error, receivers are read from the "to" list, or failing that
	 * from every other key.
	 */
	public static void trackAppInviteFinished(Bundle values,
			FacebookException error) {
		L.i("trackAppInviteFinished");

		
		if (sIsAppRequestStarted == false) {
			return;
		}
		
		String whichRequest = UNKNOWN;

		if (values != null) {
			// getString gives null when the key is absent, so whichRequest can become null even
			// when values is present.
			whichRequest = values.getString("request");
		}

		if (error != null) {
			
			// failed
			String failureReason = error.getMessage();
			L.i("logSocialRequestFailed: " + whichRequest + " $$$ "
					+ failureReason);

			FacebookUtils.reportSocialRequestFailed(whichRequest, failureReason);

			L.i(TAG + " track report sent failed");

		} else {

			// No request id is available here; report -1.

			long uniqueRequestId = -1;
			String whichTargetUserId;
			if (values != null) {

				// The requested IDs come under "to"; otherwise every key
				// except "request" is taken as a receiver entry.
				ArrayList<String> allReceivers = values.getStringArrayList("to");
				if (allReceivers == null) {
					allReceivers = new ArrayList<String>();

					Set<String> keys = values.keySet();
					Iterator<String> i = keys.iterator();
					while (i.hasNext()) {
						String key = i.next();
						// Example: values with keys "request", "a" and "b" and no "to" list give
						// receivers [value of a, value of b]; values that are not strings come
						// back from getString as null.
						if (("request".equals(key)) == false) { // request ->
																// specific
																// request type
							allReceivers.add(values.getString(key));
						}
					}
				}

				whichTargetUserId = getWhichTargetUserIds(allReceivers);

				L.i("logSocialRequestSent: " + whichRequest + " $$$ "
						+ whichTargetUserId + " $$$ " + uniqueRequestId);

				FacebookUtils.reportSocialRequestSent(whichRequest,
						whichTargetUserId, uniqueRequestId);

			}
			
			L.i(TAG + " track report sent");
		}
		// Reset after both outcomes, including a success with null values where nothing is
		// reported.
		sIsAppRequestStarted = false;
	}

	public static void trackShareFinished(Intent data) {

		L.i("trackShareFinished");
		Bundle errorData = getErrorDataFromResultIntent(data);
		FacebookException facebookException = getExceptionFromErrorData(errorData);

		// Any decoded error, not only a cancel, is passed on as userCanceled = true.
		if (facebookException != null) {
			// user canceled
			trackShareFinished(true);
		} else {
			// user didn't canceled
			trackShareFinished(false);
		}
		
		// Cleared only after trackShareFinished(boolean) has read it, so FacebookUtils receives
		// true for dialog shares.
		sIsShareWithDialog = false;
	}
	
	public static void trackShareFinished(boolean userCanceled) {
		L.i("trackShareFinished " + userCanceled);
		FacebookUtils.trackShareFinished(userCanceled, sIsShareWithDialog);
	}

	
	public static void setImplicitShareStarted(boolean isImplicit) {
		sIsShareStarted = isImplicit;
	}
	
	public static boolean isImplicitShareStarted() {
		return sIsShareStarted;
	}
	
	public static void startGraphRequest(Request request) {
		// A null request is only logged; nothing is registered, so its response is not tracked.
		if (request != null) {
			String graphPath = request.getGraphPath();
			
			addEventsIfNeed(graphPath);
			appendDataIfNeed(request);
		} else {
			L.d("graph is null");
		}
	}
	
	private static void addEventsIfNeed(String graphPath) {
		boolean isGraphAdded = false;
		// The first non-ME event whose path occurs anywhere in graphPath wins; ME needs an exact
		// "me" match below, and the request-id pattern after it overwrites either choice.
		for (FacebookUtils.FacebookEvent event : FacebookUtils.FacebookEvent.values()) {
			if (event != FacebookUtils.FacebookEvent.ME && graphPath.contains(event.getPath())) {
				map.put(graphPath, event);
				L.d(graphPath + " added to map. " + event.name());
				isGraphAdded = true;
				break;
			} 
		}
		
		if (graphPath.equals("me")) {
			map.put(graphPath, FacebookUtils.FacebookEvent.ME);
			L.d(graphPath + " added to map. " + FacebookUtils.FacebookEvent.ME.name());
			isGraphAdded = true;
		}
		
		// Needs digits, an underscore and more digits: "123_456" or "me/123_456" match and are
		// stored as SocialRequestDetails, while "123456" does not.
		Pattern p = Pattern.compile("(\\d+(?:\\_\\d+))"); // for request details
		Matcher m = p.matcher(graphPath);
		if (m.find()) {
			map.put(graphPath, FacebookUtils.FacebookEvent.SocialRequestDetails);
			L.i(graphPath + " added to map. " + FacebookUtils.FacebookEvent.SocialRequestDetails.name());
			isGraphAdded = true;
		}
	}
	
	private static void appendDataIfNeed(Request request) {
		// Only app-request paths are tagged. An existing "data" value is kept; otherwise the
		// current time in milliseconds is stored as a decimal string, which getUniqueRequestId
		// later parses back from the response's request.
		if (request.getGraphPath().contains(FacebookUtils.FacebookEvent.AppRequests.getPath())) {
			Bundle parameters = request.getParameters();

			if (parameters != null) {
				String data = parameters.getString(DATA_ARGUMENT);
				
				if (data == null) {
					// tag the request with a unique id so the response can be matched
					parameters.putString(DATA_ARGUMENT, "" + System.currentTimeMillis());
				}
			}
		}
	}
	
	
	public static void finishGraphRequest(Response response) {
		if (response != null) {
			String graphPath = response.getRequest().getGraphPath();
			L.i("graphPath: " + graphPath);
			// Paths never registered, or already removed by an earlier response, are skipped;
			// removal makes each registration report once.
			if (map.containsKey(graphPath)) {
				trackGraphRequestEvent(map.get(graphPath), response);
				map.remove(graphPath);
			}
		} else {
			L.i("graph is null");
		}
	}
	
	
	private static void trackGraphRequestEvent(FacebookUtils.FacebookEvent event, Response response) {
		L.i("trackEvent: " + event.name()
				+ ". graphPath: "
				+ response.getRequest().getGraphPath());
		
		switch (event) {
		case AppRequests:
			trackAppRequests(response);
			break;
			
		case SocialRequestDetails:
			long uniqueId = getUniqueRequestId(response);
			// Details are reported only when the response has a graph object; the id comes from
			// the request's "data" parameter.
			if (response.getGraphObject() != null) {
				FacebookUtils.trackRequestDetails(response.getGraphObject()
						.getInnerJSONObject(), uniqueId);
			}
			break;

		case Score:
			boolean isSuccess = response.getError() == null;
			// The "score" request parameter is cast to String and parsed as a long, so "1500"
			// becomes 1500; success means the response carries no error.
			long score = Long.valueOf((String) response.getRequest()
					.getParameters().get("score"));
			FacebookUtils.trackSubmitScore(isSuccess, score);
			break;

		case ME:
			if (sIsLoginStarted) {
				try {
					// Without a graph object the login is reported with user id UNKNOWN; otherwise
					// the JSON "id" is used, and a missing "id" skips the report through the
					// JSONException.
					String id = response.getGraphObject() == null ? UNKNOWN : (String) response.getGraphObject()
							.getInnerJSONObject().get("id");
					trackLoginFinished(FacebookUtils.OperationResult.Success, id);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			break;

		default:
			break;
		}
	}
	
	
	private static void trackRequestDetails(Response response) {
		
		String whichRequest = "";
		String whoFromUserId = "";
		
		long uniqueId = getUniqueRequestId(response);
		
		try {
			if (response.getGraphObject().getInnerJSONObject() != null) {
				whichRequest = (String) response.getGraphObject().getInnerJSONObject()
						.get("id");
				whoFromUserId = (String) response.getGraphObject().getInnerJSONObject()
						.get("from");
			}
		} catch (JSONException e) {
			e.printStackTrace();

			// These fallbacks run only on a JSONException; a response without inner JSON keeps
			// empty strings.
			if (whichRequest.isEmpty()) {
				whichRequest = UNKNOWN;
			}

			if (whoFromUserId.isEmpty()) {
				whoFromUserId = UNKNOWN;
			}
		}
		
		FacebookUtils.reportSocialRequestDetails(whichRequest, whoFromUserId, uniqueId);
	}
	
	private static void trackAppRequests(Response response) {
		
		// A POST with parameters is taken as creating a request; anything else is taken as a
		// lookup, and the length of its "data" array, or -1, is reported.
		if (isCreateRequestMethod(response)) {
			
			String whichRequest = getWhichRequest(response);
			
			if (isSuccessfulResponse(response)) {
				long uniqueRequestId = getUniqueRequestId(response);
				
				// get the list of user ids to whom the request should be sent
				ArrayList<String> ids = response.getRequest().getParameters().getStringArrayList("ids");
				String whichTargetUserId = getWhichTargetUserIds(ids);
				
				FacebookUtils.reportSocialRequestSent(whichRequest, whichTargetUserId, uniqueRequestId);
			} else {
				// failed
				String failureReason = response.getError().getErrorMessage();
				
				FacebookUtils.reportSocialRequestFailed(whichRequest, failureReason);
			}
		} else {
			int dataLength = getRequestsAmount(response);
			FacebookUtils.reportSocialRequestsFound(dataLength);
		}
	}
	
	
	private static boolean isCreateRequestMethod(Response response) {
		boolean isPostMethod = response.getRequest().getHttpMethod() == HttpMethod.POST;
		boolean hasParameters = (response.getRequest().getParameters() != null);
		
		return isPostMethod && hasParameters;
	}
	

	private static long getUniqueRequestId(Response response) {
		// A missing "data" value makes Long.valueOf throw NumberFormatException, as does any
		// non-numeric tag, and the result stays -1.
		String idStr = response.getRequest().getParameters().getString(DATA_ARGUMENT);
		long id = -1L;
		try {
			id = Long.valueOf(idStr);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return id;
	}

	private static boolean isSuccessfulResponse(Response response) {
		return response.getError() == null;
	}

	
	private static String getWhichRequest(Response response) {
		try {
			// Gives UNKNOWN when there is no graph object or inner JSON, and through the catch
			// when the JSON has no "request" key.
			if (response.getGraphObject() != null && response.getGraphObject().getInnerJSONObject() != null) {
				L.i(response.getGraphObject().getInnerJSONObject().toString());
			} else {
				return UNKNOWN;
			}
			return (String) response.getGraphObject().getInnerJSONObject()
					.get("request");
		} catch (JSONException e) {
			e.printStackTrace();
			return UNKNOWN;
		}
	}
	
	
	private static String getWhichTargetUserIds(ArrayList<String> destinationUserIds) {
		
		String whichTargetUserIds = "";
		
		if (destinationUserIds != null) {
			int idsSize = destinationUserIds.size();
			
			// Example: 53 ids keep the first 50, then "USER_LIST_TRANCATED_53" is appended, giving
			// 51 entries rendered as "[id1, ..., USER_LIST_TRANCATED_53]". A null list gives "".
			if (idsSize > MAX_IDS_AMOUNT_TO_REPORT) {
				// cut the list
				destinationUserIds.subList(MAX_IDS_AMOUNT_TO_REPORT, idsSize).clear();
				destinationUserIds.add(USER_LIST_TRANCATED_X + idsSize);
			}
			whichTargetUserIds = destinationUserIds.toString();
		}
		
		return whichTargetUserIds;
	}
	
	private static int getRequestsAmount(Response response) {
		try {
			if (response == null || response.getGraphObject() == null || response.getGraphObject().getInnerJSONObject() == null) {
				return -1;
			}
			
			// getJSONArray throws when "data" is absent or not an array, which ends in -1 through
			// the catch.
			JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
			if (data != null) {
				return data.length();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Any non-null bundle yields an exception: a type equal to "UserCanceled", ignoring case,
	 * gives FacebookOperationCanceledException, and any other or absent type gives a plain
	 * FacebookException, both carrying the description.
	 */
	private static FacebookException getExceptionFromErrorData(Bundle errorData) {
		if (errorData == null) {
			return null;
		}
		
        // Get the relevant error fields, first looking for the bridge argument keys,
        // then for the status extras.
        String errorType = errorData.getString(BRIDGE_ARG_ERROR_TYPE);
        if (errorType == null) {
            errorType = errorData.getString(STATUS_ERROR_TYPE);
        }
        
        String errorDescription = errorData.getString(BRIDGE_ARG_ERROR_DESCRIPTION);
        if (errorDescription == null) {
            errorDescription = errorData.getString(STATUS_ERROR_DESCRIPTION);
        }

        if (errorType != null && errorType.equalsIgnoreCase(ERROR_USER_CANCELED)) {
            return new FacebookOperationCanceledException(errorDescription);
        } else {
            return new FacebookException(errorDescription);
        }
	}
	
	/**
	 * Three outcomes: a null intent gives a synthetic cancel bundle; an intent without an error
	 * marker gives null, meaning success; an error intent gives the bridge "error" sub-bundle if
	 * bridge arguments exist, else all of its extras.
	 */
	public static Bundle getErrorDataFromResultIntent(Intent resultIntent) {
		// No intent comes back when the user backs out of the dialog: that is a cancel.
		if (resultIntent == null) {
			Bundle errorData = new Bundle();
			errorData.putString(STATUS_ERROR_TYPE, ERROR_USER_CANCELED);
			return errorData;
		}
		if (!isErrorResult(resultIntent)) {
			return null;
		}
		
		Bundle bridgeArgs = getBridgeArgumentsFromIntent(resultIntent);
		if (bridgeArgs != null) {
            return bridgeArgs.getBundle(BRIDGE_ARG_ERROR_BUNDLE);
        }
        return resultIntent.getExtras();
	}
	
	private static Bundle getBridgeArgumentsFromIntent(Intent intent) {
        return intent.getBundleExtra(EXTRA_PROTOCOL_BRIDGE_ARGS);
    }
	private static boolean isErrorResult(Intent resultIntent) {
		 
		// Check bridge arguments first, then status extras -- if either indicates an error, 
		// we consider the call to have failed.
        Bundle bridgeArgs = getBridgeArgumentsFromIntent(resultIntent);
        // When bridge arguments exist they alone decide; status extras are checked only without
        // them.
        if (bridgeArgs != null) {
            return bridgeArgs.containsKey(BRIDGE_ARG_ERROR_BUNDLE);
        }
        return resultIntent.hasExtra(STATUS_ERROR_TYPE);
	}
}
