package account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The storage folder for backups and HTML reports, picked through the Storage Access Framework.
 * Its tree Uri is kept in the app's preferences under "sau", with a persisted permission.
 */
public class AccountPicker {

	public boolean hasAccount(Context context) {
		return getAccountUri(context) != null;
	}

	// The result of 17032 only stores the folder; 17033 goes on with a backup once it is stored.
	public void pickAccount(Activity activity) { pick(activity, 17032); }

	public void requestAccount(Activity activity) { pick(activity, 17033); }

	private void pick(Activity activity, int requestCode) {
		// The picked tree comes back to onActivityResult under this request code.
		activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
	}

	public void handleResult(Activity activity, Intent data) {
		Uri uri = getResultUri(activity, data);
		// A cancelled picker returns no data, so the stored folder stays as it was.
		if (uri == null) return;
		// Backups are written into the folder later, so write access is kept too.
		activity.getContentResolver().takePersistableUriPermission(uri,
				Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		// commit writes before returning, so getAccountUri sees the new folder right after.
		activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE).edit()
				.putString("sau", uri.toString()).commit();
	}

	public Uri getAccountUri(Context context) {
		String uri = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("sau", null);
		// Null until a folder has been picked.
		return uri == null ? null : Uri.parse(uri);
	}

	public Uri getResultUri(Activity activity, Intent data) {
		return data == null ? null : data.getData();
	}

	// Keeps read access to a picked backup file over restarts.
	public void grantAccess(Context context, Uri uri) {
		// Throws SecurityException if the uri was not granted with a persistable flag.
		context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	}

	// Lets the user pick the backup file to restore, starting in the given folder when there is one.
	public void openAccount(Activity activity, Uri folder) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		// The starting folder is only a hint to the picker; null leaves the picker at its default
		// place.
		intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, folder);
		activity.startActivityForResult(intent, 17034);
	}

	// Uri of a file the app wrote itself, given as a string to the viewers.
	public Uri getFileUri(Activity activity, String dir, String file) {
		return Uri.fromFile(new File(dir, file));
	}

	/**
	 * Copies a backup just written to dir into the picked folder, replacing a file of the same
	 * name. Without a picked folder, or on any error, the backup stays only in dir.
	 */
	public void onBackupCreated(Context context, String dir, String file) {
		Uri tree = getAccountUri(context);
		if (tree == null) return;
		try {
			DocumentFile folder = DocumentFile.fromTreeUri(context, tree);
			DocumentFile old = folder.findFile(file);
			// Removing the old file first keeps the name; a provider may rename a new file whose
			// name clashes.
			if (old != null) old.delete();
			OutputStream out = context.getContentResolver().openOutputStream(
					folder.createFile("application/octet-stream", file).getUri());
			InputStream in = new FileInputStream(new File(dir, file));
			byte[] buffer = new byte[8192];
			// read gives -1 at the end of the file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
			in.close();
			out.close();
		} catch (Exception e) {}
	}
}
