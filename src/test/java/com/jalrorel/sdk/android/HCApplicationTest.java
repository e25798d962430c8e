/*
 * Checks HCApplication's activity setup and how it passes lifecycle events on. Creation fills the
 * static slots that other code reads and hides the system bars. A listener added through
 * addListener then receives resume, activity results and destroy. The second test checks that
 * Strings answers an absent property with null or with the caller's default.
 */
package com.jalrorel.sdk.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.ideaworks3d.marmalade.LoaderActivity;
import com.jalrorel.facebook.s3eFacebookActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HCApplicationTest {
	/**
	 * Immersive-sticky flags the activity is expected to put on its decor view whenever it regains
	 * the screen.
	 */
	static final int IMMERSIVE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

	@Test
	public void startRegistersListenersHidesSystemUIAndForwardsLifecycle() {
		// Cleared first, so the non-null check below proves that creating the activity set it.
		s3eFacebookActivity.singleton = null;
		ActivityController<HCApplication> controller = Robolectric.buildActivity(HCApplication.class).create();
		HCApplication app = controller.get();
		assertSame(app, HCApplication.getInstance());
		assertSame(app, LoaderActivity.m_Activity);
		assertNotNull(s3eFacebookActivity.singleton);
		View decor = app.getWindow().getDecorView();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		final List<String> calls = new ArrayList<String>();
		HCApplication.addListener(new AbstractActivityEventListener() {
			public void onResume() {
				calls.add("resume");
			}

			public void onDestroy() {
				calls.add("destroy");
			}

			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				calls.add("result " + requestCode + " " + resultCode);
			}
		});
		// Flags are cleared before each step so that each assertion shows the activity set them
		// again.
		decor.setSystemUiVisibility(0);
		controller.start().resume();
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());
		decor.setSystemUiVisibility(0);
		app.onWindowFocusChanged(false);
		// Losing focus leaves the flags alone; only regaining focus restores them.
		assertEquals(0, decor.getSystemUiVisibility());
		app.onWindowFocusChanged(true);
		assertEquals(IMMERSIVE, decor.getSystemUiVisibility());

		Intent request = new Intent("pick");
		app.startActivityForResult(request, 7);
		// RESULT_OK is -1, hence "result 7 -1" below.
		shadowOf(app).receiveResult(request, Activity.RESULT_OK, new Intent());
		controller.pause().stop().destroy();
		// The listener was added after create and overrides only these three callbacks, so pause
		// and stop leave no entry.
		assertEquals("[resume, result 7 -1, destroy]", calls.toString());
	}

	@Test
	public void absentPropertiesReadAsNullOrTheDefault() {
		// After reset, HIDENAV reads as absent in both forms of getProperty.
		Strings.reset();
		assertNull(Strings.getProperty("HIDENAV"));
		assertTrue(Strings.getProperty("HIDENAV", true));
		assertFalse(Strings.getProperty("HIDENAV", false));
	}
}
