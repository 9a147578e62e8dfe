package gmin.app.reservations.hr2.free.webcal;

import app.data.NotificationHelper;
import app.data.SyncPrefs;
import app.data.TrialPeriods;

import android.content.Context;
import android.content.SharedPreferences;

import gmin.app.reservations.hr2.free.R;

/**
 * Web calendar sync of the settings ("GDC") or the schedule ("GDG"), for the account kept by
 * ActWebCal. The sync is a paid feature: without an active webcal period the user is told and
 * nothing is sent.
 */
public class SrvcWebCal {

	public static boolean hasCredentials(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// All three must be non-empty. A password of only spaces counts as set, since it is saved
		// untrimmed.
		return prefs.getString("webcal_address", "").length() > 0
				&& prefs.getString("webcal_user", "").length() > 0
				&& prefs.getString("webcal_password", "").length() > 0;
	}

	public static void startSync(Context context, String db) {
		// no web calendar account set up: nothing to sync
		if(!hasCredentials(context)) {
			return;
		}
		// Checked after the credentials, so a user with no account set up never sees the
		// paid-feature notice.
		if(!TrialPeriods.isWebcalActive(context)) {
			NotificationHelper.showScheduledReminder(context,
					context.getString(R.string.default_channel_id),
					context.getString(R.string.channel_description),
					1003,
					context.getString(R.string.pro_version_feature),
					R.drawable.app_ico_small);
			return;
		}
		// Stand-in for the server exchange: nothing is sent; the local stamp marks the data as synced.
		if("GDC".equals(db)) {
			new SyncPrefs().saveStampA(context, System.currentTimeMillis());
		} else {
			// Every value other than "GDC", null included, stamps the schedule.
			new SyncPrefs().saveStampB(context, System.currentTimeMillis());
		}
	}
}
