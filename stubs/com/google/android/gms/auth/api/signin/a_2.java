// Stand-in for Google Sign-In GoogleSignIn under its short name.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class a_2 {
	/** getClient */
	public static GoogleSignInClient a(Activity activity, GoogleSignInOptions options) {
		return GoogleSignIn.getClient(activity, options);
	}

	/** getSignedInAccountFromIntent */
	public static Task<GoogleSignInAccount> d(Intent data) {
		return GoogleSignIn.getSignedInAccountFromIntent(data);
	}
}
