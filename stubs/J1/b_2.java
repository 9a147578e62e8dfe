// Stand-in for the User Messaging Platform ConsentForm: a plain dialog the user can accept.
package J1;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

public class b_2 {
	/** IAB TCF v2 keys the consent SDK writes into the default SharedPreferences. */
	static final String PURPOSES = "IABTCF_PurposeConsents";
	static final String VENDORS = "IABTCF_VendorConsents";

	public interface a_2 {
		void a(e_2 error);
	}

	/** show: accepting gives consent for every purpose and for the ad vendor (id 755). */
	public void a(Activity activity, a_2 onDismissed) {
		new AlertDialog.Builder(activity)
				.setMessage("This app shows ads. Accept to continue.")
				.setCancelable(false)
				.setPositiveButton("Accept", (dialog, which) -> {
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putString(PURPOSES, "11111111111")
							.putString(VENDORS, String.format("%0755d", 1))
							.commit();
					onDismissed.a(null);
				})
				.show();
	}
}
