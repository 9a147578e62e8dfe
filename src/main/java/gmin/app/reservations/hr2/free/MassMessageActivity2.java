/*
 * Lets the user pick recipients from one of three lists and send one text message to all of them
 * at once. Each populate method clears two containers and reads its rows. Through the main-thread
 * Handler it then queues a checkbox container for the table layout and a matching text row for the
 * content layout, so the list fills in after the method returns. Checking boxes rebuilds
 * selectedPeopleIds and the count on screen; the listenersEnabled flag stops the select-all box,
 * the row boxes and the rebuilds from setting one another off. A date button opens a picker whose
 * result moves the from or until bound, stores it and rebuilds a date-dependent list, while the
 * send button joins the chosen people's values and passes them with the message text to
 * PhoneActions.sendSms.
 */
package gmin.app.reservations.hr2.free;

import app.data.ConfigStore;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.OptionsDialog;
import app.data.AlarmDefaults;
import app.data.PendingRecord;
import app.data.PhoneActions;
import app.data.RecordLoader;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class MassMessageActivity2 extends Activity {

	/**
	 * Reference to this activity, used inside the anonymous listener and Runnable classes where
	 * this would mean the inner object.
	 */
	Activity activity = this;
	
	final int modeFirst = 1;
	final int modeSecond = 2;	

	/**
	 * Starts at modeOne. Only when it equals modeOne does startSending add each person's value to
	 * the recipient string and sendMessage call responder_send; with any other value nothing is
	 * collected or sent.
	 */
	int recipient_mode = 1;
	final int modeOne = 1;
	final int modeTwo = 2;
	final int modeThree = 3;

	// currently shown list: 1 = all, 2 = per type, 3 = dated
	int lastSelectedTabId = -1;	

    ConfigStore settings = null;
	BackupDatabaseHelper dbHelper = null;
	ContentValues valueSet = null;
	/**
	 * Created in onCreate on the UI thread. Rows and the select-all layout are added through post,
	 * so they appear only after the populating method has returned, in the order they were queued.
	 */
	Handler messageHandler = null;
	
// list of people selected to receive the messages
	ArrayList<Long> selectedPeopleIds = new ArrayList<Long>();
	
	/**
	 * Start of the date range in milliseconds: midnight of the chosen from day. It is loaded in
	 * onCreate and replaced in onActivityResult.
	 */
	long thatDateMs = -1;
	/**
	 * End of the date range in milliseconds: 23:56 of the chosen until day when set from the
	 * picker. It is loaded in onCreate.
	 */
	long thisDateMs = -1;
	
	/**
	 * Id of the date button clicked last. onActivityResult sets the from bound when this equals
	 * from_button and sets the until bound for any other value.
	 */
	int pending_date_button_id = -1;
	
    /**
     * Applies a date chosen in DatePickerAct. The request code is not looked at: any OK result
     * carrying y, m and d is taken as a date, and a result that is not OK leaves both bounds
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
		if (resultCode != Activity.RESULT_OK) {
			return;
		}
		
		if (data.hasExtra("y") && data.hasExtra("m") && data.hasExtra("d")) {		
			
			Calendar cal = Calendar.getInstance();
			// Seconds are zeroed, but milliseconds keep the value of the current time, so the
			// stored bound can carry up to 999 extra milliseconds.
			cal.set(Calendar.SECOND, 0);
			// set values from DatePickerAct
			if (pending_date_button_id == R.id.from_button) {
									
				// From bound: the picked day at 00:00. The m extra is passed straight to
				// Calendar.MONTH, so it is zero-based, and m = 0 selects the first month.
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
													
			    thatDateMs = cal.getTimeInMillis();
			    
			    // save date to shared preferences
				UiHelper.saveTimestamp(getApplicationContext(), true, thatDateMs);
			    
			    // update button text with date
				final Button bt = (Button) findViewById(R.id.from_button);
				bt.setText(String.format(Locale.getDefault(), "%te %tb %tY",  cal,  cal,  cal));	
			
			} else {
				
				// Until bound: the picked day at 23:56 rather than midnight, so the range covers
				// that day up to that minute.
				cal.set(Calendar.YEAR, data.getExtras().getInt("y"));
				cal.set(Calendar.MONTH, data.getExtras().getInt("m"));
				cal.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));	
				cal.set(Calendar.HOUR_OF_DAY, 23);		
				cal.set(Calendar.MINUTE, 56);

				thisDateMs = cal.getTimeInMillis();
			    
			    // save date to shared preferences
				UiHelper.saveTimestamp(getApplicationContext(), false, thisDateMs);

			    // update button text with date
				final Button bt2 = (Button) findViewById(R.id.until_button);
				bt2.setText(String.format(Locale.getDefault(), "%te %tb %tY",  cal,  cal,  cal));	
				
			}
				
			// Only lists two and three depend on the dates, so list one is not rebuilt. A rebuild
			// also resets the on-screen count to 0 and unchecks select-all.
			if (lastSelectedTabId == modeTwo) {
				
				populateEmailList();
				
			} else if (lastSelectedTabId == modeThree) {
				
				populateDatedList();
				
			}

		}
		
    }    
    
    /**
     * Builds list one from every row returned by AlarmDefaults.loadAllRows and skips rows whose
     * integer in the column named by resource 2131689865 is 0. Each kept row gives a
     * ReservationCheckBox holding the row id, queued into the table layout, and a text row, queued
     * into the content layout. The counting methods read only the table layout.
     */
    private void populateSmsList() {
    	
    	lastSelectedTabId = modeOne;
    	
    	// update send button
    	updateSendButton ();
    	
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.select_layout);
		// Hidden while the list is rebuilt; the runnable posted after the loop shows it again.
		rl.setVisibility(View.GONE);
		
		// get table-layout object
    	LinearLayout tl = (LinearLayout) findViewById(R.id.table);
    	// Both containers are emptied before anything is queued, so rows from the previous mode
    	// never mix with the new ones.
    	tl.removeAllViews();
		
		// get linear-layout object for linear-layout elements
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearcontent);
		ll.removeAllViews();

		// hide linear-layout dates button
		LinearLayout datesLayout = (LinearLayout) findViewById(2131297018);
		// The dates row is hidden because neither this list nor its counting uses the date range.
		datesLayout.setVisibility(View.GONE);
		
		// reset value on screen to '0'
		final TextView tv = (TextView) findViewById(R.id.tv_selected_recipients);
		tv.setText("0");
		
    	// execute a query and get all resulting rows
    	ArrayList<PendingRecord> rows = AlarmDefaults.loadAllRows(activity, dbHelper);
    	// On a null result the method returns with both containers empty, the select layout
    	// hidden, and select-all and listenersEnabled left as they were.
    	if (rows == null) return;
    	
    	// get check-box icon id
    	int checkBoxId = ThemeUtils.getThemeResId(activity, R.attr.checkedIcon);
    	
    	// pass through all selected rows
    	for (final PendingRecord row : rows) {

			// getAsInteger returns a boxed Integer, which is unboxed for the comparison with 0.
			if (row.getValues().getAsInteger(getString(2131689865)) == 0) continue;
			
		    int icon = row.getValues().getAsInteger(activity.getString(2131689866));
			// The label is two string columns joined directly with no separator. The integer
			// column read above chooses the background drawable.
			String line = row.getValues().getAsString(activity.getString(2131689872)) + row.getValues().getAsString(activity.getString(2131689869));

			// create text-view for the name
			TextView tvElement = new TextView(activity);
			
			// set tv-element params
			ThemeUtils.applyTextStyle(activity, tvElement, R.style.PageTableText);
	        tvElement.setTextColor(Color.WHITE);
			tvElement.setText(line);
			tvElement.setMaxLines(1);
			tvElement.setEllipsize(TextUtils.TruncateAt.END);
			tvElement.setGravity(Gravity.CENTER);
			// AlarmDefaults.getIconResId maps the row's icon value to the drawable painted behind
			// the label.
			tvElement.setBackgroundResource(AlarmDefaults.getIconResId(activity, icon));		
			tvElement.setPadding(activity.getResources().getDimensionPixelSize(2131165349), activity.getResources().getDimensionPixelSize(2131165346), activity.getResources().getDimensionPixelSize(2131165349), activity.getResources().getDimensionPixelSize(2131165346));
						
	        // The row id is stored in the box so a counting pass can map a checked box back to its
	        // row.
	        final CompoundButton cb = new ReservationCheckBox(activity, row.getRowId());
	        cb.setButtonDrawable(checkBoxId);
	        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	            {				
	            	
	        		// Ignores events fired while a rebuild or the select-all pass has switched
	        		// listeners off.
	        		if (!listenersEnabled) return;

	        		// Recounts from every checked box on each change instead of adding or
	        		// subtracting one, so the count stays correct after any order of clicks.
	        		updateSelectionCount ();

	            	// Unchecking a row also unchecks select-all. The flag is cleared around that
	            	// call; otherwise the select-all listener would run with false and uncheck
	            	// every other row.
	            	if (isChecked == false) {
	        			listenersEnabled = false;	        			
    	            	CheckBox chkBox = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
    	            	chkBox.setChecked(false);
	        			listenersEnabled = true;	        			
	            	}

	            }
	            
	        });
	        
	        // create the checkbox
	        final CheckBox chkBx = new CheckBox (activity);
	        // The plain checkbox in the text row is 1 pixel wide, matching checkParams. The
	        // counting methods look only in the table layout, so they never read it.
	        chkBx.setButtonDrawable(checkBoxId);
	        chkBx.setWidth(1);
	        chkBx.setBackgroundColor(0x112233);
	        
	        final LinearLayout radioLayout = new LinearLayout(activity);
	        radioLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        radioLayout.setOrientation(LinearLayout.HORIZONTAL);
		    radioLayout.setPadding(getResources().getDimensionPixelSize(2131165355), 0, getResources().getDimensionPixelSize(2131165355), 0);		    		    
		    
	        // add the checkbox to the layout
	        radioLayout.addView(cb, buttonContainerParams);
	        
	        // Two views are queued for each kept row, one for the table and then one for the
	        // content layout. Table child r and content child r therefore belong to the same row.
	        messageHandler.post(new Runnable() {
	            public void run() {
		    		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.table);
					ll.addView(radioLayout, buttonParams);
	            }
	        });

	        // create a row
	        final LinearLayout newRow  = new LinearLayout(activity);        
	        newRow.setOrientation(LinearLayout.HORIZONTAL);
	        // add checkbox to the row
	        newRow.addView(chkBx, checkParams);
	        // add name to the row
	        newRow.addView(tvElement, matchParams);
	        // set params 
	        newRow.setPadding(0, 0, 0, 0);
	        
	        // add row to linear layout	        
	        messageHandler.post(new Runnable() {
	            public void run() {
    		    	LinearLayout ll = (LinearLayout) activity.findViewById(R.id.linearcontent);
    		    	ll.addView(newRow, rowParams);
	            }
	        });
	        
	        
    	}
    	
    	// Posted after all row runnables. The handler runs posts in order, so the select-all
    	// layout becomes visible only once the rows are attached.
    	if (rows.size() > 0) messageHandler.post(new Runnable() {
            public void run() {
            	
		        RelativeLayout r_row_checkbox = (RelativeLayout) findViewById(R.id.select_layout);
		        r_row_checkbox.setVisibility(View.VISIBLE);
            	
            }
        });

    	// Resets select-all with listeners off so its listener does not touch the new boxes. This
    	// runs before any queued row is attached.
    	listenersEnabled = false;
    	CheckBox chkBox = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
    	chkBox.setChecked(false);
    	listenersEnabled = true;

    }
    
    /**
     * Builds list two from the same AlarmDefaults rows and with the same filter as
     * populateSmsList, but shows the date row and counts through updateDateSelectionCount. A
     * checked row therefore selects the people of dated entries that refer to it and fall inside
     * the range.
     */
    private void populateEmailList() {

    	lastSelectedTabId = modeTwo;
    	
    	// update send button
    	updateSendButton ();

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.select_layout);
		rl.setVisibility(View.GONE);

		// get table-layout object
    	LinearLayout tl = (LinearLayout) findViewById(R.id.table);
    	tl.removeAllViews();

		// get linear-layout object for linear-layout elements
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearcontent);
		ll.removeAllViews();

		// show linear-layout dates button
		LinearLayout datesLayout = (LinearLayout) findViewById(2131297018);
		// Shown because this list's count depends on the from and until bounds.
		datesLayout.setVisibility(View.VISIBLE);
		
		// reset value on screen to '0'
		final TextView tv = (TextView) findViewById(R.id.tv_selected_recipients);
		tv.setText("0");
		
    	// execute a query and get all resulting rows
    	ArrayList<PendingRecord> rows = AlarmDefaults.loadAllRows(activity, dbHelper);
    	if (rows == null) return;

    	// get check-box icon id
    	int checkBoxId = ThemeUtils.getThemeResId(activity, R.attr.checkedIcon);
    	
    	// pass through all selected rows
		for (PendingRecord row : rows) {

			// Same filter as list one, so lists one and two show the same rows and differ only in
			// how a check is counted.
			if (row.getValues().getAsInteger(getString(2131689865)) == 0) continue;

		    int icon = row.getValues().getAsInteger(activity.getString(2131689866));
			String line = row.getValues().getAsString(activity.getString(2131689872)) + row.getValues().getAsString(activity.getString(2131689869));

			// create text-view for the name
			TextView tvElement = new TextView(activity);
			
			// set tv-element params
			ThemeUtils.applyTextStyle(activity, tvElement, R.style.PageTableText);
	        tvElement.setTextColor(Color.WHITE);
			tvElement.setText(line);
			tvElement.setMaxLines(1);
			tvElement.setEllipsize(TextUtils.TruncateAt.END);
			tvElement.setGravity(Gravity.CENTER);
			tvElement.setBackgroundResource(AlarmDefaults.getIconResId(activity, icon));		
			tvElement.setPadding(activity.getResources().getDimensionPixelSize(2131165349), activity.getResources().getDimensionPixelSize(2131165346), activity.getResources().getDimensionPixelSize(2131165349), activity.getResources().getDimensionPixelSize(2131165346));
						
	        // updateDateSelectionCount matches the row id stored here against the entries' column
	        // at resource 2131689848, the value that populateDatedList reads as dx_type_id.
	        final CompoundButton cb = new ReservationCheckBox(activity, row.getRowId());
	        cb.setButtonDrawable(checkBoxId);
	        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	
	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

	        		if (listenersEnabled == false) return;

	        		// Counts the people linked to in-range dated entries of the checked rows, not
	        		// the rows themselves.
	        		updateDateSelectionCount ();
	        		
	            	if (isChecked == false) {
	        			listenersEnabled = false;
    	            	CheckBox chkBox = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
    	            	chkBox.setChecked(false);
	        			listenersEnabled = true;
	            	}

	            }

	        });
	        
	        // create the checkbox
	        final CheckBox chkBx = new CheckBox (activity);
	        chkBx.setButtonDrawable(checkBoxId);
	        chkBx.setWidth(1);
	        chkBx.setBackgroundColor(0x112233);
	        
	        final LinearLayout radioLayout = new LinearLayout(activity);
	        radioLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        radioLayout.setOrientation(LinearLayout.HORIZONTAL);
		    radioLayout.setPadding(getResources().getDimensionPixelSize(2131165355), 0, getResources().getDimensionPixelSize(2131165355), 0);		    		    
		    
	        // add the checkbox to the layout
	        radioLayout.addView(cb, buttonContainerParams);
	        
	        messageHandler.post(new Runnable() {
	            public void run() {
		    		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.table);
					ll.addView(radioLayout, buttonParams);
	            }
	        });

	        // create a row
	        final LinearLayout newRow  = new LinearLayout(activity);        
	        newRow.setOrientation(LinearLayout.HORIZONTAL);
	        // add checkbox to the row
	        newRow.addView(chkBx, checkParams);
	        // add name to the row
	        newRow.addView(tvElement, matchParams);
	        // set params 
	        newRow.setPadding(0, 0, 0, 0);
	        
	        // add row to linear layout	        
	        messageHandler.post(new Runnable() {
	            public void run() {
    		    	LinearLayout ll = (LinearLayout) activity.findViewById(R.id.linearcontent);
    		    	ll.addView(newRow, rowParams);
	            }
	        });
	        
	        
    	}
    	
    	if (rows.size() > 0) messageHandler.post(new Runnable() {
            public void run() {
            	
		        RelativeLayout r_row_checkbox = (RelativeLayout) findViewById(R.id.select_layout);
		        r_row_checkbox.setVisibility(View.VISIBLE);
            	
            }
        });

    	listenersEnabled = false;
    	CheckBox chkBox = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
    	chkBox.setChecked(false);
    	listenersEnabled = true;
    	
    }
	
    /**
     * Builds list three from RecordLoader.getEntriesBetween for the current bounds. It keeps
     * entries whose column at resource 2131689861 equals R.integer.cursoz_dated and that fall
     * inside the widened range. Each row shows an icon, the date and start time, the duration, up
     * to about 100 characters of linked names, and the entry text. Its ReservationCheckBox holds
     * the entry's row id, and its listener counts that entry's people directly.
     */
    private void populateDatedList() {

    	lastSelectedTabId = modeThree;
    	
    	// update send button
    	updateSendButton ();
    	
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.select_layout);
		rl.setVisibility(View.GONE);

		// get table-layout object
    	LinearLayout tl = (LinearLayout) findViewById(R.id.table);
    	tl.removeAllViews();

		// get linear-layout object for linear-layout elements
		LinearLayout ll = (LinearLayout) findViewById(R.id.linearcontent);
		ll.removeAllViews();

		// show linear-layout dates button
		LinearLayout datesLayout = (LinearLayout) findViewById(2131297018);
		datesLayout.setVisibility(View.VISIBLE);
		
		// reset value on screen to '0'
		final TextView tv = (TextView) findViewById(R.id.tv_selected_recipients);
		tv.setText("0");

    	// execute a query and get all resulting rows
    	ArrayList<PendingRecord> rows = RecordLoader.getEntriesBetween(activity, dbHelper, thatDateMs, thisDateMs);
    	if (rows == null) return;

        // Widens the stored bounds for the overlap test below. nu_date is the from day at
        // 00:00:01, and nu_to is the until day at 23:58:01.
        Calendar thisCal = Calendar.getInstance();
        thisCal.setTimeInMillis(thatDateMs);
        thisCal.set(Calendar.HOUR_OF_DAY, 0);
        thisCal.set(Calendar.MINUTE, 0);
        thisCal.set(Calendar.SECOND, 1);
        	
        long nu_date = thisCal.getTimeInMillis();

    	thisCal.setTimeInMillis(thisDateMs);
        thisCal.set(Calendar.HOUR_OF_DAY, 23);
        thisCal.set(Calendar.MINUTE, 58);
        thisCal.set(Calendar.SECOND, 1);
        
        long nu_to = thisCal.getTimeInMillis();

        long itemDate = -1;
        
    	// get check-box icon id
    	int checkBoxId = ThemeUtils.getThemeResId(activity, R.attr.checkedIcon);
 	
