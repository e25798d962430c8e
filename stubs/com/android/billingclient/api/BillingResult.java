/*
 * Plain stand-in for Google Play Billing's BillingResult, which is not served here:
 * a response code and its debug message.
 */
package com.android.billingclient.api;

public class BillingResult {
	private final int responseCode;

	BillingResult(int responseCode) {
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getDebugMessage() {
		return "";
	}
}
