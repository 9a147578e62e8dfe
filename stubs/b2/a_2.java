// Stand-in for google-api-services-drive Drive and Drive.Builder under their short names.
package b2;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;

public class a_2 extends Drive {
	a_2(GoogleAccountCredential credential) {
		super(credential);
	}

	public static class a_3 {
		private final GoogleAccountCredential credential;

		public a_3(Object transport, Object jsonFactory, GoogleAccountCredential credential) {
			this.credential = credential;
		}

		/** setApplicationName */
		public a_3 j(String name) {
			return this;
		}

		/** build */
		public a_2 h() {
			return new a_2(credential);
		}
	}
}
