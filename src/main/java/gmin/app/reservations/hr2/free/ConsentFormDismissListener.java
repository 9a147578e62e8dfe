package gmin.app.reservations.hr2.free;

import app.data.AdConfig;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.FormError;

// Форма соответствия закрыта
class ConsentFormDismissListener implements ConsentForm.OnConsentFormDismissedListener {
	final ConsentFormLoadListener loadListener;
	
	/**
	 * Goes to main only when getConsentStatus() is 3 and the first ad group is enabled. Otherwise
	 * the form is loaded and shown again until both hold.
	 */
	@Override
	public void onConsentFormDismissed(FormError formError) {
		// 3 == OBTAINED
		if(loadListener.owner.consentInfo.getConsentStatus() == 3) {
			AdConfig adConfig = new AdConfig();
			
			if(true == adConfig.isFirstGroupEnabled(loadListener.activity))
			{
				loadListener.owner.launchMain(loadListener.activity, "onConsentFormDismissed()");
			}
			else
			{
				loadListener.owner.loadConsentForm(loadListener.activity);
			}
		} else {
			// Согласие не получено - загрузить форму снова
			loadListener.owner.loadConsentForm(loadListener.activity);
		}
	}
	// -----------------------------------------------------------------------------------
	ConsentFormDismissListener(ConsentFormLoadListener loadListener) {
		this.loadListener = loadListener;
	}
	// =======================================================================
}
