/*
 * Builds the scrollable multi-day schedule: one header button and one content column per
 * configured day, with each column filled with appointment buttons read from the database.
 * Appointments that overlap in time are placed side by side in sub-columns, and the parts of a day
 * outside the working hours are shaded. buildWeekView drives the whole build: it clears both
 * layouts, then for each day creates the header button and column, calls addAppointments to fill
 * the column, and adds separator lines. Views that are already on screen are changed through
 * Runnables posted to mainHandler; new sub-columns are filled directly and then posted for
 * attachment, and those posts run in the order they were made. The static appointmentCount is
 * reset per build and numbers the buttons, and loadDayEntries separately computes the row and
 * sub-column of each entry as DayEntry objects.
 */
package gmin.app.reservations.hr2.free;

import app.data.ConfigStore;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.AlarmDefaults;
import app.data.PanelAnimator;
import app.data.PendingRecord;
import app.data.RecordTable2;
import app.data.RecordLoader;
import app.data.ServantDao;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.shape.DayLinearLayout;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import ui.DayEntry;

/** Builds the multi-day schedule view. */
public abstract class ScheduleViewBuilder {

  /**
   * Passed to every ServantSlotButton built in addAppointments; no method here assigns it, so it
   * keeps the value 1.0.
   */
  static float displayScale = (float)1.0;
  
 /**
  * Shared counter reset to 0 by buildWeekView before the first day and incremented once per
  * appointment button, so content descriptions such as dayApptBtn0, dayApptBtn1 stay unique across
  * all days of one build.
  */
 static int appointmentCount;
 
 /** Adds a thin vertical line to each of the two given layouts. */
 private static void addSeparatorLines (final Activity parentActivity, Handler mainHandler, final LinearLayout colLeft, final LinearLayout colRight) {
	    // A single params object serves both lines: full parent height and a width of the
	    // daylinewidth dimension, so the line in the content row and the line in the header row
	    // get the same width.
	    final LinearLayout.LayoutParams lineV1 = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    lineV1.height = LinearLayout.LayoutParams.MATCH_PARENT;
	    lineV1.width = parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth);
	    //	define margins
	    lineV1.rightMargin = (int) 0;
	    lineV1.leftMargin = (int) 0;
	    //	define left line
	    final View linev1 = new View(parentActivity);
	   	// The line added to colLeft (the day columns in buildWeekView) is drawn in the theme's
	   	// appointment text color.
	   	linev1.setBackgroundColor(ThemeUtils.getThemeColor(parentActivity, R.attr.appointmentTextColor));
	    //	define right line (fully transparent green)
	    final View linev2 = new View(parentActivity);
	   	// Alpha byte 00 makes this line fully transparent, but it still takes up the same width in
	   	// colRight (the header row), which keeps header buttons aligned with their columns.
	   	linev2.setBackgroundColor(0x0000FF00);
	    // Posted so that the additions run after the removeAllViews Runnable that buildWeekView
	    // posts first, and between the posted additions of consecutive days.
	    mainHandler.post(new Runnable() {
			public void run() {
				colLeft.addView(linev1, lineV1);
				colRight.addView(linev2, lineV1);
			}
		});
  } 	
 
 /** Draws horizontal time slot lines in a day column when the time bar preference is enabled. */
 private static void addTimeSlotLines (final Activity parentActivity, Handler mainHandler, SharedPreferences prefs, final RelativeLayout column, final int columnWidth, final int timeStartHour, final int timeIncrement, final int totalCount, final int colmarg) {
     // The preference defaults to true, so lines are drawn unless the user turned them off.
     if ( ! prefs.getBoolean(parentActivity.getString(R.string.keyTimeBar), true)) { 
    	 // no time slot line separators wanted by user, so just quit
    	 return;
     }
	 final float scale  = prefs.getFloat(parentActivity.getString(R.string.keyScaleFactor), (float)1.0);
	 int rowPctHeight = parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheight);
	 // Row height is the row dimension divided by the user scale factor, e.g. 48 px at scale 1.5
	 // gives 32 px; it must match the rowHeight used for placing buttons or lines and appointments
	 // drift apart.
	 int rowHeight = (int)((float)rowPctHeight/scale); 			
	
	 // a line is drawn every hourCount rows
	 int hourCount = 1;
	 // Number of rows between lines: 6 for 5 or 10 minute increments, 4 for 15, 3 for 20, 2 for
	 // 30; any other increment keeps 1, a line on every row.
	 if(timeIncrement==5 || timeIncrement==10 )
	 {	hourCount = 6; }
     else if(timeIncrement==15) 
	 {  hourCount = 4; }
     else if(timeIncrement==20) 
	 {  hourCount = 3; }
     else if(timeIncrement==30) 
	 {  hourCount = 2; }
	 // Row 0 is drawn without checking the countdown and then resets it to hourCount, so the +1
	 // never takes effect; with hourCount 2 lines land on rows 0, 2, 4 and so on.
	 int lineCountdown = hourCount + 1;
	 // totalCount rows are scanned; a row is skipped while the countdown is still above zero after
	 // being decremented.
	 for (int rr=0; rr<totalCount; rr++) {
	 	if (rr > 0) {
	 		lineCountdown --;
			if (lineCountdown > 0) continue;
	 	}
	 	RelativeLayout.LayoutParams lp111 = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The line sits at the top edge of row rr because RelativeLayout places children by top
		// margin.
		lp111.topMargin = (int) (rr*rowHeight);
		lp111.height = parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth);
	 	// Callers pass -1 for the empty-day sub-column, which leaves the MATCH_PARENT width; a
	 	// positive width also spans the sub-column's margin.
	 	if (columnWidth > 0) {
	 		lp111.width = (int) (columnWidth+colmarg);
	 	}
		// A TextView with a background serves as the line; resizeChildWidths skips TextView
		// children, so these lines keep the width set here.
		TextView ttext = new TextView(parentActivity);	
		ttext.setPadding(0, 0, 0, 0);
		ttext.setClickable(false);
		ttext.setBackgroundColor(ThemeUtils.getThemeColor(parentActivity, R.attr.appointmentTextColor));
		// Partly transparent so appointment buttons and shading beneath stay readable.
		ttext.setAlpha((float)0.75);
			//add tiny time slot lines
			column.addView(ttext, lp111);
	 	lineCountdown = hourCount;
	 }
  } 
 
 /** Shades the parts of a day column that lie outside the working hours.
  * On a day that is not a working day the whole column is shaded.
  */
 private static void addTimeBlockViews (final Activity parentActivity, Handler mainHandler, final RelativeLayout column, final boolean skip, final int physicianStartHour, final int physicianStartMin, final int physicianEndHour, final int physicianEndMin, final int timeStartHour, final int timeIncrement, final int rowHeight, final int totalCount, final int columnWidth, final int colmarg, final int colwidth, final HashMap<Integer, RelativeLayout> columns) {
	 // The scale is read from the preferences here instead of being passed in, so it must be
	 // stored under the same key that addAppointments reads.
	 final float scale  = parentActivity.getSharedPreferences(parentActivity.getPackageName(), Activity.MODE_PRIVATE).getFloat(parentActivity.getString(R.string.keyScaleFactor), (float)1.0); 
	 // Width of both shading views, the usertimeheight dimension divided by scale;
	 // resizeChildWidths later widens them in sub-columns that hold appointments.
	 int skipWidth = (int)(parentActivity.getResources().getDimensionPixelSize(R.dimen.usertimeheight)/scale);  
	 
	 // Both shaded areas use the theme's skip-day background color.
	 int bgColor =  ThemeUtils.getThemeColor(parentActivity, R.attr.daySkipBackground);

	 RelativeLayout.LayoutParams lp100b = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		 RelativeLayout.LayoutParams lp100c = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		 lp100b.leftMargin = (int)0;
		 lp100b.rightMargin = (int)0;
		 lp100c.width = skipWidth; 
		 lp100b.width = skipWidth;
		 // Working start time in minutes after midnight, e.g. 8:15 gives 495.
		 int   timemin = (int) ((physicianStartHour * 60) + physicianStartMin);
		 int   stime = (timeStartHour*60);
		 int	rows = 0;
		 int   scanTime = stime;
		 // Counts increments from the grid start until the working start is reached or passed, so
		 // a partial row counts as shaded: grid start 7:00 (420), increment 30, start 8:15 (495)
		 // steps 450, 480, 510 and gives 3 rows.
		 while (scanTime < timemin) { scanTime += timeIncrement; rows++; }
		 // area above the start of the working hours
		 lp100b.topMargin = 0;
		 lp100b.height = 0;
		 // When working hours start at or before the grid start, rows is 0 and the upper view is
		 // added with height 0.
		 if (rows > 0) {
			 lp100b.height  = (int) (rows*rowHeight);
			 // At any scale other than 1 the block is extended by one scaled line height so it
			 // meets the first line drawn below it.
			 if (scale != (float)1.0) {
				 lp100b.height  += (int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight)/scale);
			 }
		 }
		 // skip is true on a working day; on any other weekday the upper view is stretched over
		 // all totalCount rows and no lower view is added.
		 if (!skip) {
			 // not a working day: shade the whole column
			 lp100b.height = (int) (totalCount*rowHeight);
		 }
		 View daytextbot = new View(parentActivity);
		 daytextbot.setBackgroundColor(bgColor);
		 daytextbot.setPadding(0, 0, 0, 0);
		 column.addView(daytextbot, lp100b); 

	 // area below the end of the working hours
	 int   endtimemin = (int) ((timeStartHour + totalCount)*60);
	 timemin = (int) ((physicianEndHour * 60) + physicianEndMin);
	 // The lower block exists only on working days whose working end falls before that bound.
	 if (skip && timemin < endtimemin) {
		 rows = 0;
		 // stime still holds the grid start, because the first loop advanced scanTime; counting
		 // rounds up the same way, e.g. grid 7:00, increment 30 and end 17:00 give 20 rows.
		 while (stime < timemin) { 
			 stime += timeIncrement; rows++;  
		 } 
		// The lower block starts one scaled line below the last working row and fills the rest of
		// the column; a negative height is clamped to 0.
		lp100c.topMargin = (int) (rows*rowHeight)+ (int)(parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight)/scale);
		lp100c.bottomMargin = (int)0;
		lp100c.height = (totalCount*rowHeight - lp100c.topMargin);
		if (lp100c.height < 0) lp100c.height = 0;  
	 }
		// The same condition as above, so the view is only added once its params have been filled
		// in.
		if (skip && timemin < endtimemin) {
			View daytextbot2 = new View(parentActivity);
			daytextbot2.setBackgroundColor(bgColor);  
			daytextbot2.setPadding(0, 0, 0, 0);
	 		column.addView(daytextbot2, lp100c); 
		} 
  } 
 
 	/** Widens the spacer views of every sub-column that holds an appointment; the last sub-column gets a double margin. */  
 private static void resizeChildWidths(final Activity parentActivity, Handler mainHandler, final long wsResults, final boolean bHasResults, final int columnWidth, final int columnMargin, final int columnCount, final HashMap<Integer, RelativeLayout> columns) {
	 // Walks sub-columns by index 0..size-1, which matches how addAppointments assigns keys: each
	 // new key equals the current map size.
	 for (int cp=0; cp < columns.size(); cp++) {
		     	int yy = 0;
		     	// Looks for the first appointment button in this sub-column; a sub-column without
		     	// any button is left unchanged.
		     	while (yy < columns.get(cp).getChildCount()) {
		     		if (!(columns.get(cp).getChildAt(yy) instanceof ServantSlotButton)) {
		     			yy += 1;
		     			continue;
		     		}
				     // Once a button is found, every child that is not a button, TextView or
				     // ImageView is resized; in the shown code those are the shading Views from
				     // addTimeBlockViews.
				     for (int kp = 0;kp<columns.get(cp).getChildCount(); kp++) {
					     if (!(columns.get(cp).getChildAt(kp) instanceof ServantSlotButton)
				     			&& !(columns.get(cp).getChildAt(kp) instanceof TextView)
				     			&& !(columns.get(cp).getChildAt(kp) instanceof ImageView)
				     					)  {
				     		// The last sub-column also covers the right-hand margin, e.g.
				     		// columnWidth 100 and margin 8 give 116 here and 108 in the others.
				     		if (cp == columns.size()-1) {
					     		columns.get(cp).getChildAt(kp).getLayoutParams().width = 
					     		columnMargin*2 + columnWidth; 
				     		} else {
								columns.get(cp).getChildAt(kp).getLayoutParams().width = 
				     			columnWidth + columnMargin; 
				     		}
						}
				     }
				     // Leaves the search loop after the first resize pass, so each sub-column is
				     // resized at most once.
				     break;
		     	}
	 }
 }

