package com.jalrorel.sdk.android;

import android.os.Bundle;

import com.jalrorel.game.ApplicationDemo;

/**
 * Added for demo builds: starts the demo bridge and hands it the activity's start and stop.
 */
class DemoListener extends AbstractActivityEventListener {
	private final String demoApkName;

	private ApplicationDemo applicationDemo;

	DemoListener(String demoApkName) {
		this.demoApkName = demoApkName;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		applicationDemo = new ApplicationDemo(HCApplication.getInstance(), demoApkName);
		applicationDemo.init();
		// startDemo() waits for the demo module's start(), so it must not hold the UI thread
		new Thread(new Runnable() {
			public void run() {
				ApplicationDemo.startDemo();
			}
		}).start();
	}

	@Override
	public void onStart() {
		applicationDemo.onStart();
	}

	@Override
	public void onStop() {
		applicationDemo.onStop();
	}
}
