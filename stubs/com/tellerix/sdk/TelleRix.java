/*
 * Stand-in for the TelleRix ad SDK, which is not rebuilt here. A plain stand-in with no network
 * and no ad content: initialize() reports sdkReady on the main looper, cache() loads at once, and
 * show() opens an empty Dialog; closing it reports adClosed with nothing loaded.
 */
package com.tellerix.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

public class TelleRix {
	private static CaramelAdListener listener = new CaramelAdListener();
	private static Activity activity;
	private static boolean loaded;

	public static void initialize(Activity act) {
		activity = act;
		// The listener is read when this runs, so it may be set after initialize()
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.sdkReady();
			}
		});
	}

	public static void setAdListener(CaramelAdListener adListener) {
		listener = adListener;
	}

	public static void cache(Activity act) {
		activity = act;
		loaded = true;
		listener.adLoaded();
	}

	public static boolean isLoaded() {
		return loaded;
	}

	public static void show() {
		// A shown ad is spent
		loaded = false;
		Dialog dialog = new Dialog(activity);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				listener.adClosed();
			}
		});
		dialog.show();
		listener.adOpened();
	}
}
