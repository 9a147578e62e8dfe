package compat;

import android.app.NotificationChannel;

// Android 8 (API 26) and later only.
public class ChannelFactory {

	public static NotificationChannel create(String id, String name, int importance) {
		// Call only when Build.VERSION.SDK_INT >= 26; the class is missing earlier.
		return new NotificationChannel(id, name, importance);
	}
}
