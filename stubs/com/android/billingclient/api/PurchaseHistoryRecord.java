// Stand-in for Play Billing PurchaseHistoryRecord: one product per purchase; the local store keys it by product id.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;

public class PurchaseHistoryRecord {
	private final String sku;
	private final long time;

	PurchaseHistoryRecord(String sku, long time) {
		this.sku = sku;
		this.time = time;
	}

	public ArrayList<String> getSkus() {
		return new ArrayList<>(Collections.singletonList(sku));
	}

	public String getPurchaseToken() {
		return sku;
	}

	public long getPurchaseTime() {
		return time;
	}
}
