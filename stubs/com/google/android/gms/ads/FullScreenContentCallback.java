// Stand-in for Google Mobile Ads FullScreenContentCallback.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
	public abstract void onAdDismissedFullScreenContent();

	public abstract void onAdFailedToShowFullScreenContent(AdError error);

	public abstract void onAdShowedFullScreenContent();
}
