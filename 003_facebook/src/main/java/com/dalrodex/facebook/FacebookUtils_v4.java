/*
 * Turns Facebook SDK results into calls on FacebookUtils, serving as the static target of the
 * logging aspect. Activity-result intents are decoded from either bridge arguments or status
 * extras into a FacebookException, or null for success. That result then picks the share or app
 * invite report. Graph requests are matched at start against FacebookUtils.FacebookEvent paths and
 * stored in a map keyed by graph path. At completion the entry is consumed and reported. App
 * request POSTs get a millisecond timestamp "data" parameter, which later serves as the request's
 * unique id. Flags for dialog share, implicit share and invite are process-wide statics shared
 * across these calls.
 */
package com.dalrodex.facebook;

import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.dalrodex.utils.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class FacebookUtils_v4 {

    private final static String TAG = FacebookUtils_v4.class.getSimpleName();

    private static final String BRIDGE_ARG_ERROR_BUNDLE = "error";
    private static final String EXTRA_PROTOCOL_BRIDGE_ARGS =
            "com.facebook.platform.protocol.BRIDGE_ARGS";
    private static final String BRIDGE_ARG_ERROR_TYPE = "error_type";
    private static final String STATUS_ERROR_TYPE = "com.facebook.platform.status.ERROR_TYPE";
    private static final String BRIDGE_ARG_ERROR_DESCRIPTION = "error_description";
    private static final String STATUS_ERROR_DESCRIPTION =
            "com.facebook.platform.status.ERROR_DESCRIPTION";
    private static final String ERROR_USER_CANCELED = "UserCanceled";

    /**
     * Beyond this many recipient ids the list is cut, and a marker carrying the original count is
     * appended.
     */
    private static final int MAX_IDS_AMOUNT_TO_REPORT = 50;
    private static final String USER_LIST_TRANCATED_X = "USER_LIST_TRANCATED_";
    private static final String UNKNOWN = "UNKNOWN";

    private static final String DATA_ARGUMENT = "data";

    // methods used by initial Facebook tracking

    /**
     * Use this method to track facebook LoginManager logout
     */
    public static void trackLogout() {
        FacebookUtils.trackLogout();
    }

    /**
     * Marks the following login as explicit, i.e. started by the user clicking the Facebook
     * login button.
     */
    public static void setExplicitLogin() {
        FacebookUtils.setExplicitLogin();
    }

    /**
     * Use this method to track facebook LoginManager finish
     *
     * @param operationResult - {@link FacebookUtils.OperationResult operation result}
     * @param userId - user id
     */
    public static void trackLoginFinished(FacebookUtils.OperationResult operationResult,
            String userId) {

        FacebookUtils.trackLoginFinished(operationResult, userId);
    }

    private static boolean sIsSilentLogin = true;

    public static void trackStartExplicitShare() {
        // the following share result is reported as shown with a dialog
        sIsShareWithDialog = true;
    }

    public static void trackStartExplicitInvite() {
        sIsInviteWithDialog = true;
    }

    private static boolean sIsShareWithDialog = false;
    private static boolean sIsShareStarted = false;
    private static boolean sIsInviteWithDialog = false;

    /**
     * Routing depends only on the share dialog flag. Any result arriving while it is unset goes
     * down the invite path.
     */
    public static void trackHandleActivityResultFinished(Intent data) {

        if (sIsShareWithDialog) { // if we are waiting for the result from share dialog
            trackShareFinished(data);
        } else {
            trackAppInviteFinished(data);
        }
    }

    public static void trackAppInviteFinished(Intent data) {
        L.i(TAG + " trackAppInviteFinished");
        // The request name, target and id are not read from the intent, so the reports carry
        // UNKNOWN, an empty target and -1.
        String whichRequest = UNKNOWN;
        FacebookException exception = getExceptionFromErrorData(getErrorDataFromResultIntent(data));

        if (exception != null) {
            String errorMessage = exception.getMessage();
            L.i(
                    "logSocialRequestFailed: " + whichRequest + " $$$ " + errorMessage);
            FacebookUtils.reportSocialRequestFailed(whichRequest, errorMessage);
            L.i(TAG + " track report sent failed");
        } else {
            long uniqueRequestId = -1;
            String whichTargetUserId = "";
            L.i(
                    "logSocialRequestSent: " + whichRequest + " $$$ " + whichTargetUserId + " $$$ " +
                            uniqueRequestId);
            FacebookUtils.reportSocialRequestSent(whichRequest, whichTargetUserId, uniqueRequestId);
            L.i(TAG + " track report sent");
        }

        //reset default value
        sIsInviteWithDialog = false;
    }

    public static void trackShareFinished(Intent data) {
        FacebookException exception = getExceptionFromErrorData(getErrorDataFromResultIntent(data));

        // Any decoded exception counts as canceled, whether it is a user cancel or a failure.
        boolean isCanceled = exception != null;
        // The report must run before the flag reset below, because trackShareFinished(boolean)
        // reads sIsShareWithDialog.
        if (isCanceled) {
            trackShareFinished(true);
        } else {
            trackShareFinished(false);
        }
        //reset default value
        sIsShareWithDialog = false;
    }

    public static void trackShareFinished(boolean isCanceled) {
        // Passes whatever the dialog flag currently holds. On the ShareApi path it is normally
        // false.
        FacebookUtils.trackShareFinished(isCanceled, sIsShareWithDialog);
    }

    public static void setImplicitShareStarted(boolean shareStarted) {
        sIsShareStarted = shareStarted;
    }

    public static boolean isImplicitShareStarted() {
        return sIsShareStarted;
    }

    public static void startGraphRequest(GraphRequest request) {
        if (request != null) {
            String graphPath = request.getGraphPath();
            // Registration comes first and uses the path as given. The data parameter is added
            // afterwards.
            addEventsIfNeed(graphPath);
            appendDataIfNeed(request);
        } else {
            L.i("graph is null");
        }
    }

    public static void finishGraphRequest(GraphResponse response) {
        if (response != null) {
            // The lookup uses the path of the request this response belongs to. Removing the entry
            // means each registration is reported at most once, and unregistered paths are
            // ignored.
            String graphPath = response.getRequest().getGraphPath();

            if (map.containsKey(graphPath)) {
                trackGraphRequestEvent(map.get(graphPath), response);
                map.remove(graphPath);
            }
        } else {
            L.i("graph is null");
        }
    }

    /**
     * Keyed by graph path alone, so two requests with the same path share one entry, and the first
     * completion removes it.
     */
    private static HashMap<String, FacebookUtils.FacebookEvent> map =
            new HashMap<String, FacebookUtils.FacebookEvent>();

    private static void addEventsIfNeed(String graphPath) {
        // Events are tested in enum order, and the first whose path is a substring of graphPath
        // wins.
        for (FacebookUtils.FacebookEvent event : FacebookUtils.FacebookEvent.values()) {
            if (graphPath.contains(event.getPath())) {
                map.put(graphPath, event);
                L.i(graphPath + " added to map. " + event.name());
                break;
            }
        }
        // The pattern finds digits, an underscore and digits. For "me/123_456" it matches
        // "123_456", and the entry is switched to SocialRequestDetails even if an event matched
        // above.
        Pattern p = Pattern.compile("(\\d+(?:\\_\\d+))");
        Matcher m = p.matcher(graphPath);
        if (m.find()) {
            map.put(graphPath, FacebookUtils.FacebookEvent.SocialRequestDetails);

            L.i(graphPath + " added to map. " +
                    FacebookUtils.FacebookEvent.SocialRequestDetails.name());
        }
    }

    private static void appendDataIfNeed(GraphRequest request) {
        // Only when parameters exist and carry no data value does the current time in milliseconds
        // become the data value. getUniqueRequestId later parses it back as the id.
        if (request.getGraphPath().contains(FacebookUtils.FacebookEvent.AppRequests.getPath())) {
            Bundle params = request.getParameters();
            if (params != null) {
                String data = params.getString(DATA_ARGUMENT);
                if (data == null) {
                    params.putString(DATA_ARGUMENT, String.valueOf(System.currentTimeMillis()));
                }
            }
        }
    }

    private static void trackGraphRequestEvent(FacebookUtils.FacebookEvent event,
            GraphResponse response) {
        L.i("trackEvent: " + event.name() + ". graphPath: " +
                response.getRequest().getGraphPath());
        // Each of these four events is reported differently. Any other FacebookEvent matched at
        // start produces no report.
        switch (event) {
            case Score: {
                boolean isSuccess = response.getError() == null;
                // The score parameter is read as a String and parsed to a long.
                long score =
                        Long.valueOf((String) response.getRequest().getParameters().get("score"));
                FacebookUtils.trackSubmitScore(isSuccess, score);
                break;
            }
            case AppRequests: {
                trackAppRequests(response);
                break;
            }
            case ShareApi: {
                // Any Graph error is reported as a canceled share.
                boolean isCanceled = (response.getError() != null);
                FacebookUtils.trackShareFinished(isCanceled, sIsShareWithDialog);
                break;
            }
            case SocialRequestDetails: {
                long uniqueId = getUniqueRequestId(response);
                FacebookUtils.trackRequestDetails(response.getJSONObject(), uniqueId);
                break;
            }
        }
    }

    private static void trackAppRequests(GraphResponse response) {
        L.i("trackAppRequests");

        // A POST with parameters is treated as creating a request. Anything else is counted as a
        // lookup of existing requests.
        if (isCreateRequestMethod(response)) {

            String whichRequest = getWhichRequest(response);
            L.i("whichRequest: " + whichRequest);
            if (isSuccessfulResponse(response)) {

                long uniqueRequestId = getUniqueRequestId(response);
                String whichTargetUserId = getWhichTargetUserIds(response);

                L.i("logSocialRequestSent: " + whichRequest + " $$$ " +
                        whichTargetUserId + " $$$ " + uniqueRequestId);
                FacebookUtils.reportSocialRequestSent(whichRequest,
                        whichTargetUserId, uniqueRequestId);
            } else {
                // The error is non-null here, because isSuccessfulResponse returned false.
                String errorMessage = response.getError().getErrorMessage();

                L.i("logSocialRequestFailed: " + whichRequest + " $$$ " + errorMessage);
                FacebookUtils.reportSocialRequestFailed(whichRequest, errorMessage);
            }
        } else { // should be describe request method

            int dataLength = getRequestsAmount(response);
            L.i("logSocialRequestsFound: " + dataLength);
            FacebookUtils.reportSocialRequestsFound(dataLength);
        }
    }

    private static boolean isCreateRequestMethod(GraphResponse response) {

        boolean isPostMethod = response.getRequest().getHttpMethod() == HttpMethod.POST;
        boolean hasParameters = response.getRequest().getParameters() != null;

        L.i("isCreateRequestMethod: " + (isPostMethod && hasParameters));

        return isPostMethod && hasParameters;
    }

    private static long getUniqueRequestId(GraphResponse response) {
        // Reads the timestamp that appendDataIfNeed stored. A missing or non-numeric value makes
        // Long.valueOf throw NumberFormatException, leaving -1.
        String idStr = response.getRequest().getParameters().getString(DATA_ARGUMENT);
        L.i("getUniqueRequestId: " + idStr);
        long id = -1;
        try {
            id = Long.valueOf(idStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        return id;
    }

    private static boolean isSuccessfulResponse(GraphResponse response) {

        L.i("isSuccessfulResponse: " + (response.getError() == null));

        return response.getError() == null;
    }

    private static String getWhichRequest(GraphResponse response) {

        try {
            // A null body yields UNKNOWN. A body without "request" throws JSONException and also
            // falls through to UNKNOWN.
            if (response.getJSONObject() == null) {
                return UNKNOWN;
            }
            L.i(response.getJSONObject().toString());
            return (String) response.getJSONObject().get("request");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return UNKNOWN;
    }

    private static String getWhichTargetUserIds(GraphResponse response) {

        // With 60 ids, entries 50 to 59 are cleared and "USER_LIST_TRANCATED_60" is appended,
        // giving 51 entries in the string.
        ArrayList<String> ids =
                response.getRequest().getParameters().getStringArrayList("ids");
        // Recipients may be given without "ids", for example in "to": then none are reported.
        if (ids == null) {
            return "";
        }
        int idsSize = ids.size();
        if (idsSize > MAX_IDS_AMOUNT_TO_REPORT) {
            ids.subList(MAX_IDS_AMOUNT_TO_REPORT, idsSize).clear();
            ids.add(USER_LIST_TRANCATED_X + idsSize);
        }

        return ids.toString();
    }

    private static int getRequestsAmount(GraphResponse response) {

        try {
            // A failed request has no body.
            if (response.getJSONObject() == null) {
                return -1;
            }
            // getJSONArray throws when "data" is missing or not an array, so the caller sees -1 in
            // that case as well.
            JSONArray data = response.getJSONObject().getJSONArray("data");

            return data != null ? data.length() : -1;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Bridge keys take priority over status keys. A type equal to UserCanceled in any letter case
     * yields FacebookOperationCanceledException. Any other type, including none, yields a plain
     * FacebookException with the description, which may be null.
     */
    private static FacebookException getExceptionFromErrorData(final Bundle errorData) {
        if (errorData == null) {
            return null;
        }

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
        // Returns null when the intent carries no error, which callers treat as success. No intent
        // comes back when the user backs out of the dialog: that is a cancel.
        if (resultIntent == null) {
            // With only the status type set, getExceptionFromErrorData returns a canceled
            // exception with a null description.
            Bundle errorData = new Bundle();
            errorData.putString(STATUS_ERROR_TYPE, ERROR_USER_CANCELED);
            return errorData;
        }
        if (!isErrorResult(resultIntent)) {
            return null;
        }

        // When bridge arguments exist, isErrorResult has already confirmed they hold the "error"
        // bundle. Otherwise all extras serve as error data.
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
        // Which check applies depends on whether bridge arguments are present. If they are, only
        // their "error" key counts. If not, only the top-level status type extra does.
        Bundle bridgeArgs = getBridgeArgumentsFromIntent(resultIntent);

        if (bridgeArgs != null) {
            return bridgeArgs.containsKey(BRIDGE_ARG_ERROR_BUNDLE);
        }

        return resultIntent.hasExtra(STATUS_ERROR_TYPE);
    }
}