/** Restores the default style of all hour buttons. */
private static void resetDayButtonStyles(final Activity parentActivity) {

	// Runs from the ACTION_UP touch handler; it undoes the highlight made by selectDayButton on
	// every Button child of the hour button layout.
	LinearLayout parentLayout = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutRight2);
    for (int zz = 0; zz < parentLayout.getChildCount(); zz += 1) {
     	if (parentLayout.getChildAt(zz) instanceof Button) { 
     		((ui.HourButton) parentLayout.getChildAt(zz)).setBackgroundResource(R.drawable.cornerlayout2);
     		((ui.HourButton) parentLayout.getChildAt(zz)).setTextColor(ThemeUtils.getThemeColor(parentActivity, R.attr.dateButtonTextColor));
     		((ui.HourButton) parentLayout.getChildAt(zz)).selected = false; 
     	    ((ui.HourButton) parentLayout.getChildAt(zz)).setTypeface(null, Typeface.NORMAL);
  		    ((ui.HourButton) parentLayout.getChildAt(zz)).setTextScaleX((float)1);
     	}
     } 
}
	 	/** Reads the configured number of days to show. */
 public static int getIntSetting(Activity parentActivity,   ConfigStore configDB) {
    // Integer.parseInt throws NumberFormatException for a null or non-numeric value, and the
    // exception reaches the caller.
    int days = Integer.parseInt(configDB.getValue( parentActivity.getString(R.string.configId) ) );
	
		return days;
 }
 
	/** Joins the first and last names of the contacts whose ids are listed in the given string. */
	private static String joinContactNames (Activity parentActivity, BackupDatabaseHelper mainDB,String sInfoIDs) {
 		// The id string is split into contact ids by RecordLoader.parseIds; an empty list yields
 		// the empty string.
 		ArrayList<Long> listContactIDs = RecordLoader.parseIds (sInfoIDs);
 		String s = "";
 		if (listContactIDs.size()>0) {
 			for (Long longId : listContactIDs) {
 				// get contact record for id
 				   ContentValues cr = EventQuery.loadPartialRow(longId,parentActivity, mainDB);
 				 				   
 				   // Ids whose row cannot be loaded are skipped without adding a separator.
 				   if (cr==null) continue;
 				   // Names of several contacts are joined with ", ", e.g. two contacts give "Ann
 				   // Lee, Bob".
 				   if (s.length() > 0) {
 					  s += ", ";
 				   }
 					// The first name is followed by a space only when a last name follows, so a
 					// contact with only one name gets no stray space.
 					if (cr.getAsString(parentActivity.getString(R.string.colFirstName)).length() > 0 ) {
 						s += cr.getAsString(parentActivity.getString(R.string.colFirstName));
 						if (cr.getAsString(parentActivity.getString(R.string.colLastName)).length() > 0 ) {
 	 						s += " ";
 						}   
 					}
 					if (cr.getAsString(parentActivity.getString(R.string.colLastName)).length() > 0 ) {
 							s += cr.getAsString(parentActivity.getString(R.string.colLastName));
 					}  
 			}
 		}
 		// An empty result makes callers fall back to another label, because they only replace
 		// their text when this string is non-empty.
 		return s;
 	}
 	 /** Returns the date of the selected day column, or of the column at index 1 when none is selected. */
    public static Calendar getSelectedDate(Activity parentActivity) {
    	
		// Day columns in this layout alternate with separator lines, which buildWeekView adds
		// first, so child 1 is the first day column.
		LinearLayout contentDays = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutRight);	
	 
		Calendar dNewTime = Calendar.getInstance();
		// Hour is set to 1 while minute and second keep the current time's values.
		dNewTime.set(Calendar.HOUR_OF_DAY, 1);
		 
		for (int nI=0; nI < contentDays.getChildCount(); nI += 1) {
	            
	            if (contentDays.getChildAt(nI) instanceof DayLinearLayout) {
	            	
	            // The first day column's date is taken as the default; a selected column found
	            // later overwrites it.
	            if (nI == 1 && (contentDays.getChildAt(nI) instanceof DayLinearLayout) ) {
	                 		// The three DayLinearLayout fields are read as year, Calendar month
	                 		// (zero-based) and day of month.
	                 		dNewTime.set(Calendar.YEAR,  ((DayLinearLayout) contentDays.getChildAt(nI)).dayNumber); 
	            	          dNewTime.set(Calendar.MONTH, ((DayLinearLayout) contentDays.getChildAt(nI)).columnNumber); 
	            	          dNewTime.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) contentDays.getChildAt(nI)).slotNumber); 
	            	}
	            	
	            	if ( ((DayLinearLayout) contentDays.getChildAt(nI)).isSelected()) {
	            		
	            		dNewTime.set(Calendar.YEAR,  ((DayLinearLayout) contentDays.getChildAt(nI)).dayNumber); 
	            		 dNewTime.set(Calendar.MONTH, ((DayLinearLayout) contentDays.getChildAt(nI)).columnNumber); 
	            		 dNewTime.set(Calendar.DAY_OF_MONTH, ((DayLinearLayout) contentDays.getChildAt(nI)).slotNumber); 
	            		 // Setting the index past the end stops at the first selected column.
	            		 nI = contentDays.getChildCount();
	            	}
	            } 
            }
		    
		    return dNewTime;
		    
     }
 /** Highlights the hour button at the touched position and selects the touched day column. */
