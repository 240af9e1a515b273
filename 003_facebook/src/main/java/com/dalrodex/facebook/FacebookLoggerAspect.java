/*
 * Forwards Facebook SDK login, logout, share, app invite, activity-result and Graph request events
 * to static methods of FacebookUtils_v4 through AspectJ advice woven into the SDK and its callers.
 * Some advice pairs only work together through state that FacebookUtils_v4 keeps in static fields.
 * The share dialog mark set after ShareDialog.show is read when handleActivityResult finishes. The
 * implicit share flag set at ShareApi.share is cleared by the error callback. Each Graph request
 * is registered at executeAsync and reported when its onCompleted callback has run.
 */
package com.dalrodex.facebook;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.dalrodex.utils.L;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.After;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;

@Aspect
public class FacebookLoggerAspect {
    private static final String TAG = FacebookLoggerAspect.class.getSimpleName();

    /**
     * The pointcut binds the first argument as the token and the last three as exception, canceled
     * flag and callback, so it matches any finishLogin of that shape. Tracking runs after proceed,
     * so if the original method throws, nothing is reported.
     */
    @Around("execution(* *.finishLogin(..)) && args(newToken, .., exception, isCanceled, callback)")
    public void adviceFinishLogin(ProceedingJoinPoint proceedJoinPoint, AccessToken newToken,
            FacebookException exception, boolean isCanceled,
            FacebookCallback callback) throws Throwable {


        L.i(TAG + " adviceFinishLogin");

        proceedJoinPoint.proceed();  // let the original method execute
        FacebookUtils.OperationResult operationResult = FacebookUtils.OperationResult.Unknown;

        String userId = "";
        // Cancel outranks an exception, which outranks a token. If all three are absent the result
        // stays Unknown with an empty user id.
        if (isCanceled) {
            operationResult = FacebookUtils.OperationResult.Canceled;
            newToken = null;
        } else if (exception != null) {
            operationResult = FacebookUtils.OperationResult.Failed;
            newToken = null;
        } else if (newToken != null) {
            operationResult = FacebookUtils.OperationResult.Success;
            userId = newToken.getUserId();
        }

        FacebookUtils_v4.trackLoginFinished(operationResult, userId);
    }


    @Around("execution(void com.facebook.login.widget.LoginButton.LoginClickListener.onClick(..)) && args(..)")
    public void adviceExplicitLoginStart(ProceedingJoinPoint proceedJoinPoint) throws Throwable {
        L.i(TAG + " adviceExplicitLoginStart");
        // The mark is set before proceeding so that the login which onClick starts already counts
        // as explicit.
        FacebookUtils_v4.setExplicitLogin();
        proceedJoinPoint.proceed();
    }

    /**
     * As call advice this is woven at each call site of logOut and runs before it, not inside
     * LoginManager.
     */
    @Before("(call(void com.facebook.login.LoginManager.logOut()))")
    public void adviceLogout() {

        L.i(TAG + " adviceLogout");
        FacebookUtils_v4.trackLogout();
    }

    /**
     * After advice also runs when show throws. The flag it sets decides how the next
     * handleActivityResult is routed.
     */
    @After("execution(void com.facebook.share.widget.ShareDialog.show(..))")
    public void adviceShowFBShareDialog() {

        L.i(TAG + " adviceShow share dialog");
        FacebookUtils_v4.trackStartExplicitShare();
    }

    /**
     * Sets the invite flag, which trackAppInviteFinished resets.
     */
    @After("execution(void com.facebook.share.widget.AppInviteDialog.show(..))")
    public void adviceShowFBAppInviteDialog() {

        L.i(TAG + " adviceShow app invide dialog");
        FacebookUtils_v4.trackStartExplicitInvite();
    }

    @Around("execution(boolean com.facebook.share.internal.ShareInternalUtility.handleActivityResult(..)) && args(requestCode, resultCode, data, ..)")
    public boolean adviceHandleActivityResult(ProceedingJoinPoint proceedJoinPoint, int requestCode,
            int resultCode, Intent data) throws Throwable {

        L.i(TAG + " adviceHandleActivityResult");
        // The SDK's boolean is returned unchanged. Tracking happens only after the original
        // handling completes.
        Boolean result = (Boolean) proceedJoinPoint.proceed();
        FacebookUtils_v4.trackHandleActivityResultFinished(data);
        return result;
    }


    // next methods are helpers for tracking implicit (not with dialog) share finishing

    @Around("execution(void com.facebook.share.ShareApi.share(com.facebook.FacebookCallback)) && args(callback)")
    public void adviceShare(ProceedingJoinPoint proceedJoinPoint,
            FacebookCallback callback) throws Throwable {
        // The flag is raised before proceeding so that an error callback fired during the share
        // already sees it.
        FacebookUtils_v4.setImplicitShareStarted(true);
        proceedJoinPoint.proceed();
    }

    @Around("execution(void com.facebook.share.internal.ShareInternalUtility.invokeCallbackWithError(..)) && args(..)")
    public void adviceInvokeCallbackWithError(ProceedingJoinPoint proceedJoinPoint)
            throws Throwable {
        proceedJoinPoint.proceed();
        // Only shares started through ShareApi.share are reported here, as canceled. Clearing the
        // flag keeps later unrelated error callbacks from being counted.
        if (FacebookUtils_v4.isImplicitShareStarted()) {
            FacebookUtils_v4.trackShareFinished(true);
            FacebookUtils_v4.setImplicitShareStarted(false);
        }
    }

    // next methods are helpers for track graph request events

    @Around("execution(* com.facebook.GraphRequest.executeAsync())")
    public com.facebook.GraphRequestAsyncTask adviceGraphRequestExecute(
            ProceedingJoinPoint proceedJoinPoint) throws Throwable {
        // getThis is the executing GraphRequest. It is registered before proceeding so that its
        // path is in the map before the completion callback can run.
        FacebookUtils_v4.startGraphRequest((GraphRequest) proceedJoinPoint.getThis());
        return (GraphRequestAsyncTask) proceedJoinPoint.proceed();
    }

    @Around("execution(void com.facebook.GraphRequest.Callback.onCompleted(com.facebook.GraphResponse)) && args(response)")
    public void adviceOnCallback(ProceedingJoinPoint proceedJoinPoint, GraphResponse response)
            throws Throwable {
        // Reporting runs after the app's own callback code has finished.
        proceedJoinPoint.proceed();
        FacebookUtils_v4.finishGraphRequest(response);
    }

}
