/*
 * Plain stand-in for Google Play Billing's BillingClient, which is not served here. It connects
 * at once and answers unpaid: nothing is owned and a billing flow ends cancelled. Its product
 * listing, the next flow's answer, the owned purchases and a lost service are set only by its
 * own static calls, which tests make. Every answer comes on the main looper.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BillingClient {
	public interface BillingResponseCode {
		int OK = 0;
		int USER_CANCELED = 1;
		int ITEM_ALREADY_OWNED = 7;
	}

	public interface SkuType {
		String INAPP = "inapp";
		String SUBS = "subs";
	}

	private static List<SkuDetails> listing = new ArrayList<SkuDetails>();
	private static List<Purchase> owned = new ArrayList<Purchase>();
	private static BillingResult nextFlowResult;
	private static Purchase nextFlowPurchase;
	private static final List<BillingClient> connected = new ArrayList<BillingClient>();

	private final PurchasesUpdatedListener purchasesListener;
	private BillingClientStateListener stateListener;

	/** Lists these products, in place of the listing so far. */
	public static void listSkuDetails(SkuDetails... details) {
		listing = new ArrayList<SkuDetails>(Arrays.asList(details));
	}

	/** These purchases are owned, in place of those so far. */
	public static void setOwnedPurchases(Purchase... purchases) {
		owned = new ArrayList<Purchase>(Arrays.asList(purchases));
	}

	/** The next billing flow ends with this code and purchase (null for none), not cancelled. */
	public static void setNextFlow(int responseCode, Purchase purchase) {
		nextFlowResult = new BillingResult(responseCode);
		nextFlowPurchase = purchase;
	}

	/** The service drops every open connection; returns whether there was one. */
	public static boolean disconnectService() {
		List<BillingClient> clients = new ArrayList<BillingClient>(connected);
		connected.clear();
		for (BillingClient client : clients) {
			client.stateListener.onBillingServiceDisconnected();
		}
		return !clients.isEmpty();
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public static Builder newBuilder(Context context) {
		return new Builder();
	}

	public static class Builder {
		private PurchasesUpdatedListener listener;

		public Builder setListener(PurchasesUpdatedListener listener) {
			this.listener = listener;
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(listener);
		}
	}

	private BillingClient(PurchasesUpdatedListener listener) {
		purchasesListener = listener;
	}

	public void startConnection(BillingClientStateListener listener) {
		stateListener = listener;
		post(() -> {
			if (!connected.contains(this)) {
				connected.add(this);
			}
			listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK));
		});
	}

	public boolean isReady() {
		return connected.contains(this);
	}

	public void endConnection() {
		connected.remove(this);
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> found = new ArrayList<SkuDetails>();
		for (SkuDetails details : listing) {
			if (details.type.equals(params.type) && params.skus.contains(details.getSku())) {
				found.add(details);
			}
		}
		post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), found));
	}

	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		BillingResult result = nextFlowResult != null ? nextFlowResult
				: new BillingResult(BillingResponseCode.USER_CANCELED);
		List<Purchase> purchases = nextFlowPurchase == null ? null
				: Collections.singletonList(nextFlowPurchase);
		if (result.getResponseCode() == BillingResponseCode.OK && purchases != null) {
			owned.addAll(purchases);
		}
		nextFlowResult = null;
		nextFlowPurchase = null;
		post(() -> purchasesListener.onPurchasesUpdated(result, purchases));
		return new BillingResult(BillingResponseCode.OK);
	}

	/** Answers the owned purchases of products listed with this type. */
	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		List<Purchase> found = new ArrayList<Purchase>();
		for (Purchase purchase : owned) {
			for (SkuDetails details : listing) {
				if (details.type.equals(skuType) && purchase.getSkus().contains(details.getSku())) {
					found.add(purchase);
					break;
				}
			}
		}
		post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), found));
	}

	public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
		for (Purchase purchase : owned) {
			if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
				purchase.acknowledged = true;
			}
		}
		post(() -> listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.OK)));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		owned.removeIf(purchase -> purchase.getPurchaseToken().equals(params.purchaseToken));
		post(() -> listener.onConsumeResponse(new BillingResult(BillingResponseCode.OK), params.purchaseToken));
	}
}
