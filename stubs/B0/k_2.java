// Stand-in for Google Mobile Ads FullScreenContentCallback.
package B0;

public abstract class k_2 {
	/** onAdDismissedFullScreenContent */
	public abstract void b();

	/** onAdFailedToShowFullScreenContent */
	public abstract void c(b_2 error);

	/** onAdShowedFullScreenContent */
	public abstract void e();
}
