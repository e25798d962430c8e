/*
 * Plain stand-in for Google Play Billing's PurchasesResponseListener, which is not served here:
 * answer to a query of owned purchases.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
	void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
