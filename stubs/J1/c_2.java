// Stand-in for the User Messaging Platform ConsentInformation: consent is kept on the device only.
package J1;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

public class c_2 {
	private final Context context;
	private boolean updated;

	c_2(Context context) {
		this.context = context;
	}

	public interface b_2 {
		void a();
	}

	public interface a_2 {
		void a(e_2 error);
	}

	/** isConsentFormAvailable */
	public boolean a() {
		return updated;
	}

	/** requestConsentInfoUpdate: fails with INTERNET_ERROR (2) when offline, as the real one does. */
	public void b(Activity activity, d_2 params, b_2 onSuccess, a_2 onFailure) {
		NetworkInfo net = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		updated = net != null && net.isConnected();
		activity.runOnUiThread(() -> {
			if (updated)
				onSuccess.a();
			else
				onFailure.a(new e_2(2));
		});
	}

	/** getConsentStatus: 0 UNKNOWN before an update, then 2 REQUIRED or 3 OBTAINED. */
	public int c() {
		if (!updated)
			return 0;
		return PreferenceManager.getDefaultSharedPreferences(context).contains(J1.b_2.PURPOSES) ? 3 : 2;
	}
}
