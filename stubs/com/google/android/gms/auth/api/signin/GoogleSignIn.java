// Stand-in for Google Sign-In GoogleSignIn: signs in the one local account and remembers it on the device.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignIn {
	static final String LOCAL_ACCOUNT = "user@localhost";

	private static SharedPreferences store(Context context) {
		return context.getSharedPreferences("google-sign-in", Context.MODE_PRIVATE);
	}

	public static GoogleSignInAccount getLastSignedInAccount(Context context) {
		String email = store(context).getString("account", null);
		return email == null ? null : new GoogleSignInAccount(email);
	}

	/**
	 * The options are ignored in this stub.
	 */
	public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
		return new GoogleSignInClient();
	}

	/** No result data means the chooser was left: SIGN_IN_CANCELLED (12501). */
	public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
		if (data == null)
			return Tasks.forException(new ApiException(new Status(12501)));
		// Any non-null intent signs in the same local account here, unlike Google Sign-In, which
		// reads the account from the intent.
		store(ActivityThread.currentApplication()).edit().putString("account", LOCAL_ACCOUNT).commit();
		return Tasks.forResult(new GoogleSignInAccount(LOCAL_ACCOUNT));
	}
}
