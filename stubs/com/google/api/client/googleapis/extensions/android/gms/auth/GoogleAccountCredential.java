// Stand-in for google-api-client-android GoogleAccountCredential: names the account whose local Drive is used.
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.accounts.Account;
import android.content.Context;

import java.util.Collection;

public class GoogleAccountCredential {
	private final Context context;
	private Account account;

	protected GoogleAccountCredential(Context context) {
		this.context = context;
	}

	/**
	 * The scopes are ignored here, unlike the real credential, which requests tokens for them.
	 */
	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential(context);
	}

	public void setSelectedAccount(Account account) {
		this.account = account;
	}

	public Context getContext() {
		return context;
	}

	public Account getSelectedAccount() {
		return account;
	}
}
