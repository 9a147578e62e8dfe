package gmin.app.reservations.hr2.free;

import app.data.AdConfig;

// Форма соответствия закрыта
class ConsentFormDismissListener implements J1.b_2.a_2 {
	final ConsentFormLoadListener loadListener;
	
	/**
	 * Goes to main only when c() is 3 and the first ad group is enabled. Otherwise the form is
	 * loaded and shown again until both hold.
	 */
	@Override
	public void a(J1.e_2 formError) {
		// 3 == OBTAINED
		if(loadListener.owner.consentInfo.c() == 3) {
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
