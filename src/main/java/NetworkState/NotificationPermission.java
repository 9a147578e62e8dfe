package NetworkState;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.NotificationManagerCompat;

/**
 * Whether the app may post notifications (from Android 13 this includes POST_NOTIFICATIONS), the
 * settings page to allow them, and the wake locks the reminder services hold.
 */
public class NotificationPermission {

	public boolean isEnabled(Context context) {
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	public void openSettings(Activity activity) {
		// This settings action exists from Android 8 (API 26).
		Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
		intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
		activity.startActivity(intent);
	}

	// A partial lock: the CPU keeps running while the screen may go off.
	public PowerManager.WakeLock acquireWakeLock(Context context, String tag) {
		PowerManager.WakeLock wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, tag);
		// There is no timeout, so the lock is held until releaseWakeLock; the lock is reference
		// counted, so each acquire needs one release.
		wakeLock.acquire();
		return wakeLock;
	}

	public void releaseWakeLock(Context context, PowerManager.WakeLock wakeLock) {
		wakeLock.release();
	}
}
