package com.jalrorel.game;

import android.util.Log;

import com.tellerix.sdk.CaramelAdListener;
import com.tellerix.sdk.TelleRix;
import com.ideaworks3d.marmalade.LoaderActivity;

/**
 * Call s4eTelleRixStart first: it sets up the SDK and the listener that keeps an ad cached.
 */
public class s4eTelleRix {
	
	private static final boolean needLog = true;
	
	public void s4eTelleRixStart() {
        Log.v("###", "!!! s4eTelleRixStart");
		
        TelleRix.initialize(LoaderActivity.m_Activity);
        
        // An ad is cached when the SDK is ready and again after each one closes. A failed load is
        // only logged, so nothing is cached again until an ad closes.
        TelleRix.setAdListener(new CaramelAdListener()
        {
            // Override 'on' methods to listen for TelleRix events
            @Override public void sdkReady() {
                Log.v("###", "!!! SDK READY");
                TelleRix.cache(LoaderActivity.m_Activity); // Cache first ad
            }
            @Override public void sdkFailed() {
                Log.v("###", "!!! SDK FAILED");
            }
            @Override public void adLoaded() {
                Log.v("###", "!!! AD LOADED");
            }
            @Override public void adOpened() {
                Log.v("###", "!!! AD OPENED");
            }
            @Override public void adClicked() {
                Log.v("###", "!!! AD CLICKED");
            }
            @Override public void adClosed() {
                Log.v("###", "!!! AD CLOSED");
                TelleRix.cache(LoaderActivity.m_Activity); // Cache next ad
            }
            @Override public void adFailed() {
                Log.v("###", "!!! AD FAILED");
            }
        });
	}
	
	/**
	 * Does nothing when no ad is loaded.
	 */
	public void s4eTelleRixShow() {
		Log.v("###", "!!! s4eTelleRixShow");
		
		if (TelleRix.isLoaded()) {
			TelleRix.show();	// Show ad if loaded
		}
	}
	
	public boolean s4eTelleRixReady() {
		Log.v("###", "!!! s4eTelleRixReady?");
		
		return TelleRix.isLoaded(); // Check if loaded
	}
}
