// Stand-in for Google Mobile Ads AdListener.
package B0;

public class d_2 {
	/** onAdClicked */
	public void P() {
	}

	/** onAdFailedToLoad */
	public void e(l_2 error) {
	}

	/** onAdLoaded */
	public void h() {
	}

	/** onAdOpened */
	public void o() {
	}
}
