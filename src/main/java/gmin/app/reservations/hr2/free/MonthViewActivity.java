/*
 * Shows one month as a grid of day buttons and returns the tapped date to the caller. onCreate
 * picks the month from the y/m/d extras or keeps the current one and wires the previous, next and
 * exit buttons; onStart reloads the shared settings values and builds the grid. buildCalendar
 * colours each in-month day by holiday weekday and today, then by whether countReservations finds
 * reserved rows; shiftMonth moves displayedMonth and rebuilds the grid.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.DayCellView;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class MonthViewActivity
	extends Activity {
	Activity		activity = this;
	
	/**
	 * Static, so all instances share one copy; it is reloaded in onCreate and onStart and read by
	 * isHolidayWeekday, so it must be loaded before buildCalendar runs.
	 */
	static ContentValues	settingsValues;
	ConfigStore		settings;
	
	BackupDatabaseHelper	database;
	Calendar		displayedMonth = Calendar.getInstance();
	TableLayout		calendarGrid = null;
	Handler			handler = new Handler();
	int				selectedIndex = 0;
	
	/**
	 * Works on a copy first so a step outside the years 1970 to 2100 leaves displayedMonth
	 * unchanged: Previous on January 1970 gives December 1969, year 1969, and nothing happens. Any
	 * view other than bPrev counts as Next.
	 */
	private boolean shiftMonth(View view) {
		int months = view.getId() == R.id.bPrev ? -1 : +1;
		Calendar tmp = Calendar.getInstance();
		tmp.setTimeInMillis(displayedMonth.getTimeInMillis());
		tmp.add(Calendar.MONTH, months);
		if (tmp.get(Calendar.YEAR) < 1970 || tmp.get(Calendar.YEAR) > 2100) {
			// isOutOfRange
			return false;
		}
		displayedMonth.add(Calendar.MONTH, months);
		((TextView)activity.findViewById(R.id.tvMonth)).setText(
			TimeFormat.formatMonth(displayedMonth) + " " + displayedMonth.get(Calendar.YEAR)
		);
		buildCalendar();
		return false;
	}
	
	
	/**
	 * Rebuilds the whole grid from displayedMonth: it removes every existing row, adds a header of
	 * seven weekday names from Sunday, then adds week rows of seven day cells up to the month's
	 * last day. Needs calendarGrid from onCreate and loaded settingsValues.
	 */
	private void buildCalendar() {
		final int DP3 = getApplicationContext()
			.getResources().getDimensionPixelSize(R.dimen.calendar_day_separator_width);
		TableLayout.LayoutParams paramSet1 = new TableLayout.LayoutParams(
			TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		paramSet1.setMargins(0, 0, 0, 0);
		TableRow.LayoutParams paramSet
			= new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
		paramSet.setMargins(DP3, 0, DP3, 0);
		paramSet.height = getApplicationContext().getResources()
			.getDimensionPixelSize(R.dimen.calendar_day_cell_height);
		paramSet.width = getApplicationContext().getResources()
				.getDimensionPixelSize(R.dimen.calendar_day_cell_width);

		calendarGrid.setPadding(2, 2, 2, 2);
		calendarGrid.removeAllViews();
		TableRow row;

		Calendar tmp = Calendar.getInstance();
		int currentDay;
		int currentMonth;
		int currentYear;
		
		// ========= get today to highlight in table
		currentDay = tmp.get(Calendar.DAY_OF_MONTH);
		currentMonth = tmp.get(Calendar.MONTH);
		currentYear = tmp.get(Calendar.YEAR);
		
		// ========= get first table cell = first day of month =======
		tmp.set(Calendar.YEAR, displayedMonth.get(Calendar.YEAR));
		tmp.set(Calendar.MONTH, displayedMonth.get(Calendar.MONTH));
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		tmp.set(Calendar.HOUR_OF_DAY, 1);
		
		// Day of week of the 1st, Sunday=1; the day loop uses it to find where the month begins.
		int firstDoW = tmp.get(Calendar.DAY_OF_WEEK); // day of week of the first day of month
		
		// ========= fill weekday name row ============
		row = new TableRow(getApplicationContext());
		// Moves tmp to a Sunday so the header runs Sunday to Saturday like the day rows; only the
		// Sunday label gets the holiday colour.
		tmp.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY);
		for (int d = 0; d < 7; ++d) {
			TextView tv = new TextView(getApplicationContext());
			ThemeUtils.applyTextStyle(activity, tv, R.style.CalendarText);
			tv.setContentDescription("dy" + d);
			tv.setPadding(0, 0, 0, 0);
			tv.setTextColor(ThemeUtils.getThemeColor(activity,
					tmp.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
							? R.attr.weekdayHolidayText
							: R.attr.weekdayText));
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			switch (tmp.get(Calendar.DAY_OF_WEEK)) {
				case 1: tv.setText(getApplicationContext().getString(R.string.lbl_dowSun)); break;
				case 2: tv.setText(getApplicationContext().getString(R.string.lbl_dowMon)); break;
				case 3: tv.setText(getApplicationContext().getString(R.string.lbl_dowTue)); break;
				case 4: tv.setText(getApplicationContext().getString(R.string.lbl_dowWed)); break;
				case 5: tv.setText(getApplicationContext().getString(R.string.lbl_dowThu)); break;
				case 6: tv.setText(getApplicationContext().getString(R.string.lbl_dowFri)); break;
				case 7: tv.setText(getApplicationContext().getString(R.string.lbl_dowSat)); break;
			}
			tmp.add(Calendar.DAY_OF_MONTH, +1);
			row.addView(tv, paramSet);
		}
		calendarGrid.addView(row, paramSet1);
		// ========= fill down days ===========
		// - start from the Sunday on or before the first day of displayed month
		tmp.set(Calendar.YEAR, displayedMonth.get(Calendar.YEAR));
		tmp.set(Calendar.MONTH, displayedMonth.get(Calendar.MONTH));
		tmp.set(Calendar.DAY_OF_MONTH, 1);
		tmp.set(Calendar.HOUR_OF_DAY, 1);
		while (tmp.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) { tmp.add(Calendar.DAY_OF_MONTH, -1); } // find Sundays start
		boolean isFirst = true;
		// The 52 cap is never reached: a month needs at most 6 leading placeholders plus 31 days,
		// 37 cells, and the break below ends the loop at the last day. Example: if the 1st is a
		// Wednesday (firstDoW=4), cells 0 to 2 are the Sunday to Tuesday before and stay blank,
		// and cell 3 is day 1.
		for (int n = 0; n < 52; ++n) {
			// isFirst stays true for the leading cells from the previous month, turns false at the
			// 1st, the first cell whose weekday equals firstDoW, and never turns back.
			if (firstDoW == tmp.get(Calendar.DAY_OF_WEEK)) {
				isFirst = false;
			}
			// Every seventh cell starts a new row; the filled row is added before it is replaced,
			// and the last, possibly partial row is added after the loop.
			if ((n % 7) == 0) {
				if (n > 0) {
					calendarGrid.addView(row, paramSet1);
				}
				row = new TableRow(getApplicationContext());
				row.setPadding(DP3, DP3, DP3, DP3);
			}
			// Each cell carries its own year, month and day so the click listener can read the
			// date from the view it receives.
			DayCellView tv = new DayCellView(getApplicationContext(),
				tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH), tmp.get(Calendar.DAY_OF_MONTH));
			ThemeUtils.applyButtonStyle(activity, tv, R.style.CalendarText);
			tv.setTextColor(Color.WHITE);
			tv.setPadding(0, 0, 0, 0);
			
			// ==== paint day of week ====
			if (isFirst == false) {
				boolean isMoment = (tmp.get(Calendar.YEAR) == currentYear)
								&& (tmp.get(Calendar.MONTH) == currentMonth)
								&& (tmp.get(Calendar.DAY_OF_MONTH) == currentDay);
				boolean isKnownDay = isHolidayWeekday(tmp.get(Calendar.DAY_OF_WEEK));
				if (isKnownDay) { // is named day = holiday
					if (isMoment == false) {
						tv.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.milestoneHoliday));
						tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.weekdayText));
					} else { // MOMENT
						tv.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.milestoneMoment));
						tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.milestoneText));
						tv.setTypeface(null, Typeface.BOLD);
					}
				} else { // regular day
					if (isMoment == false) {
						tv.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.milestoneDay));
						tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.weekdayText));
					} else { // MOMENT
						tv.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.milestoneEvent));
						tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.milestoneText));
						tv.setTypeface(null, Typeface.BOLD);
					}
				}
				 // ==== find and display number of reservations ====
				tv.setTextColor(countReservations(tmp.get(Calendar.YEAR), tmp.get(Calendar.MONTH),
						tmp.get(Calendar.DAY_OF_MONTH)) > 0 ? Color.YELLOW : Color.LTGRAY);
				
				// Only in-month cells get a listener, so placeholders cannot be picked. A tap
				// returns the cell's date with a fixed time of 12:00 as RESULT_OK and closes the
				// screen.
				tv.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Intent intent2 = new Intent();
						intent2.putExtra("to_year", ((DayCellView)view).year);
						intent2.putExtra("to_month", ((DayCellView)view).month); // in Java count from Jan=0
						intent2.putExtra("to_day", ((DayCellView)view).day);
						intent2.putExtra("to_time", "12:00");
						setResult(RESULT_OK, intent2);
						closeScreen();
					}
				});
			} else { // day cell is out of month
				tv.setBackgroundColor(0x112233);
			}
			tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			// ==== number days ====
			if (isFirst == false) {
				tv.setText(""+tmp.get(Calendar.DAY_OF_MONTH));
			}
			row.addView(tv, paramSet);
			// Remembers the month before advancing; once the 1st has been passed and the next day
			// falls in another month, the last day has been placed and the loop stops.
			int currentMonth2 = tmp.get(Calendar.MONTH);
			tmp.add(Calendar.DAY_OF_MONTH, +1);
			if (isFirst == false && tmp.get(Calendar.MONTH) != currentMonth2) {
				break; // last day of the month reached
			}
		}
		calendarGrid.addView(row, paramSet1);
		calendarGrid.refreshDrawableState();
	} // buildCalendar()
	
	
	/**
	 * The setting is a comma-separated list of weekdays counted Monday=1 to Sunday=7, so Sunday=1
	 * becomes 8 and each day is shifted down by one. For a list 6,7: Saturday 7 gives 6 and
	 * matches, Sunday 1 becomes 8, gives 7 and matches. An empty list means no holiday weekdays; a
	 * non-numeric entry makes Integer.parseInt throw.
	 */
	private boolean isHolidayWeekday(int day) { // day is in OS format, Sunday=1
		String holidays = settingsValues
				.getAsString(getApplicationContext().getResources().getString(R.string.def_HolidayWeekDays));
		if (holidays.length() == 0) {
			return false; // no anything
		}
		for (String day2 : holidays.split(",")) {
			if (day == Calendar.SUNDAY) { // stored list counts Sunday as 7
				day = 8;
			}
			if (Integer.parseInt(day2) == (day -1)) {
				return true;
			}
		}
		return false;
	}
	
	private void closeScreen() {
		activity.finish();
	}

	// returns number of reservations on the given day
	int countReservations(int year2, int month2, int day2)
	{ 
		// Counts rows whose status equals the resrv_RESERVED value and whose year, month and day
		// match; month is Calendar's zero-based value as buildCalendar passes it. One query runs
		// per in-month cell.
		int counter = 0;
		String table = getResources().getString(R.string.const_TABLE_NAME);
		String[] columnsToReturn = {
			BaseColumns._ID,
			getResources().getString(R.string.cfg_DbName_YEAR),
			getResources().getString(R.string.cfg_DbName_MONTH),
			getResources().getString(R.string.cfg_DbName_DAY),
			getResources().getString(R.string.cfg_DbName_STATUS) };
		String selection = getResources().getString(R.string.cfg_DbName_STATUS)
					+ " = ?" +
				" AND " + getResources().getString(R.string.cfg_DbName_YEAR)
					+ " = ?" +
				" AND " + getResources().getString(R.string.cfg_DbName_MONTH)
					+ " = ?" +
				" AND " + getResources().getString(R.string.cfg_DbName_DAY)
					+ " = ?";
		String[] selectionArgs = {
				"" + getResources().getInteger(R.integer.resrv_RESERVED),
				"" + year2,
				"" + month2,
				"" + day2 };
		// Values go in as selection arguments, not into the SQL text; a null or empty cursor
		// leaves the count at 0, and any cursor is closed before returning.
		SQLiteDatabase db = database.getReadableDatabase();
		Cursor c_udx = db.query(table, columnsToReturn,
				selection, selectionArgs, null, null, null, null);
		if (c_udx != null && c_udx.moveToFirst()) {
			counter = c_udx.getCount();
		}
		if (c_udx != null) c_udx.close();
		return counter;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ThemeUtils.applyThemeWithDefault(activity);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.calendar);
		database = new BackupDatabaseHelper(getApplicationContext());
		// =============== LOAD SETTINGS ===============
		settings = new ConfigStore(getApplicationContext());
		settingsValues = ConfigStore.readAll(getApplicationContext());

		setTitle(getApplicationContext().getResources().getString(R.string.app_titleMonth));

		Intent currentIntent = getIntent(); 
		displayedMonth.set(Calendar.HOUR_OF_DAY, 1);
		// Missing extras come back as -1, which the check below treats as no month requested.
		int y = currentIntent.getIntExtra("y", -1); // used for other then current month display
		int m = currentIntent.getIntExtra("m", -1);
		int d = currentIntent.getIntExtra("d", -1);
		// Without a positive year and a non-negative month extra the current month stays; a day of -1 set with
		// valid y/m rolls back into the previous month.
		if (y <= 0 || m < 0) { /* bad input use today setting */ }
		else {
			displayedMonth.set(y, m, d);
		}
		// The grid is not built here; onStart builds it after reloading settings, and Android
		// calls onStart after onCreate.
		calendarGrid = (TableLayout) findViewById(R.id.cdGrid);
		((TextView)findViewById(R.id.tvMonth)).setText(
				TimeFormat.formatMonth(displayedMonth) + " " + displayedMonth.get(Calendar.YEAR) );
		
		///// ============== Handlers =================== //////
		findViewById(R.id.bPrev).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					shiftMonth(v);
			}
		});
		findViewById(R.id.bNext).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					shiftMonth(v);
			}
		});
		findViewById(R.id.bExit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
	} // onCreate(Bundle savedInstanceState) 

	@Override
	protected void onDestroy() {
		if (database != null) { database.close(); }
		super.onDestroy();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	    // Reloaded on every start so holiday weekday changes made on another screen show when this
	    // one becomes visible again.
	    settingsValues = ConfigStore.readAll(getApplicationContext());
		setTitle(getApplicationContext().getResources().getString(R.string.app_titleMonthView));
		buildCalendar();
	}
}
