/*
 * Drives the main reservation screen: a grid of hour buttons for the selected date, a strip of
 * reservations held in the waiting state, a details panel, and popup menus that create, move,
 * copy, cut and delete reservations. The selected date (selectedYear, selectedMonth, selectedDay),
 * the span viewDays and the static selectedView are shared by every handler: menus read them,
 * write rows through dbHelper, then pass the date and span to HourGridBuilder.startDefaultBuild.
 * onCreate sets up helpers and the starting date, onStart reloads cachedSettings and viewDays, and
 * onResume refreshes the waiting strip and the grid. Child screens report back through
 * onActivityResult, keyed by request code, which changes the selected date or moves and copies
 * whole days.
 */
package gmin.app.reservations.hr2.free;

import app.backup.BackupScheduler;

import ui.PopupBuilder;
import common.SmsBatch;

import app.data.AdBannerLoader;
import app.data.AdLoader;
import app.data.BackupDatabaseHelper;
import app.data.CallLogHelper;
import app.data.ChangeTracker;
import app.data.ConfigStore;
import app.data.ConfirmDialog;
import app.data.DetailPopupHelper;
import app.data.ElapsedTimerView;
import app.data.EventQuery;
import app.data.InputDialog;
import app.data.AlarmDefaults;
import app.data.PanelAnimator;
import app.data.PermissionHelper;
import app.data.PhoneActions;
import app.data.RecordLoader;
import app.data.ServantDao;
import app.data.SyncPrefs;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import app.data.TimerDatabase;
import app.data.TrialPeriods;
import app.data.RecordTable2;

import ui.HourButton;

import app.tasks.list.OptionsPopup;

import app.reminder.scheduler.AlarmScheduler;
import app.reminder.scheduler.SmsHelper;
import app.reminder.scheduler.SmsScheduler;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2.free.wdg.WidgetService;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * A single Activity owns all state of the screen; anonymous listeners and Handler.Callback fields
 * below reach back into it through the self and activity aliases.
 */
public class CsAppMl21Activity extends Activity {

	/**
	 * Created in onCreate and closed in onDestroy after old rows are purged; every read and write
	 * on this screen goes through it, so no method here should run before onCreate or after
	 * onDestroy.
	 */
	private BackupDatabaseHelper dbHelper;

	/**
	 * Passed on to HourGridBuilder and DetailPopupHelper; this class itself only reads settings
	 * through the static ConfigStore calls and cachedSettings.
	 */
	private ConfigStore settingsStore;

	/**
	 * Static theme index taken in onCreate; onStart and the config branch of onActivityResult
	 * compare it with the current index and restart the activity when they differ, so a theme
	 * change made elsewhere takes effect.
	 */
	private static int lastPrefsValue;
	private AdView adView;

	private boolean isBusy = false;

    /**
     * Alias of this for use inside anonymous classes, where a bare this would name the listener
     * instead of the activity.
     */
    private final Activity self = this;

	/**
	 * Filled from the "to_time" extra that search screens return; it is reset to empty before each
	 * search result is read, so a result without the extra clears any earlier value.
	 */
	String toTime = "";
	/**
	 * Snapshot of the config table from ConfigStore.readAll, reloaded in onCreate, onStart and
	 * saveViewDays. refreshCacheList unboxes the name-template entry and getViewDaysSetupValue
	 * reads the view-days entry from it, so it must be loaded before either runs.
	 */
	ContentValues cachedSettings = null;

	/**
	 * Only created while the app is not purchased (onCreate) or not licensed (onResume); onKeyDown
	 * refuses to finish while its getState() is 0.
	 */
	AdLoader syncTask;

	/**
	 * Created on the first details display and refreshed on later ones, so only one timer view
	 * exists; every path that hides the details panel, plus onPause and onDestroy, stops it.
	 */
	ElapsedTimerView reminderTask;

    /**
     * -1 means unset. onCreate replaces -1 with the launch intent extras or today. The month is
     * zero-based, as Calendar.MONTH uses.
     */
    int selectedYear  = -1;
    int selectedMonth = -1;
    int selectedDay   = -1;
    float fontScale = 1.0f;
    /**
     * Days shown by the grid. onCreate sets 1, onStart replaces it with the stored setting (7 when
     * none is stored), and the span menu item cycles it through 7, 14 and 31.
     */
    int viewDays = -1;


	/**
	 * Static, so it outlives a single popup: it holds the last tapped HourButton or
	 * ServantSlotButton. Handlers cast it to the type they expect, and confirm-dialog callbacks
	 * read it when the answer arrives, not when the dialog opened.
	 */
	static View selectedView;
	/**
	 * Written by timeSetListener and used as the initial time of dialog id 2; nothing else reads
	 * them.
	 */
	static int pickedHour;
	static int pickedMinute;
	private final Activity activity = this;
	/**
	 * Saved in onCreate and read again in onStart, which dereferences it, so onStart relies on
	 * onCreate having run first.
	 */
	Intent launchIntent = null;
	OrientationEventListener orientationListener = null;

	/**
	 * Created on the main thread in field initialisation, so posted work runs on the UI thread;
	 * shared with the grid builder, the timer view, the ad loader and the delayed finish in
	 * onRequestPermissionsResult.
	 */
	Handler handler = new Handler();

	
	/**
	 * Maps the stored span text to a day count for onDestroy's purge: "DAY" gives 1, "WEEK" 7,
	 * "MONTH" 31, "YEAR" 365, "ALWAYS" -1, and any other text 0. Each test runs, so the last match
	 * wins, though the values are distinct.
	 */
	private int getViewDaysSetting(){
		int retval = 0;
		// The value is dereferenced at once by equals, so ConfigStore.lookupValue must return a
		// non-null string for this key.
		String xval = ConfigStore.lookupValue(activity, activity.getString(R.string.time_axis_span_setting_name));
		if( xval.equals("DAY")     ){retval = 1;  }
		if( xval.equals("WEEK")    ){retval = 7;  }
		if( xval.equals("MONTH")   ){retval = 31; }
		if( xval.equals("YEAR")    ){retval = 365;}
		if( xval.equals("ALWAYS")  ){retval = -1; }
		return retval;
	}
	
	/**
	 * Clears the selected look from the hour buttons, then gives v the selected background, color,
	 * bold face and a slightly narrowed text scale; it always returns true.
	 */
	public boolean selectHourCell(View v) {

		ViewGroup vg = (LinearLayout) findViewById(R.id.hour_container_outter);
		for(int i=0; i < vg.getChildCount(); i++ ) {
			// The restyling runs only when the first child is a Button, and then every child is
			// cast to HourButton, so the container must hold nothing but HourButtons.
			if( vg.getChildAt(0) instanceof Button) {  
				HourButton cb = (HourButton) vg.getChildAt(i);
				cb.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
				cb.setBackgroundResource(R.drawable.pink_yellow);
				cb.setTextColor(ThemeUtils.getThemeColor(self, R.attr.zm_txt_color));
				// This flag, not the background, is what showFreePlacePopup and the finish/missed
				// handler scan for to find the chosen hour.
				cb.selected = false;
				cb.setTypeface(null,  Typeface.NORMAL );
				cb.setTextScaleX(1.0f);
				cb.invalidate();
			}
		}
		// Only the visual state changes here; no date or database value is touched.
		v.setBackgroundResource(R.drawable.green_blue);
		((HourButton)v).setTextColor(ThemeUtils.getThemeColor(self, R.attr.zm_txt_selected_color));
		((HourButton)v).selected = true;
		((HourButton)v).setTypeface(null,  Typeface.BOLD );
		((HourButton)v).setTextScaleX(0.942f);
		((HourButton)v).invalidate();
		// Closing the details panel keeps it from showing a reservation while a different hour is
		// now selected.
		hideDetailsPanel();
		return true;
	}

	/**
	 * Stores the date only; callers must start a grid build themselves to show it.
	 */
	void setSelectedDate(int year,int month,int day){
		selectedYear = year;
		selectedMonth = month;
		selectedDay = day;
	}

