package app.common;

import android.accounts.AccountManager;
import android.content.Context;

public class GoogleAccounts {

	// Number of Google accounts on the device that the app can see.
	public static int count(Context context) {
		// Returns zero, not an error, when no account is visible.
		return AccountManager.get(context).getAccountsByType("com.google").length;
	}
}