// create map of <relation-type-row-id, relation-icon> 
    	HashMap<Long, Integer> icons_map = AlarmDefaults.mapIconIds(activity, dbHelper);
    	    	
    	// pass through all selected rows
		for (PendingRecord row : rows) {

			// Entries whose value in this column differs from R.integer.cursoz_dated are skipped
			// before any view is made.
			if (row.getValues().getAsInteger(activity.getString(2131689861)).intValue() != activity.getResources().getInteger(R.integer.cursoz_dated)) continue;
			
	        final ContentValues col = row.getValues();
	        
			// update date        
			thisCal.set(Calendar.YEAR, col.getAsInteger(activity.getString(2131689864)).intValue());
			thisCal.set(Calendar.MONTH, col.getAsInteger(activity.getString(2131689851)).intValue());
			thisCal.set(Calendar.DAY_OF_MONTH, col.getAsInteger(activity.getString(2131689844)).intValue());
			thisCal.set(Calendar.HOUR_OF_DAY, 0);
			thisCal.set(Calendar.MINUTE, 0);
			thisCal.set(Calendar.SECOND, 1);
			// itemDate is the entry's day at 00:00:01. The next line adds the minutesBetween
			// duration to that moment, so the end compared below is the day's start plus the
			// duration, not the start time plus the duration.
			itemDate = thisCal.getTimeInMillis();
			// Example with a range from day D to day D+2: an entry on D-1 lasting 90 minutes ends
			// at D-1 01:30:01, before nu_date, and is skipped. An entry on D+2 has itemDate D+2
			// 00:00:01, not after nu_to, so it is kept.
			thisCal.add(Calendar.MINUTE, TimeFormat.minutesBetween(col.getAsInteger(activity.getString(2131689849)), col.getAsInteger(activity.getString(2131689850)), col.getAsInteger(activity.getString(2131689846)), col.getAsInteger(activity.getString(2131689847))));
			// skip entries outside of the selected date range
			if (thisCal.getTimeInMillis() < nu_date || itemDate > nu_to) continue;
							
            final long tabId = row.getRowId();        

    		// get date and time
    		String colon = activity.getString(2131689864);
    		// The fields are read again for display. The month is passed straight to Calendar.set
    		// below, so it is in Calendar's zero-based form.
    		final int dx_year = col.getAsInteger(colon);
     		colon = activity.getString(2131689851);
     		final int dx_month = col.getAsInteger(colon);
    		colon = activity.getString(2131689844);
     		final int dx_day = col.getAsInteger(colon);
    		colon = activity.getString(2131689849);
    		final int dx_hour = col.getAsInteger(colon);
    		colon = activity.getString(2131689850);
    		final int dx_minute = col.getAsInteger(colon);
    		colon = activity.getString(2131689848);
    		// The type id is read as an int and widened to long so it can key icons_map.
    		final long dx_type_id = col.getAsInteger(colon).intValue();
    		colon = activity.getString(2131689853);
    		final String dx_people = col.getAsString(colon);
    		// Only year, month and day are replaced. The time fields still hold the end computed
    		// above, which the date-only format ignores; the start time is shown separately
    		// through formatClock.
    		thisCal.set(dx_year, dx_month, dx_day);
            String dateText = String.format(Locale.getDefault(), "%te %tb %tY", thisCal, thisCal, thisCal);
    		// get time as string
        	String timeText = TimeFormat.formatClock(getApplicationContext(), dx_hour, dx_minute);
			// create text-view for date
    		TextView tvDate = new TextView(getApplicationContext());

    		// set tv-date params        
    		tvDate.setPadding(activity.getResources().getDimensionPixelSize(2131165377), activity.getResources().getDimensionPixelSize(2131165376), 0, activity.getResources().getDimensionPixelSize(2131165376));            
    		ThemeUtils.applyTextStyle(activity, tvDate, R.style.PageTableText);
    		tvDate.setText(dateText + "  " + timeText);
    		tvDate.setTextColor(colorDate);
    		tvDate.setSingleLine(true);
    		tvDate.setEllipsize(TextUtils.TruncateAt.END);
    		tvDate.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			// calculate duration
			int duration = TimeFormat.minutesBetween(col.getAsInteger(activity.getString(2131689849)), col.getAsInteger(activity.getString(2131689850)), col.getAsInteger(activity.getString(2131689846)), col.getAsInteger(activity.getString(2131689847)));
			// create duration hours string
			int duration_hours = duration/60;
			// Example: 95 minutes gives 1 hour and 35 minutes. Each part is padded by %-2s %-3s
			// and followed by the hour or minute word, and the two are joined by a space. 60
			// minutes gives only the hour part, and 0 leaves the text empty.
			String duration_text = "";
			if (duration_hours > 0) duration_text = String.format("%-2s %-3s", duration_hours, activity.getString(R.string.hour_single));
			int duration_minutes = duration % 60;
			if (duration_minutes > 0) duration_text = duration_text + " " + String.format("%-2s %-3s", duration_minutes, activity.getString(R.string.minute_single));
				
			// create duration-text view
			TextView durationTvElement = new TextView(getApplicationContext());
			// set duration params        
			durationTvElement.setPadding(activity.getResources().getDimensionPixelSize(2131165377), 0,  0, 0);            
			ThemeUtils.applyTextStyle(activity, durationTvElement, R.style.PageTableText);
			durationTvElement.setText(duration_text);
			durationTvElement.setTextColor(colorDuration);
			durationTvElement.setSingleLine(true);
			durationTvElement.setEllipsize(TextUtils.TruncateAt.END);
			durationTvElement.setGravity(Gravity.CENTER_VERTICAL);

			// create object representation view
			View ivIcon = new View(activity);
			ivIcon.setClickable(false);
			// Icon drawable for the entry, looked up in icons_map by its type id.
			final int selectedIconId = icons_map.get(Long.valueOf(dx_type_id));
			ivIcon.setBackgroundResource(selectedIconId);
					
// recipients
			String values;
			// Builds "( name, name )" from the ids stored in the entry's people column. An id
			// whose row cannot be loaded is skipped.
			if (dx_people != null && !dx_people.isEmpty()) {
				values = "";
				// get people ids
				ArrayList<Long> ids = RecordLoader.parseIds(dx_people);
				for (long id : ids) {
					// get person row
					ContentValues value_row = EventQuery.loadRow(id, activity, dbHelper);
					if (value_row == null) continue;
					// Each name is the value at resource 2131689904, a space if that value is not
					// empty, then the value at resource 2131689901.
					String title = value_row.getAsString(activity.getString(2131689904));
					if (!title.isEmpty()) title += " ";
					title += value_row.getAsString(activity.getString(2131689901));
					values += (values.isEmpty() ? "( " : ", ") + title;
					// Once the text passes 100 characters it is cut to 100, "..." is added, and
					// the remaining ids are not loaded. Example: a 104-character text becomes 100
					// characters plus "...".
					if (values.length() > 100) {
						values = values.substring(0, 100) + "...";
						break;
					}
				}
				// The closing bracket is added after any truncation, and only if at least one name
				// was found.
				if (!values.isEmpty()) values += " )";
			} else {
				values = "";
			}
			
			// create relation-name
			TextView relationTvElement = new TextView(activity.getApplicationContext());
			// The people view is styled only when there is text, and further down it is added to
			// the row under the same condition, so empty rows have no gap.
			if (!values.isEmpty()) {
				// set relation params        
				relationTvElement.setPadding(activity.getResources().getDimensionPixelSize(2131165377), 0, activity.getResources().getDimensionPixelSize(2131165377), 0);            
				relationTvElement.setGravity(Gravity.CENTER_VERTICAL);
				ThemeUtils.applyTextStyle(activity, relationTvElement, R.style.PageTableText);
				relationTvElement.setText(values);
				relationTvElement.setTextColor(colorMessage);
				relationTvElement.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
				relationTvElement.setSingleLine(true);
				relationTvElement.setEllipsize(TextUtils.TruncateAt.END);
			}
			
			// The entry text is flattened to one line by turning newlines into spaces, then cut to
			// 100 characters plus "...".
			String tag = col.getAsString(activity.getString(2131689852));
			tag = tag.toString().replace("\n", " ");
			if (tag.length() > 100) tag = tag.substring(0, 100) + "...";
			// create tag-text view
			TextView labelTvElement = new TextView(activity.getApplicationContext());
			// set tag params        
			labelTvElement.setPadding(activity.getResources().getDimensionPixelSize(2131165377), 0, activity.getResources().getDimensionPixelSize(2131165377), 0);            
			labelTvElement.setGravity(Gravity.CENTER_VERTICAL);
			ThemeUtils.applyTextStyle(activity, labelTvElement, R.style.PageTableText);
			labelTvElement.setText(tag);
			labelTvElement.setTextColor(colorSubtitle);
			labelTvElement.setTypeface(Typeface.DEFAULT, Typeface.ITALIC);
			labelTvElement.setSingleLine(true);
			labelTvElement.setEllipsize(TextUtils.TruncateAt.END);		
							        
	        // Holds the entry's row id. Unlike lists one and two, this listener counts inline: it
	        // reloads each checked entry and adds its linked people.
	        final CompoundButton cb = new ReservationCheckBox(activity, tabId);
	        cb.setButtonDrawable(checkBoxId);
	        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

	            @Override
	            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            		if (listenersEnabled == false) return;

            		// The selection is rebuilt from scratch on every change, so unchecking an
            		// entry drops its people unless another checked entry also lists them.
            		selectedPeopleIds.clear();

                    int counter = 0;
            		// Each table child queued by this method is a radioLayout holding one
            		// ReservationCheckBox, so the inner loop finds at most one box per child.
            		for (int r=0; r < ((LinearLayout) findViewById(R.id.table)).getChildCount(); r++ ) {
            			final LinearLayout tableRow = (LinearLayout)((LinearLayout) findViewById(R.id.table)).getChildAt(r);

            			for (int c=0; c < tableRow.getChildCount(); c++ ) {
            				if (tableRow.getChildAt(c) instanceof ReservationCheckBox && ((ReservationCheckBox) tableRow.getChildAt(c)).isChecked()) {
            		            long selected_record_id = ((ReservationCheckBox) tableRow.getChildAt(c)).getReservationId();

            		            // retrieving data for selected check-box from database
            		            ContentValues record = RecordLoader.getValues(selected_record_id, activity, dbHelper);
            		            if (record != null) {
            		            	// move through all selected individuals
            		            	for (Long personId : RecordLoader.parseIds(record.getAsString(activity.getString(2131689853)))) {
            		            		ContentValues person = EventQuery.loadRow(personId, activity, dbHelper);
            		            		// A person counts only if their row loads, their value at
            		            		// resource 2131689905 has at least 4 characters after
            		            		// trimming, and their id is not yet selected. Two checked
            		            		// entries that share a person count that person once.
            		            		if (person == null
            		            				|| person.getAsString(activity.getString(2131689905)).trim().length() < 4
            		            				|| selectedPeopleIds.contains(personId)) continue;
            		            		selectedPeopleIds.add(personId);
            		            		counter++;
            		            	}
            		            }
            				}                    
            			}
            		
            		}
                	
        			// Shows the number of distinct people. startSending later reads this text back
        			// to decide whether anything is selected.
        			final TextView sel = (TextView) findViewById(R.id.tv_selected_recipients);
        			sel.setText(""+counter);
            		
    	            if (isChecked == false) {
    	            	listenersEnabled = false;
    	            	CheckBox chkBox = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
    	            	chkBox.setChecked(false);
    	            	listenersEnabled = true;
    	            }
	                
	            }
	        });
	        
	        // create the checkbox
	        final CheckBox chkBx = new CheckBox (activity);
	        chkBx.setButtonDrawable(checkBoxId);
	        chkBx.setWidth(1);
	        chkBx.setBackgroundColor(0x112233);
	        
	        final LinearLayout radioLayout = new LinearLayout(activity);
	        radioLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	        radioLayout.setOrientation(LinearLayout.HORIZONTAL);
		    radioLayout.setPadding(getResources().getDimensionPixelSize(2131165355), 0, getResources().getDimensionPixelSize(2131165355), 0);		    		    
		    
	        // add the checkbox to the layout
	        radioLayout.addView(cb, buttonContainerParams);
	        
	        messageHandler.post(new Runnable() {
	            public void run() {
		    		LinearLayout ll = (LinearLayout) activity.findViewById(R.id.table);
					ll.addView(radioLayout, buttonParams);
	            }
	        });

	        // create a row
	        final LinearLayout newRow  = new LinearLayout(activity);        
	        newRow.setOrientation(LinearLayout.HORIZONTAL);
	        // add checkbox to the row
	        newRow.addView(chkBx, checkParams);
	        // add object icon to the row
	        newRow.addView(ivIcon, iconParams);
	        // add date to the row
	        newRow.addView(tvDate, labelParams);
	        // add duration to the row
	        newRow.addView(durationTvElement, labelParams);
			if (!values.isEmpty()) newRow.addView(relationTvElement, labelParams);
	        // add tag to the row
	        newRow.addView(labelTvElement, labelParams);
	        // set params 
	        newRow.setPadding(0, 0, 0, 0);
	        
	        // add row to linear layout	        
	        messageHandler.post(new Runnable() {
	            public void run() {
    		    	LinearLayout ll = (LinearLayout) activity.findViewById(R.id.linearcontent);
    		    	ll.addView(newRow, rowParams);
	            }
	        });
	        
	        
    	}
    	
    	// Shown only after every row runnable has run, as in the other lists.
    	if (rows.size() > 0) messageHandler.post(new Runnable() {
            public void run() {
            	
		        RelativeLayout r_row_checkbox = (RelativeLayout) findViewById(R.id.select_layout);
		        r_row_checkbox.setVisibility(View.VISIBLE);
            	
            }
        });

    	// Select-all is reset with listeners off, before any queued box exists, so no count is run
    	// for the empty list.
    	listenersEnabled = false;
    	CheckBox chkBox = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
    	chkBox.setChecked(false);
    	listenersEnabled = true;    	
    	
    }
    
	/**
	 * Counting for list one. It gathers the distinct row ids of checked boxes in the table layout,
	 * then scans every row from EventQuery.listAllRows and selects those whose value at resource
	 * 2131689900 is one of those ids. With no box checked it returns with the count at 0 and the
	 * selection empty.
	 */
	private void updateSelectionCount() {
		
		if (listenersEnabled == false) return;
		
		selectedPeopleIds.clear();

		// reset value on screen to '0'
		final TextView tv = (TextView) findViewById(R.id.tv_selected_recipients);
		tv.setText(""+0);
		
		ArrayList<Long> reservation_ids = new ArrayList<Long>();
		// The table layout is read at call time, so only rows whose posted runnables have already
		// run are seen.
		for (int r=0; r < ((LinearLayout) findViewById(R.id.table)).getChildCount(); r++ ) {
			final LinearLayout row = (LinearLayout)((LinearLayout) findViewById(R.id.table)).getChildAt(r);

			for (int c=0; c < row.getChildCount(); c++ ) {
				if (row.getChildAt(c) instanceof ReservationCheckBox) {
		            if (((ReservationCheckBox) row.getChildAt(c)).isChecked() == true) {
// only get unique ids
		            	if (!reservation_ids.contains(Long.valueOf( ((ReservationCheckBox) row.getChildAt(c)).getReservationId() ))) reservation_ids.add(Long.valueOf( ((ReservationCheckBox) row.getChildAt(c)).getReservationId() ));
		            }
				}                    
			}
		
		}
		
		if (reservation_ids.size() == 0) return;
		
		// execute a query and get all resulting rows
		ArrayList<PendingRecord> rows = EventQuery.listAllRows(-9999, activity, dbHelper);
		// A null result leaves the count at 0 and the selection empty even while boxes are
		// checked.
		if (rows == null) return;

        int counter = 0;
		    		
// retrieving data for selected check-box from database
		for (PendingRecord row : rows) {

			TableRow trr = new TableRow(getApplicationContext());
			trr.setPadding(0, 0, 0, 0); 

			// A row is selected when its value at resource 2131689900 matches a checked id, its
			// value at resource 2131689905 has at least 4 characters after trimming, and its row
			// id is not yet selected. Example: checked ids 3 and 8, with three rows pointing at 3
			// and one of them holding a 2-character value, gives a count of 2.
			if (!reservation_ids.contains(row.getValues().getAsLong(activity.getString(2131689900)))
					|| row.getValues().getAsString(activity.getString(2131689905)).trim().length() < 4
					|| selectedPeopleIds.contains(row.getRowId())) continue;

			selectedPeopleIds.add(Long.valueOf(row.getRowId()));
			counter++;

		}
		
    	final TextView sel = (TextView) findViewById(R.id.tv_selected_recipients);
    	sel.setText(""+counter);
		
	}	
	
	/**
	 * Counting for list two. It collects the checked row ids and loads entries through
	 * getEntriesBetween with -1 for both bounds. For each entry whose value at resource 2131689848
	 * is a checked id and that overlaps the range, it adds the linked people. The overlap test
	 * uses thatDateMs and thisDateMs as stored, not the 00:00:01 and 23:58:01 bounds of
	 * populateDatedList.
	 */
	private void updateDateSelectionCount() {
		
		if (listenersEnabled == false) return;
		
		selectedPeopleIds.clear();

		// reset value on screen to '0'
		final TextView tv = (TextView) findViewById(R.id.tv_selected_recipients);
		tv.setText(""+0);
		
		ArrayList<Long> reservation_ids = new ArrayList<Long>();
		for (int r=0; r < ((LinearLayout) findViewById(R.id.table)).getChildCount(); r++ ) {
			final LinearLayout row = (LinearLayout)((LinearLayout) findViewById(R.id.table)).getChildAt(r);

			for (int c=0; c < row.getChildCount(); c++ ) {
				if (row.getChildAt(c) instanceof ReservationCheckBox) {
		            if (((ReservationCheckBox) row.getChildAt(c)).isChecked() == true) {
// only get unique ids
		            	if (!reservation_ids.contains(Long.valueOf( ((ReservationCheckBox) row.getChildAt(c)).getReservationId() ))) reservation_ids.add(Long.valueOf( ((ReservationCheckBox) row.getChildAt(c)).getReservationId() ));
		            }
				}                    
			}
		
		}
		
		if (reservation_ids.size() == 0) return;
		
    	// execute a query and get all resulting rows
    	ArrayList<PendingRecord> rows =  RecordLoader.getEntriesBetween(activity, dbHelper, -1, -1);
    	// A null result leaves the count at 0 and the selection empty.
    	if (rows == null) return;

        int counter = 0;
        
        long itemDate = -1;
        
		Calendar thisCal = Calendar.getInstance();
		    		
// retrieving data for selected check-box from database
		for (PendingRecord row : rows) {

			TableRow trr = new TableRow(getApplicationContext());
			trr.setPadding(0, 0, 0, 0); 

			// getAsLong returns a boxed Long, which contains compares by value with the stored
			// ids.
			if (reservation_ids.contains(row.getValues().getAsLong(activity.getString(2131689848)))) {
				
				// update date        
				thisCal.set(Calendar.YEAR, row.getValues().getAsInteger(activity.getString(2131689864)).intValue());
				thisCal.set(Calendar.MONTH, row.getValues().getAsInteger(activity.getString(2131689851)).intValue());
				thisCal.set(Calendar.DAY_OF_MONTH, row.getValues().getAsInteger(activity.getString(2131689844)).intValue());
				thisCal.set(Calendar.HOUR_OF_DAY, 0);
				thisCal.set(Calendar.MINUTE, 0);
				thisCal.set(Calendar.SECOND, 1);
				// The entry's end is its day at 00:00:01 plus the minutesBetween duration,
				// computed the same way as in populateDatedList.
				itemDate = thisCal.getTimeInMillis();
				thisCal.add(Calendar.MINUTE, TimeFormat.minutesBetween(row.getValues().getAsInteger(activity.getString(2131689849)), row.getValues().getAsInteger(activity.getString(2131689850)), row.getValues().getAsInteger(activity.getString(2131689846)), row.getValues().getAsInteger(activity.getString(2131689847))));
				// only entries inside of the selected date range
				if (thisCal.getTimeInMillis() >= thatDateMs && itemDate <= thisDateMs) {

// move through all selected individuals
					for (Long auth_person_id : RecordLoader.parseIds(row.getValues().getAsString(activity.getString(2131689853)))) {

						// Same person rules as the dated list: the row loads, the value at
						// resource 2131689905 has at least 4 trimmed characters, and the id is not
						// already selected.
						ContentValues valueSet2 = EventQuery.loadRow(auth_person_id, activity, dbHelper);
						if (valueSet2 == null
								|| valueSet2.getAsString(activity.getString(2131689905)).trim().length() < 4
								|| selectedPeopleIds.contains(auth_person_id)) continue;

						selectedPeopleIds.add(auth_person_id);
						counter++;
						
					}
					
				} 
				
			}

		}
		
    	final TextView sel = (TextView) findViewById(R.id.tv_selected_recipients);
    	sel.setText(""+counter);
		
	}	
	
    /**
     * Sends once for the whole recipient string. It returns 0 when recipient_mode is modeOne and
     * responder_send was called, whether or not that call found text to send, and returns 1
     * otherwise. The message text is read from the message field, not from msgs.
     */
    private synchronized int sendMessage(String recipients, String msgs) {

        System.currentTimeMillis();

        // Reset so that a value left by an earlier call cannot be returned.
        sendResult = null;

        // send message        
        if (recipient_mode == modeOne) {
        	responder_send(recipients);
        	sendResult = 0;
        }

        // Still null here means the modeOne branch did not run.
        if (sendResult == null) return 1;
        
        return sendResult;
        
    }
		

    /**
     * Returns 1 without sending when the displayed count is 0 or the message text is blank.
     * Otherwise it joins, with commas, the value at resource 2131689905 of each selected person
     * whose row still loads, and sends once. Example: values "aaaa" and "bbbb" give "aaaa,bbbb"; a
     * comma is left out only while the joined text is still blank.
     */
    private int startSending () {
    	
		final TextView tv_selected = (TextView) findViewById(R.id.tv_selected_recipients);
		// Reads back the count text. Every setText on this view in this class writes digits only,
		// so parseInt receives a plain integer.
		int foundCount = Integer.parseInt (tv_selected.getText().toString());
		
		if (foundCount == 0) return 1;
		
		if (((EditText)activity.findViewById(R.id.sms_msg)).getText().toString().trim().length() == 0) return 1;
		
		// Set to true before the loop. The loop stops at the first person it reaches after this
		// flag has become false.
		keep_sending = true;
		
// multiple recipients
		String recipients = "";
				
		// move through all selected people
		for (Long peopleId : selectedPeopleIds) {
			
			ContentValues personValue = EventQuery.loadRow(peopleId, activity, dbHelper);
			if (personValue == null) continue;
			
			if (keep_sending == false) break;
			
			if (recipient_mode == modeOne) {
				recipients += (recipients.trim().length() == 0 ? "" : ",") + personValue.getAsString(activity.getString(2131689905));
			}
						
		}
		
		// A joined string of 5 characters or fewer after trimming is not sent, but 0 is still
		// returned.
		if (recipients.trim().length() > 5) sendMessage (recipients, null);
								
		return 0;
    	
    }


    /**
     * Reads the message field, trims it, and passes it with the comma-joined recipients to
     * PhoneActions.sendSms. It returns without sending when the text is empty.
     */
    private void responder_send (String recipients) {
    	
    	if (((EditText)activity.findViewById(R.id.sms_msg)).getText() == null) return;

    	// An empty field is checked before trimming, so a message of only spaces passes this test
    	// and is sent as an empty trimmed string.
    	if (((EditText)activity.findViewById(R.id.sms_msg)).getText().toString().isEmpty()) return;
    	
    	// send text message to a group of receivers
    	PhoneActions.sendSms( activity, recipients, ((EditText)activity.findViewById(R.id.sms_msg)).getText().toString().trim() );
        
    }
       
    private boolean keep_sending = true;

    /**
     * Result of the latest sendMessage call; it is null until that call reaches responder_send.
     */
    Integer sendResult = null;
    
    final String sentAction = "SMS_SENT";
    
    @Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the helper opened in onCreate. Every list and counting method queries through it,
		// so none of them should run after this.
		if (dbHelper != null) dbHelper.close();
	}	

	@Override
	protected void onStart() {
		super.onStart();
	}	

    /**
     * Layout params shared by every row. They are built once in onCreate before the first list is
     * populated and reused across rebuilds.
     */
    private LinearLayout.LayoutParams labelParams = null;
    private LinearLayout.LayoutParams matchParams = null;
    private LinearLayout.LayoutParams buttonParams = null;
    private LinearLayout.LayoutParams rowParams = null;
    private LinearLayout.LayoutParams checkParams = null;
    private LinearLayout.LayoutParams iconParams = null;
    private LinearLayout.LayoutParams buttonContainerParams = null;
    
    /**
     * Guard shared by the select-all listener, every row listener, the counting methods and the
     * populate methods. While it is false, a checkbox still changes state, but no count or cascade
     * runs.
     */
    boolean listenersEnabled = true;

