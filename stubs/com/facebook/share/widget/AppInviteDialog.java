/*
 * Plain stand-in for the Facebook SDK's AppInviteDialog (the SDK is not rebuilt here): only its
 * constructor is used.
 */
package com.facebook.share.widget;

import android.app.Activity;

public class AppInviteDialog {
	public AppInviteDialog(Activity activity) {
	}
}
