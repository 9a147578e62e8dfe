package gmin.app.reservations.hr2.free.timeline_rsv;

import app.data.BackupDatabaseHelper;
import app.data.PageDao;
import app.data.ThemeUtils;
import app.timeline.adapter.PageSummary;
import app.timeline.adapter.ReservationAdapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;

/**
 * Timeline of the history entries, newest first. The "md" extra is the to-do list's status filter:
 * 1 keeps entries of appointments, 2 the others, 3 all.
 */
public class ActTimeLineRsv extends Activity {

	private BackupDatabaseHelper dbHelper;
	private RecyclerView timeline;
	private int displayMode = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(this);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.act_timeline_rsv);

		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		// A missing extra gives 3, and so does any value other than 1 or 2: every entry is shown.
		displayMode = getIntent().getIntExtra("md", 3);
		timeline = (RecyclerView) findViewById(R.id.timeline_rsv_list);
		timeline.setLayoutManager(new LinearLayoutManager(this));
		reloadList();
	}

	private void reloadList() {
		ArrayList<PageSummary> items = new ArrayList<PageSummary>();
		// Both bounds are excluded and an unset time is -1, so this keeps every dated entry.
		for (Object o : PageDao.queryRange(this, dbHelper, 0, Long.MAX_VALUE)) {
			PageSummary item = (PageSummary) o;
			// Mode 1 skips entries that are not flagged and mode 2 skips flagged ones. Every other
			// mode keeps both kinds.
			if ((displayMode == 1 && !item.flagged) || (displayMode == 2 && item.flagged))
				continue;
			items.add(item);
		}
		// A new adapter is built on every reload, so rows changed by an edit are drawn again from
		// the query.
		timeline.setAdapter(new ReservationAdapter(this, dbHelper, items));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 9301: ActEditHistoryEntry, started from a row's details button
		if (requestCode == 9301)
			reloadList();
	}
}
