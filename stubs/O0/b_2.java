// Stand-in for Google Mobile Ads InterstitialAdLoadCallback.
package O0;

import com.google.android.gms.ads.LoadAdError;

public abstract class b_2 {
	/** onAdFailedToLoad */
	public abstract void a(LoadAdError error);

	/** onAdLoaded */
	public abstract void b(Object ad);
}
