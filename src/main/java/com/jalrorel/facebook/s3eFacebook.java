/*
 * Forwards calls from native code to the Facebook logic in s3eFacebookActivity and carries its
 * results back. Each forwarding method logs its own name, fetches the activity through the static
 * singleton, and passes along the opaque handle that native code got from an earlier Init,
 * WithAction or WithGraphPath call. Three static native methods go the other way: the activity
 * calls them when an asynchronous login, dialog or Graph request finishes. Some methods return
 * fixed defaults without touching the activity. Forwarding needs the activity's onCreate to have
 * run first, because that is where the singleton is assigned.
 */
package com.jalrorel.facebook;

import android.util.Log;

/*
 * Android implementation of the s3eFacebook extension.
 *
 * These functions are called via JNI from native code.
 */
public class s3eFacebook
{
    /**
     * Log tag used by every forwarding method's entry log line.
     */
    private final static String TAG = s3eFacebook.class.getSimpleName();

    /**
     * Reads the static field that s3eFacebookActivity.onCreate assigns; if onCreate has not run
     * yet, it logs an error line and returns null.
     */
    private s3eFacebookActivity GetActivity()
    {
        if (s3eFacebookActivity.singleton == null)
        {
            Log.v(TAG, "ERROR: com.jalrorel.facebook.s3eFacebookActivity doesn't exist!");
            return null;
        }
        return s3eFacebookActivity.singleton;
    }

    /**
     * The returned object is a LoginSession, kept by native code as an opaque handle and passed
     * back as the session argument of the Terminate and Session calls.
     */
    public Object s3eFBInit(String appId)
    {
        Log.v(TAG, "s3eFBInit");
        return GetActivity().Init(appId);
    }

    public int s3eFBTerminate(Object session)
    {
        Log.v(TAG, "s3eFBTerminate");
        return GetActivity().Terminate(session);
    }

    /**
     * Returns as soon as the login flow has started; the outcome comes later through
     * LoginCallback.
     */
    public int s3eFBSession_Login(Object session, String[] permissionStrings)
    {
        Log.v(TAG, "s3eFBSession_Login");
        return GetActivity().Login(session, permissionStrings);
    }

    public int s3eFBSession_Logout(Object session)
    {
        Log.v(TAG, "s3eFBSession_Logout");
        return GetActivity().Logout(session);
    }

    public boolean s3eFBSession_LoggedIn(Object session)
    {
        Log.v(TAG, "s3eFBSession_LoggedIn");
        return GetActivity().IsLoggedIn(session);
    }

    public String s3eFBSession_AccessToken(Object session)
    {
        Log.v(TAG, "s3eFBSession_AccessToken");
        return GetActivity().GetAccessToken(session);
    }

    /**
     * The session argument is not passed on. A new share handle is built from the action alone,
     * and the other s3eFBDialog_ methods take that handle.
     */
    public Object s3eFBDialog_WithAction(Object session, String action)
    {
        Log.v(TAG, "s3eFBDialog_WithAction");
        return GetActivity().CreateShare(action);
    }

    public int s3eFBDialog_Delete(Object session)
    {
        Log.v(TAG, "s3eFBDialog_Delete");
        return GetActivity().ShareDelete(session);
    }

    public int s3eFBDialog_AddParamString(Object session, String key, String param)
    {
        Log.v(TAG, "s3eFBDialog_AddParamString");
        return GetActivity().AddParameterStringToShare(session, key, param);
    }

    public int s3eFBDialog_AddParamNumber(Object session, String key, long param)
    {
        Log.v(TAG, "s3eFBDialog_AddParamNumber");
        return GetActivity().AddParameterNumberToShare(session, key, param);
    }

    /**
     * Success only means a dialog was opened; the user's choice arrives later through
     * DialogCallback.
     */
    public int s3eFBDialog_Show(Object session)
    {
        Log.v(TAG, "s3eFBDialog_Show");
        return GetActivity().Show(session);
    }

    /**
     * Implemented in native code; called from the share and invite callbacks, with completed true
     * only on success, and false on both cancel and error.
     */
    public static native void DialogCallback(Object session, boolean completed);

    public boolean s3eFBDialog_Error(Object session)
    {
        Log.v(TAG, "s3eFBDialog_Error");
        return GetActivity().isReceivedErrorOnShare(session);
    }

    public int s3eFBDialog_ErrorCode(Object session)
    {
        //not defined on Android
        return 0;
    }

    public String s3eFBDialog_ErrorString(Object session)
    {
        //not defined on Android
        return "";
    }

