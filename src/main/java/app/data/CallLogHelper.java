package app.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import gmin.app.reservations.hr2.free.CreateUserActivity;
import gmin.app.reservations.hr2.free.R;

/**
 * The call and SMS history of a number is kept by the external helper app (the "CallLogLib" page
 * of CreateUserActivity.showLinkDialog), so it can be shown only while that app is installed.
 */
public class CallLogHelper {

	public static boolean isEnabled(Context context) {
		return CreateUserActivity.isHelperAppInstalled(context);
	}

	// Opens the helper's history for the number; the name is shown with it.
	public static void openCallLog(Activity activity, String phone, String name) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Explicit component read from resources; startActivity throws ActivityNotFoundException
		// if the helper is absent, so check isEnabled first.
		intent.setClassName(activity.getString(R.string.lib_hole_package),
				activity.getString(R.string.main_hole_class));
		// The extra keys tn, cn and thi must match what the helper app reads.
		intent.putExtra("tn", phone);
		intent.putExtra("cn", name);
		intent.putExtra("thi", ThemeUtils.getThemeIndex(activity));
		activity.startActivity(intent);
	}
}
