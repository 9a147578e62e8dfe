// Stand-in for Google Mobile Ads InterstitialAdLoadCallback.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback {
	public abstract void onAdFailedToLoad(LoadAdError error);

	/** The SDK's onAdLoaded(InterstitialAd) as it is called, with the ad type erased to Object. */
	public abstract void onAdLoaded(Object ad);
}
