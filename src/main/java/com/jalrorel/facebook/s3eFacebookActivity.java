/*
 * Does the Facebook SDK work behind the native bridge, as a listener for activity events. onCreate
 * publishes the instance as a static singleton, and onActivityResult passes results to a shared
 * CallbackManager so the SDK's login and dialog callbacks fire. Three inner classes hold the state
 * for each handle: LoginSession starts the SDK and logs in and out, ShareSession shows a
 * link-share or game-request dialog, and RequestSession sends a Graph path request. Each public
 * method checks the handle for null, casts it to the expected inner class and delegates. SDK
 * callbacks set flags on the handle and call the native callbacks in s3eFacebook, and the query
 * methods later read those flags.
 */
package com.jalrorel.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;
import com.jalrorel.sdk.android.AbstractActivityEventListener;
import com.jalrorel.sdk.android.HCApplication;

import java.util.Arrays;

public class s3eFacebookActivity extends AbstractActivityEventListener
{
    /**
     * Static handle that s3eFacebook uses to reach this listener; it is null until onCreate runs
     * and is replaced by each later onCreate.
     */
    public static s3eFacebookActivity singleton;

    private final static String TAG = s3eFacebookActivity.class.getSimpleName();
    /**
     * Status codes returned to native code: 0 for success and 1 for error.
     */
    private final static int S3E_RESULT_SUCCESS = 0;
    private final static int S3E_RESULT_ERROR = 1;

    /**
     * Shared by every session. The LoginSession constructor always replaces it, and the
     * ShareSession constructor creates it only when it is still null.
     */
    private CallbackManager callbackManager;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreate()");
        // Assigned before super.onCreate, so the bridge can reach this instance from that point
        // on.
        singleton = this;
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d(TAG, "onActivityResult: requestCode = " + requestCode + ", resultCode = " + resultCode);
        // Before any LoginSession or ShareSession exists there is no manager, and results go only
        // to the superclass.
        if (callbackManager != null)
        {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public Object Init(String appId)
    {
        return new LoginSession(appId);
    }

    /**
     * Terminate only logs out through the session. The LoginSession object stays valid, and for a
     * non-null handle the result is always success.
     */
    public int Terminate(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((LoginSession) session).logout();
        return S3E_RESULT_SUCCESS;
    }

    /**
     * As in every handle method below, a handle of the wrong inner class makes the cast throw
     * ClassCastException, while a null handle returns an error value.
     */
    public int Login(Object session, String[] permissionStrings)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        return ((LoginSession) session).login(permissionStrings);
    }

    public int Logout(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        return ((LoginSession) session).logout();
    }

    public boolean IsLoggedIn(Object session)
    {
        if (session == null)
            return false;
        return ((LoginSession) session).isLoggedIn();
    }

    public String GetAccessToken(Object session)
    {
        if (session == null)
            return null;
        return ((LoginSession) session).getAccessToken();
    }

    /**
     * Makes a new share handle whose share type is the action string that show() later checks.
     */
    public Object CreateShare(String action)
    {
        ShareSession session = new ShareSession();
        session.setShareType(action);
        return session;
    }

    /**
     * Clears the session's fields but does not remove any callback already registered with the
     * SDK.
     */
    public int ShareDelete(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((ShareSession) session).delete();
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterStringToShare(Object session, String key, String param)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((ShareSession) session).addParameterString(key, param);
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterNumberToShare(Object session, String key, long param)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((ShareSession) session).addParameterNumber(key, param);
        return S3E_RESULT_SUCCESS;
    }

    public int Show(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((ShareSession) session).show();
        return S3E_RESULT_SUCCESS;
    }

    public boolean isReceivedErrorOnShare(Object session)
    {
        if (session == null)
            return false;
        return ((ShareSession) session).isReceivedError();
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

    public boolean IsShareCompleted(Object session)
    {
        if (session == null)
            return false;
        return ((ShareSession) session).isCompleted();
    }

    public String GetPostId(Object session)
    {
        if (session == null)
            return null;
        return ((ShareSession) session).getPostId();
    }

    public Object CreateRequest(String graphPath)
    {
        RequestSession session = new RequestSession();
        session.setGraphPath(graphPath);
        return session;
    }

    public int RequestDelete(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((RequestSession) session).delete();
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterStringToRequest(Object session, String key, String param)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((RequestSession) session).addParameterString(key, param);
        return S3E_RESULT_SUCCESS;
    }

    public int AddParameterNumberToRequest(Object session, String key, long param)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        ((RequestSession) session).addParameterNumber(key, param);
        return S3E_RESULT_SUCCESS;
    }

