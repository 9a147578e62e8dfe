// Stand-in for Google Mobile Ads MobileAds.initialize: nothing to set up, so it reports done.
package com.google.android.gms.ads;

import android.content.Context;

import ads.InitListener;
import ads.InitStatus;
import H0.b_2;
import H0.c_2;

public class MobileAds {
	public static void a(Context context, c_2 listener) {
		listener.a(new b_2());
	}

	public static void a(Context context, InitListener listener) {
		listener.onComplete(new InitStatus());
	}
}
