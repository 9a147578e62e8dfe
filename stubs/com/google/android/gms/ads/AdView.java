// Stand-in for Google Mobile Ads AdView: a frame showing a plain "Ad" label; loads report no fill.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import ads.AdLifecycle;
import B0.d_2;
import B0.g_2;
import B0.l_2;
import banner.AdSize;

public class AdView extends FrameLayout implements AdLifecycle {
	private d_2 listener;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TextView label = new TextView(context);
		label.setText("Ad");
		addView(label);
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdSize(AdSize size) {
	}

	public void setAdListener(d_2 listener) {
		this.listener = listener;
	}

	/** loadAd */
	public void b(g_2 request) {
		if (listener != null)
			post(() -> listener.e(new l_2()));
	}

	public void destroy() {
		removeAllViews();
	}

	public void pause() {
	}

	public void resume() {
	}

	/** destroy */
	public void a() {
		destroy();
	}

	/** pause */
	public void c() {
	}

	/** resume */
	public void d() {
	}
}