    /**
     * Unlike the parameter methods, this returns the session's own status, which is currently
     * always success once the request is queued.
     */
    public int RequestSend(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        return ((RequestSession) session).request();
    }

    public boolean IsReceivedErrorOnRequest(Object session)
    {
        if (session == null)
            return false;
        return ((RequestSession) session).isReceivedError();
    }

    /**
     * A null handle yields 1, the value of S3E_RESULT_ERROR, rather than a Graph error code; a
     * session with no error yields 0.
     */
    public int GetErrorCodeOnRequest(Object session)
    {
        if (session == null)
            return S3E_RESULT_ERROR;
        return ((RequestSession) session).getErrorCode();
    }

    public String GetErrorMessageOnRequest(Object session)
    {
        if (session == null)
            return null;
        return ((RequestSession) session).getErrorMessage();
    }

    public boolean IsRequestCompleted(Object session)
    {
        if (session == null)
            return false;
        return ((RequestSession) session).isCompleted();
    }

    public String GetResponseOnRequest(Object session)
    {
        if (session == null)
            return null;
        return ((RequestSession) session).getResponse();
    }

    /**
     * Login state for one Init handle. It is an inner class, so it reads and replaces the outer
     * callbackManager.
     */
    class LoginSession
    {
        String m_AppID;
        /**
         * Set on login success and cleared on logout, but isLoggedIn does not read it; that method
         * checks the SDK's current token instead.
         */
        boolean m_LoggedIn = false;

        LoginSession(String appId)
        {
            Log.d(TAG, "LoginSession Init()");
            this.m_AppID = appId;
            // The app id is set both before and after sdkInitialize, so the id passed to Init is
            // the one in force once initialization returns.
            FacebookSdk.setApplicationId(m_AppID);
            FacebookSdk.sdkInitialize(HCApplication.getInstance());
            FacebookSdk.setApplicationId(m_AppID);
            // Only the latest callbackManager receives activity results. A session's callbacks are
            // lost if a later Init replaced it before the result arrived.
            callbackManager = CallbackManager.Factory.create();
        }

        /**
         * Each call registers a new callback on the global LoginManager against the current
         * callbackManager, then starts a read-permission login and returns success at once. The
         * result comes back through onActivityResult.
         */
        int login(String[] permissionStrings)
        {
            Log.d(TAG, "LoginSession login() ====>");
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>()
            {
                @Override
                public void onSuccess(LoginResult loginResult)
                {
                    Log.d(TAG, "FacebookCallback<LoginResult> onSuccess");
                    m_LoggedIn = true;
                    Log.d(TAG, "login complete");
                    s3eFacebook.LoginCallback(LoginSession.this, true);
                }

                @Override
                public void onCancel()
                {
                    Log.d(TAG, "FacebookCallback<LoginResult> onCancel");
                    s3eFacebook.LoginCallback(LoginSession.this, false);
                }

                @Override
                public void onError(FacebookException e)
                {
                    Log.d(TAG, "FacebookCallback<LoginResult> onError");
                    s3eFacebook.LoginCallback(LoginSession.this, false);
                }
            });

            // Arrays.asList wraps the native string array as a fixed-size list; the application
            // instance is passed as the context for the login.
            LoginManager.getInstance().logInWithReadPermissions(HCApplication.getInstance(), Arrays.asList(permissionStrings));

            Log.d(TAG, "LoginSession login() <====");
            return S3E_RESULT_SUCCESS;
        }
        
        /**
         * Global check: true whenever the SDK holds any current token, even if this handle never
         * called login.
         */
        boolean isLoggedIn()
        {
            Log.d(TAG, "LoginSession isLoggedIn()");
            return AccessToken.getCurrentAccessToken() != null;
        }

        /**
         * Logs out of the SDK globally, which affects every LoginSession, not only this one.
         */
        public int logout()
        {
            Log.d(TAG, "LoginSession logout()");
            LoginManager.getInstance().logOut();
            m_LoggedIn = false;
            return S3E_RESULT_SUCCESS;
        }

