// Stand-in for Play Billing SkuDetails: no store catalogue here, so the title is the product id and no price is known.
package com.android.billingclient.api;

public class SkuDetails {
	private final String sku;

	SkuDetails(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}

	public String getTitle() {
		return sku;
	}

	public String getPrice() {
		// An empty string here, where the real class gives a formatted price.
		return "";
	}
}
