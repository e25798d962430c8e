/*
 * Plain stand-in for Google Play Billing's Purchase, which is not served here:
 * a bought product, made only by a test's own call.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

public class Purchase {
	public interface PurchaseState {
		int PURCHASED = 1;
	}

	private final String packageName;
	private final ArrayList<String> skus = new ArrayList<String>();
	private final String purchaseToken;
	private final long purchaseTime;
	boolean acknowledged;

	public Purchase(String packageName, String sku, String purchaseToken, long purchaseTime) {
		this.packageName = packageName;
		skus.add(sku);
		this.purchaseToken = purchaseToken;
		this.purchaseTime = purchaseTime;
	}

	public ArrayList<String> getSkus() {
		return skus;
	}

	public int getPurchaseState() {
		return PurchaseState.PURCHASED;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public long getPurchaseTime() {
		return purchaseTime;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}
}
