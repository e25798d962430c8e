/*
 * Stand-in for the TelleRix ad SDK's listener, which is not rebuilt here. A plain stand-in: the
 * seven callbacks with empty bodies, to be overridden.
 */
package com.tellerix.sdk;

public class CaramelAdListener {
	public void sdkReady() {}
	public void sdkFailed() {}
	public void adLoaded() {}
	public void adOpened() {}
	public void adClicked() {}
	public void adClosed() {}
	public void adFailed() {}
}
