/*
 * Plain stand-in for Google Play Billing's AcknowledgePurchaseResponseListener, which is not served here:
 * answer to an acknowledgement.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
	void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