	/**
	 * Writes weekday and date of the selected fields into the date button; only the date parts of
	 * the Calendar are formatted.
	 */
	void updateDateButton(){
		
		Calendar xc = Calendar.getInstance();
		xc.set(Calendar.YEAR, selectedYear );
		xc.set(Calendar.MONTH, selectedMonth );
		xc.set(Calendar.DAY_OF_MONTH, selectedDay );

		// The hour is forced to 1 while minutes and seconds keep the current time; neither reaches
		// the label.
		xc.set(Calendar.HOUR_OF_DAY, 1 );
		((Button)CsAppMl21Activity.this.findViewById(R.id.date_selector_button)).setText(TimeFormat.formatWeekday(getApplicationContext(), xc)+" - " +
				       TimeFormat.formatDayMonthYear(getApplicationContext(), xc));
	}
	
	
	/**
	 * Hour-cell menu. selectedView is replaced before the type and blocked checks, so even a tap
	 * that returns early changes the selection that later handlers read.
	 */
	public void showHourPopup(View view){
		final Button v =  (Button) view;
		selectedView = v;
		
		if (v instanceof HourButton==false)return;
		if (((HourButton)v).blocked==true)return;

		// Ends true when the waiting strip is empty or has no ServantSlotButton; the loop stops
		// with false at the first one found.
		boolean noReservations = false; 
		ViewGroup vg = (LinearLayout) findViewById(R.id.appointment_cache_field_container);
		
		if(vg.getChildCount()==0){
		   noReservations = true;
		}else
		for(int i=0;i<vg.getChildCount();i++){
			if( (vg.getChildAt(i) instanceof ServantSlotButton) ){
				noReservations = false;
				break;
			}else{
				noReservations = true;
			}
		}
		
		selectedView = v;
		
		// The title and every action taken from this menu use the date ScheduleViewBuilder
		// reports, not the selectedYear fields directly.
		Calendar mCalendar = ScheduleViewBuilder.getSelectedDate(activity);

		PopupBuilder bp = new PopupBuilder();
		bp.init(self,R.layout.hour_contxt_menu_layout);
		View popupView = bp.getView();
		final PopupWindow pw = bp.getWindow();

		// Title is "weekday - date - button text", each part formatted by TimeFormat.
		String dtstr =  TimeFormat.formatWeekday(getApplicationContext(), mCalendar)+" - "+
		       	        TimeFormat.formatDayMonthYear(getApplicationContext(), mCalendar)+" - "+
				        ((Button)v).getText().toString();
		bp.setTitle(dtstr);

		popupView.findViewById(R.id.cell_main_menu_btn_create).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFreePlaceMenuClick(v);
				pw.dismiss();
			}
		});

		// With nothing waiting there is nothing to place, so the rows that act on a waiting
		// reservation are hidden.
		if(noReservations){
			popupView.findViewById(R.id.cell_main_menu_btn_cut_row).setVisibility(View.GONE);
			popupView.findViewById(R.id.cell_main_menu_btn_paste).setVisibility(View.GONE);
			popupView.findViewById(R.id.cell_main_menu_btn_delete).setVisibility(View.GONE);
		}else{
			
			// Cut and paste both route to onFreePlaceMenuClick, which takes the target time from
			// selectedView and the reservation from the waiting strip.
			popupView.findViewById(R.id.cell_main_menu_btn_cut).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFreePlaceMenuClick(v);
					pw.dismiss();
				}
			});
			popupView.findViewById(R.id.cell_main_menu_btn_paste).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFreePlaceMenuClick(v);
					pw.dismiss();
				}
			});
		}
		
		// The remove entry is hidden in every case from this menu.
		popupView.findViewById(R.id.cell_main_menu_btn_remove).setVisibility(View.GONE);
		bp.show(self, view, ThemeUtils.getThemeIndex(self));
	}
	
	
	/**
	 * Menu for an empty slot. It finds the selected hour by scanning the grid; if several were
	 * flagged the last one wins, and selectedView is set to it.
	 */
	public void showFreePlacePopup( View view){
		Calendar mCalendar = ScheduleViewBuilder.getSelectedDate(activity);
		
		String selectedHour ="";
		ViewGroup vg = (LinearLayout) findViewById(R.id.hour_container_outter);
		
		for(int i=0;i<vg.getChildCount();i++){
			if( (vg.getChildAt(i) instanceof Button) && ((HourButton)vg.getChildAt(i)).selected==true ){
				selectedHour = ((Button)vg.getChildAt(i)).getText().toString();
				selectedView = (Button) vg.getChildAt(i);
			}
		}

		// With no selected button the text stays empty, length 0, and no menu opens; labels
		// shorter than four characters are rejected the same way.
		if( selectedHour.length() < 4 )return; 
		if( (selectedView instanceof HourButton)==false  )return;
		if( ((HourButton)selectedView).blocked )return;

		// Same scan as in showHourPopup: true only when no ServantSlotButton is waiting.
		boolean noReservations = false; 
		vg = (LinearLayout) findViewById(R.id.appointment_cache_field_container);
		
		if(vg.getChildCount()==0){
			noReservations = true;
		}else
			for(int i=0;i<vg.getChildCount();i++){
				if( (vg.getChildAt(i) instanceof ServantSlotButton) ){
					noReservations = false;
					break;
				}else{
					noReservations = true;
				}
			}

		
		PopupBuilder bp = new PopupBuilder();
		bp.init(self,R.layout.free_place_contxt_menu_layout);
		View popupView = bp.getView();
		final PopupWindow pw = bp.getWindow();

		String dtstr =  TimeFormat.formatWeekday(getApplicationContext(), mCalendar)+" - "+
		       	        TimeFormat.formatDayMonthYear(getApplicationContext(), mCalendar)+" - "+
				        selectedHour;
		bp.setTitle(dtstr);

		popupView.findViewById(R.id.cell_main_menu_btn_create).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onFreePlaceMenuClick(v);
				pw.dismiss();
			}
		});

		// Without waiting items the cut and copy rows have nothing to act on and are hidden.
		if(noReservations){
			popupView.findViewById(R.id.cell_main_menu_btn_cut_row).setVisibility(View.GONE);
			popupView.findViewById(R.id.cell_main_menu_btn_copy_row).setVisibility(View.GONE);
		}else{
			popupView.findViewById(R.id.cell_main_menu_btn_cut).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFreePlaceMenuClick(v);
					pw.dismiss();
				}
			});
			popupView.findViewById(R.id.cell_main_menu_btn_copy).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onFreePlaceMenuClick(v);
					pw.dismiss();
				}
			});
		}
		bp.show(self, view, ThemeUtils.getThemeIndex(self));
		
	}
	
	
	/**
	 * Dispatches the slot-menu buttons. The target time comes from selectedView cast to
	 * HourButton, and the date from ScheduleViewBuilder; it always returns true.
	 */
	public boolean onFreePlaceMenuClick(View v) {
		boolean retval = true;
		
		Calendar mCalendar = ScheduleViewBuilder.getSelectedDate(activity);
		int mYear  = mCalendar.get(Calendar.YEAR);
		int mMonth = mCalendar.get(Calendar.MONTH);
		int mDay   = mCalendar.get(Calendar.DAY_OF_MONTH);
		
		int resid = v.getId();
		HourButton cb = (HourButton)selectedView;
		int pos=0;
		ViewGroup vg = null;
		switch(resid){
		
		// Opens the editor prefilled with date and time; the result comes back under
		// request_code_for_event in onActivityResult.
		case R.id.cell_main_menu_btn_create:
			Intent intent = new Intent(this, AddAppointmentActivity.class);
			intent.putExtra("year",    mYear );
			intent.putExtra("month",   mMonth );
			intent.putExtra("day",     mDay );
			intent.putExtra("hour",    cb.hour);
			intent.putExtra("minute",  cb.minute );
			startActivityForResult(intent, getResources().getInteger(R.integer.request_code_for_event));
			break;

		// All three take a waiting reservation and place it at the selected slot: cut moves the
		// existing row, copy and paste insert a new row.
		case R.id.cell_main_menu_btn_copy:
		case R.id.cell_main_menu_btn_paste:
		case R.id.cell_main_menu_btn_cut:	
			vg = (LinearLayout) findViewById(R.id.appointment_cache_field_container);
			if(vg.getChildCount()==0)break;
			
			// the highlighted cached reservation, or the first one
			pos = 0;
			// Each child is cast to ServantSlotButton. Yellow text is set by the strip's click
			// listener in refreshCacheList, so the last tapped item is chosen, or the first when
			// none was tapped.
			for(int i=0;i<vg.getChildCount();i++)
				if( ( ((ServantSlotButton)vg.getChildAt(i)).getTextColors().getDefaultColor() == Color.YELLOW) ){
					pos = i;
					break;
				}
			
			ServantSlotButton ssb = (ServantSlotButton) vg.getChildAt(pos);
			// When TimerDatabase.hasConflict reports a clash the switch is left with no write and
			// no rebuild, so the user sees nothing change.
			if(TimerDatabase.hasConflict(getApplicationContext(), dbHelper, mYear, mMonth, mDay, 
					          cb.hour, cb.minute, ssb.getDuration(), ssb.getServantId(), ssb.getRecordId(), 
					          cachedSettings))
				break;

			// The row keeps its id and gets the active state plus the new date and time; its
			// button leaves the strip, and sendSmsForRecord is called with 1 for the placed row.
			if( resid==R.id.cell_main_menu_btn_cut  ){					
				TimerDatabase.updateRecord(getApplicationContext(), dbHelper, ssb.getRecordId(), getResources().getInteger(R.integer.active_state), mYear, mMonth, mDay, cb.hour, cb.minute   );
				vg.removeViewAt(pos);
				SmsScheduler.sendSmsForRecord(ssb.getRecordId(), 1, activity, dbHelper);
			}else{
				ContentValues cv = RecordLoader.getValues(ssb.getRecordId(), activity, dbHelper);
				// Duration is taken from the stored start and end. Example: stored 10:00 to 11:30
				// gives dm 90; placed at 14:15 the end becomes 15:45.
				int dm = TimeFormat.minutesBetween(cv.getAsInteger(getString(R.string.appointment_sh)),
                                                   cv.getAsInteger(getString(R.string.appointment_sm)),
                                                   cv.getAsInteger(getString(R.string.appointment_eh)),
                                                   cv.getAsInteger(getString(R.string.appointment_em)));
				Calendar start = Calendar.getInstance();
				start.set(Calendar.SECOND, 0);
				// Only the hour and minute of this Calendar are used later, so its date can come
				// from the stored row without affecting the result; an end past midnight wraps, as
				// 23:30 plus 90 gives 01:00.
				start.set(cv.getAsInteger(getString(R.string.appointment_y)), cv.getAsInteger(getString(R.string.appointment_m)), cv.getAsInteger(getString(R.string.appointment_d)),cb.hour, cb.minute);
				start.add(Calendar.MINUTE, dm);
				
				cv.remove(getString(R.string.appointment_y));
				cv.remove(getString(R.string.appointment_m));
				cv.remove(getString(R.string.appointment_d));
				cv.remove(getString(R.string.appointment_sh));
				cv.remove(getString(R.string.appointment_sm));
				cv.remove(getString(R.string.appointment_state));
						
				// put replaces any remaining value for a key, so the copied row carries the new
				// date, start, end and active state.
				cv.put(getString(R.string.appointment_y),   mYear);
				cv.put(getString(R.string.appointment_m),   mMonth);
				cv.put(getString(R.string.appointment_d),   mDay);
				cv.put(getString(R.string.appointment_sh), cb.hour);
				cv.put(getString(R.string.appointment_sm), cb.minute);
				cv.put(getString(R.string.appointment_eh), start.get(Calendar.HOUR_OF_DAY));
				cv.put(getString(R.string.appointment_em), start.get(Calendar.MINUTE));
				cv.put(getString(R.string.appointment_state),   getResources().getInteger(R.integer.active_state));

				// insertRecord's returned id is what the SMS scheduling is run for.
				SmsScheduler.sendSmsForRecord(TimerDatabase.insertRecord(getApplicationContext(), dbHelper, cv), 1, activity, dbHelper);
			}
			// The grid is rebuilt from the selected fields, not from mYear, mMonth and mDay.
			HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
			break;

		case R.id.cell_main_menu_btn_delete:	
			// Every row at this exact date and start time is removed, whichever servant it belongs
			// to.
			deleteAppointmentAt( mYear, mMonth, mDay, cb.hour, cb.minute);
			HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
			break;
		}      	
		return retval;
	}


	/**
	 * Deletes all main-table rows whose date, hour and minute match, then reschedules alarms and
	 * stores a sync timestamp; it always returns true.
	 */
	private boolean deleteAppointmentAt(int year, int month, int day, int sh, int sm) {      

		getApplicationContext().getResources().getString(R.string.appointment_y);
		getApplicationContext().getResources().getString(R.string.appointment_m);
		getApplicationContext().getResources().getString(R.string.appointment_d);
		getApplicationContext().getResources().getString(R.string.appointment_sh);
		getApplicationContext().getResources().getString(R.string.appointment_sm);

		// Values are bound as text, e.g. month 0 and minute 5 become "0" and "5", matched against
		// the literal column names in the clause.
		String[] whereArgs = { ""+year, ""+month, ""+day, ""+sh, ""+sm };

		String projextTable = getApplicationContext().getResources().getString(R.string.rdb_main_table);
		dbHelper.getWritableDatabase().delete(projextTable,
				"appointment_year == ? AND appointment_month == ? AND appointment_day == ? AND appointment_hour == ? AND appointment_minute == ?",
				whereArgs);
		
		// Alarms are rebuilt after the delete so none stay scheduled for removed rows.
		new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
		(new SyncPrefs()).saveWebCalStamp(self, System.currentTimeMillis(), 2);
		return true;
	}	

	
	/**
	 * Day-menu actions. Move and copy open DatePickerAct with the source day; request codes 12927
	 * and 12928 are what onActivityResult routes to RecordLoader.updateDate and
	 * RecordLoader.copyRows.
	 */
	private void onDayMenuClick(int viewId, final int year, final int month, final int day) {
		Intent intent;
		int requestCode;
		if (viewId == R.id.day_menu_btn_move) {
			intent = new Intent(activity, DatePickerAct.class);
			intent.putExtra("svi", R.id.day_menu_btn_move);
			intent.putExtra("y", year);
			intent.putExtra("m", month);
			intent.putExtra("d", day);
			requestCode = 12927;
		} else if (viewId == R.id.day_menu_btn_copy) {
			intent = new Intent(activity, DatePickerAct.class);
			intent.putExtra("svi", R.id.day_menu_btn_copy);
			intent.putExtra("y", year);
			intent.putExtra("m", month);
			intent.putExtra("d", day);
			requestCode = 12928;
		} else {
			// Close needs no work here; the shared listener dismisses the popup after this
			// returns.
			if (viewId == R.id.day_menu_btn_close) {
				return;
			}
			// A null batch means there is nobody to message, so nothing is shown.
			if (viewId == R.id.day_menu_btn_sms) {
				SmsBatch batch = RecordLoader.getNamesForDate(self, dbHelper, year, month, day);
				if (batch == null) {
					return;
				}
				sendDaySms(batch, year, month, day);
				return;
			}
			// Clearing is destructive, so it waits for the confirm dialog; the delete, alarm
			// rebuild, timestamp and grid rebuild all run inside the callback.
			if (viewId == R.id.day_menu_btn_clear) {
				ConfirmDialog.showConfirmDialog((Button) findViewById(R.id.date_selector_button), "?", "", new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						// Only the app_btn3 answer confirms; any other button leaves the day as it
						// was.
						if (msg.arg1 != R.id.app_btn3) {
							return false;
						}
						RecordLoader.deleteByDate(getApplicationContext(), dbHelper, year, month, day);
						new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
						(new SyncPrefs()).saveWebCalStamp(self, System.currentTimeMillis(), 2);
						HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
						return false;
					}
				}, false);
			}
			return;
		}
		// Reached only by move and copy, the two branches that build an intent.
		startActivityForResult(intent, requestCode);
	}


	/**
	 * Offers a day-wide SMS. When SmsHelper reports the service unavailable it opens the project
	 * page instead. Otherwise the user edits a prefilled text and, on confirm, the batch is sent
	 * to a separate service.
	 */
	private void sendDaySms(final SmsBatch batch, int year, int month, int day) {
		new SmsHelper();
		if (!SmsHelper.isServiceAvailable(self)) {
			SmsHelper.openProjectPage(self);
			return;
		}
		Calendar cal = Calendar.getInstance();
		// Time is set to 00:00:01; only the date is formatted into the text.
		cal.set(year, month, day, 0, 0, 1);
		// Default body: the notice text, the date, then the stored SMS footer.
		String body = getString(R.string.sms_day_notice_text) + " " + TimeFormat.formatDayMonthYear(self, cal) + " ... \n"
				+ ConfigStore.lookupValue(self, getString(R.string.sms_footer_pref_name));
		InputDialog.showInputDialog(self, getString(R.string.send_sms_title) + ":  " + TimeFormat.formatDayMonthYear(self, cal), body, new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				Object obj = msg.obj;
				// The dialog reply must carry a String and come from app_btngo; any other reply
				// sends nothing.
				if (obj != null && obj instanceof String) {
					if (msg.arg1 != R.id.app_btngo) {
						return false;
					}
					String text = (String) obj;
					// Every recipient gets the same edited text, replacing the per-name texts in
					// the batch.
					for (int i = 0; i < batch.getTexts().size(); i++) {
						batch.getTexts().set(i, text);
					}
					// handed over to the separate SMS sender app
					Intent intent = new Intent();
					intent.setClassName("gmin.app.libsms", "gmin.app.libsms.CsLibSmsSrvc");
					intent.putExtra("an", self.getString(R.string.screen_name_main_viewpager));
					intent.putExtra("cn", batch.getContactNames());
					intent.putExtra("tn", batch.getPhoneNumbers());
					intent.putExtra("ts", batch.getTexts());
					intent.setAction("RUN");
					// From API 26 on, the platform limits background service starts, so the
					// foreground-service start is used there.
					if (Build.VERSION.SDK_INT < 26) {
						self.startService(intent);
					} else {
						ContextCompat.startForegroundService(self, intent);
					}
				}
				return false;
			}
		});
	}


	/**
	 * Long-press menu of a day header. The title is the short weekday cut to two letters with only
	 * the first upper case, e.g. "tue" gives "Tu", followed by day, month name and year.
	 */
	public void showDayMenuPopup(final int year, final int month, final int day, View view, Activity activity) {
		PopupBuilder bp = new PopupBuilder();
		bp.init(self, R.layout.day_contxt_menu_layout);
		View popupView = bp.getView();
		final PopupWindow pw = bp.getWindow();

		Calendar cal = Calendar.getInstance();
		cal.set(year, month, day, 0, 0, 1);
		String shortDay = String.format(Locale.getDefault(), "%ta", cal, cal);
		String first = shortDay.substring(0, 1).toUpperCase();
		bp.setTitle((shortDay.length() > 1 ? first + shortDay.substring(1, 2).toLowerCase() : first)
				+ "   " + String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));

		// One listener serves all five buttons; onDayMenuClick tells them apart by view id.
		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onDayMenuClick(v.getId(), year, month, day);
				pw.dismiss();
			}
		};
		popupView.findViewById(R.id.day_menu_btn_move).setOnClickListener(listener);
		popupView.findViewById(R.id.day_menu_btn_copy).setOnClickListener(listener);
		popupView.findViewById(R.id.day_menu_btn_close).setOnClickListener(listener);
		popupView.findViewById(R.id.day_menu_btn_sms).setOnClickListener(listener);
		popupView.findViewById(R.id.day_menu_btn_clear).setOnClickListener(listener);

		// Without a database helper the method returns before show(), so no menu appears.
		if (dbHelper == null) {
			return;
		}
		// An empty day disables every entry, close included, and dims it to 40% opacity.
		if (RecordLoader.isDayEmpty(self, dbHelper, year, month, day)) {
			popupView.findViewById(R.id.day_menu_btn_move).setEnabled(false);
			popupView.findViewById(R.id.day_menu_btn_move).setAlpha(0.4F);
			popupView.findViewById(R.id.day_menu_btn_copy).setEnabled(false);
			popupView.findViewById(R.id.day_menu_btn_copy).setAlpha(0.4F);
			popupView.findViewById(R.id.day_menu_btn_clear).setEnabled(false);
			popupView.findViewById(R.id.day_menu_btn_clear).setAlpha(0.4F);
			popupView.findViewById(R.id.day_menu_btn_sms).setEnabled(false);
			popupView.findViewById(R.id.day_menu_btn_sms).setAlpha(0.4F);
			popupView.findViewById(R.id.day_menu_btn_close).setEnabled(false);
			popupView.findViewById(R.id.day_menu_btn_close).setAlpha(0.4F);
		} else if (RecordLoader.getNamesForDate(self, dbHelper, year, month, day).getPhoneNumbers().size() == 0) {
			popupView.findViewById(R.id.day_menu_btn_sms).setEnabled(false);
			popupView.findViewById(R.id.day_menu_btn_sms).setAlpha(0.4F);
		}
		bp.show(self, view, ThemeUtils.getThemeIndex(self));
	}

	
	public void showAppointmentAdvancedMenuPopup(View v) {	
	}



	/**
	 * Long-press menu of a waiting reservation. selectedView is set before the record is loaded,
	 * so a missing record still changes the selection while no menu opens.
	 */
	public void showAppointmentCacheSimpleMenuPopup(View v) {	
		selectedView = (ServantSlotButton)v;

		PopupBuilder bp = new PopupBuilder();
		bp.init(self,R.layout.cache_cell_context_menu_layout);
		View popupView = bp.getView();
		final PopupWindow pw = bp.getWindow();

		ContentValues cv = RecordLoader.getValues(((ServantSlotButton)selectedView).getRecordId(), activity, dbHelper);
		if(cv==null) {
            return;
        }

		// The Calendar keeps the current seconds; only date and minutes reach the title.
		Calendar cal = Calendar.getInstance();
		cal.set(
		    cv.getAsInteger(activity.getString(R.string.appointment_y)),
			cv.getAsInteger(activity.getString(R.string.appointment_m)),
		    cv.getAsInteger(activity.getString(R.string.appointment_d)),
			cv.getAsInteger(activity.getString(R.string.appointment_sh)),
			cv.getAsInteger(activity.getString(R.string.appointment_sm))
			);

		// The "** ... **" wrapping sets this title apart from the grid menu's title.
		String  dtstr = "** "+
		        TimeFormat.formatWeekday(getApplicationContext(), cal)
		        +" - "+ 
		        TimeFormat.formatDayMonthYear(getApplicationContext(), cal)
		        +" - "+ 
		        TimeFormat.formatTime(getApplicationContext(), cal)+" **";

		bp.setTitle(dtstr);

		((Button)popupView.findViewById(R.id.cell_b_ctx_menu_progress_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		((Button)popupView.findViewById(R.id.cell_b_ctx_menu_finish_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		((Button)popupView.findViewById(R.id.cell_b_ctx_menu_missed_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		// The notify mask is taken from the clients text. Bit value 2 enables the SMS log row; bit
		// value 1 allows the voice, SMS and call-log rows further down.
		int smsStat = RecordLoader.getNotifyMask(cv.getAsString(getString(R.string.addpointment_clients)),  this.getApplicationContext(), dbHelper);
		if((smsStat & 2) != 0){
			((Button)popupView.findViewById(R.id.cell_b_ctx_menu_sms_log_btn)).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 2, 3,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}
			});

		}else{
			popupView.findViewById(R.id.cell_b_ctx_menu_sms_log_row).setVisibility(View.GONE);
		}
		
		
		// The SMS options setting counts as on only when it trims to exactly "Y".
		boolean smsPrefOn = ConfigStore.lookupValue(self, self.getString(R.string.Sms_options_on_off_pref_name)).trim().equals("Y");
		// Phone options need the setting and a voice-capable device; the confirm-send row needs
		// the setting and SMS capability.
		if( (!smsPrefOn) || 
			( false == PhoneActions.isVoiceCapable(self) ) 
		  ){
			popupView.findViewById(R.id.cell_b_ctx_menu_phone_options).setVisibility(View.GONE);
		}
		
		if( (!smsPrefOn) ||
			( false == PhoneActions.isSmsCapable(self))){
			popupView.findViewById(R.id.cell_b_ctx_menu_sms_send_confirm_button).setVisibility(View.GONE);
		}
		
		// Even on a capable device both rows are hidden unless the setting is on and the mask has
		// bit value 1.
		if( smsPrefOn && 
			((smsStat & 1) != 0)) 
		{

			((Button)popupView.findViewById(R.id.cell_b_ctx_menu_voice_btn)).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 2, 4,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}
			});


			((Button)popupView.findViewById(R.id.cell_b_ctx_menu_sms_btn)).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 1, 4,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView );
					pw.dismiss();
				}
			});

		}else{
			popupView.findViewById(R.id.cell_b_ctx_menu_sms_send_confirm_button).setVisibility(View.GONE);
			popupView.findViewById(R.id.cell_b_ctx_menu_phone_options).setVisibility(View.GONE);
		}
		
		// The call-log row appears only when CallLogHelper is enabled and the mask has bit value
		// 1.
		if( CallLogHelper.isEnabled(self) && (smsStat & 1) != 0 ){
			popupView.findViewById(R.id.ctx_menu_callog_row).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.ctx_menu_callog_btn).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 1, 4,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}		
			});
		}else{
			popupView.findViewById(R.id.ctx_menu_callog_row).setVisibility(View.GONE);
		}

		((Button)popupView.findViewById(R.id.cell_b_ctx_menu_move_to_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		bp.show(self, v, ThemeUtils.getThemeIndex(self));

	}




	/**
	 * Long-press menu of a reservation in the grid: edit, cut, move to waiting, remove, plus the
	 * mask-gated SMS, voice and call-log rows built as in the waiting-item menu. It returns
	 * without a popup when the record is missing.
	 */
	public void showAppointmentSimpleMenuPopup(View v) {	
		selectedView = (ServantSlotButton)v;

		PopupBuilder bp = new PopupBuilder();
		bp.init(self,R.layout.cell_context_menu_layout);
		View popupView = bp.getView();
		final PopupWindow pw = bp.getWindow();

		ContentValues cv = RecordLoader.getValues(((ServantSlotButton)selectedView).getRecordId(), activity, dbHelper);
		if(cv==null) return;

		Calendar cal = Calendar.getInstance();
		cal.set(cv.getAsInteger(activity.getString(R.string.appointment_y)),
				cv.getAsInteger(activity.getString(R.string.appointment_m)),
				cv.getAsInteger(activity.getString(R.string.appointment_d)),
				cv.getAsInteger(activity.getString(R.string.appointment_sh)),
				cv.getAsInteger(activity.getString(R.string.appointment_sm))
				);

		String  dtstr = 
				TimeFormat.formatWeekday(getApplicationContext(), cal)
				+" - "+ 
				TimeFormat.formatDayMonthYear(getApplicationContext(), cal)
				+" - "+ 
				TimeFormat.formatTime(getApplicationContext(), cal);

		bp.setTitle(dtstr);

		((Button)popupView.findViewById(R.id.cell_ctx_menu_edit_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();

			}
		});

		((Button)popupView.findViewById(R.id.cell_ctx_menu_cut_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		((Button)popupView.findViewById(R.id.cell_ctx_menu_move_to_cache_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		// Same mask rules as in the waiting-item menu: bit value 2 for the SMS log, bit value 1
		// for voice, SMS and call log.
		int rmv = RecordLoader.getNotifyMask(cv.getAsString(getString(R.string.addpointment_clients)),  this.getApplicationContext(), dbHelper);
		if((rmv & 2) != 0){
			((Button)popupView.findViewById(R.id.cell_ctx_menu_sms_log_btn)).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 2, 3,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();							    	
				}
			});
		}else{
			popupView.findViewById(R.id.cell_ctx_menu_sms_log_row).setVisibility(View.GONE);
		}

		boolean smsPrefOn = ConfigStore.lookupValue(self, self.getString(R.string.Sms_options_on_off_pref_name)).trim().equals("Y");
		if( (!smsPrefOn) || 
			( false == PhoneActions.isVoiceCapable(self) ) 
		  ){
			popupView.findViewById(R.id.cell_ctx_menu_call_options_btn).setVisibility(View.GONE);
		}
		
		if( (!smsPrefOn) ||
			( false == PhoneActions.isSmsCapable(self))){
			popupView.findViewById(R.id.cell_ctx_menu_sms_confirm_options_btn).setVisibility(View.GONE);
		}
		
		if( smsPrefOn && 
			((rmv & 1) != 0)) 
		{

			((Button)popupView.findViewById(R.id.cell_ctx_menu_voice_btn)).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 2, 4,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}
			});

			((Button)popupView.findViewById(R.id.cell_ctx_menu_sms_btn)).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 1, 4,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}
			});

		}else{
			popupView.findViewById(R.id.cell_ctx_menu_sms_confirm_options_btn).setVisibility(View.GONE);
			popupView.findViewById(R.id.cell_ctx_menu_call_options_btn).setVisibility(View.GONE);
		}

		if( CallLogHelper.isEnabled(self) && (rmv & 1) != 0 ){
			popupView.findViewById(R.id.ctx_menu_callog_row).setVisibility(View.VISIBLE);
			popupView.findViewById(R.id.ctx_menu_callog_btn).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 1, 4,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}		
			});
		}else{
			popupView.findViewById(R.id.ctx_menu_callog_row).setVisibility(View.GONE);
		}
		
		// This row is shown only when the clients text is present and not empty.
		if( cv.getAsString(getString(R.string.addpointment_clients)) != null &&
			!cv.getAsString(getString(R.string.addpointment_clients)).isEmpty() 
		  ) 
		{
			popupView.findViewById(R.id.cell_ctx_menu_servent_muted_trns_row).setVisibility(View.VISIBLE);				
			popupView.findViewById(R.id.cell_ctx_menu_servent_muted_trns_btn).setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					DetailPopupHelper.showDetailPopup( activity, dbHelper, settingsStore, 1, 5,
							((ServantSlotButton)selectedView).getRecordId(),
							null,
							v.getId(),
							selectedView);
					pw.dismiss();
				}
			});
		}else{
			popupView.findViewById(R.id.cell_ctx_menu_servent_muted_trns_row).setVisibility(View.GONE);
		}

		((Button)popupView.findViewById(R.id.cell_ctx_menu_remove_btn)).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAppointmentMenuClick(v);
				pw.dismiss();
			}
		});

		bp.show(self, v, ThemeUtils.getThemeIndex(self));
	}

	
	/**
	 * Runs when the remove confirm dialog answers. Only app_btn3 deletes the record behind
	 * selectedView, after which the grid is rebuilt.
	 */
	Handler.Callback deleteCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			if (msg.arg1 != R.id.app_btn3) {
				return false;
			}
			deleteAppointment(((ServantSlotButton) selectedView).getRecordId());
			HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
			return false;
		}
	};
	
	/**
	 * Confirm result for the waiting-item delete. It removes the button from the waiting strip
	 * directly, and no grid build is started.
	 */
	Handler.Callback removeCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			if (msg.arg1 != R.id.app_btn3) {
				return false;
			}
			deleteAppointment(((ServantSlotButton) selectedView).getRecordId());
			((LinearLayout) findViewById(R.id.appointment_cache_field_container)).removeView((ServantSlotButton)selectedView); 
			return false;
		}
	};
	
	
	/**
	 * Dispatches reservation-menu buttons. The date for placing comes from ScheduleViewBuilder;
	 * every branch returns true except a finish that hits a conflict.
	 */
	public boolean onAppointmentMenuClick(View v) { 
		Calendar calendar = ScheduleViewBuilder.getSelectedDate(activity);
		int year  = calendar.get( Calendar.YEAR);
		int month = calendar.get( Calendar.MONTH );
		int day   = calendar.get(Calendar.DAY_OF_MONTH);

		switch(v.getId())	{

		// Both need a selected hour. Finish moves the waiting row into that slot; missed inserts a
		// new active copy there and leaves the waiting row and its button in place.
		case R.id.cell_b_ctx_menu_missed_btn:
		case R.id.cell_b_ctx_menu_finish_btn: {
			ServantSlotButton ssb = (ServantSlotButton) selectedView;
			ViewGroup cacheVg = (LinearLayout) findViewById(R.id.appointment_cache_field_container);
			ViewGroup hourVg = (LinearLayout) findViewById(R.id.hour_container_outter);
			HourButton hb = null;
			boolean found = false;
			// Stops at the first selected button; children are cast only when the first child is
			// an HourButton.
			for (int i = 0; i < hourVg.getChildCount(); i++) {
				if (hourVg.getChildAt(0) instanceof HourButton) {
					hb = (HourButton) hourVg.getChildAt(i);
					if (hb.selected) {
						found = true;
						break;
					}
				}
			}
			if (found) {
				long recordId;
				if (v.getId() == R.id.cell_b_ctx_menu_finish_btn) {
					// A conflict returns false with nothing written.
					if (TimerDatabase.hasConflict(getApplicationContext(), dbHelper, year, month, day, hb.hour, hb.minute,
							ssb.getDuration(), ssb.getServantId(), ssb.getRecordId(), cachedSettings)) {
						return false;
					}
					TimerDatabase.updateRecord(getApplicationContext(), dbHelper, ssb.getRecordId(), getResources().getInteger(R.integer.active_state),
							year, month, day, hb.hour, hb.minute);
					cacheVg.removeView(ssb);
					recordId = ssb.getRecordId();
				} else {
					ContentValues val = RecordLoader.getValues(ssb.getRecordId(), activity, dbHelper);
					val.remove(getApplicationContext().getResources().getString(R.string.appointment_y));
					val.remove(getApplicationContext().getResources().getString(R.string.appointment_m));
					val.remove(getApplicationContext().getResources().getString(R.string.appointment_d));
					val.remove(getApplicationContext().getResources().getString(R.string.appointment_sh));
					val.remove(getApplicationContext().getResources().getString(R.string.appointment_sm));
					val.remove(getApplicationContext().getResources().getString(R.string.appointment_state));
					val.put(getApplicationContext().getResources().getString(R.string.appointment_y), year);
					val.put(getApplicationContext().getResources().getString(R.string.appointment_m), month);
					val.put(getApplicationContext().getResources().getString(R.string.appointment_d), day);
					val.put(getApplicationContext().getResources().getString(R.string.appointment_sh), hb.hour);
					val.put(getApplicationContext().getResources().getString(R.string.appointment_sm), hb.minute);
					// End time in minutes from midnight, wrapped into a day. Example: start 22:30
					// and 120 minutes give 1470, so end hour 1470/60 % 24 = 0 and minute 1470 % 60
					// = 30, i.e. 00:30.
					int end = hb.hour * 60 + hb.minute + ssb.getDuration();
					val.put(getApplicationContext().getResources().getString(R.string.appointment_eh), end / 60 % 24);
					val.put(getApplicationContext().getResources().getString(R.string.appointment_em), end % 60);
					val.put(getApplicationContext().getResources().getString(R.string.appointment_state),
							getApplicationContext().getResources().getInteger(R.integer.active_state));
					recordId = TimerDatabase.insertRecord(getApplicationContext(), dbHelper, val);
				}
				// Runs for both the moved and the inserted row, using whichever id the branch
				// produced.
				SmsScheduler.sendSmsForRecord(recordId, 1, activity, dbHelper);
				HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
				return true;
			}
			// No selected hour: a toast asks for one and nothing changes.
			Toast toast = Toast.makeText(getApplicationContext(), getResources().getString(R.string.select_hour_first), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
			toast.show();
			return true;
		}

		case R.id.cell_b_ctx_menu_move_to_btn:
			if( selectedView instanceof ServantSlotButton){
				ConfirmDialog.showConfirmDialog(
						((Button)activity.findViewById(R.id.date_selector_button)), 
						"?",
						"",
						removeCallback,
						false);
			}
			return true;

		case R.id.cell_b_ctx_menu_progress_btn:
		case R.id.cell_ctx_menu_edit_btn: {
			Intent intent = new Intent(this, AddAppointmentActivity.class);
			// The id travels boxed as a Long extra under "appointment_db_id"; the editor result
			// returns through request_code_for_event.
			intent.putExtra("appointment_db_id", new Long(((ServantSlotButton)selectedView).getRecordId()));
			startActivityForResult(intent, getResources().getInteger(R.integer.request_code_for_event));
			return true;
		}

		// Inserts a copy of the row with the waiting state; the grid row stays, and only the
		// waiting strip is refreshed.
		case R.id.cell_ctx_menu_move_to_cache_btn: 
			if( selectedView instanceof ServantSlotButton ){
				ContentValues val = RecordLoader.getValues(  ((ServantSlotButton)selectedView).getRecordId(), activity, dbHelper);
				val.remove(getApplicationContext().getResources().getString(R.string.appointment_state));
				val.put(getApplicationContext().getResources().getString(R.string.appointment_state), getApplicationContext().getResources().getInteger(R.integer.waiting_state));
				TimerDatabase.insertRecord(getApplicationContext(), dbHelper, val);
				refreshCacheList(activity);
			}
			return true;

		case R.id.cell_ctx_menu_remove_btn: 
			if( selectedView instanceof ServantSlotButton){
				ConfirmDialog.showConfirmDialog(
						((Button)activity.findViewById(R.id.date_selector_button)), 
						"?",
						"",
						deleteCallback,
						false);
			}
			return true;

		// The parent is cast to RelativeLayout, so grid reservation buttons must sit directly in
		// one.
		case R.id.cell_ctx_menu_cut_btn: {
			ViewGroup vg = (RelativeLayout) selectedView.getParent();
			if( selectedView instanceof Button){
				long selectedApptDbId = ((ServantSlotButton)selectedView).getRecordId();
				// sendSmsForRecord is called with 2 before the row loses its slot. The update then
				// sets the waiting state with -1 for date, hour and minute.
				SmsScheduler.sendSmsForRecord(selectedApptDbId, 2, activity, dbHelper);
				TimerDatabase.updateRecord(getApplicationContext(), dbHelper, selectedApptDbId, getResources().getInteger(R.integer.waiting_state), -1,-1,-1,-1,-1);
				vg.removeView((ServantSlotButton)selectedView);
				refreshCacheList(activity);
				HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
			}
			return true;
		}

		// Both ids reopen the grid menu for selectedView through showSelectedMenu.
		case R.id.ctx_menu_callog_btn:
		case R.id.ctx_menu_callog_row:
			showSelectedMenu();
			return true;

		default:
			return true;
		}
	}


	/**
	 * Rebuilds the waiting strip from scratch: every row in the waiting state, of any date,
	 * becomes a ServantSlotButton. Tapping one highlights it and shows details; a long press opens
	 * its menu. It always returns true.
	 */
	private boolean refreshCacheList(final Activity activity) {
		

		final ViewGroup vgContainer = (LinearLayout)activity.findViewById(R.id.appointment_cache_field_container);
		// All old buttons go first, so a call never duplicates entries.
		vgContainer.removeAllViews();
		
		
		String projectTable = activity.getString(R.string.rdb_main_table);
		String[] projection = {
			BaseColumns._ID, 
			activity.getString(R.string.appointment_sh),
			activity.getString(R.string.appointment_sm),
			activity.getString(R.string.appointment_eh),
			activity.getString(R.string.appointment_em), 
		    activity.getString(R.string.appointment_type),
			activity.getString(R.string.appointment_servent_id),
			activity.getString(R.string.appointment_id), 
			activity.getString(R.string.appointment_state), 
			activity.getString(R.string.appointment_price), 
			activity.getString(R.string.addpointment_clients)
		};


		String[] whereArgs = { "" + activity.getResources().getInteger(R.integer.waiting_state) };
		Cursor cursor = dbHelper.getReadableDatabase().query(
				projectTable, projection,
				"appointment_state = ?", whereArgs,    
				null,
				null,
				null,
				null
				);


		// Servant id to background drawable. The value is unboxed for each button, so every
		// servant with a waiting row needs an entry.
		HashMap<Long, Integer> drawableMappings = AlarmDefaults.mapIconIds(activity, dbHelper); 
		
		
		if (cursor != null && cursor.moveToFirst()) {                			
			do{				
				final int btnRecordId = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));

				// Duration from stored start and end, kept on the button for conflict checks when
				// it is placed.
				int durm =  TimeFormat.minutesBetween(
						cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_sh))),
						cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_sm))),
						cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_eh))),
						cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_em)))
						);


				cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_id)));

				long servantId = cursor.getLong(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_servent_id)));
				ServantSlotButton b = new ServantSlotButton(getApplicationContext(), btnRecordId, servantId );

				b.setDuration(durm);
				b.setBackgroundResource((Integer) drawableMappings.get(servantId));
				b.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.base_padding)*3, 1, activity.getResources().getDimensionPixelSize(R.dimen.base_padding)*3, 1);				

				ThemeUtils.applyTextStyle(activity, b, R.style.of_standard_btn);

				// Content description numbered by cursor row, e.g. "cacheApptBtn0" for the first.
				b.setContentDescription("cacheApptBtn"+cursor.getPosition());
				b.setMaxLines(1); 
				b.setSingleLine();
				b.setGravity(Gravity.CENTER);
				b.setEllipsize(TextUtils.TruncateAt.END);
				b.setOnClickListener( new View.OnClickListener() {
					@Override
					public void onClick(View v) {					        				      				
						// Every sibling is reset to the standard style first, so only the tapped
						// button stays yellow; onFreePlaceMenuClick relies on that to choose it.
						for(int i= 0;i<vgContainer.getChildCount(); i++)				
							ThemeUtils.applyTextStyle(getApplicationContext(), (ServantSlotButton)vgContainer.getChildAt(i), R.style.of_standard_btn);

						((ServantSlotButton)v).setTextColor(Color.YELLOW);
						showAppointmentDetails( v, true );
					}				
				});

				b.setOnLongClickListener( new View.OnLongClickListener() {

					@Override
					public boolean onLongClick(View v) {	
						showAppointmentCacheSimpleMenuPopup(v);
						return true;
					}
				});
				
				// Client names are joined with ", ", each as first and last name with a space only
				// when both exist. A client with only first name "A" and one with only last name
				// "B" give "A, B"; ids whose row is missing are skipped.
				ArrayList<Long> aids = RecordLoader.parseIds( cursor.getString(cursor.getColumnIndex( getResources().getString(R.string.addpointment_clients) ) ));
				String nameText = "";
				if(aids.size()>0){
					for(Long eachApId: aids){

						ContentValues cv = EventQuery.loadPartialRow(eachApId, activity, dbHelper);
                        if(cv==null) continue;
						if(nameText.length()>0) nameText += ", ";
						if( cv.getAsString(activity.getString(R.string.client_name)).length()>0){
							nameText += cv.getAsString(activity.getString(R.string.client_name));
							if( cv.getAsString(activity.getString(R.string.client_lastname)).length()>0) nameText += " ";
						}

						if( cv.getAsString(activity.getString(R.string.client_lastname)).length()>0)
							nameText += cv.getAsString(activity.getString(R.string.client_lastname));

					}
				}  

				// The servant's first and last names are joined with no separator.
				ContentValues cv = ServantDao.loadServant( getApplicationContext(), servantId );
				String servantFirstLastName = 
						cv.getAsString(getResources().getString(R.string.addpointment_servent_name))+
						cv.getAsString(getResources().getString(R.string.addpointment_servent_lastname));

				// Label rule: order_by_service uses the price column text, else the client names,
				// else the servant name; order_by_customer uses client names, else the servant;
				// any other value uses the servant name.
				int opt =   cachedSettings.getAsInteger(getResources().getString(R.string.configs_servent_name_col_tpl_name));
				if( opt==getResources().getInteger(R.integer.order_by_service) ) {
					String t = cursor.getString(cursor.getColumnIndex(getResources().getString(R.string.appointment_price) ));
					if( t.length()!=0 ) nameText = t;  
					if( nameText.length()==0 ) nameText = servantFirstLastName;

				}else if( opt!=getResources().getInteger(R.integer.order_by_customer) ||  nameText.length()==0 ) {					
					nameText = servantFirstLastName;
				}

				if(nameText==null) nameText = "";
				// Long labels are cut to 18 characters plus "..", so a 25-character label becomes
				// 20.
				if( nameText.length()>20) nameText = nameText.substring(0,18)+"..";

				b.setText( nameText );

				// Buttons are 60% of the fixed width and full fixed height, with small side
				// margins.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						(int)(self.getResources().getDimensionPixelSize(R.dimen.fixed_cas_btn_w) * 0.6F ),
						getResources().getDimensionPixelSize(R.dimen.fixed_cas_btn_h));
				lp.leftMargin  = getResources().getDimensionPixelSize(R.dimen.small_padding);
				lp.rightMargin = getResources().getDimensionPixelSize(R.dimen.small_padding);

				vgContainer.addView( b, lp); 


			}while(cursor.moveToNext());
		}

		if(cursor!=null) cursor.close();
		return true;
	}

	
	/**
	 * Fills the details panel for a reservation button and shows it. Client, description and
	 * servant labels are blanked first, so a missing record leaves them empty with the panel in
	 * its prior state.
	 */
	public void showAppointmentDetails( View v, boolean isCachedAppt){
		ServantSlotButton b = (ServantSlotButton)v;
		String note = "";
		TextView tvC =  (TextView)  findViewById(R.id.full_appointment_clients);
		tvC.setText("");

		
		TextView tvA =  (TextView)  findViewById(R.id.full_appointment_sub_detail_label);
		tvA.setText("");
		
		tvA =  (TextView)  findViewById(R.id.full_appointment_servent_label);
		tvA.setText("");

		ContentValues cv = RecordLoader.getValues(b.getRecordId(),  activity, dbHelper);
		if(cv==null) return;
		
		
		String clients = "";
		ContentValues tmptmp = new ContentValues();
		ArrayList<Long> aids = RecordLoader.parseIds( cv.getAsString(activity.getString(R.string.addpointment_clients) ));
		// One line per client, "first last / mobile"; ids whose row is missing are skipped.
		for(Long entry2: aids){
			tmptmp = EventQuery.loadRow( entry2, activity, dbHelper);
            if(tmptmp==null) continue;
			if(clients.length()>0) clients += "\n";

			clients+= 				 tmptmp.getAsString(activity.getString(R.string.client_name))+
					" "+tmptmp.getAsString(activity.getString(R.string.client_lastname))+ 
					" / "+tmptmp.getAsString(activity.getString(R.string.client_mobile1));
			((TextView)  findViewById(R.id.full_appointment_clients)).setText( clients);	
		}
		String durStr = TimeFormat.formatDuration(activity,
				TimeFormat.minutesBetween(
						cv.getAsInteger(activity.getString(R.string.appointment_sh)),
						cv.getAsInteger(activity.getString(R.string.appointment_sm)),
						cv.getAsInteger(activity.getString(R.string.appointment_eh)),
						cv.getAsInteger(activity.getString(R.string.appointment_em))
						));
		
		((TextView)  findViewById(R.id.full_appointment_sub_detail_label)).setText(  cv.getAsString( activity.getString(R.string.appointment_description) )  );
		((TextView)  findViewById(R.id.full_appointment_servent_label)).setText( cv.getAsString(activity.getString(R.string.appointment_servent_label) ) );
		
		// The servant row gives the page value that AlarmDefaults turns into the panel background.
		ContentValues carrier = loadApptRow(b.getServantId());	
		int bicolor = AlarmDefaults.getIconResId(activity, carrier.getAsInteger(getApplicationContext().getResources().getString(R.string.appointment_page)) );
		((LinearLayout)  findViewById(R.id.white_part_on_full_appointment_details)).setBackgroundResource(bicolor);



		Calendar mCalendar = Calendar.getInstance();		
		mCalendar.set(Calendar.SECOND, 0 );
        mCalendar.set(
				cv.getAsInteger(getString(R.string.appointment_y)),
				cv.getAsInteger(getString(R.string.appointment_m)),
				cv.getAsInteger(getString(R.string.appointment_d)),
				cv.getAsInteger(getString(R.string.appointment_sh)),
				cv.getAsInteger(getString(R.string.appointment_sm))
		);

		
		((TextView)  findViewById(R.id.full_appointment_short_day_and_start_time_txtv)).setText(
				TimeFormat.formatWeekday(getApplicationContext(), mCalendar)+"\n"+
				TimeFormat.formatDayMonth(getApplicationContext(), mCalendar)+"\n"+
				TimeFormat.formatClock(getApplicationContext(), cv.getAsInteger(getString(R.string.appointment_sh)), cv.getAsInteger(getString(R.string.appointment_sm)))
				);

		TextView tv = 	(TextView)  findViewById(R.id.full_appointment_short_day_and_start_time_txtv);
		int res = Color.WHITE;
		// Waiting reservations get a different text color here than grid ones, which use white.
		if( isCachedAppt )
			res = 0xFFF0FF00;
		tv.setTextColor(	res );
		
		((TextView)  findViewById(R.id.full_appointment_selected_hour_duration)).setText( durStr );

		// The note comes from the summary's "txt" key; it shows only when both the stored info
		// text and that note are non-empty.
		ContentValues cc2 = RecordLoader.buildSummary(cv.getAsString( activity.getString(R.string.appointment_info_textview) ), activity, dbHelper);			         
		
		if( cc2!=null && cc2.containsKey("txt") ) note = cc2.getAsString("txt");
		
		if( 
			!cv.getAsString(activity.getString(R.string.appointment_info_textview)).isEmpty() &&
			!note.isEmpty()
		  )
		{
			((TextView)  findViewById(R.id.reservation_note)).setVisibility(View.VISIBLE);
			((TextView)  findViewById(R.id.reservation_note)).setText( note );		
		}else{
			((TextView)  findViewById(R.id.reservation_note)).setVisibility(View.GONE);
		}

		// One timer view is reused: it is refreshed with the new record id instead of creating
		// another.
		if(reminderTask!=null){
			reminderTask.refresh(self, dbHelper, handler, null, (TextView)  findViewById(R.id.full_appointment_selected_hour_timer_tw), 
					b.getRecordId(), 
					false);
		}else{
			reminderTask = new ElapsedTimerView(self, dbHelper, handler, null, (TextView)  findViewById(R.id.full_appointment_selected_hour_timer_tw), 
					b.getRecordId(), 
					false);
		}

		showSelectedDetailsPanel();
	}


	/**
	 * Sets the panel to its fixed height, makes it visible and plays the slide-in animation on its
	 * content.
	 */
	final void showSelectedDetailsPanel() {
		ViewGroup.LayoutParams layoutParams = ((LinearLayout) findViewById(R.id.full_appointment_details_layout)).getLayoutParams();
		int widthPixels = getResources().getDisplayMetrics().widthPixels;
		int heightPixels = getResources().getDisplayMetrics().heightPixels;
		layoutParams.height = getResources().getDimensionPixelSize(R.dimen.full_appointment_details_h);
		((LinearLayout) findViewById(R.id.full_appointment_details_layout)).setLayoutParams(layoutParams);
		((LinearLayout) findViewById(R.id.full_appointment_details_layout)).invalidate();
		findViewById(R.id.full_appointment_details_layout).setVisibility(View.VISIBLE);
		((LinearLayout) self.findViewById(R.id.full_appointment_details_content)).startAnimation(AnimationUtils.loadAnimation(self, R.anim.details_panel_in));
	}

	
	/**
	 * Blanks the panel labels, hides the panel and shows the add-note area again.
	 */
	final Runnable resetDetailsRunnable = new Runnable(){
		@Override
		public void run() {
			TextView tv = 	(TextView)  findViewById(R.id.full_appointment_short_day_and_start_time_txtv);
			tv.setText("");
			tv = (TextView)  findViewById(R.id.full_appointment_selected_hour_duration);
			tv.setText("");
			tv = (TextView)  findViewById(R.id.full_appointment_clients);
			tv.setText("");
			tv = 	(TextView)  findViewById(R.id.full_appointment_sub_detail_label);
			tv.setText("");
			tv = (TextView)  findViewById(R.id.full_appointment_servent_label);
			tv.setText("");	
			findViewById(R.id.full_appointment_details_layout).setVisibility(View.GONE);
			findViewById(R.id.main_panel_for_add_note_space_on_appointments).setVisibility(View.VISIBLE);
		}
	};


	
	/**
	 * Reads the _id and appointment_page columns of the servants-table row whose _id equals the
	 * argument. An empty ContentValues is returned when no row matches.
	 */
	private ContentValues loadApptRow(long aptId){
		ContentValues retval = new ContentValues();
		String projectTable = getApplicationContext().getResources().getString(R.string.servants_table_name);
		String[] projection = {
				BaseColumns._ID,				         
				getApplicationContext().getResources().getString(R.string.appointment_page)
		};

		String[] whereArgs = { ""+aptId };

		Cursor cursor = dbHelper.getReadableDatabase().query(
				projectTable,
				projection,
				"_id = ?",
				whereArgs,
				null,
				null,
				null,
				null
				); 

		if(cursor!=null && cursor.moveToFirst() ){
			retval.put(BaseColumns._ID, cursor.getInt(cursor.getColumnIndex(BaseColumns._ID)));
			retval.put(getApplicationContext().getResources().getString(R.string.appointment_page), cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.appointment_page))));
		}

		if(cursor!=null) cursor.close();        
		return retval;
	}
	

	/**
	 * Deletes one reservation by id, then reschedules alarms and stores a sync timestamp.
	 * sendSmsForRecord with 2 is called before the row is deleted.
	 */
	private void deleteAppointment( long rawId) {      
		SmsScheduler.sendSmsForRecord(rawId, 2, activity, dbHelper);
		String projext2T = getApplicationContext().getResources().getString(R.string.rdb_main_table);                
		new ContentValues();
		
		final SQLiteDatabase db = dbHelper.getWritableDatabase();
		// Version, locale and locking are set on the writable database on every call, before the
		// delete.
		db.setVersion(1);
		db.setLocale(Locale.getDefault());
		db.setLockingEnabled(true);
		String[] whereClause = { rawId+"" };
		db.delete(projext2T, "_id = ?", whereClause);
		new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
		(new SyncPrefs()).saveWebCalStamp(self, System.currentTimeMillis(), 2);
	}	


	/**
	 * Opens the grid menu for selectedView only when its record still loads; returns false
	 * otherwise.
	 */
	private boolean showSelectedMenu(){
		boolean retval = true;
        ContentValues cv = RecordLoader.getValues(((ServantSlotButton)selectedView).getRecordId(), activity, dbHelper); 		
		if(cv==null) {
            retval = false;
         }										
		else {
			showAppointmentSimpleMenuPopup(selectedView);
		}
		return retval;
	}
	

	/**
	 * Returns the stored span, or 7 when the key is missing, in which case a default row is also
	 * inserted. insertOrThrow throws if that insert fails. onStart reloads cachedSettings before
	 * calling, so the new row is seen on the next start.
	 */
	private int getViewDaysSetupValue() {
		int retval = 7;
		if(cachedSettings.containsKey(getResources().getString(R.string.configs_view_days_field_name)))
			  retval = cachedSettings.getAsInteger(getResources().getString(R.string.configs_view_days_field_name));
		else {
			String projectTable = getResources().getString(R.string.configs_table_name);
			ContentValues cv = new ContentValues();
			cv.clear();
			cv.put(getResources().getString(R.string.data_page_settings_name), getResources().getString(R.string.configs_view_days_field_name));
			cv.put(getResources().getString(R.string.data_page_settings_value),""+retval);
			dbHelper.getWritableDatabase().insertOrThrow( projectTable,null, cv);
		}
		return retval;
	}
	

	/**
	 * Sets viewDays and updates the stored row by name; when no row exists the update changes
	 * nothing. cachedSettings is reloaded so later reads see the new value.
	 */
	private void saveViewDays(int i){
		viewDays=i;
		String projectTable = getResources().getString(R.string.configs_table_name);
		ContentValues cv = new ContentValues();
		cv.clear();
		cv.put(getResources().getString(R.string.data_page_settings_name),  getResources().getString(R.string.configs_view_days_field_name));
		cv.put(getResources().getString(R.string.data_page_settings_value),""+viewDays);
		String whereClause = getResources().getString(R.string.data_page_settings_name)+" = ?";
		String[] whereArgs = { getResources().getString(R.string.configs_view_days_field_name)};

		dbHelper.getWritableDatabase().update(projectTable, cv, whereClause, whereArgs);                                 
		cachedSettings = ConfigStore.readAll(getApplicationContext());
	}

	
	/**
	 * Only stores the picked time; nothing redraws.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener =
			new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			pickedHour   = hourOfDay;
			pickedMinute = minute;
		}
	};


	/**
	 * Dates outside the years 1971 to 2100 are ignored; accepted dates become the selection, the
	 * grid is rebuilt and details hidden.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener(){

		@Override
		public void onDateSet(DatePicker dp, int year, int monthOfYear,int dayOfMonth) {
			
			if(year>=1971 && year<=2100 ){
				selectedYear = year;
				selectedMonth = monthOfYear;
				selectedDay = dayOfMonth;
				HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
				hideDetailsPanel();
	
			}
		}
	};

	
	/**
	 * Steps the selected date back for previous_month_button and forward for any other view. Under
	 * 7 days it moves day by day to the next enabled weekday; otherwise it jumps viewDays days,
	 * e.g. 14 forward from the 3rd gives the 17th. It always returns true unless the new year
	 * leaves 1971 to 2100.
	 */
	public boolean onMonthNavClick(View v) {
		boolean retval = true;

		setTitle(getApplicationContext().getResources().getString(R.string.screen_name_main_viewpager));
		hideDetailsPanel();

		boolean forwardMovementFlag = true;
		if(v.getId() == R.id.previous_month_button)
			forwardMovementFlag = false;
		
		Calendar xc = Calendar.getInstance();
		xc.set(Calendar.YEAR, selectedYear);
		xc.set(Calendar.MONTH, selectedMonth);
		xc.set(Calendar.DAY_OF_MONTH, selectedDay);

		if(viewDays<7){
			// step day by day to the next enabled weekday
			for(int i=0;i<9;i++){
				xc.add(Calendar.DAY_OF_MONTH ,      (forwardMovementFlag == true ? +1 : -1) );				
				// The setup row is looked up by Calendar.DAY_OF_WEEK, which runs 1 for Sunday to 7
				// for Saturday.
				ContentValues vals = RecordTable2.getValuesByIndex(xc.get(Calendar.DAY_OF_WEEK), self, dbHelper);
				if(vals.getAsInteger(getString(R.string.setup_enabled)) == 1)
					break;
			}
		}else xc.add(Calendar.DAY_OF_MONTH ,  (forwardMovementFlag == true ? +1 : -1) * viewDays);
		
		
		// An out-of-range year leaves the selection unchanged and returns false.
		if(xc.get(Calendar.YEAR) >= 1971 && xc.get(Calendar.YEAR) <=2100 ){
			selectedYear = xc.get(Calendar.YEAR);
			selectedMonth = xc.get(Calendar.MONTH);
			selectedDay = xc.get(Calendar.DAY_OF_MONTH);
			updateDateButton();
			HourGridBuilder.startDefaultBuild( activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
		} else retval = false;
		return retval;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
        // Theme and window feature must be applied before setContentView; requesting a feature
        // after content is set throws.
        ThemeUtils.applyThemeWithDefault(self);
        lastPrefsValue = ThemeUtils.getThemeIndex( getApplicationContext() );
		launchIntent = getIntent();
		requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

		setContentView(R.layout.cs_layout_ml2);

		// Ads and the loader start only for unpurchased installs.
		if(!TrialPeriods.isPurchased(self)){
			syncTask = new AdLoader(activity, handler);
			syncTask.execute();
			
			findViewById(R.id.ad_place).setVisibility(View.VISIBLE);
            (new AdBannerLoader()).attachBanner(self, (LinearLayout) findViewById(R.id.ad_place));
		}else{
			findViewById(R.id.ad_place).setVisibility(View.GONE);
		}
		

		toTime = "";
		Calendar calendar = Calendar.getInstance();	        
		// A caller can open the screen on a given date via "y", "m", "d" extras; otherwise today
		// is used.
		if(getIntent()!=null && getIntent().hasExtra("y") ){

			selectedYear = getIntent().getIntExtra("y", -1);
			selectedMonth = getIntent().getIntExtra("m", -1);
			selectedDay = getIntent().getIntExtra("d", -1);
		}

		if( selectedYear == -1 ){
			selectedYear  = calendar.get(Calendar.YEAR);
			selectedMonth = calendar.get(Calendar.MONTH);
			selectedDay = calendar.get(Calendar.DAY_OF_MONTH);
		}

		dbHelper = new BackupDatabaseHelper(getApplicationContext());
		settingsStore = new ConfigStore(getApplicationContext());
		

		// Temporary; onStart replaces it with the stored span before the first grid build in
		// onResume.
		viewDays = 1;

		calendar.set(selectedYear, selectedMonth, selectedDay );
        cachedSettings = ConfigStore.readAll(activity.getApplicationContext());
		
        findViewById(R.id.previous_month_button).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMonthNavClick(v);
            }
        } );
        findViewById(R.id.next_month_button).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onMonthNavClick(v);
            }
        } );
        // The picker's answer returns under dialog_search_ml2_id, which onActivityResult reads as
        // "y", "m", "d".
        findViewById(R.id.date_selector_button).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, DatePickerAct.class);
                intent.putExtra("svi", R.id.date_selector_button);
                intent.putExtra("y", selectedYear);
                intent.putExtra("m", selectedMonth);
                intent.putExtra("d", selectedDay);
                startActivityForResult(intent, getResources().getInteger(R.integer.dialog_search_ml2_id));
            }
        } );

        findViewById(R.id.cell_main_menu_btn).setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                new PopupPicker().showPicker(self, mainMenuCallback);
            }
        } );

        findViewById(R.id.white_part_on_full_appointment_details).setOnClickListener( new View.OnClickListener() {

			@Override
            public void onClick(View view) {
				(new PanelAnimator()).hideIfVisible(self);
				findViewById(R.id.main_panel_for_add_note_space_on_appointments).setVisibility(View.VISIBLE);
				if(reminderTask!=null)reminderTask.stop();
			}
		});

        
        ScrollSynchronizer.attach(activity);

		// "alen" is cleared on each create; commit writes synchronously.
		SharedPreferences prefs = getSharedPreferences(getApplicationContext().getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("alen", false);
		editor.commit();
		
		AlarmAudioService.releaseWakeLock(self);
  
		
		// The add-note area opens an empty editor; its result arrives under
		// request_code_for_event.
		findViewById(R.id.main_panel_for_add_note_space_on_appointments).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				
				Intent intent = new Intent(self, AddAppointmentActivity.class);
				startActivityForResult(intent, getResources().getInteger(R.integer.request_code_for_event));

			}
		});
	}
	
	/**
	 * Id 2 gives a time picker in 12-hour view seeded with pickedHour and pickedMinute; id 3 a
	 * date picker on the selected date; any other id gives null.
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id){
		case 2:
			dialog = new TimePickerDialog(this, timeSetListener, pickedHour, pickedMinute, false);
			break;
	
		case 3:
			dialog = new DatePickerDialog(this, dateSetListener, selectedYear, selectedMonth, selectedDay);
			break;
		
		}
		return dialog;
	}

	
	/**
	 * The custom main menu is shown instead, and returning false keeps the system menu from
	 * appearing.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		(new PopupPicker()).showPicker(self, mainMenuCallback);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}


	public void showSmsQueueItemMenuPopup(View v) {	        	
	}
	

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
	/**
	 * Stops the timer and ad, then purges rows older than the configured span before closing the
	 * database; the purge needs the open helper, so it must stay before close.
	 */
	@Override
	protected void onDestroy() {

		super.onDestroy();
		if(reminderTask!=null)reminderTask.stop();
		if( adView != null ){
            adView.destroy();
        }
		
		if(dbHelper!=null){
			TimerDatabase.deleteOlderThan(
					activity.getApplicationContext(), dbHelper, getViewDaysSetting());
			dbHelper.close();
		}
	}


	/**
	 * Back first closes an open details panel. A screen opened with full "y", "m", "d" extras
	 * finishes with RESULT_CANCELED. Otherwise the exit panel is shown, a backup may be scheduled,
	 * and the activity finishes unless the ad loader's state is 0. Only the extras path returns
	 * true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean finish = false;

		if( keyCode == KeyEvent.KEYCODE_BACK ){

			if(findViewById(R.id.full_appointment_details_layout).getVisibility()==View.VISIBLE){				
				(new PanelAnimator()).hideIfVisible(self);
				findViewById(R.id.main_panel_for_add_note_space_on_appointments).setVisibility(View.VISIBLE);
				if(reminderTask!=null)
					reminderTask.stop();
				return false;
			}
			if( 
				-1 != getIntent().getIntExtra("y", -1) && 
				-1 != getIntent().getIntExtra("m", -1) &&
				-1 != getIntent().getIntExtra("d", -1) )
			{
                setResult(Activity.RESULT_CANCELED);
                finish();
                return true;
			}
			findViewById(R.id.main_exit_progress_panel).setVisibility(View.VISIBLE);
        	SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
			// A backup is scheduled only when ChangeTracker reports stale data and the "ntbcp"
			// preference is true.
			if( ChangeTracker.isStale(self, dbHelper) && prefs.getBoolean("ntbcp", false) ){
				new BackupScheduler().schedule(self);
			}
				
			// With state 0 the method returns early, leaving the exit panel visible and the
			// activity running.
			if(!TrialPeriods.isPurchased(self) ){					
				if(syncTask!=null && 
				   syncTask.getState()==0 )
						return false;
			}				
			finish = true;				
		}

		super.onKeyDown(keyCode, event);
		if(finish){
			finish();
		}
		return false;
	}


	/**
	 * Set in the constructor to 12927 and 12928, the same values onDayMenuClick and
	 * onActivityResult use for move and copy.
	 */
	private final int editRequestCode;
	private final int addRequestCode;


	/**
	 * Closes the details panel if visible, shows the add-note area and stops the timer.
	 */
	public void hideDetailsPanel(){
		(new PanelAnimator()).hideIfVisible(self);
		findViewById(R.id.main_panel_for_add_note_space_on_appointments).setVisibility(View.VISIBLE);
		if(reminderTask!=null)
			reminderTask.stop();
	}

	public CsAppMl21Activity() {
		this.editRequestCode = 12927;
		this.addRequestCode  = 12928;
	}


	/**
	 * Main-menu dispatch on arg1; each case starts a screen or popup, except the span item, which
	 * changes the span and font scale. It always returns true.
	 */
	Handler.Callback mainMenuCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message msg) {
            switch (msg.arg1) {

                case R.id.cell_main_menu_btn_timeviewspan: {
                    SharedPreferences sp = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    float f = 1.0f;
                    float storedScale = sp.getFloat(getString(R.string.font_scale_factor_name), 1.0f);
                    // cycle the visible span: week -> two weeks -> month -> week
                    int defValue = ScheduleViewBuilder.getIntSetting(activity, settingsStore);
                    // Font scale follows the span: 1.5 for 14 days, 2.0 for 31, back to 1.0 for 7.
                    // Any other current span keeps the stored scale and leaves viewDays unchanged.
                    if (defValue == 7) {
                        saveViewDays(14);
                        f = 1.5f;
                    } else if (defValue == 14) {
                        saveViewDays(31);
                        f = 2.0f;
                    } else if (defValue == 31) {
                        saveViewDays(7);
                    } else {
                        f = storedScale;
                    }

                    editor.putFloat(getString(R.string.font_scale_factor_name), f);
                    editor.commit();
                    // The grid is rebuilt with viewDays, which saveViewDays has just updated.
                    HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
                    break;
                }

                case R.id.cell_main_menu_item_config:
                    startActivityForResult(
                            new Intent(CsAppMl21Activity.this, AppConfigActivity.class),
                            getResources().getInteger(R.integer.ml2_configs_request_code));
                    break;

                case R.id.cell_main_menu_btn_servants: {
                    Intent intent = new Intent(CsAppMl21Activity.this.getApplicationContext(), ActGroupMenuItems.class);
                    CsAppMl21Activity.this.startActivityForResult(intent, 30123);
                    break;
                }

                // The report picker gets the selected date and span; its result code is 17482.
                case R.id.cell_main_menu_btn_slcd_rpts: {
                    Intent intent = new Intent(activity, SelRsvItems4rptDlg.class);
                    intent.setAction(Intent.ACTION_PICK);
                    intent.putExtra("y",  selectedYear  );
                    intent.putExtra("m",  selectedMonth );
                    intent.putExtra("d",  selectedDay   );
                    intent.putExtra("vd", viewDays);
                    startActivityForResult(intent, 17482);
                    break;
                }

                case R.id.cell_main_menu_btn_search: {
                    OptionsPopup.showPopup(activity, searchMenuCallback, R.layout.popup_menu_search_options_layout, new int[]{
                                    R.id.search_popup_menu_btn_todo, R.id.search_popup_menu_btn_resource, R.id.search_popup_menu_btn_reservation},
                            activity.getString(R.string.search_popup_menu_title), Gravity.CENTER, findViewById(R.id.date_selector_button));
                }
                break;

                // Started without a result, so its return triggers only the usual onResume
                // refresh.
                case R.id.cell_main_menu_btn_mass_msg:
                    Intent msgIntent = new Intent(activity, MassMessageActivity2.class);
                    msgIntent.setAction(Intent.ACTION_PICK);
                    startActivity(msgIntent);
                    break;

                case R.id.cell_main_menu_btn_tdl:
                    Intent taskIntent = new Intent(CsAppMl21Activity.this, ToDoTasksActivity.class);
                    startActivityForResult(taskIntent, getResources().getInteger(R.integer.todo_request_code));
                    break;

                case R.id.cell_main_menu_item_customers:
                    startActivityForResult(
                            new Intent(CsAppMl21Activity.this, CustomersActivity.class),
                            getResources().getInteger(R.integer.customers_request_code));
                    break;
            }
            return true;
        }
    };



	/**
	 * Search-popup dispatch. Reservation search passes the text mode, resource search passes "m"
	 * 1, and the to-do entry opens the same reservation search without a mode. Results return
	 * under dialog_search_ml2_id or search_resource_req_code.
	 */
	Handler.Callback searchMenuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(final Message msg) {
			switch (msg.arg1) {
			case R.id.search_popup_menu_btn_reservation: {
				Intent intent = new Intent(CsAppMl21Activity.this, SearchRsv_v2.class);
				intent.putExtra("md", SearchReservationActivity.textSearchMode);
				startActivityForResult(intent, getResources().getInteger(R.integer.dialog_search_ml2_id));								    	
			}
			break;
			case R.id.search_popup_menu_btn_resource:
				Intent intent = new Intent(CsAppMl21Activity.this, SearchResourceRsv_v2.class);
				intent.putExtra("m", 1);
				startActivityForResult(intent,
						getResources().getInteger(R.integer.search_resource_req_code));								    	
				break;
			case R.id.search_popup_menu_btn_todo:
				startActivityForResult(new Intent(CsAppMl21Activity.this, SearchRsv_v2.class),
						getResources().getInteger(R.integer.dialog_search_ml2_id));	
				break;
			}	
			return true;
		}
	};


	/**
	 * Handles child-screen results. The date chosen here is drawn by onResume, which the platform
	 * calls after this method, so only the move/copy branch starts a build itself.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The exit panel shown by Back is hidden first, for any result.
		try{findViewById(R.id.main_exit_progress_panel).setVisibility(View.GONE);}catch(Exception ee){}


		// Runs before the RESULT_OK check, so ad hiding and a theme restart happen even when
		// settings were cancelled.
		if(requestCode==getResources().getInteger(R.integer.ml2_configs_request_code)){
			if(TrialPeriods.isPurchased(self)){
				findViewById(R.id.ad_place).setVisibility(View.GONE);				
			}
			if( lastPrefsValue != ThemeUtils.getThemeIndex( self ) ){
				self.finish();
				self.startActivity(new Intent(self, self.getClass()));
				self.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			}
		}

		if (Activity.RESULT_OK != resultCode)	return;

		if(requestCode==getResources().getInteger(R.integer.request_code_for_event)){
			// All of "y", "m", "d" must be present and non-negative; otherwise the selection is
			// kept.
			if( data==null || 
			    data.getIntExtra("y", -1) <= -1  	||
				data.getIntExtra("m", -1) <= -1         ||
				data.getIntExtra("d", -1) <= -1   	)     return;

			selectedYear  = data.getIntExtra("y", -1);
			selectedMonth = data.getIntExtra("m", -1);
			selectedDay   = data.getIntExtra("d", -1);

			((HorizontalScrollView)findViewById(R.id.horizontal_scroll_view)).scrollTo(0, 0);

		}else if(requestCode==getResources().getInteger(R.integer.calendar_pick_req_code)){
			// This screen answers with upper-case keys, and a year of 0 or less is ignored.
			if( data == null || data.getIntExtra("Y", -1) <= 0 ) return;
            selectedYear  = data.getIntExtra("Y", -1);
            selectedMonth = data.getIntExtra("M", -1);
            selectedDay   = data.getIntExtra("D", -1);

			((HorizontalScrollView)findViewById(R.id.horizontal_scroll_view)).scrollTo(0, 0);

		}else if( requestCode==getResources().getInteger(R.integer.dialog_search_ml2_id) ||
				  requestCode==getResources().getInteger(R.integer.search_reservation_req_code)
				){
			
			// A year above 0 sets the date; the scroll reset and "to_time" handling run either
			// way.
			if(data!=null && data.getIntExtra("y", -1)>0 ) {
				selectedYear  = data.getIntExtra("y", -1);
				selectedMonth = data.getIntExtra("m", -1);
				selectedDay   = data.getIntExtra("d", -1);
			}

			((HorizontalScrollView)findViewById(R.id.horizontal_scroll_view)).scrollTo(0, 0);

			toTime = "";
			if( data==null || data.hasExtra("to_time") == false ) return;
			if( data.getExtras().getString("to_time").equals("") ) return;
			toTime = data.getExtras().getString("to_time");

		}else if(requestCode==getResources().getInteger(R.integer.search_resource_req_code)){
			if( data != null && data.getIntExtra("y", -1) > 0 ){
                selectedYear  = data.getIntExtra("y", -1);
                selectedMonth = data.getIntExtra("m", -1);
                selectedDay   = data.getIntExtra("d", -1);
			}

			((HorizontalScrollView)findViewById(R.id.horizontal_scroll_view)).scrollTo(0, 0);

			toTime = "";
			if( data==null || data.hasExtra("to_time") == false ) return;
			if( data.getExtras().getString("to_time").equals("") ) return;
			toTime = data.getExtras().getString("to_time");

		} else if( requestCode == 12927 || requestCode == 12928){

			if(data==null) return;

			int curSelectedY = data.getIntExtra("y", -1);
			int curSelectedM = data.getIntExtra("m", -1);
			int curSelectedD = data.getIntExtra("d", -1);

			int prvSelectedY  =  data.getIntExtra("fy", -1);
			int prvSelectedM =  data.getIntExtra("fm", -1);
			int prvSelectedD   =  data.getIntExtra("fd", -1);

			// All six values must be present, both the destination and the source day.
			if( curSelectedY == -1  || curSelectedM == -1  || curSelectedD == -1 ||
				prvSelectedY == -1  || prvSelectedM == -1 || prvSelectedD == -1  ) return;
			if(dbHelper==null) return;


			((HorizontalScrollView)findViewById(R.id.horizontal_scroll_view)).scrollTo(0, 0);

			// 12927 moves the source day's rows to the destination; 12928 copies them.
			if(requestCode == 12927){
				RecordLoader.updateDate(getApplicationContext(), dbHelper, prvSelectedY, prvSelectedM, prvSelectedD, curSelectedY, curSelectedM, curSelectedD);
			}else if(requestCode == 12928){
				RecordLoader.copyRows(getApplicationContext(), dbHelper, prvSelectedY, prvSelectedM, prvSelectedD, curSelectedY, curSelectedM, curSelectedD);
			}

			new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
			(new SyncPrefs()).saveWebCalStamp(self, System.currentTimeMillis(), 2);

			// The selection follows the destination day so the user sees the result.
			selectedYear  = curSelectedY;
			selectedMonth = curSelectedM;
			selectedDay   = curSelectedD;


			HourGridBuilder.startDefaultBuild(activity, dbHelper, settingsStore, handler, curSelectedY, curSelectedM, curSelectedD, viewDays);
		}

	}

	/**
	 * Refreshes the waiting strip and the grid each time the screen returns, so changes made in
	 * child screens appear; then hides details and resumes the ad views.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Log.d("XXX_" + "CsAppMl21Act", "onResume() do-Nt-Bcp?: " + ChangeTracker.isStale(self, dbHelper));
		Log.d("XXX_" + "CsAppMl21Act", "onResume() TS_NTBCP:  " + new Date(ChangeTracker.getTimestamp(self, dbHelper)));

		
		refreshCacheList(activity );
		HourGridBuilder.startDefaultBuild( activity, dbHelper, settingsStore, handler, selectedYear, selectedMonth, selectedDay, viewDays);
		hideDetailsPanel();
		
		if( adView != null )
		  adView.resume();

		// When the licence check fails and no loader exists, one is created, so syncTask can be
		// non-null even for a purchased install.
		if(!TrialPeriods.isLicensed(getApplicationContext())) {
			if( syncTask==null )
				syncTask = new AdLoader(self, handler, null);
		}

		if(syncTask!=null) syncTask.resume();
	}

	/**
	 * Starts the sync monitor, restarts on a theme change, reloads settings, updates title and
	 * home icon, closes details and loads the stored span.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		new SyncPrefs();
        SyncPrefs.startMonitorIfNeeded( getApplicationContext() );

		getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// A theme change made elsewhere restarts this screen with a fade so the new theme is
		// applied.
		if( lastPrefsValue != ThemeUtils.getThemeIndex( getApplicationContext() ) ){
			finish();
			startActivity(new Intent(self, self.getClass()));
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}


		launchIntent.getStringExtra("start_lang");

		// Must run before getViewDaysSetupValue, which reads this snapshot.
		cachedSettings = ConfigStore.readAll(activity.getApplicationContext());

		activity.setTitle( getApplicationContext().getResources().getString(R.string.app_name));

		// Theme indices below 4 get one home icon, the rest the other.
		if(ThemeUtils.getThemeIndex(activity)<4)
			 ((ImageView)activity.findViewById(R.id.cell_main_menu_btn)).setImageResource(R.drawable.action_home1blue_pink);
		else ((ImageView)activity.findViewById(R.id.cell_main_menu_btn)).setImageResource(R.drawable.action_home1blue_yellow);

		(new PanelAnimator()).hideIfVisible(self);
		findViewById(R.id.main_panel_for_add_note_space_on_appointments).setVisibility(View.VISIBLE);
		if(reminderTask!=null) reminderTask.stop();
		
		viewDays = getViewDaysSetupValue();
	}

	/**
	 * Stops the ads, loader and timer, and updates the widgets so they show changes made here.
	 */
	@Override
	protected void onPause() {
		if(adView!=null) adView.pause();

		if(syncTask!=null) syncTask.pause();
		if(reminderTask!=null)reminderTask.stop();
		
		WidgetService.updateWidgets( self.getApplicationContext() );
		super.onPause();
	}

	@Override
	protected void onStop(){
		super.onStop();
	}

	/**
	 * Delegates to PermissionHelper. For request 3893 a result of 0 opens the grid menu; for other
	 * codes a result of 1 finishes the activity after 4000 ms.
	 */
	@Override
	public void onRequestPermissionsResult(int reqCode, String[] perms, int[] grantResults ){
		int result = PermissionHelper.handlePermissionResult(self, handler, reqCode, perms, grantResults);
		if(reqCode==3893 && result==0){
			showSelectedMenu();
		}else if(reqCode!=3893 && result==1){
			try{
				handler.postDelayed( new Runnable() {
					
					@Override
					public void run() {
						CsAppMl21Activity.this.finish();						
					}
				}, 4000L);	
			}catch(Exception ee){}			
		}
	}

}
