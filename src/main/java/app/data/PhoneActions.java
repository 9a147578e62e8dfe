/*
 * Hands a phone number to the system dialer or to a messaging app after checking the number and
 * the device's telephony abilities. Both actions return silently when any check fails.
 */
package app.data;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;

public abstract class PhoneActions extends BroadcastReceiver {
	public static void dialNumber(Activity act, String cxid) {
		if (cxid == null)
			return;
		if (cxid.trim().length() == 0)
			return;

		// Rejects numbers whose toCallerIDMinMatch key is null or shorter than three characters,
		// such as a two-digit entry.
		if (PhoneNumberUtils.toCallerIDMinMatch(cxid) == null)
			return;

		if (PhoneNumberUtils.toCallerIDMinMatch(cxid).toString().trim()
				.length() < 3)
			return;

		if (PhoneActions.isVoiceCapable(act.getApplicationContext())) {
			// ACTION_DIAL only opens the dialer with the number filled in; the user still places
			// the call.
			Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"
					+ cxid));
			if (intent.resolveActivity(act.getPackageManager()) != null) {
				act.startActivity(intent);
			}
		}
	}

	public static boolean isVoiceCapable(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getApplicationContext().getSystemService(
						android.content.Context.TELEPHONY_SERVICE);
		// A missing telephony service is reported as not capable.
		if (tm == null)
			return false;
		return tm.isVoiceCapable();
	}

	public static boolean isSmsCapable(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getApplicationContext().getSystemService(
						android.content.Context.TELEPHONY_SERVICE);
		if (tm == null)
			return false;
		return tm.isSmsCapable();
	}

	public static void sendSms(Activity act, String cxid,
			String content) {
		if (cxid == null)
			return;
		if (cxid.trim().length() == 0)
			return;

		if (PhoneNumberUtils.toCallerIDMinMatch(cxid) == null)
			return;

		if (PhoneNumberUtils.toCallerIDMinMatch(cxid).toString().trim()
				.length() < 3)
			return;

		if (isSmsCapable(act.getApplicationContext())) {

			final String address = cxid;
			final String body = content;

			final Uri smsUri = Uri.parse("smsto:" + address);
			final Intent i = new Intent(Intent.ACTION_SENDTO, smsUri);
			// The body is put under both the sms_body extra and EXTRA_TEXT, so an app reading
			// either key gets the text. If no app can take the intent, the exception is ignored.
			i.putExtra("sms_body", body);
			i.putExtra(android.content.Intent.EXTRA_TEXT, body);
			try {
				act.startActivity(i);
			} catch (android.content.ActivityNotFoundException e) {
			}
		}
	}

}
