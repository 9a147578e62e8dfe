// Stand-in for Play Billing BillingFlowParams.
package com.android.billingclient.api;

public class BillingFlowParams {
	public static Builder newBuilder() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * The details are dropped here, unlike Play Billing.
		 */
		public Builder setSkuDetails(SkuDetails details) {
			return this;
		}

		public BillingFlowParams build() {
			return new BillingFlowParams();
		}
	}
}
