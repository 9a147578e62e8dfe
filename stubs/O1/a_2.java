// Stand-in for google-api-client-android GoogleAccountCredential under its short name.
package O1;

import android.content.Context;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.util.Collection;

public class a_2 extends GoogleAccountCredential {
	a_2(Context context) {
		super(context);
	}

	/** usingOAuth2 */
	public static a_2 d(Context context, Collection<String> scopes) {
		return new a_2(context);
	}
}
