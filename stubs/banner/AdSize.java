// Stand-in for Google Mobile Ads AdSize (getCurrentOrientationAnchoredAdaptiveBannerAdSize).
package banner;

import android.content.Context;

public class AdSize {
	public static AdSize forWidth(Context context, int width) {
		return new AdSize();
	}
}
