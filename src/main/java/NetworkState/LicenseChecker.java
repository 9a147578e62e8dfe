package NetworkState;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class LicenseChecker {

	/**
	 * Events are logged unless the manifest turns Firebase analytics collection off with its
	 * firebase_analytics_collection_enabled meta-data.
	 */
	public static boolean isAnalyticsEnabled(Context context) {
		try {
			Bundle meta = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			// No meta-data bundle, or no such key in it, means enabled.
			return meta == null || meta.getBoolean("firebase_analytics_collection_enabled", true);
		} catch (Exception e) {
			// A failed package lookup leaves analytics off rather than on.
			return false;
		}
	}
}
