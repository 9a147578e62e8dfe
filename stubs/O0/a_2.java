// Stand-in for Google Mobile Ads InterstitialAd: no ad network here, so every load reports no fill.
package O0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public abstract class a_2 {
	/** load */
	public static void b(Context context, String adUnitId, AdRequest request, b_2 callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.a(new LoadAdError()));
	}

	/** setFullScreenContentCallback */
	public abstract void c(FullScreenContentCallback callback);

	/** show */
	public abstract void e(Activity activity);
}
