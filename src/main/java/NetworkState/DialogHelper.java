/*
 * Shows a message dialog through ThemeUtils and hands it a callback that opens the given url with
 * an ACTION_VIEW intent, leaving the system to choose the app that handles it.
 */
package NetworkState;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import app.data.ThemeUtils;

public class DialogHelper {

	// A message dialog whose button opens the link.
	public static void showLinkDialog(final Activity activity, String title, String message, final String url) {
		ThemeUtils.showMessageDialog(activity, title, message, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// startActivity throws ActivityNotFoundException if no installed app handles the
				// parsed url.
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				return false;
			}
		});
	}
}
