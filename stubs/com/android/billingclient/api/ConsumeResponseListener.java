/*
 * Plain stand-in for Google Play Billing's ConsumeResponseListener, which is not served here:
 * answer to a consumption.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
	void onConsumeResponse(BillingResult billingResult, String purchaseToken);
}
