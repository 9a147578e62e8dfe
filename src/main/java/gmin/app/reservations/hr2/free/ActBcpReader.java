/*
 * Lets the user import a backup file opened from another app. onCreate reads the intent's data
 * URI, resolves a display name through the content resolver and shows it with OK and close
 * buttons. OK starts ImportTask, which restores the backup on a worker thread through
 * BackupManager.restoreBackup and reports the outcome in the shared success field. On success the
 * screen shows a completion message and, about two seconds after the import began, opens
 * CsAppMl21Activity and finishes. On failure it shows the unsupported-format message and leaves
 * only the close button.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupManager;
import app.data.BackupManager2;
import app.data.BackupDatabaseHelper;
import app.data.ScreenOrientation;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class ActBcpReader extends Activity {

	Activity activity = this;

	/**
	 * Created lazily by ImportTask on its worker thread and closed there after each restore.
	 */
	BackupDatabaseHelper database = null;

	boolean started = false;

	/**
	 * Data URI of the launching intent. When it is null, onCreate returns before any button gets a
	 * listener.
	 */
	Uri fileUri = null;

	// ------------------------------------------------
	private String getFileName(Uri uri) {
		// Tries display-name columns in turn and falls back to the unsupported-format string, so
		// the result is never empty.
		String real_file_name = queryColumn(uri, OpenableColumns.DISPLAY_NAME);

		if (real_file_name.isEmpty())
			real_file_name = queryColumn(uri, MediaStore.MediaColumns.DISPLAY_NAME);
		if (real_file_name.isEmpty())
			real_file_name = queryColumn(uri, MediaStore.MediaColumns.DISPLAY_NAME);

		if (real_file_name.isEmpty()) {
			try {
				getContentResolver().getType(uri);
			} catch (Exception e) {}

			real_file_name = getString(R.string.unsupported_format);
		}
		return real_file_name;
	}

	/**
	 * Returns the first row's value of one column, or "" when the query gives no cursor, the
	 * column is missing, the cursor is empty or the value is null. The cursor is closed on every
	 * path after it is obtained.
	 */
	private String queryColumn(Uri uri, String column_name) {
		Cursor cursor = getContentResolver().query(uri, new String[]{column_name}, null, null, null);
		if (cursor == null)
			return "";
		// On an empty cursor moveToFirst returns false and the getString below throws, which the
		// catch turns into "".
		cursor.moveToFirst();
		try { String value = cursor.getString(cursor.getColumnIndexOrThrow(column_name)); return value == null ? "" : value; } 
		catch (Exception e) { return ""; }
		finally { cursor.close(); }
	}

	// ------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Тема для этого Activity, без заголовка
		ThemeUtils.applyThemeFromPrefs(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_actbcpreader);

		findViewById(R.id.layoutActBcpReader_progressBar).setVisibility(View.GONE);

		fileUri = getIntent().getData();

		if (null == fileUri) {
			return;
		}

		String filename = getFileName(fileUri);
		if(filename == null)
			return;

		// The name is trimmed to start at "bcp" only when that text appears after the first
		// character: "home_bcp_7" becomes "bcp_7", while "bcp_7" or "notes" are shown whole.
		String short_name = (filename.indexOf("bcp") > 0) ? filename.substring(filename.indexOf("bcp")) :  filename;

		((TextView)findViewById(R.id.layoutActBcpReader_message)).setText(getString(R.string.msg_invitation_file) + "\n" + short_name);

		findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((TextView)findViewById(R.id.layoutActBcpReader_message)).setText(getString(R.string.msg_invitation_process));
				findViewById(R.id.layoutActBcpReader_progressBar).setVisibility(View.VISIBLE);
				// Disabling OK keeps a second tap from starting another import while one is
				// running.
				findViewById(R.id.btn_ok).setEnabled(false);

				importTask = new ActBcpReader.ImportTask();
				importTask.execute();
			}
		});
		findViewById(R.id.layoutActBcpReader_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	// ---------------------------------------------
	ImportTask importTask = null;

	class ImportTask extends AsyncTask<Void, Void, Integer> {
		boolean success = false;
		long startTime = 0;

		@Override
		protected void onPreExecute() {
			ScreenOrientation.applyAutoRotation(activity); 
			findViewById(R.id.layoutActBcpReader_progressBar).setVisibility(View.VISIBLE);
		}

		@Override
		protected Integer doInBackground(Void... params) {
			// The start time is taken on the worker thread, and onPostExecute uses it to pace the
			// hand-off to the main screen.
			startTime = System.currentTimeMillis();

			if (database == null)
				database = new BackupDatabaseHelper(activity);

			success = BackupManager.restoreBackup(false, BackupManager2.modeRestore, fileUri, activity, database);

			database.close();

			// The return value is fixed. The outcome travels in success, which onPostExecute reads
			// after doInBackground has finished.
			return(1);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);

			if(success) {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						((TextView)findViewById(R.id.layoutActBcpReader_message)).setText(getString(R.string.msg_invitation_import));
						findViewById(R.id.layoutActBcpReader_actionsLayout).setVisibility(View.GONE);
					}
				});

				// Остаток до 2 с от начала импорта (или 2 с, если импорт шёл дольше)
				long delta_time = 2000 - (System.currentTimeMillis() - startTime);
				// The delay is what remains of two seconds since the import began: a 500 ms import
				// waits 1500 ms, while a 2500 ms import gives -500 and waits a full 2000 ms.
				if(delta_time < 0)
					delta_time = 2000;

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Intent viewIntent = new Intent(activity, CsAppMl21Activity.class);
						viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						// REORDER_TO_FRONT brings an existing CsAppMl21Activity in the task
						// forward if there is one, and this screen then finishes.
						viewIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(viewIntent);

						finish();
					}
				}, delta_time);
			} else {
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						// After a failure only the close button stays usable, restyled with the
						// pressed drawable.
						findViewById(R.id.layoutActBcpReader_progressBar).setVisibility(View.GONE);
						((TextView)findViewById(R.id.layoutActBcpReader_message)).setText(getString(R.string.unsupported_format));
						findViewById(R.id.btn_ok).setVisibility(View.GONE);
						findViewById(R.id.layoutActBcpReader_gdriveButton).setVisibility(View.GONE);
						findViewById(R.id.layoutActBcpReader_close).setBackgroundResource(R.drawable.close_round_btn_pressed);
					}
				});
			}
		}
	}
}
