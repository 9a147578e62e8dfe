package data;

import android.content.Context;

import gmin.app.reservations.hr2.free.R;

/**
 * Whether the messenger that PhotoViewAct sends photos to (whatsAppPkgName) is installed; its
 * items are shown only then.
 */
public class FeatureFlags {

	public static boolean isEnabled(Context context) {
		try {
			// getPackageInfo throws NameNotFoundException when the package is absent, which is the
			// not-installed case.
			context.getPackageManager().getPackageInfo(context.getString(R.string.whatsAppPkgName), 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
