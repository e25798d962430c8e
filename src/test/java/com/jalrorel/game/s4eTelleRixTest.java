/*
 * Checks the ad cycle of s4eTelleRix. Starting loads an ad once the main looper runs its posted
 * work. Showing opens that ad as a dialog and spends it, and dismissing the dialog loads the next
 * one.
 */
package com.jalrorel.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import com.jalrorel.sdk.android.HCApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class s4eTelleRixTest {
	@Test
	public void adsStartShowAndRecache() {
		Robolectric.buildActivity(HCApplication.class).setup();
		s4eTelleRix ads = new s4eTelleRix();
		ads.s4eTelleRixStart();
		// Loading finishes only through work posted to the main looper, so the looper must be
		// idled before readiness holds.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ads.s4eTelleRixReady());

		int shown = ShadowDialog.getShownDialogs().size();
		ads.s4eTelleRixShow();
		Dialog ad = ShadowDialog.getLatestDialog();
		assertTrue(ad.isShowing());
		// The open ad is spent: nothing loaded, so show opens nothing
		assertFalse(ads.s4eTelleRixReady());
		ads.s4eTelleRixShow();
		assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());

		// Dismissal starts the reload, which again completes only once the looper is idled.
		ad.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ads.s4eTelleRixReady());
	}
}
