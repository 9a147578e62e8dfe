// Stand-in for the User Messaging Platform FormError.
package com.google.android.ump;

public class FormError {
	private final int code;

	FormError(int code) {
		this.code = code;
	}

	/** 2 = INTERNET_ERROR */
	public int getErrorCode() {
		return code;
	}
}
