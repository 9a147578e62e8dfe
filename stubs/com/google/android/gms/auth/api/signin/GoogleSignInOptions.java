// Stand-in for Google Sign-In GoogleSignInOptions and its Builder (also under its short name a_2).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

public class GoogleSignInOptions {
	/** DEFAULT_SIGN_IN */
	public static final GoogleSignInOptions z = new GoogleSignInOptions();

	/** The one local account is signed in whatever is asked, so the builder keeps nothing. */
	public static class Builder {
		public Builder(GoogleSignInOptions options) {
		}

		/** requestEmail */
		public Builder b() {
			return this;
		}

		public Builder requestScopes(Scope scope) {
			return this;
		}

		/** requestScopes */
		public Builder e(Scope scope) {
			return this;
		}

		/** build */
		public GoogleSignInOptions a() {
			return new GoogleSignInOptions();
		}
	}

	public static class a_2 extends Builder {
		public a_2(GoogleSignInOptions options) {
			super(options);
		}
	}
}
