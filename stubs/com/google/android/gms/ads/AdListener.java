// Stand-in for Google Mobile Ads AdListener.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdClicked() {
	}

	public void onAdFailedToLoad(LoadAdError error) {
	}

	public void onAdLoaded() {
	}

	public void onAdOpened() {
	}
}
