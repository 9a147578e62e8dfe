// Stand-in for Google Mobile Ads AdView: a frame showing a plain "Ad" label; loads report no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
	private AdListener listener;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		// Unlike the SDK's AdView, this stub always shows an "Ad" label.
		label.setText("Ad");
		addView(label);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Every load fails here; the SDK would request an ad.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null)
			post(() -> listener.onAdFailedToLoad(new LoadAdError()));
	}

	public void destroy() {
		removeAllViews();
	}

	public void pause() {
	}

	public void resume() {
	}
}
