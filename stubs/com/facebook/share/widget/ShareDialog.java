/*
 * Plain stand-in for the Facebook SDK's ShareDialog (the SDK is not rebuilt here). show starts the
 * ACTION_SHARE screen for result with REQUEST_CODE, the link's fields in its extras; an answer
 * given with RESULT_OK carries the post id in EXTRA_POST_ID.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

public class ShareDialog {
	public static final int REQUEST_CODE = 0xface + 1;
	public static final String ACTION_SHARE = "com.facebook.share.SHARE";
	public static final String EXTRA_POST_ID = "post_id";

	private final Activity activity;

	public ShareDialog(Activity activity) {
		this.activity = activity;
	}

	public static boolean canShow(Class<?> contentType) {
		return true;
	}

	public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
		callbackManager.registerCallback(REQUEST_CODE, callback, new CallbackManager.ResultReader<Sharer.Result>() {
			@Override
			public Sharer.Result read(Intent data) {
				return new Sharer.Result(data != null ? data.getStringExtra(EXTRA_POST_ID) : null);
			}
		});
	}

	public void show(ShareLinkContent content) {
		Intent intent = new Intent(ACTION_SHARE);
		intent.putExtra("title", content.contentTitle);
		intent.putExtra("description", content.contentDescription);
		intent.putExtra("link", String.valueOf(content.contentUrl));
		intent.putExtra("picture", String.valueOf(content.imageUrl));
		activity.startActivityForResult(intent, REQUEST_CODE);
	}
}
