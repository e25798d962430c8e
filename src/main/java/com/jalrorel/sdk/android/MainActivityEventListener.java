/*
 * Sets up the main activity when it is created: it reads an app config through Strings, registers
 * optional activity listeners, and applies immersive fullscreen flags, which it reapplies on
 * resume and when focus returns. onCreate runs fixAsyncTask, then initAppConfig, which sets
 * demoApkName and hideSystemUI, then checkSystemUIState, and only then the demo listener and two
 * listeners found by class name. Each optional listener gets its onCreate call before
 * HCApplication.addListener, and a failure for one is printed and skipped without affecting the
 * others.
 */
package com.jalrorel.sdk.android;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

class MainActivityEventListener extends AbstractActivityEventListener {
	private static final byte[] MIDLET_APP_CONFIG = { 0, 6, 47, 100, 110, 97, 99, 104 };

	private String demoApkName = null;

	private boolean hideSystemUI = true;

	/**
	 * UTF read mode is off only while the config is read and is set back to true at the end, even
	 * if reading fails. A non-empty DMVER2 later makes onCreate add a DemoListener, AUTOAEL names
	 * a listener class, and HIDENAV defaults to true.
	 */
	private final void initAppConfig(Bundle savedInstanceState) {
		try {
			Strings.reset();
			Strings.setUTFReadMode(false);
			Strings.readFile(Strings.utfBytes2String(MIDLET_APP_CONFIG, true),
					null, null, null);
		} catch (Exception e) {
			System.out.println("no " + MIDLET_APP_CONFIG);
		}

		try {
			demoApkName = Strings.getProperty("DMVER2");
			try {
				String autoAELClassName = Strings.getProperty("AUTOAEL");
				// The named class needs a public no-argument constructor and must implement
				// IActivityEventListener; any Throwable, including a missing class or a failed
				// cast, is printed and skipped.
				if (autoAELClassName != null && autoAELClassName.length() > 0) {
					final Class<?> autoAELCandidate = Class
							.forName(autoAELClassName);
					if (autoAELCandidate != null) {
						IActivityEventListener autoAEL = (IActivityEventListener) autoAELCandidate
								.newInstance();
						autoAEL.onCreate(savedInstanceState);
						HCApplication.addListener(autoAEL);
					}
				}
			} catch (Throwable e) {
				System.out.println("MainActivityEventListener: AUTOAEL error");
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		hideSystemUI = Strings.getProperty("HIDENAV", true);

		Strings.setUTFReadMode(true);
	}

	/**
	 * All three task steps are empty, so below API 16 its only effect is the one the inline
	 * comment names; from API 16 on nothing happens.
	 */
	private final void fixAsyncTask() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) { // If older than 4.1 Jelly Bean
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected void onPreExecute() {
				}

				@Override
				protected Void doInBackground(Void... params) {
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
				}
			}.execute(); // runs AsyncTask's static initializer on this thread
		}
	}

	/**
	 * Applies the flags only on API 19 or newer and only when HIDENAV is not false. With STICKY, a
	 * swipe shows the bars briefly and then they hide again. Any Throwable here, for example from
	 * a missing window, is printed and ignored.
	 */
	private final void checkSystemUIState() {
		if (hideSystemUI
				&& android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			try {
				final int newUiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

				HCApplication.getInstance().getWindow().getDecorView()
						.setSystemUiVisibility(newUiOptions);
			} catch (Throwable t) {
				t.printStackTrace();
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		System.out.println("[HCSDK] Activity - onCreate(" + savedInstanceState
				+ ")");

		fixAsyncTask();
		initAppConfig(savedInstanceState);

		checkSystemUIState();

		if (demoApkName != null && demoApkName.length() > 0) {
			DemoListener demoListener = new DemoListener(demoApkName);
			// The demo listener gets a null bundle, not the saved state.
			demoListener.onCreate(null);
			HCApplication.addListener(demoListener);
		}

		try {
			final Class<?> gpsCandidate = Class
					.forName("com.ideaworks3d.marmalade.s3eGooglePlayServices.s3eGooglePlayServicesActivity");
			// A missing class throws from forName and lands in the catch below, so that listener
			// is simply skipped.
			if (gpsCandidate != null) {
				IActivityEventListener gpsAEL = (IActivityEventListener) gpsCandidate
						.newInstance();
				gpsAEL.onCreate(savedInstanceState);
				HCApplication.addListener(gpsAEL);
			}
		} catch (Throwable t) {
			System.out.println("MainActivityEventListener: s3eGooglePlayServices error");
			t.printStackTrace();
		}

		try {
			final Class<?> facebookCandidate = Class
					.forName("com.jalrorel.facebook.s3eFacebookActivity");
			if (facebookCandidate != null) {
				IActivityEventListener facebookAEL = (IActivityEventListener) facebookCandidate
						.newInstance();
				facebookAEL.onCreate(savedInstanceState);
				HCApplication.addListener(facebookAEL);
			}
		} catch (Throwable t) {
			System.out.println("MainActivityEventListener: s3eFacebook error");
			t.printStackTrace();
		}

	}

	@Override
	public void onDestroy() {
		System.out.println("!!! [HCSDK] Activity - onDestroy()");
	}

	@Override
	public void onResume() {
		System.out.println("!!! [HCSDK] Activity - onResume()");

		checkSystemUIState();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		System.out.println("!!! [HCSDK] Activity - onWindowFocusChanged("
				+ hasFocus + ")");

		// The flags are reapplied only when focus is gained, not when it is lost.
		if (hasFocus) {
			checkSystemUIState();
		}
	}
}
