// Stand-in for Google Mobile Ads MobileAds.initialize: nothing to set up, so it reports done.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
	public static void initialize(Context context, OnInitializationCompleteListener listener) {
		// Calls the listener at once, before initialize returns; the real SDK calls it later.
		listener.onInitializationComplete(new InitializationStatus());
	}
}
