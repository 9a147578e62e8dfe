// Stand-in for google-http-client-android AndroidHttp (newCompatibleTransport).
package L1;

import com.google.api.client.http.javanet.NetHttpTransport;

public class a_2 {
	public static Object a() {
		return new NetHttpTransport();
	}
}
