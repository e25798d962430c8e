/*
 * Plain stand-in for the Facebook SDK's GameRequestDialog (the SDK is not rebuilt here). show
 * starts the ACTION_GAME_REQUEST screen for result with REQUEST_CODE, the message in its extras.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {
	public static final int REQUEST_CODE = 0xface + 2;
	public static final String ACTION_GAME_REQUEST = "com.facebook.share.GAME_REQUEST";

	public static class Result {
	}

	private final Activity activity;

	public GameRequestDialog(Activity activity) {
		this.activity = activity;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultReader<Result>() {
			@Override
			public Result read(Intent data) {
				return new Result();
			}
		});
	}

	public void show(GameRequestContent content) {
		Intent intent = new Intent(ACTION_GAME_REQUEST);
		intent.putExtra("message", content.message);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
