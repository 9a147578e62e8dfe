/*
 * Displays a read-only report that ReportBuilder builds from the stored settings and the backup
 * database, scrolled to its end. onCreate creates the settings and database helpers, onStart
 * rebuilds the text each time the screen becomes visible, and onDestroy closes the database
 * helper; the exit button just finishes.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.ReportBuilder;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

public class LogViewActivity extends Activity {
	private ConfigStore settings = null;
	private BackupDatabaseHelper database = null;
	Activity activity = this;
	long lastRowId = -1;

	/**
	 * Needs the settings and database created in onCreate, which onStart guarantees; the whole
	 * report text is replaced on each call, not appended to.
	 */
	private void refreshLog() {
		((TextView) findViewById(R.id.tv_LogFile)).setText(activity.getString(R.string.lbl_Log_Title));
		((TextView) findViewById(R.id.loc_LogFileContent)).setText(
				ReportBuilder.buildReport(activity, settings, database));
		((TextView) findViewById(R.id.loc_LogFileContent)).invalidate();
		// scroll to the end once the text has been laid out
		(new Handler()).post(new Runnable() {
			@Override
			public void run() {
				((ScrollView) findViewById(R.id.svLogView)).scrollTo(0,
						((ScrollView) findViewById(R.id.svLogView)).getBottom());
			}
		});
	}

	////////////////////////////////////////////////////////////////////////////

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.log_update);
		settings = new ConfigStore(activity);
		database = new BackupDatabaseHelper(getApplicationContext());

		((Button) findViewById(R.id.bExit)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (database != null) { database.close(); }
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Refreshing here rather than in onCreate makes the report current again whenever the user
		// comes back to this screen.
		refreshLog();
	}
}
