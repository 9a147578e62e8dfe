// Stand-in for Play Billing BillingClient (4.x API): connects and lists the products asked for, but no
// purchase flow can run here, so the app stays unpaid. Only a test may add a purchase (addPurchaseForTest).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BillingClient {
	public static final class SkuType {
		public static final String INAPP = "inapp";
	}

	public static final class BillingResponseCode {
		public static final int SERVICE_TIMEOUT = -3;
		public static final int SERVICE_DISCONNECTED = -1;
		public static final int OK = 0;
		public static final int SERVICE_UNAVAILABLE = 2;
		public static final int BILLING_UNAVAILABLE = 3;
		public static final int ITEM_NOT_OWNED = 8;
	}

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());

	BillingClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public static Builder newBuilder(Context context) {
		return new Builder(context);
	}

	public static class Builder {
		private final Context context;

		Builder(Context context) {
			this.context = context;
		}

		/** No purchase ever completes here, so the listener is never called. */
		public Builder setListener(PurchasesUpdatedListener listener) {
			return this;
		}

		public Builder enablePendingPurchases() {
			return this;
		}

		public BillingClient build() {
			return new BillingClient(context);
		}
	}

	/** Owned purchases ("held") and the latest purchase of each product ("history"), product id -> time. */
	private static SharedPreferences store(Context context, String name) {
		return context.getSharedPreferences("billing-local-" + name, Context.MODE_PRIVATE);
	}

	/** For tests only: the account buys the product at the given time. */
	public static void addPurchaseForTest(Context context, String sku, long time) {
		store(context, "held").edit().putLong(sku, time).commit();
		store(context, "history").edit().putLong(sku, time).commit();
	}

	public void startConnection(BillingClientStateListener listener) {
		// Always reports OK and never calls onBillingServiceDisconnected, unlike the real client,
		// which can fail to connect.
		main.post(() -> listener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK)));
	}

	/**
	 * The type is ignored here; the real client returns only purchases of that type.
	 */
	public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
		List<Purchase> purchases = new ArrayList<>();
		for (Map.Entry<String, ?> e : store(context, "held").getAll().entrySet())
			purchases.add(new Purchase(e.getKey(), (Long) e.getValue()));
		main.post(() -> listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), purchases));
	}

	public void queryPurchaseHistoryAsync(String skuType, PurchaseHistoryResponseListener listener) {
		List<PurchaseHistoryRecord> records = new ArrayList<>();
		for (Map.Entry<String, ?> e : store(context, "history").getAll().entrySet())
			records.add(new PurchaseHistoryRecord(e.getKey(), (Long) e.getValue()));
		main.post(() -> listener.onPurchaseHistoryResponse(new BillingResult(BillingResponseCode.OK), records));
	}

	public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
		List<SkuDetails> details = new ArrayList<>();
		for (String sku : params.skus)
			details.add(new SkuDetails(sku));
		main.post(() -> listener.onSkuDetailsResponse(new BillingResult(BillingResponseCode.OK), details));
	}

	public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
		SharedPreferences held = store(context, "held");
		int code = held.contains(params.token) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
		held.edit().remove(params.token).commit();
		main.post(() -> listener.onConsumeResponse(new BillingResult(code), params.token));
	}

	/** The payment sheet cannot be shown here: the flow does not start and nothing is bought. */
	public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
		return new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE);
	}
}
