/*
 * Plain stand-in for the Facebook SDK's FacebookSdk (the SDK is not rebuilt here). It keeps the
 * application id, which the sign-in screen's Intent carries.
 */
package com.facebook;

import android.content.Context;

public class FacebookSdk {
	private static String applicationId;

	public static void setApplicationId(String id) {
		applicationId = id;
	}

	public static String getApplicationId() {
		return applicationId;
	}

	public static void sdkInitialize(Context context) {
		// The stand-in has no settings to load.
	}
}
