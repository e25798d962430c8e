package com.jalrorel.sdk.android;

import android.content.Intent;
import android.os.Bundle;

/**
 * Receives the host activity's lifecycle calls once registered with HCApplication.addListener.
 */
public interface IActivityEventListener {
	void onCreate(Bundle savedInstanceState);

	void onStart();

	void onResume();

	void onStop();

	void onDestroy();

	void onWindowFocusChanged(boolean hasFocus);

	void onActivityResult(int requestCode, int resultCode, Intent data);
}
