/*
 * Searches stored reservation entries that fall between a start and an end date, either by free
 * text matched against an entry's name and notes columns or by a chosen person whose linked
 * entries are listed. The search button, the filter popup callbacks, the name dropdown watcher and
 * onStart all start a ReservationLoadTask, which runs populateResults off the main thread.
 * populateResults queries the entry table and posts one row and one matching checkbox row per hit
 * to the screen through the shared handler. Tapping a row either hands its date and time back to
 * the caller as the activity result or opens CsAppMl21Activity. onCreate must prepare the
 * database, the date range and the name map before onStart runs the first search.
 */
package gmin.app.reservations.hr2.free;

import account.AccountPicker;
import NetworkState.ScreenUtils;
import app.notify.HtmlReportExporter;
import app.data.AdConfig;
import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.ConfirmDialog;
import app.data.EventQuery;
import app.data.FilterPopup;
import app.data.FilterableListAdapter;
import app.data.AlarmDefaults;
import app.data.RecordLoader;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import app.data.TimestampedMap;
import app.data.TrialPeriods;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressLint("Range")
public class SearchReservationActivity extends Activity {
	ConfigStore reservationStore = null;
	/**
	 * Opened in onCreate and used for the name lookup, the entry query, the export and the
	 * checked-item count; it is closed in onDestroy.
	 */
	BackupDatabaseHelper database = null;
	/**
	 * Stored settings read once in onCreate; the export reads its report_people entry from here.
	 */
	ContentValues profileValues = null;

	/**
	 * Maps each person id to "first last" and is filled by loadReservationNames. Typed text is
	 * resolved to an id by an exact match against the trimmed value, and the same map feeds the
	 * dropdown and the prefill from requestedId.
	 */
	private TimestampedMap reservationNames  = new TimestampedMap();
	/**
	 * Stays -1 in this class, so it serves as the "no person" value. A name-mode search or export
	 * only goes ahead when the typed text resolved to some other id.
	 */
	long selectedId = -1;
	/**
	 * The "cid" extra, or -1 when absent. Used to prefill the search box and by the date-change
	 * reloads in actionCallback.
	 */
	long requestedId = -1;

	// Search modes
	private static int currentMode;
	/**
	 * currentMode is read from the "md" extra with default 0. nameSelectMode is never assigned, so
	 * it is also 0: an intent without "md" opens in name-select mode, and "md" equal to 1 selects
	 * text search.
	 */
	public static int textSearchMode = 1;
	public static int nameSelectMode;

	/**
	 * Theme colors read in onCreate; populateResults uses the date, summary, name and notes colors
	 * for each row's texts.
	 */
	static int colorHeader;
	static int colorDate;
	static int colorSummary;
	static int colorAlt;
	static int colorLabel;
	static int colorName;
	static int colorNotes;

	/**
	 * Width of the last checkbox measured by populateResults. It is reset to -1 at the start of
	 * each search, so a value still at -1 afterwards means no row was built.
	 */
	int checkWidth = -1;
	/**
	 * Inclusive bounds of the search, filled from UiHelper.loadTimestamp in onCreate only while
	 * null. They are passed to FilterPopup and to the export.
	 */
	Calendar startDate = null;
	Calendar endDate = null;

	/**
	 * Created with the activity on the main thread, so runnables posted from the background load
	 * touch views on the UI thread and run in posting order.
	 */
	Handler handler = new Handler();
	Activity hostActivity = this;
	/**
	 * The single running load. Every starter first cancels a non-cancelled previous task before
	 * creating a new one.
	 */
	ReservationLoadTask loadTask = null;

	/**
	 * Set only when an ad is loaded in onCreate; otherwise null, which is why each lifecycle
	 * method checks it.
	 */
	private AdView adView;

    /**
     * Row minimum widths are computed from the screen width when the rows are built, so a
     * simulated search click rebuilds them for the new size.
     */
    @Override
	public void onConfigurationChanged( Configuration newConfig ) {
		super.onConfigurationChanged( newConfig );

		// Rebuild the result list for the new configuration
		findViewById(R.id.search_event_button).performClick();
	}

