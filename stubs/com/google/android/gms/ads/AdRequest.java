// Stand-in for Google Mobile Ads AdRequest and its Builder.
package com.google.android.gms.ads;

import android.os.Bundle;

public class AdRequest {
	public static class Builder extends AbstractAdRequestBuilder {
		/** No ad network is reached, so the extras go nowhere. */
		public Builder addNetworkExtrasBundle(Class<?> adapter, Bundle extras) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
