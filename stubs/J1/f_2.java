// Stand-in for the User Messaging Platform UserMessagingPlatform.
package J1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class f_2 {
	public interface b_2 {
		void a(J1.b_2 form);
	}

	public interface a_2 {
		void b(e_2 error);
	}

	/** getConsentInformation */
	public static c_2 a(Context context) {
		return new c_2(context.getApplicationContext());
	}

	/** loadConsentForm */
	public static void b(Context context, b_2 onLoaded, a_2 onFailure) {
		new Handler(Looper.getMainLooper()).post(() -> onLoaded.a(new J1.b_2()));
	}
}
