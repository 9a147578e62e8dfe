// Stand-in for Google Mobile Ads InterstitialAdLoadCallback.
package O0;

import B0.l_2;

public abstract class b_2 {
	/** onAdFailedToLoad */
	public abstract void a(l_2 error);

	/** onAdLoaded */
	public abstract void b(Object ad);
}
