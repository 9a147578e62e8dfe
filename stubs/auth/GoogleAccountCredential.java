// Stand-in for google-api-client-android GoogleAccountCredential under a renamed package.
package auth;

import android.content.Context;

import java.util.Collection;

public class GoogleAccountCredential extends com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential {
	GoogleAccountCredential(Context context) {
		super(context);
	}

	public static GoogleAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
		return new GoogleAccountCredential(context);
	}
}
