// Stand-in for Google Sign-In GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	/** getAccount */
	public Account n() {
		return new Account(email, "com.google");
	}

	/** getDisplayName: the profile was not requested, so there is none. */
	public String p() {
		return null;
	}

	/** getEmail */
	public String q() {
		return email;
	}
}
