package NetworkState;

import android.app.Activity;

// Hook run before the ads of an activity are requested; the ads need no setup beyond AdConfig.
public class ActivitySetup {

	/**
	 * Has no body, so calling it for any activity has no effect.
	 */
	public static void apply(Activity activity) {
	}
}
