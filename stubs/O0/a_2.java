// Stand-in for Google Mobile Ads InterstitialAd: no ad network here, so every load reports no fill.
package O0;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import B0.g_2;
import B0.k_2;
import B0.l_2;

public abstract class a_2 {
	/** load */
	public static void b(Context context, String adUnitId, g_2 request, b_2 callback) {
		new Handler(Looper.getMainLooper()).post(() -> callback.a(new l_2()));
	}

	/** setFullScreenContentCallback */
	public abstract void c(k_2 callback);

	/** show */
	public abstract void e(Activity activity);
}
