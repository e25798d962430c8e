package com.jalrorel.sdk.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * Empty lifecycle methods, so a listener overrides only the calls it needs.
 */
public abstract class AbstractActivityEventListener implements IActivityEventListener {
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onStart() {
	}

	public void onResume() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
