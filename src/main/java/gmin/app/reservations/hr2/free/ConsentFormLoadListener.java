package gmin.app.reservations.hr2.free;

import android.app.Activity;

import app.data.AdConfig;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.UserMessagingPlatform;

// Форма соответствия загружена
class ConsentFormLoadListener implements UserMessagingPlatform.OnConsentFormLoadSuccessListener {
	final CsAppStartActivity owner;
	final Activity activity;

	/**
	 * Skips the form when getConsentStatus() is not 2 and the first ad group is enabled. Otherwise
	 * it marks the owner stateShowing and shows the form.
	 */
	@Override
	public void onConsentFormLoadSuccess(ConsentForm consentForm) {
		AdConfig adConfig = new AdConfig();
		
		// This is stored on the owner before the form is shown below.
		owner.consentForm = consentForm;

		// 2 == REQUIRED
		if ((owner.consentInfo.getConsentStatus() != 2) && adConfig.isFirstGroupEnabled(activity)) {
			owner.launchMain(activity, "onConsentFormLoadSuccess() ConsentStatus != REQUIRED");
		} else {
			// Согласие требуется или первая группа не включена - показать форму
			owner.consentState = owner.stateShowing;
			owner.consentForm.show(activity, new ConsentFormDismissListener(this));
		}
	}
	// -----------------------------------------------------------------------------------
	ConsentFormLoadListener(CsAppStartActivity owner, Activity activity) {
		this.owner = owner;
		this.activity = activity;
	}
}
