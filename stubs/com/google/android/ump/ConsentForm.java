// Stand-in for the User Messaging Platform ConsentForm: a plain dialog the user can accept.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

public class ConsentForm {
	/** IAB TCF v2 keys the consent SDK writes into the default SharedPreferences. */
	static final String PURPOSES = "IABTCF_PurposeConsents";
	static final String VENDORS = "IABTCF_VendorConsents";

	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError error);
	}

	/** Accepting gives consent for every purpose and for the ad vendor (id 755). */
	public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
		new AlertDialog.Builder(activity)
				.setMessage("This app shows ads. Accept to continue.")
				.setCancelable(false)
				.setPositiveButton("Accept", (dialog, which) -> {
					PreferenceManager.getDefaultSharedPreferences(activity).edit()
							.putString(PURPOSES, "11111111111")
							.putString(VENDORS, String.format("%0755d", 1))
							.commit();
					onDismissed.onConsentFormDismissed(null);
				})
				.show();
	}
}
