/*
 * Edits the weekly schedule. Each weekday has a checkbox and a DayPeriodView drawn from that day's
 * stored record. onStart calls rebuildDayRows, which works out row sizes and draws all seven days.
 * Tapping a row opens SetDayPeriodAct for that day, and a RESULT_OK back redraws every row.
 * Toggling a checkbox writes only the enabled flag for that day and redraws that row. The done
 * button saves a timestamp through SyncPrefs before finishing.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.RecordTable2;
import NetworkState.ScreenUtils;
import app.data.SyncPrefs;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

public class SetDailyPeriodsAct extends Activity {

	Activity activity = this;

	private BackupDatabaseHelper dbHelper = null;

	/**
	 * columnWidth, rowHeight and layoutParams stay at -1/null until rebuildDayRows runs; the
	 * checkbox listeners ignore changes until then.
	 */
	int columnWidth = -1;
	int rowHeight = -1;
	LinearLayout.LayoutParams layoutParams = null;

	/**
	 * Reads the record for one day index (1 = Sunday through 7 = Saturday) and rebuilds that day's
	 * row from it. The view is drawn as active for any nonzero enabled flag, but the checkbox is
	 * checked only when the flag is exactly 1.
	 */
	private void addDayRow(LinearLayout.LayoutParams layoutParams, final int day, int linearLayout, int checkbox, int columnWidth, int rowHeight) {
		ContentValues dt = RecordTable2.getValuesByIndex(day, this.getApplicationContext(), dbHelper);

		boolean dayActive = false;
		if (dt.getAsInteger(activity.getString(R.string.setDailyPeriodsEnabled)) != 0)
			dayActive = true;

		// A setChecked that changes the state fires the listener set up in onCreate. That listener
		// writes the same flag back and calls this method again; on the second call the state is
		// already equal, so there is no further recursion.
		if (dt.getAsInteger(activity.getString(R.string.setDailyPeriodsEnabled)) == 1) {
			((CheckBox) findViewById(checkbox)).setChecked(true);
		} else {
			((CheckBox) findViewById(checkbox)).setChecked(false);
		}

		// Built from the stored shift start and end hours and minutes plus the theme colours. The
		// row is cleared before the new view is added, so a repeated call replaces it rather than
		// stacking views.
		model.DayPeriodView v = new model.DayPeriodView(this.getApplicationContext(),

				columnWidth, rowHeight,

				ThemeUtils.getThemeColor(activity, R.attr.daySkipColor),
				ThemeUtils.getThemeColor(activity, R.attr.dayLockColor),
				ThemeUtils.getThemeColor(activity, R.attr.dayFreeColor),
				ThemeUtils.getThemeColor(activity, R.attr.textColor),

				dt.getAsInteger(activity.getString(R.string.setDailyPeriodsShiftBLH)),
				dt.getAsInteger(activity.getString(R.string.setDailyPeriodsShiftBLM)),
				dt.getAsInteger(activity.getString(R.string.setDailyPeriodsShiftELH)),
				dt.getAsInteger(activity.getString(R.string.setDailyPeriodsShiftELM)),
				0,
				24,
				dayActive);

		((LinearLayout) findViewById(linearLayout)).removeAllViews();
		((LinearLayout) findViewById(linearLayout)).addView(v, layoutParams);

		((LinearLayout) findViewById(linearLayout)).setOnClickListener(new View.OnClickListener() {
			// Request code 1907 is the one onActivityResult answers by redrawing all rows.
			public void onClick(View v) {
				Intent intent_ = new Intent(getApplicationContext(), SetDayPeriodAct.class);
				intent_.putExtra("d", day);
				startActivityForResult(intent_, 1907);
			}
		});

	}

	/**
	 * Sizes depend on the screen, so they are worked out here on each rebuild. For example, a
	 * 1080-pixel-wide screen gives a column width of (int)(1080 * 0.72) = 777.
	 */
	private void rebuildDayRows() {
		((LinearLayout) findViewById(R.id.mon_v)).removeAllViews();
		((LinearLayout) findViewById(R.id.tue_v)).removeAllViews();
		((LinearLayout) findViewById(R.id.wed_v)).removeAllViews();
		((LinearLayout) findViewById(R.id.thu_v)).removeAllViews();
		((LinearLayout) findViewById(R.id.fri_v)).removeAllViews();
		((LinearLayout) findViewById(R.id.sat_v)).removeAllViews();
		((LinearLayout) findViewById(R.id.sun_v)).removeAllViews();

		int[] screensize = ScreenUtils.getScreenSize(activity);
		columnWidth = (int) (screensize[0] * 0.72);
		rowHeight = (int) (getResources().getDimensionPixelSize(R.dimen.dayPeriodSettingHeight) * 1.2f);

		layoutParams = new LinearLayout.LayoutParams(
				columnWidth,
				rowHeight);
		layoutParams.setMargins(0,
				getResources().getDimensionPixelSize(R.dimen.dayPeriodInnerMargin),
				0,
				getResources().getDimensionPixelSize(R.dimen.dayPeriodOuterMargin));
		layoutParams.gravity = Gravity.CENTER_VERTICAL;

		// day indexes: Sunday = 1 ... Saturday = 7
		addDayRow(layoutParams, 2, R.id.mon_v, R.id.mon_cb, columnWidth, rowHeight);
		addDayRow(layoutParams, 3, R.id.tue_v, R.id.tue_cb, columnWidth, rowHeight);
		addDayRow(layoutParams, 4, R.id.wed_v, R.id.wed_cb, columnWidth, rowHeight);
		addDayRow(layoutParams, 5, R.id.thu_v, R.id.thu_cb, columnWidth, rowHeight);
		addDayRow(layoutParams, 6, R.id.fri_v, R.id.fri_cb, columnWidth, rowHeight);
		addDayRow(layoutParams, 7, R.id.sat_v, R.id.sat_cb, columnWidth, rowHeight);
		addDayRow(layoutParams, 1, R.id.sun_v, R.id.sun_cb, columnWidth, rowHeight);
	}

	/**
	 * Only RESULT_OK for request 1907 redraws; any other result code returns early.
	 */
	@Override
	protected void onActivityResult(int i, int j, Intent d) {
		super.onActivityResult(i, j, d);

		switch (j) {
			case Activity.RESULT_OK:
				break;
			default:
				return;
		}

		switch (i) {
			case 1907: // vienos dienos parametras
				rebuildDayRows();
				break;
		}
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		ThemeUtils.applyThemeWithDefault(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_set_daily_periods);

		// INICIALIZUOJAM PRIETAISUS

		dbHelper = new BackupDatabaseHelper(getApplicationContext());

		findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stores the current time with the argument 2 through SyncPrefs before closing.
				SyncPrefs sp = new SyncPrefs();
				sp.saveWebCalStamp(
						getApplicationContext(),
						System.currentTimeMillis(),
						2);
				finish();
			}
		});

		// Pridedam cb listeners:

		int[] cbids = new int[7];
		cbids[0] = R.id.mon_cb;
		cbids[1] = R.id.tue_cb;
		cbids[2] = R.id.wed_cb;
		cbids[3] = R.id.thu_cb;
		cbids[4] = R.id.fri_cb;
		cbids[5] = R.id.sat_cb;
		cbids[6] = R.id.sun_cb;

		// One shared listener logic per box; the switch maps the box id to its day index and row
		// layout.
		for (int i : cbids) {
			((CheckBox) findViewById(i)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Skips toggles that arrive before rebuildDayRows has set the sizes that
					// addDayRow needs.
					if (columnWidth == -1) return;
					if (rowHeight == -1) return;
					if (layoutParams == null) return;

					int day = -1;
					int ll = -1;

					// Holds only the enabled column, so the update passes just that value for the
					// day.
					ContentValues dt = new ContentValues();
					switch (buttonView.getId()) {
						case R.id.mon_cb:
							day = 2;
							ll = R.id.mon_v;
							break;
						case R.id.tue_cb:
							day = 3;
							ll = R.id.tue_v;
							break;
						case R.id.wed_cb:
							day = 4;
							ll = R.id.wed_v;
							break;
						case R.id.thu_cb:
							day = 5;
							ll = R.id.thu_v;
							break;
						case R.id.fri_cb:
							day = 6;
							ll = R.id.fri_v;
							break;
						case R.id.sat_cb:
							day = 7;
							ll = R.id.sat_v;
							break;
						case R.id.sun_cb:
							day = 1;
							ll = R.id.sun_v;
							break;
					}

					if (isChecked) {
						dt.put(activity.getString(R.string.setDailyPeriodsEnabled), 1);
					} else {
						dt.put(activity.getString(R.string.setDailyPeriodsEnabled), 0);
					}

					// Saugome
					RecordTable2.updateValuesByIndex(day, dt, activity, dbHelper);

					// Redraws the row so the view shows the new active state.
					addDayRow(layoutParams, day, ll, buttonView.getId(), columnWidth, rowHeight);
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Redraws every day each time the activity becomes visible, which also sets the sizes the
		// listeners wait for.
		rebuildDayRows();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Closes the helper opened in onCreate.
		if (dbHelper != null)
			dbHelper.close();

		super.onDestroy();
	}
}
