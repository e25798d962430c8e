/*
 * Forwards each Android lifecycle call and activity result of this activity to a static list of
 * IActivityEventListener objects, always after the activity's own super call. onCreate stores the
 * instance that getInstance returns, empties the list, and registers a MainActivityEventListener
 * after calling its onCreate by hand. No loop forwards onCreate, so listeners added later first
 * hear of the activity through onStart and the calls after it.
 */
package com.jalrorel.sdk.android;

import android.content.Intent;
import android.os.Bundle;

import com.ideaworks3d.marmalade.LoaderActivity;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The launcher activity. It hands every lifecycle call and activity result on to the registered
 * listeners; MainActivityEventListener, created in onCreate, registers the others.
 */
public class HCApplication extends LoaderActivity {
	/**
	 * Set in onCreate and null before the first activity is created; when activities are recreated
	 * it holds the latest one.
	 */
	private static HCApplication instance;

	/**
	 * Static, so it outlives one activity instance. Copy-on-write means a listener may add another
	 * listener during a dispatch loop without a ConcurrentModificationException, but that loop
	 * iterates a snapshot and will not call the new listener.
	 */
	private static final CopyOnWriteArrayList<IActivityEventListener> listeners = new CopyOnWriteArrayList<IActivityEventListener>();

	public static HCApplication getInstance() {
		return instance;
	}

	public static void addListener(IActivityEventListener listener) {
		listeners.add(listener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// A new activity starts with its own listeners
		listeners.clear();

		// Its onCreate runs here, before it joins the list, because no loop forwards onCreate. Any
		// listener it registers during that call lands in the list ahead of it.
		MainActivityEventListener mainListener = new MainActivityEventListener();
		mainListener.onCreate(savedInstanceState);
		addListener(mainListener);
	}

	@Override
	protected void onStart() {
		super.onStart();
		for (IActivityEventListener listener : listeners) {
			listener.onStart();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		for (IActivityEventListener listener : listeners) {
			listener.onResume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		for (IActivityEventListener listener : listeners) {
			listener.onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (IActivityEventListener listener : listeners) {
			listener.onDestroy();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		for (IActivityEventListener listener : listeners) {
			listener.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		for (IActivityEventListener listener : listeners) {
			listener.onActivityResult(requestCode, resultCode, data);
		}
	}
}
