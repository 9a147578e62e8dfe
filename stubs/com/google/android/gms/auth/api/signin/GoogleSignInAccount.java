// Stand-in for Google Sign-In GoogleSignInAccount.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;

public class GoogleSignInAccount {
	private final String email;

	GoogleSignInAccount(String email) {
		this.email = email;
	}

	public Account getAccount() {
		return new Account(email, "com.google");
	}

	/** The profile was not requested, so there is none. */
	public String getDisplayName() {
		return null;
	}

	public String getEmail() {
		return email;
	}
}
