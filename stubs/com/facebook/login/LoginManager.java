/*
 * Plain stand-in for the Facebook SDK's LoginManager (the SDK is not rebuilt here). Sign-in starts
 * the ACTION_LOGIN screen for result with REQUEST_CODE; an answer given with RESULT_OK carries the
 * new access token in EXTRA_ACCESS_TOKEN, which becomes the current one.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.Collection;

public class LoginManager {
	public static final int REQUEST_CODE = 0xface;
	public static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
	public static final String EXTRA_APPLICATION_ID = "application_id";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";

	private static LoginManager instance;

	public static synchronized LoginManager getInstance() {
		if (instance == null) {
			instance = new LoginManager();
		}
		return instance;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultReader<LoginResult>() {
			@Override
			public LoginResult read(Intent data) {
				String token = data != null ? data.getStringExtra(EXTRA_ACCESS_TOKEN) : null;
				if (token == null) {
					throw new FacebookException("no access token in the answer");
				}
				AccessToken.setCurrentAccessToken(new AccessToken(token));
				return new LoginResult();
			}
		});
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		Intent intent = new Intent(ACTION_LOGIN);
		intent.putExtra(EXTRA_APPLICATION_ID, FacebookSdk.getApplicationId());
		intent.putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<String>(permissions));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
