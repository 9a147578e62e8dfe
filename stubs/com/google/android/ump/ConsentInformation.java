// Stand-in for the User Messaging Platform ConsentInformation: consent is kept on the device only.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class ConsentInformation {
	private final Context context;
	private boolean updated;

	ConsentInformation(Context context) {
		this.context = context;
	}

	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	public boolean isConsentFormAvailable() {
		return updated;
	}

	/** Fails with INTERNET_ERROR (2) when offline, as the real one does. */
	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params, OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		updated = net != null && net.isConnected();
		activity.runOnUiThread(() -> {
			if (updated)
				onSuccess.onConsentInfoUpdateSuccess();
			else
				onFailure.onConsentInfoUpdateFailure(new FormError(2));
		});
	}

	/** 0 UNKNOWN before an update, then 2 REQUIRED or 3 OBTAINED. */
	public int getConsentStatus() {
		if (!updated)
			return 0;
		// Never 1 NOT_REQUIRED here, which the SDK gives where no consent is needed.
		return PreferenceManager.getDefaultSharedPreferences(context).contains(ConsentForm.PURPOSES) ? 3 : 2;
	}
}
