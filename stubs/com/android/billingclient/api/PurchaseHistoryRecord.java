// Stand-in for Play Billing PurchaseHistoryRecord: the same product, token and time as a Purchase.
package com.android.billingclient.api;

/**
 * Unlike the real class, this is a subclass of Purchase.
 */
public class PurchaseHistoryRecord extends Purchase {
	PurchaseHistoryRecord(String sku, long time) {
		super(sku, time);
	}
}
