package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/**
 * The promo line of the settings screen: a text about the full version, and its store page.
 */
public class AdLoader {

	public void load(Context context, TextView textView) {
		textView.setText(context.getString(R.string.text_promo_view_2));
	}

	public void show(Activity activity, String referrer, boolean newTask) {
		// referrer is appended directly, so it must begin with "&"; without a store app,
		// startActivity throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName() + referrer));
		if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}
}