    /**
     * Receives messages from FilterPopup, and from onActivityResult, with a view id in arg1. It
     * always reports the message as handled.
     */
    final Handler.Callback actionCallback = new Handler.Callback()
	{
		public boolean handleMessage( Message msg )
		{
			switch ( msg.arg1 ) {
				// Acts only when result checkboxes exist: it reruns the search and toggles the
				// filter panel.
				case R.id.date_picker: {
					if ( ((LinearLayout)hostActivity.findViewById(R.id.check_box_column)).getChildCount() > 0 ) {
						findViewById(R.id.search_event_button).performClick();
						UiHelper.toggleFilterPanel(hostActivity);
					}
					break;
				}

				// Date-range changes restart the load with requestedId instead of an id resolved
				// from the typed name.
				case R.id.date:
				case 2131296847:
				case 2131296845:
				case 2131296846: {
					if (loadTask != null &&	!loadTask.isCancelled()) {
						loadTask.cancel( true );
					}
					loadTask = new ReservationLoadTask( handler, requestedId );
					loadTask.execute( new Void[0] );
					break;
				}
				// Export branch. The file is written for the person matched by the typed name in
				// name mode, or for the text search in text mode.
				case R.id.period_picker: {
					String reservation_names_str = searchInput.getText().toString();
					if ( reservation_names_str == null ) {
						reservation_names_str = "";
					}
					final String filterString = reservation_names_str.trim();

					// Export the selected person when searching by name
					long styleToExport = selectedId;
					if ( currentMode == nameSelectMode ) {
						for ( Map.Entry<Long, String> entry : reservationNames.entrySet() ) {
							// Get the unique reservation id
							if ( filterString.equals( entry.getValue().trim() ) ) {
								styleToExport = entry.getKey();
								break;
							}
						}
					}
					// In name mode, text that matched no entry leaves styleToExport at -1 and
					// nothing is exported. Text mode always continues.
					if ( styleToExport == selectedId && currentMode != textSearchMode ) {
						break;
					}

					// Dates are formatted as four-digit year, two-digit month and two-digit day. A
					// name-mode export of "first last" is named "first_last-<start yyyymmdd>-<end
					// yyyymmdd>.html"; text mode uses the filename string resource instead of the
					// name.
					String fileName = null;
					if ( currentMode == nameSelectMode ) {
						String resStr = filterString.replace( " ", "_");
						String startDateStr = String.format( Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate );
						String endDateStr = String.format( Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate );
						fileName = resStr + "-" + startDateStr + "-" + endDateStr + ".html";
					}
					else {
						String nameStr = getString( R.string.filename ) + "-";
						String startDateStr = String.format( Locale.getDefault(), "%tY%tm%td", startDate, startDate, startDate );
						String endDateStr = String.format( Locale.getDefault(), "%tY%tm%td", endDate, endDate, endDate );
						fileName = nameStr + startDateStr + "-" + endDateStr + ".html";
					}

					AccountPicker accountPicker = new AccountPicker();
					// Export needs a signed-in account. Otherwise sign-in is requested, and
					// onActivityResult sends the export action again once it succeeds.
					if ( !accountPicker.hasAccount( hostActivity) ) {
						accountPicker.pickAccount( hostActivity );
						break;
					}
					// The filter text and currentMode are passed along so the report can apply the
					// same kind of search as the screen.
					HtmlReportExporter.exportSearchHtml(hostActivity, database, styleToExport, startDate, endDate, profileValues.getAsString( getResources().getString( R.string.report_people) ), fileName, filterString, currentMode );
        			break;
				}
			}

			return true;
		}
	};

    /**
     * Empty text does nothing. In name mode the trimmed text must equal a stored full name for a
     * load to start. In text mode every click starts a new load for the current text.
     */
    public boolean onSearchClicked(View view) {
		if ( view.getId() == R.id.search_event_button ) {
			String myFilter = searchInput.getText().toString();
			if ( myFilter != null && !myFilter.isEmpty() ) {
				myFilter = myFilter.trim();
				long styleId = selectedId;
				if ( currentMode == nameSelectMode ) {
					// Display style by name
					for ( Map.Entry<Long, String> entry : reservationNames.entrySet() ) {
						// Get the unique reservation id
						if ( myFilter.equals( entry.getValue().trim() ) ) {
							styleId = entry.getKey();
							break;
						}
					}
				}

				// Example: in name mode, text matching the entry with id 7 gives styleId 7, which
				// differs from -1, so a load starts. Text that matches no entry leaves styleId at
				// -1 and nothing happens.
				if ( styleId != selectedId || currentMode == textSearchMode ) {
					if (loadTask != null &&	!loadTask.isCancelled()) {
						loadTask.cancel( true );
					}
					loadTask = null;
					loadTask = new ReservationLoadTask( handler, styleId );
					loadTask.execute( new Void[0] );
				}
			}
		}
		return true;
	}

    /**
     * Rebuilds reservationNames from the name table with one "first last" value per row id,
     * closing the cursor afterwards. It always returns true.
     */
    private boolean loadReservationNames() {
    	new TimestampedMap();
    	// Load the person names keyed by id
		final String reservationTableName = getApplicationContext().getResources().getString(R.string.table_reservation_name);
		final String [] event_columns = {"_id", getApplicationContext().getResources().getText(R.string.last_name).toString(), getApplicationContext().getResources().getText(R.string.first_name).toString()};
		final Cursor reservationNameCursor = database.getReadableDatabase().query(reservationTableName, event_columns, null, null, null, null, null, null);
		reservationNames.clear();
		reservationNames.setTimestamp( selectedId );
		if ( reservationNameCursor != null && reservationNameCursor.moveToFirst() ) {
			Long unique_reservation_id = new Long( 0 );
			do {
				unique_reservation_id = reservationNameCursor.getLong( reservationNameCursor.getColumnIndex( "_id" ) );
				String personName = reservationNameCursor.getString( reservationNameCursor.getColumnIndex( getApplicationContext().getResources().getText(R.string.first_name).toString() ) );
				String lastName = reservationNameCursor.getString( reservationNameCursor.getColumnIndex( getApplicationContext().getResources().getText(R.string.last_name).toString() ) );
				String fullName = personName + " " + lastName;
				reservationNames.put( unique_reservation_id, fullName );
			} while ( reservationNameCursor.moveToNext() );
		}
		if ( reservationNameCursor != null ) {
			reservationNameCursor.close();
		}
		return true;
    }

    public boolean onCancelClicked(View view) {
		// Return without selecting an event
		if ( view.getId() == R.id.search_cancel_button ) {
			// The caller receives RESULT_OK with -1 date fields and an empty time; onDestroy sets
			// the same values.
			Intent intent = new Intent();
			intent.putExtra( "to_year", -1 );
			intent.putExtra( "to_month", -1);
			intent.putExtra( "to_day", -1 );
			intent.putExtra( "to_time", "" );
			setResult( Activity.RESULT_OK, intent );
			finish( );
		}
		return true;
	}

