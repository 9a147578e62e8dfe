package NetworkState;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import java.io.File;

import gmin.app.reservations.hr2.free.R;

/**
 * Long-press action of the file manager: deleting the file or empty folder. After a delete the
 * callback gets arg1 = 1, which asks for the listing to be refreshed.
 */
public class FileActionMenu {

	public static void show(Activity activity, final File file, final Handler.Callback callback, int themeId) {
		new AlertDialog.Builder(activity)
				.setTitle(file.getName())
				.setMessage(R.string.confirmdelete)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// File.delete removes only files and empty folders; its result is ignored,
						// so the refresh is asked for either way.
						file.delete();
						Message msg = new Message();
						msg.arg1 = 1;
						// The callback runs later on this looper, after onClick returns.
						new Handler(callback).sendMessage(msg);
					}
				})
				.show();
	}
}