    public boolean s3eFBDialog_Complete(Object session)
    {
        Log.v(TAG, "s3eFBDialog_Complete");
        return GetActivity().IsShareCompleted(session);
    }

    /**
     * Forwards to GetPostId, which returns the post id saved by a successful link share, or an
     * empty string until then.
     */
    public String s3eFBDialog_DidNotCompleteWithUrl(Object session)
    {
        Log.v(TAG, "s3eFBDialog_DidNotCompleteWithUrl");
        return GetActivity().GetPostId(session);
    }

    public Object s3eFBRequest_WithMethodName(Object session, String methodName, String httpMethod)
    {
        //not defined on Android
        return null;
    }

    /**
     * The session and httpMethod arguments are not used; only graphPath reaches the new request
     * handle, and nothing is sent until s3eFBRequest_Send.
     */
    public Object s3eFBRequest_WithGraphPath(Object session, String graphPath, String httpMethod)
    {
        Log.v(TAG, "s3eFBRequest_WithGraphPath");
        return GetActivity().CreateRequest(graphPath);
    }

    public Object s3eFBRequest_WithURL(Object session, String url, String httpMethod)
    {
        //not defined on Android
        return null;
    }

    public int s3eFBRequest_Delete(Object session)
    {
        Log.v(TAG, "s3eFBRequest_Delete");
        return GetActivity().RequestDelete(session);
    }

    public int s3eFBRequest_AddParamString(Object session, String key, String param)
    {
        Log.v(TAG, "s3eFBRequest_AddParamString");
        return GetActivity().AddParameterStringToRequest(session, key, param);
    }

    public int s3eFBRequest_AddParamNumber(Object session, String key, long param)
    {
        Log.v(TAG, "s3eFBRequest_AddParamNumber");
        return GetActivity().AddParameterNumberToRequest(session, key, param);
    }

    /**
     * Starts an asynchronous request and returns at once; the response is reported through
     * RequestCallback.
     */
    public int s3eFBRequest_Send(Object session)
    {
        Log.v(TAG, "s3eFBRequest_Send");
        return GetActivity().RequestSend(session);
    }

    /**
     * Implemented in native code; the request callback always passes true once any response
     * arrives, including error responses, so native code must check s3eFBRequest_Error.
     */
    public static native void RequestCallback(Object session, boolean completed);

    public boolean s3eFBRequest_Error(Object session)
    {
        Log.v(TAG, "s3eFBRequest_Error");
        return GetActivity().IsReceivedErrorOnRequest(session);
    }

    /**
     * Yields 0 both before a response arrives and when the response carries no error object.
     */
    public int s3eFBRequest_ErrorCode(Object session)
    {
        Log.v(TAG, "s3eFBRequest_ErrorCode");
        return GetActivity().GetErrorCodeOnRequest(session);
    }

    public String s3eFBRequest_ErrorString(Object session)
    {
        Log.v(TAG, "s3eFBRequest_ErrorString");
        return GetActivity().GetErrorMessageOnRequest(session);
    }

    public boolean s3eFBRequest_Complete(Object session)
    {
        Log.v(TAG, "s3eFBRequest_Complete");
        return GetActivity().IsRequestCompleted(session);
    }

    /**
     * Implemented in native code; loggedIn is true only when the SDK reports login success.
     */
    public static native void LoginCallback(Object session, boolean loggedIn);

    public int s3eFBRequest_ResponseType(Object session)
    {
        //not defined on Android
        return 0;
    }

    /**
     * Raw response body text, or null while no response has arrived.
     */
    public String s3eFBRequest_ResponseRaw(Object session)
    {
        Log.v(TAG, "s3eFBRequest_ResponseRaw");
        return GetActivity().GetResponseOnRequest(session);
    }

    public String s3eFBRequest_ResponseAsString(Object session)
    {
        //not defined on Android
        return "";
    }

    public long s3eFBRequest_ResponseAsNumber(Object session)
    {
        //not defined on Android
        return 0;
    }

    public int s3eFBRequest_ResponseArrayCount(Object session)
    {
        //not defined on Android
        return 0;
    }

    public String s3eFBRequest_ResponseArrayItemAsString(Object session, int index)
    {
        //not defined on Android
        return null;
    }

    public boolean s3eFBRequest_ResponseDictionaryContainsItem(Object session, String key)
    {
        //not defined on Android
        return false;
    }

    public String s3eFBRequest_ResponseDictionaryItemAsString(Object session, String key)
    {
        //not defined on Android
        return "";
    }
}