        /**
         * Returns the token string of the SDK's current token, or null when there is no token.
         */
        public String getAccessToken()
        {
            Log.d(TAG, "LoginSession getAccessToken()");
            if (isLoggedIn())
            {
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                return accessToken.getToken();
            }
            return null;
        }
    }

    /**
     * State for one dialog handle. The callback flags start false and are set only by the SDK
     * callbacks registered in showShare or showInvite.
     */
    class ShareSession
    {
        private boolean cancelled;
        private boolean completed;
        private boolean error;
        private Bundle parameters;
        private ShareDialog shareDialog;
        private GameRequestDialog requestDialog;
        private AppInviteDialog appInviteDialog;
        private String postId;
        private String shareType;

        ShareSession()
        {
            Log.d(TAG, "ShareSession Init()");
            parameters = new Bundle();
            // An existing callbackManager is kept, so an earlier login still in progress gets its
            // result.
            if (callbackManager == null)
                callbackManager = CallbackManager.Factory.create();
            // All dialogs are built on the application instance, and the one to show is picked in
            // show() by shareType.
            requestDialog = new GameRequestDialog(HCApplication.getInstance());
            shareDialog = new ShareDialog(HCApplication.getInstance());
            appInviteDialog = new AppInviteDialog(HCApplication.getInstance());
            completed = false;
            cancelled = false;
            error = false;
            // Empty rather than null, so getPostId gives an empty string before a successful
            // share.
            postId = "";
            shareType = "";
        }

        void addParameterString(String key, String param)
        {
            Log.d(TAG, "ShareSession addParameterString()");
            parameters.putString(key, param);
        }

        /**
         * Numbers are stored as decimal text, so 42 becomes "42", and the link-share builder reads
         * them back with getString.
         */
        void addParameterNumber(String key, long param)
        {
            Log.d(TAG, "ShareSession addParameterNumber()");
            parameters.putString(key, Long.toString(param));
        }

        /**
         * Releases the bundle, the dialogs and the strings, and resets all three flags to false.
         */
        void delete()
        {
            Log.d(TAG, "ShareSession delete()");
            parameters = null;
            shareDialog = null;
            requestDialog = null;
            appInviteDialog = null;
            completed = false;
            cancelled = false;
            error = false;
            postId = null;
            shareType = null;
        }

        void setShareType(String action)
        {
            shareType = action;
        }

        /**
         * Exact, case-sensitive match: only "invitefriends" opens the game-request dialog, and any
         * other action such as "feed" opens the link share.
         */
        int show()
        {
            if (shareType.equals("invitefriends"))
            {
                return showInvite();
            }
            else
            {
                return showShare();
            }
        }

        /**
         * Registers a fresh callback on shareDialog each time it is shown, then builds link
         * content from the stored parameters.
         */
        int showShare()
        {
            Log.d(TAG, "ShareSession showShare()");
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>()
            {
                @Override
                public void onSuccess(Sharer.Result result)
                {
                    Log.d(TAG, "FacebookCallback<Sharer.Result> onSuccess");
                    completed = true;
                    // Stored so that s3eFBDialog_DidNotCompleteWithUrl can return it after
                    // DialogCallback reports success.
                    postId = result.getPostId();
                    s3eFacebook.DialogCallback(ShareSession.this, true);
                }

                @Override
                public void onCancel()
                {
                    Log.d(TAG, "FacebookCallback<Sharer.Result> onCancel");
                    cancelled = true;
                    s3eFacebook.DialogCallback(ShareSession.this, false);
                }

                @Override
                public void onError(FacebookException error)
                {
                    Log.d(TAG, "FacebookCallback<Sharer.Result> onError");
                    ShareSession.this.error = true;
                    s3eFacebook.DialogCallback(ShareSession.this, false);
                }
            });

            // If the link dialog cannot be shown, no dialog opens and no DialogCallback ever
            // arrives, so the call returns an error.
            if (ShareDialog.canShow(ShareLinkContent.class))
            {
                // Only the keys "name", "description", "link" and "picture" are read.
                // Bundle.getString returns null for keys that were never added, and a link or
                // picture that is null is left out.
                String link = parameters.getString("link");
                String picture = parameters.getString("picture");
                ShareLinkContent linkContent = new ShareLinkContent.Builder()
                        .setContentTitle(parameters.getString("name"))
                        .setContentDescription(parameters.getString("description"))
                        .setContentUrl(link == null ? null : Uri.parse(link))
                        .setImageUrl(picture == null ? null : Uri.parse(picture))
                        .build();

                // Opens the dialog. Returning success here means only that it was shown, not that
                // anything was posted.
                shareDialog.show(linkContent);
            }
            else
            {
                return S3E_RESULT_ERROR;
            }

            return S3E_RESULT_SUCCESS;
        }

        /**
         * Game-request invite: the stored parameters are not read, the message is fixed, and the
         * call returns success without checking whether the dialog can be shown.
         */
        int showInvite()
        {
            Log.d(TAG, "ShareSession showInvite()");

            requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>()
            {
                @Override
                public void onSuccess(GameRequestDialog.Result result)
                {
                    // No post id exists for a game request, so postId keeps its earlier value.
                    Log.d(TAG, "FacebookCallback<GameRequestDialog> onSuccess");
                    completed = true;
                    s3eFacebook.DialogCallback(ShareSession.this, true);
                }

                @Override
                public void onCancel()
                {
                    Log.d(TAG, "FacebookCallback<GameRequestDialog> onCancel");
                    cancelled = true;
                    s3eFacebook.DialogCallback(ShareSession.this, false);
                }

                @Override
                public void onError(FacebookException error)
                {
                    Log.d(TAG, "FacebookCallback<GameRequestDialog> onError");
                    ShareSession.this.error = true;
                    s3eFacebook.DialogCallback(ShareSession.this, false);
                }
            });

            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage("Let's play!")
                    .build();
            requestDialog.show(content);

            return S3E_RESULT_SUCCESS;
        }

        public boolean isReceivedError()
        {
            Log.d(TAG, "ShareSession isReceivedError()");
            return error;
        }

        public boolean isCompleted()
        {
            Log.d(TAG, "ShareSession isCompleted()");
            return completed;
        }

        boolean isCancelled()
        {
            Log.d(TAG, "ShareSession isCancelled()");
            return cancelled;
        }

        String getPostId()
        {
            Log.d(TAG, "ShareSession getPostId()");
            return postId;
        }
    }

    /**
     * State for one Graph request handle. Parameters build up in a Bundle until request() sends
     * them, and the SDK callback stores the response here.
     */
    class RequestSession
    {
        protected GraphRequest request;
        protected Bundle parameters;
        protected String graphPath;

        /**
         * Becomes true when any response arrives, whether it is a success or an error.
         */
        boolean requestCompleted;

        GraphResponse responseMessage;

        RequestSession()
        {
            Log.d(TAG, "RequestSession Init()");
            parameters = new Bundle();
            // Default graph path when none is set. CreateRequest always overwrites it with the
            // caller's path, even a null one.
            graphPath = "me";
            requestCompleted = false;
            responseMessage = null;
        }

        void addParameterString(String key, String param)
        {
            Log.d(TAG, "RequestSession addParameterString()");
            parameters.putString(key, param);
        }

        void addParameterNumber(String key, long param)
        {
            Log.d(TAG, "RequestSession addParameterNumber()");
            // Stored as a decimal string, so 7 goes into the request as "7".
            parameters.putString(key, Long.toString(param));
        }

        void setGraphPath(String graphPath)
        {
            Log.d(TAG, "RequestSession setGraphPath()");
            this.graphPath = graphPath;
        }

        /**
         * Drops the stored request, parameters and response. A request already sent can still
         * complete and call RequestCallback with this handle.
         */
        void delete()
        {
            Log.d(TAG, "RequestSession delete()");
            parameters = null;
            graphPath = null;
            request = null;
            requestCompleted = false;
            responseMessage = null;
        }

        public int request()
        {
            Log.d(TAG, "RequestSession request() with graph = " + graphPath);
            // The token is read when the request is sent, not when it is created, so a login that
            // finishes between those two steps is used.
            request = GraphRequest.newGraphPathRequest(AccessToken.getCurrentAccessToken(), graphPath, new GraphRequest.Callback()
            {
                @Override
                public void onCompleted(GraphResponse response)
                {
                    Log.d(TAG, "Callback() onCompleted");
                    responseMessage = response;
                    requestCompleted = true;
                    // Always passes true, so native code must check isReceivedError to tell
                    // success from failure.
                    s3eFacebook.RequestCallback(RequestSession.this, true);
                }
            });
            // Every parameter added before Send goes into this request.
            request.setParameters(parameters);
            request.executeAsync();
            return S3E_RESULT_SUCCESS;
        }

        // A successful response carries no error object
        public boolean isReceivedError()
        {
            Log.d(TAG, "RequestSession isReceivedError()");
            if (responseMessage == null || responseMessage.getError() == null)
                return false;

            // An error object whose code is 0 counts as no error.
            return responseMessage.getError().getErrorCode() != 0;
        }

        public int getErrorCode()
        {
            Log.d(TAG, "RequestSession getErrorCode()");
            // 0 means either no response yet or a response without an error object.
            if (responseMessage == null || responseMessage.getError() == null)
                return 0;

            return responseMessage.getError().getErrorCode();
        }

        public String getErrorMessage()
        {
            Log.d(TAG, "RequestSession getErrorMessage()");
            if (responseMessage == null || responseMessage.getError() == null)
                return null;

            return responseMessage.getError().getErrorMessage();
        }

        public boolean isCompleted()
        {
            Log.d(TAG, "RequestSession isCompleted()");
            return requestCompleted;
        }

        public String getResponse()
        {
            Log.d(TAG, "RequestSession getResponse()");
            if (responseMessage == null)
                return null;
            // Raw body text as the SDK returned it.
            return responseMessage.getRawResponse();
        }
    }
}
