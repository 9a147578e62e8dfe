/*
 * Builds a timeline for one customer. It loads the customer's appointments from time 0 to a
 * century ahead, sets each one's subject, and appends the page rows whose appointment column holds
 * that appointment's id. It then sorts all of them by start time and adds one TextView per entry.
 * Everything is built once in onCreate.
 */
package gmin.app.reservations.hr2.free.timeline;

import app.appointments.ui.EntryRecord;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.RecordLoader;
import app.data.RecordSourceType;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;

/**
 * One customer's appointments and the history entries made from them, oldest first. The customer
 * id comes in the "pi" extra.
 */
public class ActTimeLine extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_timeline);

		// The value is -1 when the extra is missing, and it is passed to the queries below
		// unchanged.
		long personId = getIntent().getLongExtra("pi", -1);
		BackupDatabaseHelper dbHelper = new BackupDatabaseHelper(getApplicationContext());
		((TextView) findViewById(R.id.timeline_person)).setText(EventQuery.formatEntry(this, dbHelper, personId, 2));

		// The appointment query compares dates as text, so the upper bound keeps a four-digit year.
		Calendar maxDate = Calendar.getInstance();
		maxDate.add(Calendar.YEAR, 100);
		// A lower bound of 0 takes in every past appointment.
		ArrayList<EntryRecord> items = RecordLoader.getEntriesForFilter(this, dbHelper, RecordSourceType.BY_USER, "", personId, 0, maxDate.getTimeInMillis());

		// Each appointment gets its subject; its history entries (closed tasks, see TaskListAdapter)
		// follow with their subject and closing comment.
		String[] columns = {"_id", getString(R.string.column_hi_DateMod), getString(R.string.column_hi_Subject), getString(R.string.Hist_ColWhyClosed)};
		// The loop walks a copy because it appends to items, and appending to the list being
		// iterated would throw ConcurrentModificationException. The appended history rows are not
		// looked up themselves.
		for (EntryRecord appointment : new ArrayList<EntryRecord>(items)) {
			ContentValues values = RecordLoader.getValues(appointment.id, this, dbHelper);
			// When no values are found, the appointment keeps the title it came with.
			if (values != null)
				appointment.title = values.getAsString(getString(R.string.column_ap_subject));
			Cursor cursor = dbHelper.getWritableDatabase().query(getString(R.string.page_table_name), columns,
					getString(R.string.column_hi_ApD) + " = ?", new String[]{appointment.id + ""}, null, null, null);
			while (cursor.moveToNext())
				items.add(new EntryRecord(cursor.getLong(0), cursor.getLong(1), 0, cursor.getString(2), cursor.getString(3)));
			cursor.close();
		}
		Collections.sort(items, new Comparator<EntryRecord>() {
			@Override
			public int compare(EntryRecord a, EntryRecord b) {
				// Long.compare avoids the overflow that subtracting two times could cause.
				// Collections.sort is stable, so entries with equal times keep their order, with
				// an appointment ahead of its history rows.
				return Long.compare(a.startTime, b.startTime);
			}
		});

		LinearLayout rows = (LinearLayout) findViewById(R.id.timeline_rows);
		for (EntryRecord item : items) {
			Calendar time = Calendar.getInstance();
			time.setTimeInMillis(item.startTime);
			// Builds the date line, then the title and the subtitle on lines of their own when
			// they are not empty.
			String text = TimeFormat.formatDateTime(this, time);
			if (item.title != null && !item.title.isEmpty())
				text += "\n" + item.title;
			if (item.subtitle != null && !item.subtitle.isEmpty())
				text += "\n" + item.subtitle;
			TextView row = new TextView(this);
			// Only bottom padding is set, and it spaces the rows apart.
			row.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.basic_margin));
			row.setText(text);
			rows.addView(row);
		}
	}
}
