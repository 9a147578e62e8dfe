// Stand-in for Play Billing Purchase: one product per purchase; the local store keys it by product id.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class Purchase {
	private final String sku;
	private final long time;

	Purchase(String sku, long time) {
		this.sku = sku;
		this.time = time;
	}

	public ArrayList<String> getSkus() {
		return new ArrayList<>(Collections.singletonList(sku));
	}

	/**
	 * Gives the product id, unlike the real Purchase, whose token is a separate string.
	 */
	public String getPurchaseToken() {
		return sku;
	}

	public long getPurchaseTime() {
		return time;
	}
}