	/**
	 * Runs after the remove confirmation. For app_btn3 it calls countCheckedItems with false and
	 * then reruns the search to refresh the list. Any other id returns false, leaving the message
	 * unhandled.
	 */
	final Handler.Callback resetCallback = new Handler.Callback() {
		public boolean handleMessage( Message msg )
		{
			if ( msg.arg1 == R.id.app_btn3 ) {
				UiHelper.countCheckedItems( hostActivity, database, false);
				onSearchClicked( (ImageView)findViewById(R.id.search_event_button) );
				return true;
			} else {
				return false;
			}
		}
	};


	/**
	 * While the checkbox column is visible, Back reruns the search and toggles the panel instead
	 * of leaving. Otherwise the activity finishes with RESULT_OK and no data.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_BACK: {
				if (  hostActivity.findViewById(R.id.check_box_column).getVisibility() == View.VISIBLE ) {
					findViewById(R.id.search_event_button).performClick();
					UiHelper.toggleFilterPanel(hostActivity);
					return true;
				} else {
					setResult( Activity.RESULT_OK );
					finish();
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Runs on the load task's background thread, so every view change is posted to handler.
	 * styleId is used only in name mode, to keep entries linked to that person.
	 */
	public void populateResults( final long styleId ) {
		// Get the search text
		String myFilter = searchInput.getText().toString();
		// Blank text returns before the clear below is posted, so the previous results stay on
		// screen.
		if ( myFilter == null || myFilter.trim().isEmpty() ) {
			return;
		}
		myFilter = myFilter.trim();

		// Preferences are stored under the package name. by_title includes the name column in the
		// text search, by_flag includes the notes column, and by_unselected feeds the highlight
		// flag.
		SharedPreferences sharedPref = getSharedPreferences( getApplicationContext().getPackageName(), Context.MODE_PRIVATE );
		boolean filterSearchByName = sharedPref.getBoolean( getString( R.string.by_title  ), true );
		boolean filterSearchByLine = sharedPref.getBoolean( getString( R.string.by_flag ), true );
		sharedPref.getBoolean(getString(R.string.by_selected), true);
		boolean includeUnselectedReservationsOnly = sharedPref.getBoolean(getString(R.string.by_unselected), true);
		sharedPref.getBoolean( getString( R.string.by_line ), true );

		String likeFilter;
		if ( currentMode == textSearchMode ) {
			if ( myFilter == null || myFilter.isEmpty() ) {
				return;
			}
			// The LIKE wildcards are escaped with a backslash to match the ESCAPE clause, so "a_b"
			// becomes "a\_b" and is bound as "%a\_b%", matching the underscore literally.
			likeFilter = myFilter.replace("%","\\%").replace("_","\\_");
		} else {
			likeFilter = "";
		}

		// The layout parameters are built once per search and shared by every row.
		LinearLayout.LayoutParams linParamsLine = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT );
		linParamsLine.setMargins( getResources().getDimensionPixelSize( R.dimen.margin ) * 2, 0, 0, 0 );
		LinearLayout.LayoutParams linParamsCheckBox = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		linParamsCheckBox.gravity = Gravity.CENTER_VERTICAL;
		linParamsCheckBox.setMargins( (int)(0.73f * getResources().getDimensionPixelSize( R.dimen.text_size)), 0, 0, 0 );
		final LinearLayout.LayoutParams linParamsWrap = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, (int) ( 1.0f * getResources().getDimensionPixelSize( R.dimen.row_height ) ) );
		linParamsWrap.setMargins( 0, 0, 0, 0 );
		linParamsWrap.gravity = Gravity.CENTER_VERTICAL;
		final LinearLayout.LayoutParams lineLayoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, (int) ( 1.0f * getResources().getDimensionPixelSize( R.dimen.row_height ) ) );
		lineLayoutParams.setMargins( 0, 0, 0, 0 );
		lineLayoutParams.gravity = Gravity.CENTER_VERTICAL;
		LinearLayout.LayoutParams specialLayoutParams = new LinearLayout.LayoutParams( 1, LinearLayout.LayoutParams.WRAP_CONTENT );
		specialLayoutParams.setMargins( 0, 0, 0, 0 );
		specialLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		android.widget.LinearLayout.LayoutParams separatorLayoutParams = new LinearLayout.LayoutParams(getResources().getDimensionPixelSize( R.dimen.separator_width ), getResources().getDimensionPixelSize( R.dimen.separator_height ) );
		separatorLayoutParams.setMargins( getResources().getDimensionPixelSize( R.dimen.text_size ), 0, getResources().getDimensionPixelSize( R.dimen.margin_third ), 0 );
		separatorLayoutParams.gravity = Gravity.CENTER_VERTICAL;

		// Posted before any row, so the UI queue clears the old rows and the select-all box before
		// adding new ones.
		handler.post( new Runnable() {
			@Override
			public void run() {
				// Remove all event and search box check boxes
				((LinearLayout)hostActivity.findViewById(R.id.check_box_column)).removeAllViews();
				((LinearLayout)hostActivity.findViewById(R.id.search_list_linear_layout)).removeAllViews();
				((CheckBox)findViewById( R.id.search_all_checkbox )).setChecked( false );
			}
		} );

		// Get the search table name
		final String table_short_name = getApplicationContext().getResources().getString( R.string.table_entry_name );
		// Select entry columns for date, start and end time, color, name, notes and linked persons
		final String [] search_columns = { "_id", getResources().getString( R.string.entry_day_year ),
												 getResources().getString( R.string.entry_day_month ),
												 getResources().getString( R.string.entry_day ),
												 getResources().getString( R.string.entry_starthour ),
												 getResources().getString( R.string.entry_startminute ),
												 getResources().getString( R.string.entry_endhour ),
												 getResources().getString( R.string.entry_endminute ),
												 getResources().getString( R.string.entry_color ),
												 getResources().getString( R.string.entry_repeating_type ),
												 getResources().getString( R.string.name_tag ),
												 getResources().getString( R.string.search_fragment ),
												 getResources().getString( R.string.entry_repeating_weeks ),
												 getResources().getString( R.string.name_list_tag )
												};

		// Keeps rows whose repeating type differs from the bound code and whose date lies in the
		// range, with both ends included. Stored months are zero-based like Calendar, hence the
		// +1. substr('0'||x,-2) pads to two digits, so month 2 becomes "03" and day 5 becomes
		// "05", giving comparable "YYYY-MM-DD" strings.
		String myQuery = getResources().getString( R.string.entry_repeating_type ) + " <> ?  AND ( strftime('%Y-%m-%d', " + getResources().getString( R.string.entry_day_year ) + "||'-'||substr('0' || (" + getResources().getString( R.string.entry_day_month ) + "+1), -2) ||'-'||substr('0' || (" + getResources().getString( R.string.entry_day ) + "), -2),  '-0 day' ) BETWEEN strftime('%Y-%m-%d', " + startDate.get( Calendar.YEAR ) + "||'-'||substr('0' || (" + startDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + startDate.get( Calendar.DAY_OF_MONTH ) + "), -2),  '-0 day' ) AND strftime('%Y-%m-%d', " + endDate.get( Calendar.YEAR ) + "||'-'||substr('0' || (" + endDate.get(Calendar.MONTH) + "+1), -2) ||'-'||substr('0' || (" + endDate.get( Calendar.DAY_OF_MONTH ) + "), -2),  '-0 day' ) )";
		// Text mode adds a LIKE test on the name column, the notes column, or the two joined with
		// || when both preferences are set.
		if ( currentMode == textSearchMode ) {
			myQuery += " AND ";
			boolean needsDelim = false;
			if ( filterSearchByName ) {
				myQuery += getResources().getString(R.string.name_tag);
				needsDelim = true;
			}
			if ( filterSearchByLine ) {
				if (needsDelim) {
					myQuery += "||";
				}
				myQuery += getResources().getString(R.string.search_fragment);
			}
			// The search text is bound as a query argument
			myQuery += " LIKE ? ESCAPE '\\'";
		}

		// Order by date, then start time
		final String myOrderBy = this.getString( R.string.entry_day_year ) + "," + this.getString( R.string.entry_day_month ) + "," + this.getString( R.string.entry_day ) + "," + this.getString( R.string.entry_starthour ) + "," + this.getString( R.string.entry_startminute );

		// The first argument fills the repeating-type placeholder. Only text mode has the second
		// placeholder, so only text mode binds the wrapped filter.
		String [] myQuesryArray = currentMode == textSearchMode
				? new String[] {getResources().getInteger( R.integer.non_repeat_code_value ) + "", "%" + likeFilter + "%"}
				: new String[] {getResources().getInteger( R.integer.non_repeat_code_value ) + ""};
		// One Calendar is reused to format each row's date.
		Calendar selectedDate = Calendar.getInstance();
		final Cursor search_cursor = database.getReadableDatabase().query(table_short_name, search_columns, myQuery, myQuesryArray, null, null, myOrderBy, null);
		final int check_box_id = ThemeUtils.getThemeResId( hostActivity, R.attr.checkboxDrawable );
		checkWidth = -1;

		// Maps each entry color id to the drawable used for that row's color swatch.
		HashMap<Long,Integer> colorMap = AlarmDefaults.mapIconIds( hostActivity, database );

		// Read each entry that fits the search criteria and append to scroll view, if found
		if ( search_cursor != null && search_cursor.moveToFirst() ) {
			do {
				// Person filtering happens here rather than in SQL. In a do-while loop, continue
				// jumps to the moveToNext test, so a skipped row still advances the cursor.
				final ArrayList<Long> recordIds = RecordLoader.parseIds(search_cursor.getString(search_cursor.getColumnIndex( hostActivity.getString( R.string.name_list_tag )) ) );
				if ( currentMode == nameSelectMode && !recordIds.contains( styleId ) ) {
					// Skip entries not linked to the selected person
					continue;
				}
				final long unique_id = search_cursor.getLong( search_cursor.getColumnIndex( "_id" ) );
				final int to_year = search_cursor.getInt( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.entry_day_year ).toString() ) );
				final int to_month = search_cursor.getInt( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.entry_day_month ).toString() ) );
				final int to_day = search_cursor.getInt( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.entry_day ).toString() ) );

				final int startHour = search_cursor.getInt( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.entry_starthour).toString() ) );
				final int startMinute = search_cursor.getInt( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.entry_startminute ).toString() ) );
				final long colorId = search_cursor.getLong( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.entry_color ).toString() ) );
				final String recordsString = search_cursor.getString( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.name_list_tag ).toString() ) );
				final String personString = search_cursor.getString( search_cursor.getColumnIndex( getApplicationContext().getResources().getText( R.string.name_tag ).toString() ) );

				String dateString = "";

				// The stored month is zero-based, as Calendar expects, so it is set without
				// adjustment. The format gives day, short month name and year.
				selectedDate.set( to_year, to_month, to_day );
				dateString = String.format( Locale.getDefault(), "%te %tb %tY", selectedDate, selectedDate, selectedDate);
				final String timeStr = TimeFormat.formatClock(getApplicationContext(), startHour, startMinute);

				// Create the date and time display
				final TextView dateTimeText = new TextView( getApplicationContext() );
				dateTimeText.setPadding( getResources().getDimensionPixelSize( R.dimen.text_padding ),0,0,0);
				ThemeUtils.applyTextStyle( hostActivity, dateTimeText, R.style.Theme_Scheduler );
				dateTimeText.setText( dateString + "  " + timeStr);
				dateTimeText.setTextColor( colorDate );
				dateTimeText.setSingleLine();
				dateTimeText.setEllipsize(TextUtils.TruncateAt.END);
				dateTimeText.setGravity( Gravity.RIGHT | Gravity.CENTER_VERTICAL );

				// Start and end times give the duration in minutes, which formatDuration turns
				// into the summary text.
				final int startHourB = search_cursor.getInt( search_cursor.getColumnIndex( hostActivity.getString( R.string.entry_starthour) ) );
				final int startminuteB = search_cursor.getInt( search_cursor.getColumnIndex( hostActivity.getString( R.string.entry_startminute) ) );
				final int endHourB = search_cursor.getInt( search_cursor.getColumnIndex( hostActivity.getString( R.string.entry_endhour) ) );
				final int endMinuteB = search_cursor.getInt( search_cursor.getColumnIndex( hostActivity.getString( R.string.entry_endminute) ) );

				int minutes_diff = TimeFormat.minutesBetween( startHourB, startminuteB, endHourB, endMinuteB );

				String elapsedTime = TimeFormat.formatDuration( hostActivity, minutes_diff);

				// Create the elapsed minutes display
				final TextView elapsedTimeText = new TextView( getApplicationContext() );
				elapsedTimeText.setPadding( getResources().getDimensionPixelSize( R.dimen.text_padding ),0,0,0);
				ThemeUtils.applyTextStyle( hostActivity, elapsedTimeText, R.style.Theme_Scheduler );
				elapsedTimeText.setText( elapsedTime );
				elapsedTimeText.setTextColor( colorSummary );
				elapsedTimeText.setSingleLine();
				elapsedTimeText.setEllipsize( TextUtils.TruncateAt.END );
				elapsedTimeText.setGravity( Gravity.CENTER_VERTICAL );

				// Create the color display
				final View entryColor = new View( hostActivity );
				entryColor.setClickable( false );
				entryColor.setBackgroundResource( colorMap.get( Long.valueOf( colorId ) ) );

				// Create the name text
				final TextView nameText = new TextView( getApplicationContext() );
				nameText.setPadding( getResources().getDimensionPixelSize( R.dimen.text_padding ), 0, getResources().getDimensionPixelSize( R.dimen.text_padding ),0);
				nameText.setGravity( Gravity.CENTER_VERTICAL );
				ThemeUtils.applyTextStyle( hostActivity, nameText, R.style.Theme_Scheduler );
				nameText.setTextColor( colorName );

				// The last argument turns highlighting of the search text on only in text mode,
				// when the name column is searched and by_unselected is set. The notes text below
				// uses the same rule with by_flag.
				Spannable nameSpan = UiHelper.highlightText( hostActivity, personString, myFilter, 35, currentMode == textSearchMode && filterSearchByName && includeUnselectedReservationsOnly );
				nameText.setText( nameSpan );
				nameText.setTypeface( Typeface.DEFAULT, Typeface.BOLD );
				nameText.setSingleLine();
				nameText.setEllipsize( TextUtils.TruncateAt.END );

				// Build the linked person names
				String recordNames = "";

				// Linked people are shown as "( first last, last, ... )", with the space dropped
				// when a first name is empty. Once the text passes 100 characters it is cut to 100
				// plus "..." and no more names are read. For example, a length of 104 becomes 100
				// characters, "...", then " )".
				if ( recordsString != null && !recordsString.isEmpty() ) {
					for ( Long recordId : RecordLoader.parseIds( recordsString ) ) {
						ContentValues profileMap = EventQuery.loadRow( recordId, hostActivity, database );
						if ( profileMap != null ) {
							// Create the name text
							String firstName = (String)profileMap.getAsString( hostActivity.getString( R.string.first_name ) );
							if ( !firstName.isEmpty() ) {
								firstName += " ";
							}
							String lastName = (String)profileMap.getAsString( hostActivity.getString( R.string.last_name ) );
							String recordName = firstName + lastName;
							recordNames += ( recordNames.isEmpty() ? "( " : ", " ) + recordName;
							if ( recordNames.length() > 100 ) {
								recordNames = recordNames.substring( 0, 100) + "...";
								break;
							}
						}
					}
					if ( !recordNames.isEmpty() ) {
						recordNames = recordNames + " )";
					}
				}

				// Styled only when there are linked names, and added to the row only in that case.
				final TextView companyText = new TextView( hostActivity.getApplicationContext() );
				if ( !recordNames.isEmpty() ) {
					companyText.setPadding( getResources().getDimensionPixelSize( R.dimen.text_padding ), 0, getResources().getDimensionPixelSize( R.dimen.text_padding ), 0 );
					companyText.setGravity( Gravity.CENTER_VERTICAL );
					ThemeUtils.applyTextStyle( hostActivity, companyText, R.style.Theme_Scheduler );
					companyText.setText( recordNames );
					companyText.setTextColor( colorName );
					companyText.setTypeface( Typeface.DEFAULT, Typeface.NORMAL );
					companyText.setSingleLine();
					companyText.setEllipsize( TextUtils.TruncateAt.END );
				}
				// Build the Notes line
				String noteText = (String)search_cursor.getString( search_cursor.getColumnIndex( hostActivity.getString(R.string.search_fragment) ) ).toString();
				noteText = noteText.replace( "\n", " ");

				// Create the notes text
				final TextView notesText = new TextView( hostActivity.getApplicationContext() );
				notesText.setPadding( getResources().getDimensionPixelSize( R.dimen.text_padding ), 0, getResources().getDimensionPixelSize( R.dimen.text_padding ), 0 );
				notesText.setGravity( Gravity.CENTER_VERTICAL );
				ThemeUtils.applyTextStyle( hostActivity, notesText, R.style.Theme_Scheduler );
				notesText.setTextColor( colorNotes );

				Spannable notesSpan = UiHelper.highlightText( hostActivity, noteText, myFilter, 50, currentMode == textSearchMode && filterSearchByLine && includeUnselectedReservationsOnly );
				notesText.setText( notesSpan );
				notesText.setTypeface( Typeface.DEFAULT, Typeface.ITALIC );
				notesText.setSingleLine();
				notesText.setEllipsize( TextUtils.TruncateAt.END );

				// Create the checkbox
				ReservationCheckBox checkBox = new ReservationCheckBox( hostActivity, unique_id );
				checkBox.setButtonDrawable( check_box_id );
				checkBox.measure( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
				checkWidth = checkBox.getMeasuredWidth();

				// Create the spacer text
				final TextView spareText = new TextView( hostActivity.getApplicationContext() );
				spareText.setPadding(0, 0,0,0);
				ThemeUtils.applyTextStyle( hostActivity, spareText, R.style.Theme_Scheduler );
				spareText.setText( "" );

				final CheckBox entryCheckBox = new CheckBox( hostActivity );
				entryCheckBox.setButtonDrawable( check_box_id );
				entryCheckBox.setWidth( 1 );

				entryCheckBox.setBackgroundColor( 0x112233 );
				// Goes into the separate checkbox column. Its height comes from linParamsWrap,
				// which uses the same row_height as lineLayoutParams, so each checkbox lines up
				// with its row.
				final LinearLayout checkboxLayout = new LinearLayout( hostActivity );
				checkboxLayout.setLayoutParams( new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT ) );
				checkboxLayout.setOrientation( LinearLayout.HORIZONTAL );
				checkboxLayout.setPadding( getResources().getDimensionPixelSize( R.dimen.row_padding ), 0, getResources().getDimensionPixelSize( R.dimen.row_padding ), 0);

				checkboxLayout.addView( checkBox, linParamsCheckBox );
				checkboxLayout.addView( spareText, linParamsLine );

				handler.post( new Runnable()  {
					@Override
					public void run() {
						((LinearLayout)hostActivity.findViewById(R.id.check_box_column)).addView(checkboxLayout, linParamsWrap);
					}
				} );

				final LinearLayout dataLayout = new LinearLayout( hostActivity );
				dataLayout.setOrientation( LinearLayout.HORIZONTAL );
				// The minimum width fills the screen after the checkbox column or the side
				// padding. For example, a 1080 px screen with a visible column and checkWidth 60
				// gives 1080 - 90 = 990. The > 10 checks skip failed measurements.
				if ( checkWidth > 10 ) {
					int fullWidth = ScreenUtils.getScreenWidth( hostActivity );
					fullWidth = findViewById(R.id.check_box_column ).getVisibility() == View.VISIBLE ? fullWidth - (int) (1.5f * checkWidth) : fullWidth - ( getResources().getDimensionPixelSize( R.dimen.row_padding ) * 2);
					if ( fullWidth > 10 ) {
						dataLayout.setMinimumWidth( fullWidth );
					}
				}
				dataLayout.addView( entryCheckBox, specialLayoutParams );
				dataLayout.addView( entryColor, separatorLayoutParams );
				dataLayout.addView( dateTimeText, linParamsLine );
				dataLayout.addView( elapsedTimeText, linParamsLine );
				if ( !personString.isEmpty() ) {
					dataLayout.addView( nameText, linParamsLine );
				}
				if ( !recordNames.isEmpty() ) {
					dataLayout.addView( companyText, linParamsLine );
				}
				dataLayout.addView( notesText, linParamsLine );

				dataLayout.setBackgroundResource( ThemeUtils.getThemeResId( hostActivity, R.attr.summaryItemBackgroundDrawable ) );

				dataLayout.setPadding(0, 0,0,0);
				// The values are captured per row. In name mode, when started with "cid", the row
				// opens CsAppMl21Activity at that date and time. Otherwise they are returned as
				// the result and the activity finishes.
				dataLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if ( currentMode == nameSelectMode && getIntent() != null && getIntent().hasExtra( "cid" )  ) {
							Intent newIntent = new Intent(hostActivity, CsAppMl21Activity.class);
							newIntent.putExtra("to_year", to_year);
							newIntent.putExtra("to_month", to_month);
							newIntent.putExtra("to_day", to_day);
							newIntent.putExtra("to_time", timeStr);
							startActivity(newIntent);
						}
						else {
							Intent intent = new Intent();
							intent.putExtra( "to_year", to_year );
							intent.putExtra( "to_month", to_month);
							intent.putExtra( "to_day", to_day );
							intent.putExtra( "to_time", timeStr );
							setResult( Activity.RESULT_OK, intent );
							finish( );
						}
					}
				});
				handler.post(new Runnable()  {
					@Override
					public void run() {
						((LinearLayout) hostActivity.findViewById(R.id.search_list_linear_layout)).addView(dataLayout, lineLayoutParams );
					}
				});
			} while (search_cursor.moveToNext());
		}

		// No row was built, so the checkbox column, the indicator grid and the remove button are
		// hidden and only cancel stays shown.
		if ( checkWidth == -1 ) {
			handler.post( new Runnable() {
				@Override
				public void run() {
					findViewById(R.id.indicator_grid).setVisibility(View.GONE);
					findViewById(R.id.check_box_column).setVisibility(View.GONE);
					findViewById(R.id.search_remove_favorite_checkboxes).setVisibility(View.GONE);
					findViewById(R.id.search_cancel_button).setVisibility(View.VISIBLE);
				}
			} );
		}

		// Each row keeps copies of its values, so the cursor can be closed after the loop.
		if ( search_cursor != null ) {
			search_cursor.close();
		}
	}

	/**
	 * Results other than RESULT_OK are ignored. Request code 17032 is handled as the account
	 * picker's answer: once an account exists, storage is relocated and the export message is
	 * replayed through actionCallback.
	 */
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent intent) {
		if ( resultCode != RESULT_OK ) {
			return;
		}

		switch ( requestCode )
		{
			case 17032: {
				AccountPicker myAccount = new AccountPicker();
				myAccount.handleResult( hostActivity, intent );
				if ( myAccount.hasAccount( getApplicationContext() )) {
					ConfigStore.relocateStorage( getApplicationContext() );
					Message msg = new Message();
					msg.arg1 = R.id.period_picker;
					actionCallback.handleMessage(msg);
				} else {
					return;
				}
				break;
			}

		}

	}

	/**
	 * The theme is applied before its colors are read, and requestWindowFeature must precede
	 * setContentView.
	 */
	@Override
	protected void onCreate( Bundle savedInstanceState) {
		super.onCreate( savedInstanceState);

		ThemeUtils.applyThemeWithDefault(hostActivity);
		colorHeader =  ThemeUtils.getThemeColor( hostActivity, R.attr.headerColor );
		colorDate =  ThemeUtils.getThemeColor( hostActivity, R.attr.dateColor );
		colorSummary =  ThemeUtils.getThemeColor( hostActivity, R.attr.summaryColor  );
		colorAlt =  ThemeUtils.getThemeColor( hostActivity, R.attr.altColor  );
		colorLabel =  ThemeUtils.getThemeColor( hostActivity, R.attr.labelColor );
		colorName =  ThemeUtils.getThemeColor( hostActivity, R.attr.nameColor );
		colorNotes =  ThemeUtils.getThemeColor( hostActivity, R.attr.notesColor );

		requestWindowFeature( Window.FEATURE_NO_TITLE);
		setContentView( R.layout.search_panel_e8);

		// Load an ad.
		if ( !TrialPeriods.isPromoDue( hostActivity ) ) {
			AdConfig adConfig = new AdConfig();
			adView = ( AdView ) this.findViewById( R.id.adView );
			adView.loadAd( adConfig.createBannerAd( hostActivity ) );
			findViewById(R.id.adView).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.adView).setVisibility(View.GONE);
		}

		// "cid" preselects a person and "md" chooses the search mode; without an intent both keep
		// their defaults.
		if ( getIntent() != null ) {
			requestedId = getIntent().getLongExtra( "cid", -1 );
		}
		if ( getIntent() != null ) {
			currentMode = getIntent().getIntExtra( "md", 0 );
		}

		reservationStore = new ConfigStore( getApplicationContext());
		profileValues = ConfigStore.readAll( getApplicationContext() );

		database = new BackupDatabaseHelper( getApplicationContext() );

		// The hint depends on the mode, so it is set after currentMode is read.
		searchInput = (AutoCompleteTextView) findViewById(R.id.search_event_text );
		searchInput.setHint( currentMode == nameSelectMode ? getApplicationContext().getResources().getString( R.string.search_flag_select_by_name_text ) : getApplicationContext().getResources().getString( R.string.search_flag_search_text ));

		// No person is selected yet
		selectedId = -1;

		((ImageView)findViewById(R.id.search_event_button)).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				onSearchClicked(v);
			}
		} );

		((RelativeLayout)findViewById(R.id.indicator_grid)).setVisibility(View.GONE);
		((LinearLayout)findViewById( R.id.check_box_column)).setVisibility(View.GONE);

		UiHelper.bindSelectAllCheckbox(hostActivity );

		((ImageButton)findViewById( R.id.search_remove_favorite_checkboxes)).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				if ( UiHelper.countCheckedItems( hostActivity, database, true) > 0 ) {
					ConfirmDialog.showConfirmDialog(v, "?", "", resetCallback, false);
				}
			}
		} );
		findViewById( R.id.search_remove_favorite_checkboxes).setVisibility(View.GONE);

		findViewById(R.id.search_cancel_button).setVisibility(View.VISIBLE);
		((ImageButton)findViewById(R.id.search_cancel_button)).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				onCancelClicked(v);
			}
		} );

		// Dates are loaded only while null, keeping any range already set on this instance.
		if ( startDate == null ) {
			startDate = Calendar.getInstance();
			startDate.setTimeInMillis( UiHelper.loadTimestamp( getApplicationContext(), true ) );
		}
		if ( endDate == null ) {
			endDate = Calendar.getInstance();
			endDate.setTimeInMillis(UiHelper.loadTimestamp(getApplicationContext(), false));
		}
		((TextView) findViewById(R.id.search_summary_date)).setText(TimeFormat.formatDayMonthYear(hostActivity, startDate) + "  -  " + TimeFormat.formatDayMonthYear(hostActivity, endDate));

		// Handle filter button clicks
		findViewById( R.id.search_toolbar_button ).setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				FilterPopup myFilter = new FilterPopup();
				myFilter.showFilterPopup( hostActivity, actionCallback, startDate, endDate, currentMode == textSearchMode ? true : false );
			}
		} );

		// The names must be loaded before the dropdown and the requestedId prefill below use them.
		loadReservationNames();

		// In name mode the dropdown lists every full name. The watcher starts a load and hides the
		// keyboard as soon as the trimmed text equals a stored name, so picking a suggestion
		// searches without pressing the button.
		if ( currentMode == nameSelectMode && !reservationNames.isEmpty() ) {
			dropdownItems = new String[ reservationNames.size() ];
			int itemIndex = 0;
			for ( String personName : reservationNames.values() ) {
				dropdownItems[ itemIndex++ ] = personName.trim();
			}

			searchInput = (AutoCompleteTextView) findViewById(R.id.search_event_text);
			suggestionAdapter = new FilterableListAdapter( this, android.R.layout.simple_dropdown_item_1line, dropdownItems, reservationNames );
			searchInput.setAdapter( suggestionAdapter );
			searchInput.addTextChangedListener( new TextWatcher() {
				@Override
				public void onTextChanged( CharSequence cs, int arg1, int arg2, int arg3 ) {
				}

				@Override
				public void beforeTextChanged( CharSequence arg0, int arg1, int arg2, int arg3 ) {
				}

				@Override
				public void afterTextChanged( Editable arg0 ) {
					String filterString = searchInput.getText().toString().trim();
					for ( Map.Entry<Long, String> entry : reservationNames.entrySet() ) {
						if ( filterString.equals( entry.getValue().trim() ) ) {
							ThemeUtils.hideKeyboard(hostActivity, searchInput );
							if (loadTask != null &&	!loadTask.isCancelled()) {
								loadTask.cancel( true );
							}
							loadTask = null;
							loadTask = new ReservationLoadTask( handler, entry.getKey() );
							loadTask.execute( new Void[0] );
							break;
						}
					}
				}
			} );
		}

		// Prefills the box with the requested person's name. In name mode the watcher is already
		// registered, so this also starts a load.
		if ( requestedId != -1 ) {
			for ( Map.Entry<Long, String> entry : reservationNames.entrySet() ) {
				if ( entry.getKey().longValue() == requestedId ) {
					searchInput.setText( entry.getValue() );
					break;
				}
			}
		}

	}

	/**
	 * searchInput is assigned in onCreate; the adapter and the dropdown items are static.
	 */
	AutoCompleteTextView searchInput;
	static private ArrayAdapter suggestionAdapter;
	private static String[] dropdownItems;

	/**
	 * Disables the search and cancel buttons, pauses 200 ms, builds the results through
	 * populateResults, and re-enables the buttons afterwards. Exceptions from the pause or the
	 * build are caught, so the buttons are re-enabled either way.
	 */
	class ReservationLoadTask extends AsyncTask {
		private long reservationId;
		private Handler uiHandler;

		public ReservationLoadTask( Handler myHandler, long myReservationId ) {
			reservationId = myReservationId;
			uiHandler = myHandler;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Object doInBackground( Object[] params ) {
			return loadInBackground( (Void[]) params );
		}

		/**
		 * Always returns 0; without a handler nothing is loaded.
		 */
		protected Integer loadInBackground( Void... curIndex ) {
			int currentAction = 0;
			if ( uiHandler == null ) {
				return currentAction;
			}

			uiHandler.post( new Runnable() {
				@Override
				public void run() {
					( (ImageView) hostActivity.findViewById( R.id.search_event_button ) ).setEnabled( false );
					( (ImageButton) hostActivity.findViewById( R.id.search_cancel_button ) ).setEnabled( false );

					ThemeUtils.hideKeyboard(hostActivity, searchInput );
				}
			} );

			try {
				Thread.sleep( 200 );
			} catch ( Exception e ) {
			}

			try {
				populateResults( reservationId );
			} catch ( Exception e ) {
			}

			return currentAction;
		}

		@Override
		protected void onPostExecute( Object result ) {
			onLoadFinished( (Integer) result );
		}

		/**
		 * Called from onPostExecute; the re-enable is posted through the same handler as the
		 * disable.
		 */
		protected void onLoadFinished( Integer currentIndex ) {
			if ( uiHandler == null ) {
				return;
			}

			uiHandler.post( new Runnable() {
				@Override
				public void run() {
					( (ImageView) hostActivity.findViewById( R.id.search_event_button ) ).setEnabled( true );
					( (ImageButton) hostActivity.findViewById(R.id.search_cancel_button ) ).setEnabled( true );
				}
			} );

		}
	}

	/**
	 * Opens the filter popup instead of a menu. Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
		FilterPopup myFilter = new FilterPopup();
		myFilter.showFilterPopup( hostActivity, actionCallback, startDate, endDate, currentMode == textSearchMode ? true : false );
		return false;
	}

	/**
	 * Stops the ad, cancels any running load and closes the database. The result is set with -1
	 * date fields and an empty time, as cancel does.
	 */
	@Override
	protected void onDestroy() {
		if ( adView != null ) {
			adView.destroy();
		}
		if (loadTask != null &&	!loadTask.isCancelled()) {
			loadTask.cancel( true );
		}
		loadTask = null;
		if ( database != null ) {
			database.close();
		}
		Intent intent = new Intent();
		intent.putExtra( "to_year", -1 );
		intent.putExtra( "to_month", -1);
		intent.putExtra( "to_day", -1 );
		intent.putExtra( "to_time", "" );
		setResult( Activity.RESULT_OK, intent );
		super.onDestroy();
	}

	/**
	 * The banner is paused along with the activity.
	 */
	@Override
	protected void onPause() {
		if ( adView != null ) {
			adView.pause();
		}
		super.onPause();
	}

	/**
	 * The banner is resumed along with the activity.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if ( adView != null ) {
			adView.resume();
		}
	}

	/**
	 * Each start, including a return from another activity, clears both columns and reruns the
	 * search for the current text.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		((LinearLayout)hostActivity.findViewById(R.id.check_box_column)).removeAllViews();
		((LinearLayout)hostActivity.findViewById(R.id.search_list_linear_layout)).removeAllViews();
		onSearchClicked(findViewById(R.id.search_event_button));
	}

}