private static void selectDayButton(final Activity parentActivity, DayLinearLayout dayView, float dp) {
	
  // Any visible panel is hidden before the highlight changes.
  new PanelAnimator().hideIfVisible(parentActivity);
	
  SharedPreferences prefs = parentActivity.getSharedPreferences(parentActivity.getPackageName(), Activity.MODE_PRIVATE);
  final float scale  = prefs.getFloat(parentActivity.getString(R.string.keyScaleFactor), (float)1.0); 
	LinearLayout parentLayout = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutRight2);
	int rowPctHeight = parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheight);
	// Same scaled row height as the one used for the lines and buttons, so the touched y maps onto
	// the same rows.
	int rowHeight = (int)((float)rowPctHeight/scale); 			
	// Row index of the touch: with the time bar on, half a row is added first so it rounds to the
	// nearest line, e.g. rowHeight 40 and y 65 give (65+20)/40 = 2, without the bar 65/40 = 1.
	int pos = (int) ((prefs.getBoolean(parentActivity.getString(R.string.keyTimeBar), true) ? (int) (dp + rowHeight/2) 
			: dp) / rowHeight);
	for (int zz = 0; zz < parentLayout.getChildCount(); zz += 1) {
     	if (parentLayout.getChildAt(zz) instanceof ui.HourButton) { 
     		View btn = (ui.HourButton) parentLayout.getChildAt(zz);
     		// The row index is compared with the child index, so the hour buttons must sit in this
     		// layout in row order starting at index 0.
     		if (zz != pos) { 
     			// reset the other buttons
         		btn.setBackgroundResource(R.drawable.cornerlayout2);
         		((ui.HourButton) parentLayout.getChildAt(zz)).setTextColor(ThemeUtils.getThemeColor(parentActivity, R.attr.dateButtonTextColor));
         		((ui.HourButton) parentLayout.getChildAt(zz)).selected = false;
         	    ((ui.HourButton) parentLayout.getChildAt(zz)).setTypeface(null, Typeface.NORMAL);
      		    ((ui.HourButton) parentLayout.getChildAt(zz)).setTextScaleX((float)1);
     		} else {  
     			// touched button
          		btn.setBackgroundResource(R.drawable.cornerlayout4);
          		((ui.HourButton) parentLayout.getChildAt(zz)).setTextColor(ThemeUtils.getThemeColor(parentActivity, R.attr.dateButtonSelectedTextColor));
          		((ui.HourButton) parentLayout.getChildAt(zz)).selected = true;
          	    ((ui.HourButton) parentLayout.getChildAt(zz)).setTypeface(null, Typeface.BOLD);
          	    ((ui.HourButton) parentLayout.getChildAt(zz)).setTextScaleX((float)0.942);
     		} 
     	}
    }	
	LinearLayout linearLayoutLeft = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutLeft);
	LinearLayout contentDays = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutRight) ;
	// All day columns are cleared before the touched one is selected, so exactly that column ends
	// up selected.
	for (int nI=0; nI < contentDays.getChildCount(); nI += 1) {
                 if (contentDays.getChildAt(nI) instanceof DayLinearLayout	) {
                 ((DayLinearLayout) contentDays.getChildAt(nI)).resetSelection();
                 }
	}
	dayView.select();
}
	/** Fills a day column with its appointments, arranged in sub-columns; returns the number of sub-columns used. */
	public static int addAppointments(final Activity parentActivity, BackupDatabaseHelper mainDB, ConfigStore configStore, Handler mainHandler, final HashMap<Long,Integer> servantColors,
			final HashMap<Long,String> servantLabels, ArrayList<ContentValues> entries, final DayLinearLayout column, 
			int year, int month, int day,
			int weekday, final int calendarMultipleSelection, final int totalCount
			) {
	 
		// The same private preference store that the other methods read the scale and time bar
		// settings from.
		SharedPreferences prefs = parentActivity.getSharedPreferences(parentActivity.getPackageName(), Activity.MODE_PRIVATE);
		// Boxed 0 used as the first sub-column key and as the starting end time in heights.
		Integer zero = 0;
		
		final float scale  = prefs.getFloat(parentActivity.getString(R.string.keyScaleFactor), (float)1.0); 
		final LinearLayout.LayoutParams colLayout = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT); 
		// Returns before anything is posted, so the column is left as it is and the caller applies
		// its fixed empty-day width.
		if (entries == null || entries.size() == 0)   {       		
		 		return 0; 
		 	}  
		
		boolean skip = false;  	// true when this weekday is a working day
		int physicianStartHour = 0;      int physicianStartMin =0;
		int physicianEndHour = 0;    	int physicianEndMin=0;
		// entries holds one row per weekday; the first row for this weekday gives the working flag
		// and working hours, and a weekday without a row leaves skip false, which shades the whole
		// column.
		for (ContentValues account : entries) {
			
			if (weekday != account.getAsInteger(parentActivity.getString(R.string.colDayNumber)).intValue()) continue;
			    skip  =  1 == account.getAsInteger(parentActivity.getString(R.string.colWorkDay)).intValue();
		        // Start and end hour and minute of the working hours, read by resource string
		        // keys; getAsInteger returns null for a missing key, and unboxing that null
		        // throws.
		        physicianStartHour	   =  account.getAsInteger(parentActivity.getString(2131689799));
		        physicianStartMin	   =  account.getAsInteger(parentActivity.getString(2131689800));
		        physicianEndHour	   =  account.getAsInteger(parentActivity.getString(2131689801));
		        physicianEndMin   	   =  account.getAsInteger(parentActivity.getString(2131689802));
		       
			break;
		}
       
        int rowPctHeight = parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheight);
        // Scaled row height shared by button placement, lines and shading so they line up.
        final int rowHeight = (int)((float)rowPctHeight/scale); 
		final int columnMargin = (int)(parentActivity.getResources().getDimensionPixelSize(2131165302)/scale);
		
		// columns maps sub-column index to its layout; heights maps the same index to the end
		// minute of the last appointment placed there.
		final HashMap<Integer, RelativeLayout> columns = new HashMap<Integer, RelativeLayout>(); 
		final HashMap<Integer, Integer> heights = new HashMap<Integer, Integer>(); 
		
        // Posted clearing of the day column; it runs before the Runnables posted later in this
        // method that attach the sub-columns.
        mainHandler.post(new Runnable() {     public void run()
                    {  column.removeAllViews();  }     });
		
		// Width of one appointment button, a dimension divided by scale.
		final int columnWidth =  (int)((float)(parentActivity.getResources().getDimensionPixelSize(2131165289)/scale));
		// Minutes per row; a missing or unparsable config value silently keeps 30.
		int timeIncrement = 30; //get current time increment
	    try {
            timeIncrement =  Integer.parseInt(configStore.getValue(parentActivity.getString(R.string.configRowheight)));
	    } catch (Exception ex)  {		  }
        // Grid start hour, shared with HourGridBuilder so columns and hour buttons begin at the
        // same time.
        int timeStartHour = HourGridBuilder.getStartHour(  ); 
		String rowTableName = parentActivity.getString(R.string.nameRecordTable2);  
		String[] rowColumns = new String[] { "_id", parentActivity.getString(2131689864),
				parentActivity.getString(2131689851), 
				parentActivity.getString(2131689844), 
				parentActivity.getString(2131689849), 
				parentActivity.getString(2131689850), 
				parentActivity.getString(2131689846),
				 parentActivity.getString(2131689847),
				 parentActivity.getString(2131689848), 
				 parentActivity.getString(2131689845),
				 parentActivity.getString(2131689863),
				 parentActivity.getString(2131689861), 
				 parentActivity.getString(2131689862), 
				 parentActivity.getString(2131689839),
				 parentActivity.getString(2131689874),
				 parentActivity.getString(2131689853) 
				}; 
		// Selects this day's rows whose first filter column equals the userId resource integer;
		// the four ? are bound in order to the user id, year, month and day.
		String rowSelectionID = parentActivity.getString(2131689861)+" = ?  "
				+ "AND "+parentActivity.getString(2131689864)+" = ?  "
				+ "AND "+parentActivity.getString(2131689851)+" = ?  "
				+ "AND "+parentActivity.getString(2131689844)+" = ?";
        // Sorted by start hour and minute ascending; among rows starting together, the two columns
        // that are passed to minutesBetween after the start are combined as value*100+minute and
        // sorted descending, so 1045 comes before 930.
        String idOrder = parentActivity.getString(2131689849)+" ASC, "
				+parentActivity.getString(2131689850)
				+" ASC, ("
				+parentActivity.getString(2131689846)+"*100"+"+"+parentActivity.getString(2131689847)
				+") DESC";
        String[] rowSelectArgs = new String[] { 
				String.valueOf(parentActivity.getResources().getInteger(R.integer.userId)),
				 String.valueOf(year),
				 String.valueOf(month),
			 	String.valueOf(day) };   
			// The cursor is closed in both branches below, after the loop or when it has no first
			// row.
			Cursor cursor = mainDB.getReadableDatabase().query
					(rowTableName, rowColumns, rowSelectionID, rowSelectArgs, null, null, idOrder, null);
			int recordCount = 0;
	 
		//	add one button per appointment of this day
		if( cursor != null && cursor.moveToFirst() ) {
			do {
			    recordCount ++;   
			    // getColumnIndex returns -1 for a column not in the projection, so every column
			    // read here must appear in rowColumns.
			    long recid = cursor.getLong(cursor.getColumnIndex("_id"));
				int th = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689849)));
				int tm = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689850)));
				// Appointment length in minutes, computed by TimeFormat.minutesBetween from the
				// start and the two following columns.
				int duration = TimeFormat.minutesBetween(th, tm,
						cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689846))),
						cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689847))));
				long servantid = cursor.getLong(cursor.getColumnIndex(parentActivity.getString(2131689848)));
				int photoFlag = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689839)));
				int invoiceFlag = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689874)));
				
			    // The button keeps record id, start, duration and servant id; this is the type
			    // resizeChildWidths searches for.
			    final ServantSlotButton  newappointment = new  ServantSlotButton (parentActivity, recid, th, tm, 
			    		duration, servantid, displayScale);  
			    
			    newappointment.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);  
			    
			    ThemeUtils.applyTextStyle(parentActivity, newappointment, R.style.CsThemeTextMedium); 
			    newappointment.setTextColor(Color.WHITE); 
		          newappointment.setContentDescription(parentActivity.getString(R.string.typeApptBtn)) ;     
		          newappointment.setGravity(Gravity.CENTER);
		    	  newappointment.setOnClickListener(
		                  new View.OnClickListener() { 
		                      // A click opens the appointment details through the hosting
		                      // CsAppMl21Activity, so this builder only works with that activity.
		                      public void onClick(View v) { ((CsAppMl21Activity) parentActivity).showAppointmentDetails(v,false); 
		                      }
		                  });		    	  
		    	  newappointment.setOnLongClickListener(
		                  new View.OnLongClickListener() { 
		                      // Returning true consumes the long press, so the click listener does
		                      // not also fire.
		                      public boolean onLongClick(View v) { ((CsAppMl21Activity) parentActivity).showAppointmentSimpleMenuPopup(v);
		                      	return true;}           
		                  }
		                  );	
		        //decide what text to show on the button
		          int valueDefault = servantColors.get(servantid);
		    	  String sinfo = servantLabels.get(servantid);
		    	  // Chooses the label source: one setting uses the row's own text column and falls
		    	  // back to names from its contact ids, another uses contact names only; any other
		    	  // value keeps the servant label.
		    	  int valueid =  Integer.parseInt(configStore.getValue(
				    		 		parentActivity.getString(R.string.configShowcaller)
						    		));  
		    	  
		    	  if (valueid==parentActivity.getResources().getInteger(2131361811)) { 
		    	   	  // getString may return null for a NULL column; that is handled just below.
		    	   	  String contactInfo = cursor.getString(cursor.getColumnIndex(parentActivity.getString(2131689862)));
		    		  // getString may return null for a NULL column, which is treated like an empty value.
		    		  if(contactInfo == null || contactInfo.length()==0) {
		    			  contactInfo = joinContactNames(parentActivity, mainDB,cursor.getString(cursor.getColumnIndex(parentActivity.getString(2131689853))));
		    		  }
		    		  if (contactInfo.length()!=0) {
      		  	        sinfo = contactInfo; 
		    		  }
		     	  } else 	if (valueid==parentActivity.getResources().getInteger(2131361810)) { 
		    	   	  String contactInfo = joinContactNames(parentActivity, mainDB,cursor.getString(cursor.getColumnIndex(parentActivity.getString(2131689853))));
		    		  if (contactInfo.length()!=0) {
      		  	        sinfo = contactInfo; 
		    		  }
		     	  }  
		       // Guards against a servant without a label.
		       if (null==sinfo) sinfo ="";
		       
		       newappointment.setBackgroundResource(valueDefault);
		       // Overrides the description set earlier with a numbered one from the shared
		       // counter.
		       newappointment.setContentDescription("dayApptBtn"  +appointmentCount++);
				
				float units =  timeIncrement;
				// Rows covered by the appointment: 45 minutes at 30 minutes per row give span 1.5.
				float span = duration * 1.0f / units;
				// Height scales the unscaled row dimension by span and scale, then subtracts one
				// line height so the row line stays visible: 48 px, span 1.5, scale 1 and a 2 px
				// line give 70 px.
				int buttonHeight = (int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheight) * span / scale) - parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight);
				RelativeLayout.LayoutParams appointmentParams2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				appointmentParams2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
				int startMinutes = (int) (th*60+tm);
				newappointment.setEllipsize(TextUtils.TruncateAt.END);
			// Short appointments show one line; longer ones allow (int)span lines, e.g. span 1.5
			// allows 1 and span 2 allows 2.
			if (span <= (float)1)  
            {
				newappointment.setSingleLine();
			} else {
				newappointment.setMaxLines((int)span);
			}
				int dayStartMinutes = timeStartHour*60;
				int previousMinutes = dayStartMinutes;
				while (previousMinutes < startMinutes) {
					previousMinutes += timeIncrement;
				}
				int endMinutes = startMinutes + duration;
				
				// first sub-column whose last appointment ends before this one starts
				int counter;
				// Greedy packing over rows sorted by start: the first sub-column whose last
				// appointment ends at or before this start is reused. Example: A 9:00-10:00 goes
				// to 0; B 9:30 finds 0 busy (600 > 570) and goes to 1; C 10:00 reuses 0 because
				// 600 is not greater than 600.
				for (counter = 0; counter < columns.size() && heights.get(counter) > startMinutes; counter ++) { }
			    
			    // When every sub-column is busy, counter equals the map size, so new keys stay
			    // contiguous from 0.
			    if (!columns.containsKey(counter)) {
			    	// Lines and shading are added before any button, so they are drawn beneath the
			    	// buttons in this RelativeLayout.
			    	RelativeLayout allDayButtons = new RelativeLayout(parentActivity);
			    	allDayButtons.setContentDescription("daySubCol"  +counter);
			    	// Height covers totalCount rows, the same range the shading and the hidden
			    	// button use.
			    	allDayButtons.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, totalCount * rowHeight)); 
				    // The number of lines comes from HourGridBuilder.getTotalCount(), while the
				    // sub-column height uses this method's totalCount.
				    addTimeSlotLines (parentActivity, mainHandler, prefs, allDayButtons, columnWidth, timeStartHour,  timeIncrement, HourGridBuilder.getTotalCount(), columnMargin);
				    addTimeBlockViews (parentActivity, mainHandler, allDayButtons, skip, physicianStartHour, physicianStartMin, physicianEndHour, physicianEndMin, timeStartHour, timeIncrement, rowHeight, totalCount, columnWidth, columnMargin, 0, columns);
				   	columns.put(counter, allDayButtons);
				   	heights.put(counter, zero);
			    }
			    RelativeLayout subColumn = columns.get(counter);
				
				// Top offset in rows from the grid start plus one line height, e.g. start 9:30
				// (570), grid 420 and increment 30 give 5*rowHeight + line; a start before the
				// grid start gives a negative margin.
				appointmentParams2.topMargin = (int) (rowHeight * ((startMinutes * 1.0f - dayStartMinutes) / units))
						+ parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight);
				// Every button is inset by one margin from its sub-column's left edge, and
				// resizeChildWidths sizes the shading to match.
				appointmentParams2.leftMargin = columnMargin;
				appointmentParams2.width = columnWidth;    
				appointmentParams2.height = buttonHeight;
				
				float textSize = newappointment.getTextSize();
				// Text is shrunk by the same scale factor as the layout.
				newappointment.setTextSize(TypedValue.COMPLEX_UNIT_PX, (int) (textSize / scale));
				if (span < (float)1) {
					// For spans under one row, the text size follows the button height, e.g. span
					// 0.5 and height 22 give 0.8*22 = 17.6 px.
					newappointment.setTextSize(TypedValue.COMPLEX_UNIT_PX, ((float)1 - 0.4f * span) * buttonHeight);
				}
		 		int leftspace = parentActivity.getResources().getDimensionPixelSize(R.dimen.rightspacer);
		 		int rightspace = parentActivity.getResources().getDimensionPixelSize(R.dimen.rightspacer);
				// A negative top padding lifts the text in short buttons, e.g. span 0.5 and height
				// 22 give -(0.5*0.2*22) = -2.
				int yUp = span < (float)1 ? (int) (((float)1 - span) * 0.2f * buttonHeight) * -1 : 0;
				// A flag value of -1 means no icon; any other value draws the matching icon and
				// widens the left padding so the text clears it.
				if (photoFlag > -1 || invoiceFlag > -1) {
					// leave room for the icons
					leftspace = (int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.fixedstarwidth) / scale
							+ parentActivity.getResources().getDimensionPixelSize(2131165299));
				}
				newappointment.setPadding(leftspace, yUp, rightspace, 0);
				newappointment.setText(sinfo);   
				subColumn.addView(newappointment,  appointmentParams2); 
				// Records the new end minute, which is the value later rows test in the packing
				// loop.
				heights.put(counter, endMinutes);
				
				// The first icon is placed at the button's top-left corner and added after the
				// button, so it is drawn on top of it.
				if (photoFlag > -1 ) {
				      RelativeLayout.LayoutParams appointmentParams2b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					  appointmentParams2b.topMargin = appointmentParams2.topMargin;
					  // Above scale 1 the icon is raised by 1.10*scale line heights, and its
					  // margin and width are then divided by scale.
					  if(scale>(float)1.0) appointmentParams2b.topMargin = appointmentParams2b.topMargin - (int)(((float)1.10 * scale ) *parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight));  
					  appointmentParams2b.leftMargin = appointmentParams2.leftMargin+parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight);
					  if(scale>(float)1.0) {  appointmentParams2b.leftMargin += parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight); }
					  int starWidth = parentActivity.getResources().getDimensionPixelSize(R.dimen.fixedstarwidth);
					  appointmentParams2b.leftMargin =  (int) (appointmentParams2b.leftMargin/scale);
					  appointmentParams2b.width =  (int) (starWidth/scale);
					  
				      ImageView starImage1 = new ImageView(parentActivity);
					  starImage1.setImageResource(2131230829);
					  subColumn.addView(starImage1, appointmentParams2b);  
				}
				
				// The second icon uses the same scheme but starts lower by a scaled dimension and
				// further right at 1.4 times the button margin.
				if (invoiceFlag > -1 ) {
				      RelativeLayout.LayoutParams appointmentParams2b = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					  appointmentParams2b.topMargin = appointmentParams2.topMargin+(int) (parentActivity.getResources().getDimensionPixelSize(2131165442)/scale);
					   if(scale>(float)1.0) appointmentParams2b.topMargin = appointmentParams2b.topMargin - (int)(((float)1.10 * scale ) *parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight));  
					   appointmentParams2b.leftMargin = (int) ( appointmentParams2.leftMargin * 1.4 + parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight) );
					   if(scale>(float)1.0) {  appointmentParams2b.leftMargin += parentActivity.getResources().getDimensionPixelSize(R.dimen.daylineheight); }
					  int starWidth = parentActivity.getResources().getDimensionPixelSize(2131165441);
					  appointmentParams2b.leftMargin =  (int) (appointmentParams2b.leftMargin/scale);
					  appointmentParams2b.width =  (int) (starWidth/scale);
					  
				      ImageView starImage2 = new ImageView(parentActivity);
					  starImage2.setImageResource(2131230828);
					  subColumn.addView(starImage2, appointmentParams2b);  
				}
				
			} while (cursor.moveToNext());
			cursor.close();
			// Each sub-column is attached in its own post; counter33 is a final copy of the loop
			// index for the Runnable, and the last sub-column loses its padding.
			for (int int1 = 0; int1 < columns.size(); int1++) {
			    final int counter33 = int1;
			    mainHandler.post(new Runnable() {     public void run()
		                    {
			    				if (counter33 == columns.size() - 1) {
			    					columns.get(counter33).setPadding(0, 0, 0, 0);
			    				}
			    				column.addView(columns.get(counter33), colLayout); }     });
		    } 
		} else if (cursor != null) {
			cursor.close();
		}
		 
		int totalWidth = 0;
		// no appointments: add one empty sub-column

		if (columns.size()==0) {    
			
			RelativeLayout subcolumn = new RelativeLayout(parentActivity);
			subcolumn.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, totalCount  *    rowHeight));
    	    columns.put(zero, subcolumn);
    	    // -1 as columnWidth keeps the lines at full width in this empty sub-column.
    	    addTimeSlotLines (parentActivity, mainHandler, prefs, subcolumn, (int)-1, timeStartHour,  timeIncrement, HourGridBuilder.getTotalCount(), columnMargin);
		    addTimeBlockViews (parentActivity, mainHandler, subcolumn, skip, physicianStartHour, physicianStartMin, physicianEndHour, physicianEndMin, timeStartHour, timeIncrement, rowHeight, totalCount, columnWidth, columnMargin, 0, columns);
    	    mainHandler.post(new Runnable() {     public void run() {
    	        column.addView(      columns.get( 0       )      );
    	      }
			});
			
			totalWidth = 0;
		}
		else
		{
			// Result is the number of sub-columns, used for the column width below.
			totalWidth = columns.size()  ;
		}
		// invisible one pixel high button below the last row
		final Button  butty = new Button( parentActivity);
		// The hidden button sits at the bottom edge of sub-column 0 (top margin totalCount rows,
		// height 1), which gives the column some content at its full height.
		butty.setId(9999);
	    butty.setBackgroundColor(Color.TRANSPARENT);
		butty.setText("");
				
        final RelativeLayout.LayoutParams buttProp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, totalCount * rowHeight);
	    buttProp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
	    buttProp.topMargin = (int) ( rowHeight * totalCount  );
	    buttProp.height = 1;
            
	    // Widens the shading views of the sub-columns that hold buttons; this changes their layout
	    // params directly on the current thread.
	    resizeChildWidths(parentActivity, mainHandler, 0, true, columnWidth, columnMargin, 1, columns);
	    mainHandler.post(new Runnable() {     public void run()
		{    
			columns.get(0).addView(butty, buttProp);
		}});  
	    mainHandler.post(new Runnable() {     public void run()
		{    
			// Runs on the UI thread after the attach posts: the view with this id gets padding
			// 0.6*dimension/scale, and its height is divided by 0.75*scale above scale 1, e.g.
			// /1.5 at scale 2, the same rule buildWeekView applies to day buttons.
			int padding = (int) (parentActivity.getResources().getDimensionPixelSize(2131165303) * 0.6f / scale);
			parentActivity.findViewById(2131296692).setPadding(padding, padding, padding, padding);
			ViewGroup.LayoutParams layoutParams = parentActivity.findViewById(2131296692).getLayoutParams();
			if (scale > (float)1.0) {
				layoutParams.height = (int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheightBUTTON) / (scale * 0.75f));
			} else {
				layoutParams.height = parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheightBUTTON);
			}
		}});  
	    // A day with no rows returns 0 even though the empty sub-column was posted; buildWeekView
	    // then applies its fixed width.
	    if (recordCount == 0) {
	    	return 0;
	    }
	    // Width of n sub-columns plus n+1 margins, e.g. 2, 100 and 8 give 224; it is set before
	    // returning so buildWeekView's posted code can read it for the header button.
	    column.setLayoutParams(new ViewGroup.LayoutParams(totalWidth * columnWidth + (totalWidth + 1) * columnMargin, ViewGroup.LayoutParams.WRAP_CONTENT));
    return totalWidth;
	
  }
	
	/** Collects the day entries of the given date, assigning each to a time slot row and a sub-column.
	 * Returns null when the date has no records.
	 */
	public static ArrayList<DayEntry> loadDayEntries (Activity parentActivity, BackupDatabaseHelper mainDB, ConfigStore configStore,  
			int days, int todayYear, int todayMonth, int todayday, int numberOfDays) {
		ArrayList<DayEntry> dayEntries = new ArrayList<DayEntry>();
		// Summary rows that are matched to each record's servant further down.
		ArrayList<PendingRecord> pendingRecords = AlarmDefaults.loadSummaryRows(parentActivity, mainDB);
		// Unscaled row height, used only for the placeholder sub-column.
		int rowHeight = parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheight);
	    final HashMap<Integer, RelativeLayout> columns = new HashMap<Integer, RelativeLayout>(); 
	    
		// occupation of each time slot row
		DaySchedule slots[] = new DaySchedule[days];
        for (int gg = 0; gg<days; gg++)  {
        	slots[gg] = new DaySchedule();
        	slots[gg].startHour =  0;
            slots[gg].endHour = 0;
            slots[gg].count = 0;
            slots[gg].reservations = new ArrayList<Integer>();
        }
		// Minutes per row; a missing or unparsable value keeps 30.
		int timeIncrement = 30; //get current time increment
	    try {
            timeIncrement =  Integer.parseInt(configStore.getValue(parentActivity.getString(R.string.configRowheight)));
	    } catch (Exception ex)  {		  }
        int timeStartHour = HourGridBuilder.getStartHour(  ); 
	   
		String rowTableName = parentActivity.getString(R.string.nameRecordTable2);
		String[] rowColumns = new String[] { "_id", parentActivity.getString(2131689864),
				parentActivity.getString(2131689851), 
				parentActivity.getString(2131689844),
				parentActivity.getString(2131689849), 
				parentActivity.getString(2131689850), 
				parentActivity.getString(2131689846),
				 parentActivity.getString(2131689847),
				 parentActivity.getString(2131689848), 
				 parentActivity.getString(2131689845),
				 parentActivity.getString(2131689863),
				 parentActivity.getString(2131689861),
				 parentActivity.getString(2131689862), 
				 parentActivity.getString(2131689852),
				 parentActivity.getString(2131689853)
				}; 
		// Rows for the given date whose first filter column differs from the anyServant resource
		// integer, in the same order as addAppointments.
		String rowSelectionID = parentActivity.getString(2131689861)+" <> ? AND "
				+parentActivity.getString(2131689864)+" = ? AND "
				+ parentActivity.getString(2131689851)+" = ? AND "
				+ parentActivity.getString(2131689844)+" = ?";
        String idOrder = parentActivity.getString(2131689849)+" ASC, "
				+parentActivity.getString(2131689850)
				+" ASC, ("
				+parentActivity.getString(2131689846)+"*100"+"+"+parentActivity.getString(2131689847)
				+") DESC";
        String[] rowSelectArgs = new String[] { String.valueOf(parentActivity.getResources().getInteger(R.integer.anyServant)),
				 String.valueOf(todayYear),
				 String.valueOf(todayMonth),
			 	String.valueOf(todayday) };
			Cursor cursor = mainDB.getReadableDatabase().query
					(rowTableName, rowColumns, rowSelectionID, rowSelectArgs, null, null, idOrder, null);
			int recordCount = 0;
		if( cursor != null && cursor.moveToFirst() ) {
			do {
			    recordCount ++;
				int yrnum = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689864)));
				int monthnum = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689851)));
				int daynum = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689844)));
				int th = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689849)));
				int tm = cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689850)));
				int duration = TimeFormat.minutesBetween(th, tm,
						cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689846))),
						cursor.getInt(cursor.getColumnIndex(parentActivity.getString(2131689847))));
				long servantid = cursor.getLong(cursor.getColumnIndex(parentActivity.getString(2131689848)));
			    
             // The servant's colTimeKind value travels into each DayEntry as its color.
             int colorDefault = ServantDao.loadServant(parentActivity, servantid).getAsInteger(parentActivity.getString(R.string.colTimeKind));
		          if (colorDefault != parentActivity.getResources().getInteger(2131361827) 			
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361828)  
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361829)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361830)  
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361831)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361832)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361833)  
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361834)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361835)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361821)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361822)   
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361823)
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361824)
		        		  && colorDefault != parentActivity.getResources().getInteger(2131361825)
		        	) {  parentActivity.getResources().getInteger(2131361826);  
		          }
				
			    // look up the pending record of this servant
				Iterator<PendingRecord> iter = pendingRecords.iterator();
				int partno = -1; String val = "";
				while (iter.hasNext()) {
		        	PendingRecord store = iter.next();
		        		if (store.getRowId() != servantid) continue;
		        		if (store.getValues().getAsInteger(parentActivity.getString(2131689865)).intValue() != 0) {
		        			val = store.getValues().getAsString(parentActivity.getString(2131689872))
		        					+ store.getValues().getAsString(parentActivity.getString(2131689869));
		        			partno = 999;
		        		}
		        		break;
		        	}
				 if( partno!= -1) {     
					   // choose name string from contact info preference
					   int valueid = Integer.parseInt(configStore.getValue(
				    		  parentActivity.getString(R.string.configShowcaller)
		    		));  
		    	  
					   String name2; 
					   if (valueid==parentActivity.getResources().getInteger(2131361811)) { 
		    		    	  name2 = cursor.getString (cursor.getColumnIndex(parentActivity.getString(2131689862) )); 
		    		        	if (name2 == null || name2.length()==0) {
		    		        		name2 = joinContactNames(parentActivity, mainDB,cursor.getString(cursor.getColumnIndex(parentActivity.getString(2131689853))));
		    		   	        }
		    		    	  if( name2.length()!=0) {  val =  name2;  }
		     	   }  else if (valueid==parentActivity.getResources().getInteger(2131361810)) { 
		    	    	   	  name2 = joinContactNames(parentActivity,mainDB, cursor.getString(cursor.getColumnIndex(parentActivity.getString(2131689853))));
		    		    	  if( name2.length()!=0) {  val   = name2;   }
		     	   }  
					if (val == null) {
						val = "";
					}
					// Labels longer than 12 characters become their first 10 plus "...", so a
					// 15-character name shows as 13 characters; exactly 12 stays whole.
					String shortVal = val.length() > 12 ? val.substring( 0,10)+"..." : val;
		            
				 	  // Rows taken, rounded up and at least 1: 45 minutes at 30 per row gives
				 	  // (45+29)/30 = 2, and 30 or less gives 1.
				 	  int numberOfSlotsTakenSub = duration > timeIncrement ? (duration+timeIncrement-1)/timeIncrement : 1;
			
					   int startMinutes = th*60+tm;
					   int previousMinutes = (timeStartHour * 60);
					   int rows = 0;
						// rows is the first row boundary at or after the start, counted from the
						// grid start; previousMinutes ends on that boundary.
						while (previousMinutes < startMinutes) {
							previousMinutes += timeIncrement;
							rows ++;
						}
						int endMinutes = startMinutes + duration;
						int slotOffset = 0;
						boolean fReservationFound = false;
						int counter = 0;
						// Walks whole rows from that boundary up to the end: 9:00 for 60 minutes
						// at 30 per row marks 2 rows, while 9:10 for 20 minutes marks none because
						// the 9:30 boundary is already past 9:30 end... past its 9:30 end minute
						// of 550, leaving counter 0.
						for (; previousMinutes < endMinutes; previousMinutes += timeIncrement) {
							int slot = rows + slotOffset;
							// Rows beyond the tracked range stop the marking for this record.
							if (slot >= slots.length) break;
							// The sub-column is chosen only in the first row and then reserved in
							// every later row. With reservations [0,1] and endHour 2 it takes a
							// new index 2 and sets endHour to 3; with reservations [1] it takes
							// the free index 0 and increments endHour.
							if (slotOffset == 0) {
								// first free sub-column in the starting row
								int maximumSubColumn = 0;
								while (true) {
									DaySchedule schedule = slots[slot];
									if (maximumSubColumn < schedule.endHour) {
										if (schedule.reservations.contains(maximumSubColumn)) {
											maximumSubColumn++;
											continue;
										}
										counter = maximumSubColumn;
										fReservationFound = true;
									}
									if (!fReservationFound) {
										counter = slots[slot].endHour;
									}
									break;
								}
							}
							// For later rows the choice from the first row is kept: without a gap
							// found, endHour becomes counter+1; with a gap, endHour is
							// incremented.
							if (!fReservationFound ) {
								slots[slot].endHour = counter + 1;
							} else {
								slots[slot].endHour ++;
							}
							slots[slot].reservations.add(counter);
							slots[slot].startHour++;
							slotOffset ++; 
						} 
					// One RelativeLayout per used sub-column index is kept in columns; these
					// layouts are not attached or returned.
					if (!columns.containsKey(counter)) { 
						RelativeLayout table = new RelativeLayout(parentActivity);
						table.setContentDescription("daySubCol"+counter);
						columns.put(new Integer(counter), table);
					}
					final RelativeLayout subcolumn = columns.get(counter);
					// The entry's time is the record's date at 00:00:01; only the fields set here
					// change, so milliseconds keep the value of the current time.
					Calendar cdate = Calendar.getInstance();
				    cdate.set(Calendar.YEAR, yrnum);
				    cdate.set(Calendar.MONTH, monthnum);
				    cdate.set(Calendar.DAY_OF_MONTH, daynum);
					cdate.set(Calendar.HOUR_OF_DAY, 0);
					cdate.set(Calendar.MINUTE, 0);
					cdate.set(Calendar.SECOND, 1);
				
				// Each entry carries time, label, sub-column, first row, color and number of rows.
				dayEntries.add ( new DayEntry( cdate.getTimeInMillis(), shortVal, counter, rows, colorDefault, numberOfSlotsTakenSub ) );
				}
			} while (cursor.moveToNext()); 
			
			cursor.close();
			} else if (cursor != null) {
				cursor.close();
			}
		
		if (columns.size() == 0) {
			RelativeLayout table = new RelativeLayout(parentActivity);
			table.setLayoutParams(new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, days  *    rowHeight));
    	    columns.put(0, table);
		}
		// null only when the query returned no rows; rows that were all filtered out give an empty
		// list.
		if (recordCount == 0) {
				return null;
		}
		return dayEntries;
	}
	
	/** Builds the day buttons and day columns for the configured number of days.
	* @param parentActivity The activity context
	* @param mainDB The existing database to use
	* @param configStore user configuration properties table
	* @param mainHandler The UI thread handler
	* @param todayyear year of the first day
	* @param todaymonth month of the first day
	* @param todayday day of month of the first day
	* @param timeIncrement number of rows of each day column
	*/
	public static void buildWeekView(final Activity parentActivity, final BackupDatabaseHelper mainDB, final ConfigStore configStore, final Handler mainHandler, final int todayyear, 
			 final int todaymonth, final int todayday, final int timeIncrement) {
		
		SharedPreferences prefs = parentActivity.getSharedPreferences(parentActivity.getPackageName(), Activity.MODE_PRIVATE);
		final float scale  = prefs.getFloat(parentActivity.getString(R.string.keyScaleFactor), (float)1.0); 
		
		// Day count from the config; a non-numeric value throws from getIntSetting.
		final int days = ScheduleViewBuilder.getIntSetting(parentActivity, configStore);  
		// Counts outside 1..31 return before anything is cleared, leaving the current views in
		// place.
		if (days <1 || days > 31) return;
 		
		// Both servant maps are loaded once and shared by every day's addAppointments call.
		final HashMap<Long,Integer> servantColors  = 
				 AlarmDefaults.mapIconIds (parentActivity, mainDB)	;

		final HashMap<Long,String> servantLabels  = 
				 AlarmDefaults.mapLabels (parentActivity, mainDB)	;
		
		Calendar cs = Calendar.getInstance();  
		// Today's real date, captured before cs is moved to the start date; it marks the current
		// day's button.
		final int todayontheWire = cs.get(Calendar.YEAR); 
		final int todayonthewire = cs.get(Calendar.MONTH); 
		final int todaysindiff  = cs.get(Calendar.DAY_OF_MONTH);
		
		// Moves cs to the start date at 00:00:01; getTimeInMillis makes Calendar recompute its
		// fields after the sets, and adding days and then subtracting them again leaves cs on the
		// start date.
		cs.set(Calendar.YEAR, todayyear);
		cs.set(Calendar.MONTH, todaymonth);
		cs.set(Calendar.DATE, todayday);
		cs.set(Calendar.HOUR_OF_DAY, 0);
		cs.set(Calendar.MINUTE, 0);
		cs.set(Calendar.SECOND, 1); 
		cs.getTimeInMillis(); 
		cs.add(Calendar.DATE, days);
		cs.getTimeInMillis();
		cs.add(Calendar.DATE, days * (-1));
 
  		// Per-weekday rows that give each day its working flag here and its working hours inside
  		// addAppointments.
  		ArrayList<ContentValues>  oldAccounts = RecordTable2.getAllValues(parentActivity, mainDB);
	
	// Header row that receives the day buttons; contentScreen receives the day columns.
	final LinearLayout mainLayout = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutLeft);
	final LinearLayout contentScreen = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutRight);
					 	
	//	remove all views as a precaution
   	mainHandler.post(new Runnable() {
		public void run() {
				    	  	    	 contentScreen.removeAllViews();
				    	  	    	mainLayout.removeAllViews();  
						}});
			 
			// The first separator comes before the first day, so contentScreen holds a line at
			// index 0 and day columns at odd indices, as getSelectedDate relies on.
			addSeparatorLines (parentActivity, mainHandler, contentScreen, mainLayout) ;  		
   	 
	    	appointmentCount = 0;
	    	// add a button and a column for each day
	for (int i1 = 0; i1<days;  i1++) {	
		// Working flag for this weekday from the first matching row; it stays false when no row
		// matches.
		boolean physisician = false;
		if (oldAccounts !=null && oldAccounts.size() > 0) { 
			for(ContentValues account : oldAccounts ) {
				if (cs.get(Calendar.DAY_OF_WEEK) !=account.getAsInteger(parentActivity.getString(R.string.colDayNumber)).intValue()) continue;
		    	physisician = 1 == account.getAsInteger(parentActivity.getString(R.string.colWorkDay)).intValue();
		    	break;
		}
		} 
			 
 	// The weekday abbreviation is shortened to two letters with only the first upper-cased, e.g.
 	// "mon" gives "Mo"; a one-letter abbreviation is kept as it is.
 	String dateString = String.format(Locale.getDefault(), "%ta", cs) ; 
			dateString = dateString.substring(0, 1).toUpperCase();
			if (String.format(Locale.getDefault(), "%ta", cs).length()>1) {
				dateString +=  String.format(Locale.getDefault(), "%ta", cs)  .substring(1,2).toLowerCase();   
			}							
		 	// True only on the column for today's real date.
		 	boolean curMonth = cs.get(Calendar.YEAR) == todayontheWire	&& 
		    					cs.get(Calendar.MONTH) == todayonthewire &&
		    	    			cs.get(Calendar.DAY_OF_MONTH) == todaysindiff; 
		 	// True only for the requested start date, which is cs on the first pass.
		 	boolean selectedDay = cs.get(Calendar.YEAR) == todayyear
		 						&& cs.get(Calendar.MONTH) == todaymonth
		 						&& cs.get(Calendar.DAY_OF_MONTH) == todayday;
		    	  
		  final ui.WeekDayButton day = new ui.WeekDayButton(    parentActivity, 
		    				    		  cs.get(Calendar.YEAR), cs.get(Calendar.MONTH), cs.get(Calendar.DAY_OF_MONTH), 
		    				    		  cs.get(Calendar.DAY_OF_WEEK), physisician, curMonth   );

			    			ThemeUtils.applyTextStyle(parentActivity, day, R.style.CsThemeTextMedium);
			    			day.setGravity(Gravity.CENTER);
			    			day.setPadding(0, 0, 0, 0);
					    // Text shows the two weekday letters, three spaces, the day of month
					    // without a leading zero and the abbreviated month name.
					    day.setText(dateString + "   "+String.format(Locale.getDefault(), "%te %tb", cs, cs));
			    			day.setContentDescription("weekDayBtn"+i1) ;
			    			day.setTextColor(ThemeUtils.getThemeColor(parentActivity, 2130968997));
			    			// Sundays get the break background, all other days the general one.
			    			int value = ThemeUtils.getThemeResId(parentActivity,cs.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY ? R.attr.appointmentButtonBreak : R.attr.appointmentButtonGeneral);
			    			day.setBackgroundResource(   value);
			    	if (curMonth) {day.setTextColor(ThemeUtils.getThemeColor(parentActivity, 2130968998));   }	
					
			    	final LinearLayout.LayoutParams dayParam = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT); 
					// Above scale 1 the header height is divided by 0.75*scale, e.g. 60 px at
					// scale 2 becomes 40.
					dayParam.height = parentActivity.getResources().getDimensionPixelSize(R.dimen.dayrowheightBUTTON);
					if (scale > (float)1.0) {
						dayParam.height = (int) (dayParam.height / (0.75f * scale));
					}
					// The selected start day keeps only a right margin; all other buttons get
					// daylinewidth on both sides.
					if (selectedDay) {
						dayParam.setMargins(0, 0, (int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth) / 1.0f), 0);
					} else {
						dayParam.setMargins((int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth) / 1.0f), 0,
								(int) (parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth) / 1.0f), 0);
					}
			    	
			    	final DayLinearLayout cont = new DayLinearLayout(parentActivity, cs.get(Calendar.YEAR), cs.get(Calendar.MONTH), cs.get(Calendar.DAY_OF_MONTH), physisician);
				    cont.setContentDescription("dayCont"+i1);
					cont.setPadding(parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth), 0,
						parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth), 0);
					
			    	// The timeIncrement argument goes in as totalCount, the number of rows per
			    	// column, matching this method's own parameter description.
			    	int cols_used = addAppointments(parentActivity, mainDB, configStore, mainHandler, servantColors, servantLabels, 
			    			oldAccounts, cont,  
			    			cs.get(Calendar.YEAR), cs.get(Calendar.MONTH), cs.get(Calendar.DAY_OF_MONTH), cs.get(Calendar.DAY_OF_WEEK)
					        , 2131361800 , timeIncrement); 
			    	
			    	float newfontsize;
			    // The font is divided by 0.85*scale at scale 1 and by 0.75*scale otherwise, e.g.
			    // 30 px gives 35 px at scale 1 and 20 px at scale 2.
			    if (scale==(float)1.0) {
					newfontsize = (int) (day.getTextSize()/(scale* .85)  );
			    } else {
					newfontsize = (int) (day.getTextSize()/(scale* .75)  );
			    }  
					day.setTextSize(TypedValue.COMPLEX_UNIT_PX, newfontsize);
					
					// The button and its column are added in one post, so their positions in the
					// two layouts stay paired.
					mainHandler.post(new Runnable() {     public void run() 	{
						mainLayout.addView(day, dayParam);
						contentScreen.addView(cont);
					}         });
					 
	// A day with no appointments gets a fixed width of (usertimeheight + 2*daylinewidth)/scale,
	// e.g. (120+4)/1 = 124, and its button shares that width minus its margins.
	if (cols_used == 0) {
		// empty day: fixed column width
		int propertyHalf = parentActivity.getResources().getDimensionPixelSize(R.dimen.usertimeheight)  ;
		final LinearLayout.LayoutParams property3 =
			new LinearLayout.LayoutParams(propertyHalf, LinearLayout.LayoutParams.MATCH_PARENT);
		property3.width = (int) ((property3.width + parentActivity.getResources().getDimensionPixelSize(R.dimen.daylinewidth) * 2) / scale); 
			 mainHandler.post(new Runnable() {   
			     public void run()   {    cont.setLayoutParams(property3);
			                                          day.setWidth(property3.width-dayParam.leftMargin-dayParam.rightMargin);
							   }
			     });
	} else {
		// match the button width to the column width
		  	mainHandler.post(new Runnable() {     public void run()  {    
		  		// Reads the width that addAppointments set on cont; this branch runs only when
		  		// that method returned a positive count, which is when it set the width.
		  		day.setWidth(cont.getLayoutParams().width - dayParam.leftMargin -dayParam.rightMargin);
		  	}         });
	}
					
				    // A click resets all header button colors, selects the matching active column
				    // and resets the others, stores the date in the activity and rebuilds the hour
				    // grid for that date.
				    day.setOnClickListener(
						new View.OnClickListener() { 
							public void onClick(View v) {
					        	for (int i = 0; i<mainLayout.getChildCount(); i++) {
					        		if (mainLayout.getChildAt(i) instanceof ui.WeekDayButton ) {
					        		boolean textAdjust = ((ui.WeekDayButton) mainLayout.getChildAt(i)).selected;
					        		((Button ) mainLayout.getChildAt(i)).setTextColor(parentActivity.getResources().getColor(R.color.white));
					        		}
					        	}
					        	for (int i = 0; i<contentScreen.getChildCount(); i++) {
					        		// select the column of the touched date, reset the others
					        		if (contentScreen.getChildAt(i) instanceof DayLinearLayout 
					              		 && ((DayLinearLayout) contentScreen.getChildAt(i)).isActive() 
					        				) {
					        		// A column matches when its year, month and day fields equal
					        		// the button's year, month and day.
					        		if (((DayLinearLayout) contentScreen.getChildAt(i)).dayNumber == ((ui.WeekDayButton) v).year
					        			&& 	((DayLinearLayout) contentScreen.getChildAt(i)).columnNumber == ((ui.WeekDayButton) v).month
					        			&& 	((DayLinearLayout) contentScreen.getChildAt(i)).slotNumber == ((ui.WeekDayButton) v).day
					        				) {
					        			((DayLinearLayout) contentScreen.getChildAt(i)).select();
					        		} else {
					        			((DayLinearLayout) contentScreen.getChildAt(i)).resetSelection();
					        		}
					        		}
					        	}   
					        	((ui.WeekDayButton) v).setTextColor(parentActivity.getResources().getColor(R.color.approchre));
					        	((CsAppMl21Activity) parentActivity).setSelectedDate( ((ui.WeekDayButton) v).year , ((ui.WeekDayButton) v).month , ((ui.WeekDayButton) v).day );
					        	((CsAppMl21Activity) parentActivity).updateDateButton();
					        	HourGridBuilder.startDefaultBuild( (CsAppMl21Activity) parentActivity, mainDB, configStore,  mainHandler, 
										((ui.WeekDayButton) v).year, 
					        			((ui.WeekDayButton) v).month,
					        			((ui.WeekDayButton) v).day,
					        			days
					        			);
					        	
					}         }); 
				    
				    day.setOnLongClickListener(
					new View.OnLongClickListener() {
					     public boolean onLongClick(View v) {
					    	 ((CsAppMl21Activity) parentActivity).showDayMenuPopup(((ui.WeekDayButton) v).year, 
			   						((ui.WeekDayButton) v).month
					        			, ((ui.WeekDayButton) v).day, v, parentActivity);
					         // Returning false leaves the long press unconsumed, so when the
					         // finger lifts the click listener runs as well.
					         return false;
					     }
					 });
		  
				    cont.setOnTouchListener(
				      new View.OnTouchListener() { 
							public boolean onTouch(View v, MotionEvent event) {
					    	 // On a press the touched y is stored on the column and the row is
					    	 // highlighted; on release the highlight is removed.
					    	 if (event.getAction() == MotionEvent.ACTION_DOWN) {
									((DayLinearLayout) v).weight  = event.getY();
									  selectDayButton(parentActivity, (DayLinearLayout) v, event.getY());
					    	 } else if (event.getAction() == MotionEvent.ACTION_UP) {  
					    		 resetDayButtonStyles(parentActivity);  
					    	 }
							// Returning false lets the view's own touch handling continue, which
							// is what detects the long press handled below.
							return false;
							}
					        	 });
			cont.setOnLongClickListener(
				new View.OnLongClickListener() {
					// A long press on a column opens the free place popup for that column.
					public boolean onLongClick(View v) {
						((CsAppMl21Activity) parentActivity).showFreePlacePopup(v );
		     				 	
						LinearLayout parent = (LinearLayout) parentActivity.findViewById(R.id.linearLayoutRight2);
						Calendar dNewTime = Calendar.getInstance();
						dNewTime.set(Calendar.YEAR,  ((DayLinearLayout) v).dayNumber); 
           	          dNewTime.set(Calendar.YEAR, ((DayLinearLayout) v).columnNumber); 
           	          dNewTime.set(Calendar.YEAR, ((DayLinearLayout) v).slotNumber); 
           	          dNewTime.set(Calendar.HOUR_OF_DAY, 1); 
		            	       for (int i = 0; i<parent.getChildCount(); i++) { 
		            	    	   boolean isButton = parent.getChildAt(i) instanceof Button;
		            	       }
		        			return false;
						}});
				// A separator follows every day, keeping the alternating line and column layout
				// that getSelectedDate depends on.
				addSeparatorLines (parentActivity, mainHandler, contentScreen, mainLayout) ;
				// Advances cs to the next day for the next pass.
				cs.add(Calendar.DATE, 1);
	}
	// Posted last, so it runs after every view of this build has been added.
	mainHandler.post(new Runnable() {     public void run() 	{
		contentScreen.setPadding(0, 0, 0, 0);
	}         });
	}
	
	}