// theme colors
    static int colorText;
    /**
     * The theme colors are static, so every instance shares them and the latest onCreate sets
     * them. The dated list reads colorDate, colorDuration, colorMessage and colorSubtitle.
     */
    static int colorHint;
    static int colorLink;
    static int colorPrimary;
    static int colorSelected;
    static int colorDate;
    static int colorDuration;
    static int colorSeparator;
    static int colorBackground;
    static int colorMessage;
    static int colorSubtitle;

    /**
     * Applies the theme, reads the colors, inflates the layout, wires the date, mode, send, back
     * and select-all controls, builds the shared layout params, and shows list one last. The
     * params must exist before populateSmsList, which uses them while adding views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before the layout is inflated so the inflated views use it.
        ThemeUtils.applyThemeWithDefault(activity);

        colorText = ThemeUtils.getThemeColor(activity, R.attr.colorPageText);
        colorHint = ThemeUtils.getThemeColor(activity, R.attr.colorHint);
        colorLink = ThemeUtils.getThemeColor(activity, R.attr.colorLink);
        colorPrimary = ThemeUtils.getThemeColor(activity, R.attr.colorPageText);
        colorSelected = ThemeUtils.getThemeColor(activity, R.attr.colorSelected);
        colorDate = ThemeUtils.getThemeColor(activity, R.attr.colorDate);
        colorDuration = ThemeUtils.getThemeColor(activity, R.attr.colorDuration);
        colorSeparator = ThemeUtils.getThemeColor(activity, R.attr.colorSeparator);
        colorBackground = ThemeUtils.getThemeColor(activity, R.attr.colorBackground);
        colorMessage = ThemeUtils.getThemeColor(activity, R.attr.colorMessage);
        colorSubtitle = ThemeUtils.getThemeColor(activity, R.attr.colorSubtitle);

        // remove title
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature has to be called before setContentView; Android rejects a feature
        // request once content has been set.
        setContentView(R.layout.message);

        settings = new ConfigStore (getApplicationContext());        
        
        // read settings
        valueSet = ConfigStore.readAll(getApplicationContext()); 

        this.dbHelper = new BackupDatabaseHelper(getApplicationContext());

        // A Handler created here binds to the thread running onCreate, the UI thread, so every
        // posted view change runs there.
        messageHandler = new Handler();
        
        valueSet.getAsString( getResources().getString(R.string.name_owner_id) );
        
        // fill message template with the owner name
        String temp = ConfigStore.lookupValue(activity, activity.getString(R.string.messages_full_giving));
        // The owner name replaces its placeholder in the template. The surname and temper
        // placeholders are removed by replacing them with an empty string.
        temp = temp.replace(activity.getString(R.string.message_name_owner_placeholder), ConfigStore.lookupValue(activity, activity.getString(R.string.name_owner))).replace(activity.getString(R.string.message_surname_owner_placeholder), "").replace(activity.getString(R.string.message_temper_placeholder), "");

        ((EditText)findViewById(R.id.sms_msg)).setText(temp);
        
    	Button bt = (Button) findViewById(R.id.from_button);
    	Calendar cal = Calendar.getInstance();
    	// Restores the from bound that onActivityResult saved through UiHelper, then shows it on
    	// the button as day, short month and year.
    	thatDateMs = UiHelper.loadTimestamp(getApplicationContext(), true);
		cal.setTimeInMillis(thatDateMs);
    	bt.setText(String.format(Locale.getDefault(), "%te %tb %tY",  cal,  cal,  cal));	
    	// Records which button was clicked and opens DatePickerAct at the current from date. The
    	// result arrives in onActivityResult.
    	bt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Calendar myCal = Calendar.getInstance();
				myCal.setTimeInMillis(thatDateMs);

				pending_date_button_id = v.getId();

				// prepare new intent for creating a date picker dialog
				Intent datePickerIntent = new Intent(getApplicationContext(), DatePickerAct.class);
				// svi names the button that asked. The y, m and d extras preset the picker and use
				// the same keys that onActivityResult reads back.
				datePickerIntent.putExtra("svi", R.id.from_button);
				datePickerIntent.putExtra("y", myCal.get(Calendar.YEAR));
				datePickerIntent.putExtra("m", myCal.get(Calendar.MONTH));
				datePickerIntent.putExtra("d", myCal.get(Calendar.DAY_OF_MONTH));
				// set target for starting activity as result for this activity
				startActivityForResult (datePickerIntent, getApplicationContext().getResources().getInteger(R.integer.start_date_picker_activity));
			}
			
		});

		bt = (Button) findViewById(R.id.until_button);
    	// Restores the until bound saved by onActivityResult. The same Calendar is reused because
    	// setTimeInMillis replaces its whole state.
    	thisDateMs = UiHelper.loadTimestamp(getApplicationContext(), false);
		cal.setTimeInMillis(thisDateMs);
		bt.setText(String.format(Locale.getDefault(), "%te %tb %tY",  cal,  cal,  cal));	

    	bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Calendar myCal = Calendar.getInstance();
				myCal.setTimeInMillis(thisDateMs);

				pending_date_button_id = v.getId();
				
				// prepare new intent for creating a date picker dialog
				Intent datePickerIntent = new Intent(getApplicationContext(), DatePickerAct.class);
				datePickerIntent.putExtra("svi", R.id.until_button);
				datePickerIntent.putExtra("y", myCal.get(Calendar.YEAR));
				datePickerIntent.putExtra("m", myCal.get(Calendar.MONTH));
				datePickerIntent.putExtra("d", myCal.get(Calendar.DAY_OF_MONTH));
				// set target for starting activity as result for this activity
				startActivityForResult (datePickerIntent, getApplicationContext().getResources().getInteger(R.integer.start_date_picker_activity));

			} 
			
		});

    	// list type selection menu
    	bt = (Button) findViewById(2131297121);
    	// Opens the options popup that chooses the list mode. The chosen item comes back through
    	// menuCallback.
    	bt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				OptionsDialog.showOptionsPopup(activity, v, activity.getString(2131689647), menuCallback);

			}

    	});

		final TextView sel = (TextView) findViewById(R.id.tv_selected_recipients);
		sel.setText("0");

    	findViewById(R.id.bt_send_message).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// SMS capability is checked first and an empty selection second, each with its own
				// message dialog. Recipients are gathered only when both checks pass.
				if (PhoneActions.isSmsCapable( activity ) == false) {

					ThemeUtils.showProgressDialog(activity, activity.getString(R.string.no_mobile_message));
					 
					return;
					
				}
					
				if (selectedPeopleIds == null || selectedPeopleIds.size() == 0) {
					
					ThemeUtils.showProgressDialog(activity, activity.getString(R.string.no_person_selected));
					 
					return;
					
				}

				startSending();

			}

    	});    	
    	
    	ImageButton backButton = (ImageButton) findViewById(R.id.bt_button_back);
    	backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Closes the screen with RESULT_CANCELED and an empty Intent.
				setResult(RESULT_CANCELED, new Intent());
				finish();
				
			} 
			
		});    	
    	
    	matchParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // set layout params
		matchParams.setMargins(0,0,0,0); // set margins
		matchParams.gravity = Gravity.CENTER_VERTICAL;
    	
    	labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // set layout params
		labelParams.setMargins(0,0,0,0); // set margins
		labelParams.gravity = Gravity.CENTER_VERTICAL;
    	
	    // scale is 1, so row and button heights are exactly alarms_layout_mainrow_height.
	    float scale = 1.0F;
		buttonParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, (int) (getResources().getDimensionPixelSize(R.dimen.alarms_layout_mainrow_height)*scale));
        // set layout params
		buttonParams.setMargins(0, 0, getResources().getDimensionPixelSize(R.dimen.fab_margin), 0); // set margins
		buttonParams.gravity = Gravity.CENTER_VERTICAL;
    	
    	rowParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.MATCH_PARENT, (int) (getResources().getDimensionPixelSize(R.dimen.alarms_layout_mainrow_height)*scale));
        // set layout params
		rowParams.setMargins(0, 0, 0, 0); // set margins
		rowParams.gravity = Gravity.CENTER_VERTICAL;
    	
    	// 1 pixel wide, matching setWidth(1) on the spacer checkboxes in every row.
    	checkParams = new LinearLayout.LayoutParams (1, LinearLayout.LayoutParams.WRAP_CONTENT);
        // set layout params
		checkParams.setMargins(0, 0, 0, 0); // set margins
		checkParams.gravity = Gravity.CENTER_VERTICAL;
    	
    	iconParams = new LinearLayout.LayoutParams (
	        		getResources().getDimensionPixelSize(R.dimen.fab_margin_quarter),
	        		getResources().getDimensionPixelSize(R.dimen.fab_margin_third)
	        		);
        // set layout params
		iconParams.setMargins(getResources().getDimensionPixelSize(2131165346), 0, getResources().getDimensionPixelSize(2131165376)*2, 0); // set margins
		iconParams.gravity = Gravity.CENTER_VERTICAL;
    	
    	buttonContainerParams = new LinearLayout.LayoutParams(
    							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
    		        		);
    	buttonContainerParams.gravity = Gravity.CENTER_VERTICAL;
    	
    	// The left margin is 73% of the checkbox width, truncated to an int. Example: a width of
    	// 100 px gives 73 px.
    	buttonContainerParams.setMargins((int) (getResources().getDimensionPixelSize(R.dimen.alarm_layout_checkbox_width)*0.73F), 0, 0, 0); // set margins
		
        final CheckBox cb_sel_all = (CheckBox) activity.findViewById(R.id.checkBoxSelectAllRecipients);
        // Sets every row box to the select-all state with listeners off, except in the last row.
        // That box is first set to the opposite state while listeners are still off; listeners are
        // then switched on, and the box is set to the wanted state. This last change always fires
        // its listener, so the count is recomputed once, after all boxes already hold their new
        // state.
        cb_sel_all.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        		if (listenersEnabled == false) return;
        		
        		listenersEnabled = false;
                // childCount is read once and counts only rows whose posted runnables have already
                // run.
                int childCount = ((LinearLayout) findViewById(R.id.table)).getChildCount();
                for (int rowCount=0; rowCount < childCount; rowCount++ ) {
                	final LinearLayout row = (LinearLayout)((LinearLayout) findViewById(R.id.table)).getChildAt(rowCount);

                    for (int colCount=0; colCount < row.getChildCount(); colCount++ ) {
                    	if (row.getChildAt(colCount) instanceof ReservationCheckBox) {
                            // re-enable listeners before the last box so the count gets updated once
                            if (rowCount == childCount - 1) {
    	            			((ReservationCheckBox)row.getChildAt(colCount)).setChecked(!isChecked);
    	            			listenersEnabled = true;
                            }
                			((ReservationCheckBox)row.getChildAt(colCount)).setChecked(isChecked);
                		}                    
                    }
                	
                }
                
            }

        });
        
		// List one is the list shown on start.
		populateSmsList();
  
    }    

	  /**
	   * Labels the mode button with the current list's name and icon. Any mode outside one to
	   * three, such as the initial -1, gives empty text.
	   */
	  private void updateSendButton () {
		  String text;
		  int resId;

		  switch (lastSelectedTabId) {
		  case modeOne:
			  text = activity.getString(R.string.text_button_sending_single);
			  // Theme indexes above 4 use the light icon for lists one and three; list two has a
			  // single e-mail icon.
			  resId = ThemeUtils.getThemeIndex(activity) > 4 ? R.drawable.ic_action_sms_light : R.drawable.ic_action_sms;
			  break;
		  case modeTwo:
			  text = activity.getString(R.string.text_button_sending_emails);
			  resId = R.drawable.ic_action_email;
			  break;
		  case modeThree:
			  text = activity.getString(R.string.text_button_sending_dated);
			  resId = ThemeUtils.getThemeIndex(activity) > 4 ? R.drawable.ic_action_dated_light : R.drawable.ic_action_dated;
			  break;
		  default:
			  text = "";
			  resId = -1;
			  break;
		  }

		  ((Button)findViewById(2131297121)).setText(text);
		  ((Button)findViewById(2131297121)).setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0);
	  }

	  /**
	   * Receives the popup choice in message.arg1 as a view id and rebuilds the matching list.
	   * Every branch returns true, including an unknown id, which changes nothing.
	   */
	  Handler.Callback menuCallback = new Handler.Callback() {

		  @Override
		  public boolean handleMessage(Message message) {

			  switch (message.arg1) {
			  case R.id.btnTxt:
				  lastSelectedTabId = modeThree;
				  populateDatedList();
				  return true;

			  case R.id.btnDel:
				  lastSelectedTabId = modeTwo;
				  populateEmailList();
				  return true;

			  case R.id.btnEdit:
				  lastSelectedTabId = modeOne;
				  populateSmsList();
				  return true;

			  default:
				  return true;
			  }
		  }
	  };
  
}
