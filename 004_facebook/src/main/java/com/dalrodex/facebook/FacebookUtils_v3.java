/*
 * Turns Facebook SDK 3.x callbacks into reports sent through FacebookUtils, using static flags and
 * a map from graph path to event. Starts of login, share, invite and app request set boolean
 * flags. The login finish and the web-dialog app-request finish report only while their flag is
 * set, and each finish method that owns a flag clears it afterwards. startGraphRequest classifies
 * a request by its graph path, stores the event in map and stamps app-request posts with a
 * time-based data id; finishGraphRequest later looks up the response's path, reports through
 * trackGraphRequestEvent and removes the entry. Dialog results arrive as Intents and are decoded
 * into a FacebookException from either bridge-argument or status extras.
 */
package com.dalrodex.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.model.GraphObject;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookUtils_v3 {

	private static final String TAG = FacebookUtils_v3.class.getSimpleName();

	/**
	 * Keys in the dialog result Intent: the bridge-args layout is tried first and the status
	 * extras are the fallback.
	 */
	private static final String BRIDGE_ARG_ERROR_BUNDLE = "error";
	private static final String EXTRA_PROTOCOL_BRIDGE_ARGS = "com.facebook.platform.protocol.BRIDGE_ARGS";
	private static final String BRIDGE_ARG_ERROR_TYPE = "error_type";
	private static final String STATUS_ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";
	private static final String BRIDGE_ARG_ERROR_DESCRIPTION = "error_description";
	private static final String STATUS_ERROR_DESCRIPTION = "com.facebook.platform.status.ERROR_DESCRIPTION";
	private static final String ERROR_USER_CANCELED       = "UserCanceled";

	/**
	 * Recipient lists longer than this are cut to this many ids, and a marker carrying the
	 * original size is appended.
	 */
	private static final int MAX_IDS_AMOUNT_TO_REPORT = 50;
	private static final String USER_LIST_TRANCATED_X = "USER_LIST_TRANCATED_";
	private static final String UNKNOWN = "UNKNOWN";
	private static final String DATA_ARGUMENT = "data";

    private static boolean sIsSilentLogin = true;
    /**
     * Set by setLoginStarted and cleared by trackLoginFinished once the login is reported; a "me"
     * response reports a login only while this is set.
     */
    private static boolean sIsLoginStarted = false;
	/**
	 * Set before FacebookDialog.present. It routes the activity result to the share path and is
	 * cleared only at the end of trackShareFinished(Intent).
	 */
	private static boolean sIsShareWithDialog = false;
	private static boolean sIsShareStarted = false;
	private static boolean sIsInviteWithDialog = false;
	/**
	 * Gates trackAppInviteFinished(Bundle, FacebookException) and is cleared at its end.
	 */
	private static boolean sIsAppRequestStarted = false;

	/**
	 * Keyed by graph path. Two in-flight requests with the same path share one entry, so the first
	 * completed response removes it and the second goes untracked.
	 */
	private static HashMap<String, FacebookUtils.FacebookEvent> map =  new HashMap<String, FacebookUtils.FacebookEvent>();

	public static void trackLogout (){
		FacebookUtils.trackLogout();
	}

	public static void setExplicitLogin (){
		FacebookUtils.setExplicitLogin();
	}

	public static void setLoginStarted (){
		// Cleared once the login is reported, so a later "me" response is not reported again.
		sIsLoginStarted = true;
	}

	/**
	 * Without a preceding setLoginStarted this does nothing, and after one report further calls
	 * are ignored until the flag is set again.
	 */
	public static void trackLoginFinished (FacebookUtils.OperationResult result, String userId){

		if (sIsLoginStarted){
			FacebookUtils.trackLoginFinished(result, userId);
			sIsLoginStarted = false;
		}
	}

	public static void trackStartExplicitShare (){
		sIsShareWithDialog = true;
	}

	public static boolean isStartExplicitShare (){
		return sIsShareWithDialog;
	}

	public static void trackStartExplicitInvite (){
		sIsInviteWithDialog = true;
	}


	public static void trackStartsAppRequest (){
		sIsAppRequestStarted  = true;
	}

	
	/**
	 * Chooses by the share flag alone, so any result that arrives while no share is flagged is
	 * treated as an app invite.
	 */
	public static void trackHandleActivityResultFinished (Intent data){
		// handleFacebookDialogActivityResult is called in share or appRequest
		if (isStartExplicitShare()){
			trackShareFinished(data);
		}
		else {		
			trackAppInviteFinished(data);
		}
	}

	/**
	 * Does not check any flag and knows no request id. A success is reported with an empty
	 * recipient string and id -1. A null Intent is decoded as a user cancel whose exception
	 * message is null, so it is reported as a failure with reason "UNKNOWN".
	 */
	public static void trackAppInviteFinished (Intent data)
	{
		L.i(TAG + " trackAppInviteFinished");
		String whichRequest = UNKNOWN;
		FacebookException error = getExceptionFromErrorData(getErrorDataFromResultIntent(data));			

		if (error != null) {
			String failureReason =  error.getMessage();
			if (failureReason == null){
				failureReason = UNKNOWN;
			}
			L.i("logSocialRequestFailed: " + whichRequest + " $$$ " + failureReason);
			FacebookUtils.reportSocialRequestFailed(whichRequest, failureReason);
			L.i(TAG + " track report sent failed");
		}
		else {

			long uniqueRequestId = -1;
			String whichTargetUserId = "";

			L.i("logSocialRequestSent: " + whichRequest + " $$$ " + whichTargetUserId + " $$$ " + uniqueRequestId );
			FacebookUtils.reportSocialRequestSent(whichRequest, whichTargetUserId, uniqueRequestId);
			L.i(TAG + " track report sent");
		}

		sIsInviteWithDialog = false;
	}

	/**
	 * The request id comes from the "request" key and is null if the bundle lacks it. With no
	 * values bundle it stays "UNKNOWN".
	 */
	public static void trackAppInviteFinished (Bundle values, FacebookException error)
	{
		L.i("trackAppInviteFinished");

		if (!sIsAppRequestStarted){
			return;
		}

		String whichRequest = UNKNOWN;

		if (values != null){
			whichRequest = values.getString("request");
		}

		if (error != null) {
			String failureReason =  error.getMessage();
			if (failureReason == null){
				failureReason = UNKNOWN;
			}
			L.i("logSocialRequestFailed: " + whichRequest + " $$$ " + failureReason);
			FacebookUtils.reportSocialRequestFailed(whichRequest, failureReason);
			L.i(TAG + " track report sent failed");
		}
		else {

			long uniqueRequestId = -1;
			if (values != null){
				// recipients come either as a "to" list or as the remaining keys of the result
				ArrayList<String> ids = values.getStringArrayList("to");
				if (ids == null){
					ids = new ArrayList<String>();
					Set<String> keys = values.keySet();
					Iterator<String> iter =  keys.iterator();

					while (iter.hasNext()){
						String key = iter.next();
						L.i("logSocialRequestSent: key: " + key + ". value: " + values.getString(key));
						if (!"request".equals(key)){
							ids.add(values.getString(key));
						}
					}
				}
				
				// The "to" list, or the list gathered from the keys, can be truncated in place by
				// getWhichTargetUserIds.
				String whichTargetUserId = getWhichTargetUserIds(ids);

				L.i("logSocialRequestSent: " + whichRequest + " $$$ " + whichTargetUserId + " $$$ " + uniqueRequestId );
				FacebookUtils.reportSocialRequestSent(whichRequest, whichTargetUserId, uniqueRequestId);
			}
			L.i(TAG + " track report sent");
		}

		sIsAppRequestStarted = false;
	}

	public static void trackShareFinished (Intent data)
	{
		L.i("trackShareFinished");

		// A null Intent becomes a cancel, and any decoded error, not only a cancel, is reported as
		// canceled.
		FacebookException error = getExceptionFromErrorData(getErrorDataFromResultIntent(data));

		if(error != null){
			trackShareFinished(true);
		}
		else {
			trackShareFinished(false);
		}

		// Cleared only after reporting, because trackShareFinished(boolean) passes the current
		// value of this flag on to FacebookUtils.
		sIsShareWithDialog = false;
		
	}

	public static void trackShareFinished (boolean isCanceled)
	{
		L.i("trackShareFinished " + isCanceled);
		FacebookUtils.trackShareFinished(isCanceled, sIsShareWithDialog);
	}

	/**
	 * Marks whether an implicit share is in progress.
	 */
	public static void setImplicitShareStarted (boolean isStarted){
		sIsShareStarted = isStarted;
	}

	public static boolean isImplicitShareStarted (){
		return sIsShareStarted;
	}

	public static void startGraphRequest(Request request) {
		// A null request is only logged, so its callback later finds nothing in the map.
		if (request != null) {
			addEventsIfNeed(request.getGraphPath());
			appendDataIfNeed(request);
		} else {
			L.d("graph is null");
		}
	}

	/**
	 * Each rule below overwrites the entry for the same path left by the rule before it. The loop
	 * takes the first non-ME event whose path is a substring of the request path. Exactly "me"
	 * maps to ME, because ME is excluded from the substring loop. Any digits_digits id wins last.
	 */
	private static void addEventsIfNeed(String path) {
		boolean isAdded = false;
		for (FacebookUtils.FacebookEvent event : FacebookUtils.FacebookEvent.values()) {
			if (!(event == FacebookUtils.FacebookEvent.ME) && path.contains(event.getPath())) {
				map.put(path, event);
				L.d(path + " added to map. " + event.name());
				isAdded = true;
				break;
			}
		}

		if (path.equals("me")) {
			map.put(path, FacebookUtils.FacebookEvent.ME);
			L.d(path + " added to map. " + FacebookUtils.FacebookEvent.ME.name());
			isAdded = true;
		}

		 // request details paths contain an id of the form <digits>_<digits>
		 Pattern p = Pattern.compile("(\\d+(?:\\_\\d+))");
		 Matcher m = p.matcher(path);

		 if (m.find()) {
			 map.put(path, FacebookUtils.FacebookEvent.SocialRequestDetails);
			 L.i(path + " added to map. " + FacebookUtils.FacebookEvent.SocialRequestDetails.name());
			 isAdded = true;
		 }
	}
	
	
	/**
	 * Puts the current time in milliseconds as the data parameter of an app-request path that has
	 * none. getUniqueRequestId later parses that value back as the request's unique id. It must
	 * run before the request is sent.
	 */
	private static void appendDataIfNeed(Request request) {
		if(request.getGraphPath().contains(FacebookUtils.FacebookEvent.AppRequests.getPath())) {
			Bundle params = request.getParameters();
			if(params != null) {
				String data = params.getString(DATA_ARGUMENT);
				if(data == null) {
					params.putString(DATA_ARGUMENT, String.valueOf(System.currentTimeMillis()));
				}
			}
		}
	}

	public static void finishGraphRequest(Response response) {
		if(response != null) {
			// The lookup uses the path of the request the response carries, which must equal the
			// path stored when it was started.
			String graphPath = response.getRequest().getGraphPath();
			L.i("graphPath: " + graphPath);
			if(map.containsKey(graphPath)) {
				trackGraphRequestEvent(map.get(graphPath), response);
				// The entry is removed only after tracking returns, so an exception thrown while
				// tracking leaves it in the map.
				map.remove(graphPath);
			}
		} else {
			L.i("graph is null");
		}
	}

	private static void trackGraphRequestEvent(FacebookUtils.FacebookEvent event, Response response) {
		L.i("trackEvent: " + event.name() + ". graphPath: " + response.getRequest().getGraphPath());
		switch (event) {
		case ME: {
			if (sIsLoginStarted){
				// The user id is read from the "id" field of the "me" response, or "UNKNOWN" if it
				// is absent.
				String id = getStringFromJSONById(response, "id");
				trackLoginFinished(FacebookUtils.OperationResult.Success, id);
			}
			break;
		}
		case Score:
			boolean isSuccess = response.getError() == null;
			// The score parameter is read as a String and parsed, so "1500" gives 1500; success
			// means the response has no error.
			long score = Long.valueOf((String)response.getRequest().getParameters().get("score"));
			FacebookUtils.trackSubmitScore(isSuccess, score);
			break;
		case AppRequests:
			trackAppRequests(response);
			break;
		case SocialRequestDetails:
			// The data parameter stamped at start, or -1 if it is absent or not numeric.
			long uniqueId = getUniqueRequestId(response);
			if(response != null && response.getGraphObject() != null) {
                FacebookUtils.trackRequestDetails(response.getGraphObject().getInnerJSONObject(), uniqueId);
            }
			break;
		}
	}

	@SuppressWarnings("unused")
	private static void trackRequestDetails(Response response) {
		long uniqueId = getUniqueRequestId(response);

		String whichRequest = getStringFromJSONById(response, "id");
		String whoFromUserId = getStringFromJSONById(response, "from"); 

		FacebookUtils.reportSocialRequestDetails(whichRequest, whoFromUserId, uniqueId);
	}

	private static void trackAppRequests(Response response) {
		// A POST with parameters counts as creating requests. Anything else counts as a query,
		// whose result is reported as the length of its "data" array, or -1 if that array is
		// missing.
		if (isCreateRequestMethod(response)) { // create (using POST)

			String whichRequest = getWhichRequest(response);
			if (isSuccessfulResponse(response)) {
				long uniqueRequestId = getUniqueRequestId(response);
				ArrayList<String> ids = response.getRequest().getParameters().getStringArrayList("ids");
				String whichTargetUserId = getWhichTargetUserIds(ids);

				FacebookUtils.reportSocialRequestSent(whichRequest, whichTargetUserId, uniqueRequestId);
			}
			else {

				String failureReason = response.getError().getErrorMessage();

				FacebookUtils.reportSocialRequestFailed(whichRequest, failureReason);
			}
		} else { // query for existing requests

			int dataLength = getRequestsAmount(response);

			FacebookUtils.reportSocialRequestsFound(dataLength);
		}
	}

	/**
	 * @return true if the request is a POST with parameters
	 */
	private static boolean isCreateRequestMethod(Response response) {
		boolean isPostMethod = response.getRequest().getHttpMethod() == HttpMethod.POST;
		boolean hasParameters = response.getRequest().getParameters() != null;
		return isPostMethod && hasParameters;
	}

	private static long getUniqueRequestId(Response response) {
		// For example, "12345" gives 12345. A missing key reaches Long.valueOf as null and, like
		// "abc", throws NumberFormatException, leaving -1.
		String idStr = response.getRequest().getParameters().getString(DATA_ARGUMENT);
		long id = -1;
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
		return getStringFromJSONById(response, "request");
	}

	/**
	 * The passed list is changed in place. For example, 60 ids keep the first 50 and then get
	 * "USER_LIST_TRANCATED_60", so toString yields 51 comma-separated entries in brackets. A null
	 * list gives "".
	 */
	private static String getWhichTargetUserIds(ArrayList<String> ids) {
		String whichTargetUserId;
		if (ids != null) {
			int idsSize = ids.size();
			if (idsSize > MAX_IDS_AMOUNT_TO_REPORT) {
				ids.subList(MAX_IDS_AMOUNT_TO_REPORT, idsSize).clear();
				ids.add(USER_LIST_TRANCATED_X + idsSize);
			}
			whichTargetUserId = ids.toString();
		} else {
			whichTargetUserId = "";
		}
		return whichTargetUserId;
	}

	private static int getRequestsAmount(Response response) {
		JSONArray data = getJSONArrayById(response, "data");
		return data != null ? data.length() : -1;
	}

	private static FacebookException getExceptionFromErrorData(Bundle errorData) {
		if (errorData == null) {
			return null;
		}

		// Each value is taken from the bridge key first and the status key second. A type equal to
		// "UserCanceled", in any case, yields a cancel exception; any other type, including null,
		// yields a plain FacebookException.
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
		}

		return new FacebookException(errorDescription);
	}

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
		} else {
			return resultIntent.getExtras();
		}
	}

	private static Bundle getBridgeArgumentsFromIntent(Intent intent) {
		return intent.getBundleExtra(EXTRA_PROTOCOL_BRIDGE_ARGS);
	}

	/**
	 * An Intent with bridge args is an error only if they hold an "error" entry. Without bridge
	 * args it is an error only if it has the status error-type extra.
	 */
	private static boolean isErrorResult(Intent resultIntent) {
		Bundle bridgeArgs = getBridgeArgumentsFromIntent(resultIntent);
		if (bridgeArgs != null) {
			return bridgeArgs.containsKey(BRIDGE_ARG_ERROR_BUNDLE);
		} else {
			return resultIntent.hasExtra(STATUS_ERROR_TYPE);
		}
	}

	/**
	 * Returns "UNKNOWN" when the response, graph object or inner JSON is null, or when the key is
	 * missing, which get signals with a JSONException.
	 */
	private static String getStringFromJSONById(Response response, String id) {

		if (response != null) {
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				if (graphObject.getInnerJSONObject() != null) {
					try {
						return (String) graphObject.getInnerJSONObject().get(id);
					} catch (JSONException e) {
						e.printStackTrace();
						return UNKNOWN;
					}
				} else {
					L.d("getStringFromJSONById. getInnerJSONObject is null");
				}
			} else {
				L.d("getStringFromJSONById. GraphObject is null");
			}
		} else {
			L.d("getStringFromJSONById. Response is null");
		}
		return UNKNOWN;
	}
	/**
	 * Returns null for a null response, graph object or inner JSON, or for a missing or non-array
	 * key, which getRequestsAmount turns into -1.
	 */
	private static JSONArray getJSONArrayById(Response response, String id) {
		JSONArray jsonArray = null;

		if (response != null) {
			GraphObject graphObject = response.getGraphObject();
			if (graphObject != null) {
				if (graphObject.getInnerJSONObject() != null) {
					try {
						jsonArray = graphObject.getInnerJSONObject().getJSONArray(id);
					} catch (JSONException e) {
						e.printStackTrace();
						return null;
					}
				}
				else {
					L.d("getJSONArrayById. getInnerJSONObject is null");
				}
			}
			else {
				L.d("getJSONArrayById. GraphObject is null");
			}
		}
		else {
			L.d("getJSONArrayById. Response is null");
		}
		return jsonArray;
	}

}
