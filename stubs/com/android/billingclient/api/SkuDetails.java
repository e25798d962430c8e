/*
 * Plain stand-in for Google Play Billing's SkuDetails, which is not served here:
 * a product as the store lists it.
 */
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;
	final String type;
	private final String price;
	private final long priceAmountMicros;
	private final String priceCurrencyCode;
	private final String title;
	private final String description;

	/** type is BillingClient.SkuType.INAPP or SUBS. */
	public SkuDetails(String sku, String type, String price, long priceAmountMicros,
			String priceCurrencyCode, String title, String description) {
		this.sku = sku;
		this.type = type;
		this.price = price;
		this.priceAmountMicros = priceAmountMicros;
		this.priceCurrencyCode = priceCurrencyCode;
		this.title = title;
		this.description = description;
	}

	public String getSku() {
		return sku;
	}

	public String getPrice() {
		return price;
	}

	public long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
