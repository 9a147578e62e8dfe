/*
 * Shows a filtered list of reminder tasks in a RecyclerView and keeps the reminder rows in step
 * with the schedule entries they are linked to. Each refresh recomputes a cutoff time from the
 * period filter, saves the three filter settings to shared preferences, updates the filter icons
 * and shows a progress panel. It then runs a background task that first rewrites reminder rows
 * from entries within 33 days of now and then rebuilds the list. Results reach the screen only
 * through runnables posted on the UI handler, which set the adapter and hide the panel. Menu
 * choices and popup items all arrive at one Handler callback that changes a filter and refreshes,
 * while a static flag lets returns from some started activities skip the refresh that onResume
 * would otherwise run.
 */
package gmin.app.reservations.hr2.free.tdl;

import account.AccountPicker;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.PanelAnimator;
import app.data.PendingRecord;
import app.data.ReminderQueries;
import app.data.RecordLoader;
import app.data.ThemeUtils;

import app.notify.HtmlReportExporter;

import app.tasks.list.ContextMenuHelper;
import app.tasks.list.OptionsPopup;
import app.tasks.list.TaskItem;
import app.tasks.list.TaskListAdapter;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.timeline_rsv.ActTimeLineRsv;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Filter state lives in instance fields, while the refresh flag and the theme colors are static
 * and so are shared by every instance.
 */
public class ToDoTasksActivity extends Activity{

	/**
	 * Read and cleared by onResume, so a true value skips exactly one refresh; onActivityResult
	 * sets it, and this works because that callback runs before the activity resumes.
	 */
	static boolean refreshSuppressed = false;

     private RecyclerView taskList;
    private RecyclerView.LayoutManager layoutManager;

    /**
     * Replaced by a new adapter on every rebuild; it is assigned on the background thread and
     * attached to taskList only inside a runnable posted to uiHandler.
     */
    private RecyclerView.Adapter taskAdapter;
    /**
     * Same object as this, kept so anonymous listeners and runnables can reach the activity.
     */
    private Activity hostActivity = this;
    ConfigStore settings = null;
    BackupDatabaseHelper database = null;
    /**
     * Created in onCreate on the main thread, so runnables posted to it run on the UI thread even
     * when SyncTask posts them.
     */
    Handler uiHandler = null;
    int selectedPosition = -1;
    /**
     * Latest stored reminder time that can still be listed; computeCutoff sets it before each
     * background rebuild reads it.
     */
    long cutoffMillis;


	/**
	 * Filled from the theme in onCreate; being static, each new instance overwrites the values for
	 * all.
	 */
	static int colorPrimary;
	static int colorAccent;
	static int colorBackground;
	static int colorText;
	static int colorDivider;
	static int colorSecondary;
	static int colorHighlight;
	static int colorDividerStrong;
	static int colorDone;
    static int colorOverdue;
    static int colorUpcoming;
    static int colorToday;
    static int colorWeekend;
    static int colorPast;
    static int colorEmpty;



	/**
	 * Which reminders are listed: 1 only rows with a link to a schedule entry, 2 only rows whose
	 * link is -1, 3 both.
	 */
	int statusFilter = 3;
	/**
	 * Listing window in days moved from today: 1 today only, 2 within one day, 3 within seven, 4
	 * within 31, 5 no day limit; it also chooses the cutoff.
	 */
	int periodType = 5;
	/**
	 * 0 hides reminders whose done status is nonzero, 1 shows them.
	 */
	int includeDone = 1;
	/**
	 * Preferences file and keys under which the three filter fields are saved and restored.
	 */
	String prefsFileName = "tdp";
	String filterModeKey = "vm";
	String periodTypeKey = "lm";
	String includeDoneKey = "vc";

    
    /**
     * Runs on SyncTask's worker thread right after rebuildTaskRecords; synchronized, so
     * overlapping refreshes on this activity build one list at a time.
     */
    private synchronized void buildTaskList(){
    	
    	System.currentTimeMillis();
    	
    	ArrayList<TaskItem> taskItems = new ArrayList<TaskItem>();
    	
		Calendar.getInstance();
		
		// Set first to yesterday 23:59:59 and then to today 23:59:59; these two bounds decide how
		// many days each task is moved, and the same calendar is reused per row below.
		Calendar calendarTaskDateTime = Calendar.getInstance();
		calendarTaskDateTime.add(Calendar.DATE, -1);
		calendarTaskDateTime.set(Calendar.HOUR_OF_DAY, 23);
		calendarTaskDateTime.set(Calendar.MINUTE, 59);
		calendarTaskDateTime.set(Calendar.SECOND, 59);
		long lateYesterdayMillis = calendarTaskDateTime.getTimeInMillis();
		
		calendarTaskDateTime.add(Calendar.DATE, 1);
		long lateTodayMillis = calendarTaskDateTime.getTimeInMillis();
		
		long taskDiff = 0;
		boolean pushTask = false;
		int daysSkipped = 0;

		// Every reminder row is read, and all filtering happens in this loop.
		ArrayList<PendingRecord> allPendingTasks = ReminderQueries.getAllReminders(hostActivity, database);

		for (PendingRecord rowReminders : allPendingTasks) {

             // Reminders stored later than the period's cutoff are dropped before any other check.
             if (rowReminders.getValues().getAsLong(hostActivity.getString(2131689888))
    						 > cutoffMillis) {
    	    	 continue;
             }

             // Status filter 2 keeps only rows whose link field is -1, filter 1 keeps only linked
             // rows, and filter 3 passes both.
             if (statusFilter == 2) {
		            if (rowReminders.getValues().getAsLong(hostActivity.getString(2131689891)) != -1) {
    	        			continue;
             }
             }

             if (statusFilter == 1) {
		            if (rowReminders.getValues().getAsLong(hostActivity.getString(2131689891)) == -1) {
    	        			continue;
             }
             }

             // The row must hold this value, since getAsInteger yields null for a missing key and
             // unboxing null throws.
             int doneStatus = rowReminders.getValues().getAsInteger(hostActivity.getString(2131689886));

             if (doneStatus != 0 && includeDone == 0){
    	        		continue;
             	}


			pushTask = true;

		    		long taskTimeMillis = rowReminders.getValues().getAsLong(hostActivity.getString(2131689888));
		    		
		    		/* a linked task without interval takes its time from the schedule entry */
		    		
		             if (rowReminders.getValues().getAsLong(hostActivity.getString(2131689891)) != -1
		            		 && rowReminders.getValues().getAsLong(hostActivity.getString(2131689892)) == -1){
		            	 
		            	 	// findTaskMillis returns -1 when the linked entry is gone; that time
		            	 	// lies far more than 5370 days back, so the walk below drops such a
		            	 	// row.
		            	 	calendarTaskDateTime.setTimeInMillis(
		            	 			findTaskMillis(rowReminders.getValues().getAsLong(hostActivity.getString(2131689891))
		            	 					, hostActivity, database));
		            	 	
		            	 	taskTimeMillis = calendarTaskDateTime.getTimeInMillis();
		             }
		             
		             calendarTaskDateTime.setTimeInMillis(taskTimeMillis);
		             
		             // Positive when the task falls after today 23:59:59; daysSkipped ends as the
		             // signed count of days moved, positive for future tasks and negative for past
		             // ones.
		             taskDiff = taskTimeMillis - lateTodayMillis;
		             daysSkipped = 0;
		             
		             // shift the task date into today's range, counting the days moved
		             if (taskDiff > 0){

		            	 // Example: a task tomorrow at 10:00 is stepped back once to today 10:00,
		            	 // giving daysSkipped 1; a task today at 10:00 needs no step and stays at
		            	 // 0.
		            	 while (calendarTaskDateTime.getTimeInMillis() > lateTodayMillis){

		            		 calendarTaskDateTime.add(Calendar.DATE, -1);
		            		 daysSkipped++;
		            		 
		            		 // Caps the walk at 5370 days, and a task farther off is left out of
		            		 // the list instead of being walked further.
		            		 if (daysSkipped > 5370){
		            			 break;
		            		 }
		            	 }
		            	 
		            	 if (daysSkipped > 5370){
		            		 continue;
		            	 }
		             }
		             else{
		            	 // Example: a task yesterday at 10:00 is before yesterday 23:59:59, so one
		            	 // step forward brings it to today and gives daysSkipped -1.
		            	 if (calendarTaskDateTime.getTimeInMillis() < lateYesterdayMillis){

		            		 while (calendarTaskDateTime.getTimeInMillis() < lateYesterdayMillis){
		            			 calendarTaskDateTime.add(Calendar.DATE, 1);
		            			 daysSkipped--;

		            			 if (daysSkipped < -5370){
		            				 break;
		            			 }
		            		 }
		            		 
		            		 if (daysSkipped < -5370){
		            			 continue;
		            		 }
		            	 }
		             }


		            // Drops tasks outside the period window, measured in days moved; periodType 5
		            // or any other value passes every task kept so far. Example: with periodType
		            // 3, a task eight days ahead has daysSkipped 8 and is dropped.
		            if ((periodType == 1 && daysSkipped != 0) 
		            		|| (periodType == 2 && (daysSkipped < -1 || daysSkipped > 1))
		            		|| (periodType == 3 && (daysSkipped < -7 || daysSkipped > 7))
				        || (periodType == 4 && (daysSkipped < -31 || daysSkipped > 31))
							)
		            		
		            	pushTask = false;

		            if (pushTask){
		            	
			            	// Each list item carries only the row id, the interval value and the
			            	// link value; the adapter is given the database and the filter values
			            	// as well.
			            	TaskItem taskItem = new TaskItem
				                   (rowReminders.getRowId()
				                           , rowReminders.getValues().getAsLong(hostActivity.getString(2131689892))
				                           , rowReminders.getValues().getAsLong(hostActivity.getString(2131689891))
				                           );
                	        			
                	        			taskItems.add(taskItem);
                	        			
                	        }
						}
		
		// Built off the UI thread but attached in the posted runnable, since a RecyclerView must
		// only be changed on the UI thread.
		taskAdapter = new TaskListAdapter(this, database, taskItems, statusFilter, periodType, includeDone);
		
		  uiHandler.post(new Runnable() {
				 @Override
				  public void run() {
					 taskList.setAdapter(taskAdapter);
				  }
			});

    	// Hides the progress panel that refresh made visible; it is queued on the same handler
    	// after the runnable that showed it.
    	uiHandler.post(new Runnable() {
    		@Override
    		public void run() {
    			((RelativeLayout) hostActivity.findViewById(2131296981)).setVisibility(View.GONE);
    		}
    	});

   }

    /**
     * Joins the period string and the status string, adding " + " between two status strings when
     * statusFilter is 3. An unknown periodType gives an empty string, and an unknown statusFilter
     * gives only the period part, still ending in a space.
     */
    public static String buildPeriodLabel(int statusFilter, int periodType, int includeDone, Activity hostActivity){
    		
    		String c = "";

    		 if (periodType == 1){
    	        	c = hostActivity.getString(2131690359) + " ";
    	        }
    	        else if (periodType == 2){
    	            c = hostActivity.getString(2131690526) + " ";
    	        }
    	        else if (periodType == 3){
    	        	c = hostActivity.getString(2131690527) + " ";
    	        }
    	        else if (periodType == 4){
    	        	c = hostActivity.getString(2131690528) + " ";
    	        }
    	        else if (periodType == 5){
    	        	c = hostActivity.getString(2131690029) + " ";
    	        }
    	        else
    	        	return c;
    		
		        
    		        if (statusFilter == 1){
    	        		c += hostActivity.getString(2131690054);
    	        	}
    	        	else if (statusFilter == 2){
    	        		c += hostActivity.getString(2131690351);
    	        	}
    	        	else if (statusFilter == 3){
    	        		c += hostActivity.getString(2131690054);
    	        		c += " + " + hostActivity.getString(2131690351);
    	        	}
    	        	else
    	        		return c;
    			return c;
    	}

    
    /**
     * Rebuilds a schedule entry's epoch time from its stored year, month, day, hour and minute,
     * with seconds set to zero, and returns -1 when no record has that id. Calendar.MONTH counts
     * from 0, so the stored value is taken as a 0-based month.
     */
    public static long findTaskMillis(long taskScheduledId, Activity hostActivity, BackupDatabaseHelper database){
    	
    	ContentValues recordValues = RecordLoader.getValues(taskScheduledId, hostActivity, database);
    	
    		if (recordValues == null){
    			return -1;
    		}
    			
	    	Calendar calendarTaskDateTime = Calendar.getInstance();
			
	    	calendarTaskDateTime.set(Calendar.YEAR, recordValues.getAsInteger(hostActivity.getString(2131689864)));
	    	calendarTaskDateTime.set(Calendar.MONTH, recordValues.getAsInteger(hostActivity.getString(2131689851)));
	    	calendarTaskDateTime.set(Calendar.DAY_OF_MONTH, recordValues.getAsInteger(hostActivity.getString(2131689844)));
	    	calendarTaskDateTime.set(Calendar.HOUR_OF_DAY, recordValues.getAsInteger(hostActivity.getString(2131689849)));
	    	calendarTaskDateTime.set(Calendar.MINUTE, recordValues.getAsInteger(hostActivity.getString(2131689850)));
	    	calendarTaskDateTime.set(Calendar.SECOND, 0);
	    	
	    	return calendarTaskDateTime.getTimeInMillis();
    }

	private final boolean readOnly = false;

	/**
	 * Order matters here: the cutoff must be set before the background rebuild reads it, and the
	 * show-panel runnable is queued before the task starts, so the hide posted at its end runs
	 * after it.
	 */
	private void refresh(){
		computeCutoff();
		persistAndUpdateIcons();
		uiHandler.post(new Runnable() {
			@Override
			public void run() {
				((RelativeLayout) hostActivity.findViewById(2131296981)).setVisibility(View.VISIBLE);
			}
		});
		// Each call starts a new SyncTask.
		new SyncTask().execute();
	}

	/**
	 * Brings reminder rows in line with schedule entries within 33 days either side of now. Linked
	 * reminders get the entry's current time, entries without a reminder get a new row, and
	 * deleteExpired runs last. If the range query gives null, nothing is changed.
	 */
	private void rebuildTaskRecords(){

		System.currentTimeMillis();
		ContentValues taskValues = new ContentValues();
		
		// 33 days in milliseconds, 2,851,200,000; casting the first factor makes the whole product
		// long, because this value is larger than the int range.
		long timeSpan = (long)24 * 60 * 60 *33 * 1000;
		ArrayList<PendingRecord> taskUpToDate = RecordLoader.getEntriesInRange(hostActivity, database, System.currentTimeMillis() - timeSpan, System.currentTimeMillis() + timeSpan);
		
		 if (taskUpToDate == null){
			 return;
		}
		
		Calendar taskDateTime = Calendar.getInstance();
		
		taskDateTime.set(Calendar.SECOND, 0);
		taskDateTime.set(Calendar.SECOND, 1);
		taskDateTime.set(Calendar.MINUTE, 0);
		taskDateTime.set(Calendar.HOUR_OF_DAY, 0);


		ReminderQueries.resetAllFlags(hostActivity, database);
					
					/* reminder's linked tasks */
		HashMap<Long, long[]> scheduledIdMap = ReminderQueries.getIdPairs(hostActivity, database);
					long[] scheduledCoords;
		
		for (PendingRecord rowTaskUpToDate : taskUpToDate) {

			// One ContentValues is reused for every row, so it is cleared before each row's values
			// are added.
			taskValues.clear();
			
			taskDateTime.set(Calendar.YEAR, rowTaskUpToDate.getValues().getAsInteger(hostActivity.getString(2131689864)));
			
			taskDateTime.set(Calendar.MONTH, rowTaskUpToDate.getValues().getAsInteger(hostActivity.getString(2131689851)));
						
			taskDateTime.set(Calendar.DAY_OF_MONTH, rowTaskUpToDate.getValues().getAsInteger(hostActivity.getString(2131689844)));

						taskDateTime.set(Calendar.HOUR_OF_DAY, rowTaskUpToDate.getValues().getAsInteger(hostActivity.getString(2131689849)));

						taskDateTime.set(Calendar.MINUTE, rowTaskUpToDate.getValues().getAsInteger(hostActivity.getString(2131689850)));

			taskDateTime.set(Calendar.SECOND, 0);
			
						scheduledCoords = scheduledIdMap.get(rowTaskUpToDate.getRowId());
						if (scheduledCoords == null){
							scheduledCoords = new long[]{-1, -1};
						}
			
						long scheduledTaskId = scheduledCoords[0];
						long referenceTimeMillis = scheduledCoords[1];

			if (scheduledTaskId != -1) {

				// Compares whole minutes: for example, 10:30:00 and 10:30:45 count as equal, so
				// the done status is reset to 0 only when the entry's minute differs from the
				// stored time.
				if (taskDateTime.getTimeInMillis()/60000 != referenceTimeMillis/60000 ) {

					taskValues.put(hostActivity.getString(2131689886), 0);
				}
														
																										taskValues.put(hostActivity.getString(2131689837), 9);


				// The reminder's time is rewritten on every pass, whether or not it changed.
				taskValues.put(hostActivity.getString(2131689888), taskDateTime.getTimeInMillis());

				ReminderQueries.updateRow(scheduledTaskId, taskValues, hostActivity, database);
			}


			// The entry has no reminder yet, so a new row is inserted whose link field, the same
			// key buildTaskList reads as the link, holds this entry's row id.
			if (scheduledTaskId == -1) {


				taskValues.clear();
				taskValues.put(hostActivity.getString(2131689888), taskDateTime.getTimeInMillis());
				taskValues.put(hostActivity.getString(2131689887), -1);

					taskValues.put(hostActivity.getString(2131689891), rowTaskUpToDate.getRowId());
					taskValues.put(hostActivity.getString(2131689837), 9);
					ReminderQueries.insertRow(taskValues, hostActivity, database);
				}


				}

		
		System.currentTimeMillis();

		// Runs only after all of this pass's updates and inserts.
		ReminderQueries.deleteExpired(hostActivity, database);
		
	}
	
	/**
	 * Saves the three filters with a synchronous commit and ignores any failure, then sets the
	 * icons to match. The two status views are shown alone or together according to statusFilter,
	 * and both are hidden for an unknown value.
	 */
	private void persistAndUpdateIcons(){
		try{
			SharedPreferences.Editor editor = getSharedPreferences(prefsFileName, 0).edit();
			editor.putInt(filterModeKey, statusFilter);
			editor.putInt(periodTypeKey, periodType);
			editor.putInt(includeDoneKey, includeDone);
			editor.commit();
		}
		catch(Exception e){
			;
		}
		
		
		if (includeDone == 0)
			((ImageView) findViewById(2131296674)).setImageResource(2131231439);
		else
			((ImageView) findViewById(2131296674)).setImageResource(2131231444);
		
		
		if (statusFilter == 2){
			findViewById(2131296671).setVisibility(View.GONE);
			findViewById(2131296673).setVisibility(View.VISIBLE);
		}
		else if (statusFilter == 1){
			findViewById(2131296671).setVisibility(View.VISIBLE);
			findViewById(2131296673).setVisibility(View.GONE);
		}
		else if (statusFilter == 3){
			findViewById(2131296671).setVisibility(View.VISIBLE);
			findViewById(2131296673).setVisibility(View.VISIBLE);
		}
		else{
			findViewById(2131296671).setVisibility(View.GONE);
			findViewById(2131296673).setVisibility(View.GONE);
		}


		
	            // An unknown periodType leaves the period icon as it was.
	            if (periodType == 1){
	            	((ImageView) findViewById(2131296672)).setImageResource(2131231306);
	            }
	            else if (periodType == 2){
	            	((ImageView) findViewById(2131296672)).setImageResource(ThemeUtils.getThemeResId(hostActivity, 2130968910));
	            }
	            else if (periodType == 3){
	            	((ImageView) findViewById(2131296672)).setImageResource(ThemeUtils.getThemeResId(hostActivity, 2130968912));
	            }
				else if (periodType == 4){
					((ImageView) findViewById(2131296672)).setImageResource(ThemeUtils.getThemeResId(hostActivity, 2130968911));
				}
	            else if (periodType == 5){
	            	((ImageView) findViewById(2131296672)).setImageResource(ThemeUtils.getThemeResId(hostActivity, 2130968913));
	            }
	            else
	            	return;
	            
		}

    /**
     * Sets cutoffMillis to today at 23:58:00, moved ahead by 0 days, 1 day, 7 days, 1 month or 10
     * years for periodType 1 to 5. An unknown periodType leaves cutoffMillis unchanged, and before
     * any valid call that value is 0.
     */
    private void computeCutoff(){
        	
        	Calendar calendarCutoffDateTime = Calendar.getInstance();
        	calendarCutoffDateTime.set(Calendar.SECOND, 0);
        	calendarCutoffDateTime.set(Calendar.MINUTE, 58);
        	calendarCutoffDateTime.set(Calendar.HOUR_OF_DAY, 23);
        	
        	if (periodType == 1){
            	
            }
            else if (periodType == 2){
                calendarCutoffDateTime.add(Calendar.DATE, 1);
            }
            else if (periodType == 3){
            	calendarCutoffDateTime.add(Calendar.DATE, 7);
            }
            else if (periodType == 4){
                calendarCutoffDateTime.add(Calendar.MONTH, 1);
            }
            else if (periodType == 5){
                calendarCutoffDateTime.add(Calendar.YEAR, 10);
            }
            else
            	return;
        	
        	cutoffMillis = calendarCutoffDateTime.getTimeInMillis();
        }

	/**
	 * Runs before onResume when a started activity returns, so the refreshSuppressed value set
	 * here decides whether that resume refreshes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK, except one for request 23037, suppresses the next refresh and
		// ends handling here.
		if (resultCode != Activity.RESULT_OK && requestCode != 23037){
				refreshSuppressed = true;
				return;
		}

		// Request 17032 carries the account choice; the report is exported, after
		// ConfigStore.relocateStorage, only once an account is present.
		if (requestCode == 17032) {
			AccountPicker af = new AccountPicker();
			af.handleResult(hostActivity, data);

			if (af.hasAccount(getApplicationContext())) {
				ConfigStore.relocateStorage(getApplicationContext());

				HtmlReportExporter.exportToDoReport(statusFilter, periodType, includeDone, cutoffMillis, hostActivity, database);
			}

		} else {

			// 23037 is the request used to open the timeline from the menu, and its return never
			// refreshes. OK returns of 23042, the add-task screen, or of 23047 do refresh; other
			// codes leave the flag as it was.
			if (requestCode == 23037) {
				refreshSuppressed = true;
			}

				if (requestCode == 23042
						|| requestCode == 23047) {
					refreshSuppressed = false;
				}

		}
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	/**
	 * Sets up theme, views and listeners but builds no list; the first refresh comes from
	 * onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		ThemeUtils.applyThemeWithDefault(hostActivity);
		
		//theme-aware colors
				colorPrimary = ThemeUtils.getThemeColor(hostActivity, 2130969088);
				colorAccent = ThemeUtils.getThemeColor(hostActivity, 2130969089);
				colorBackground = ThemeUtils.getThemeColor(hostActivity, 2130969091);
				colorText = ThemeUtils.getThemeColor(hostActivity, 2130969101);
				colorDivider = ThemeUtils.getThemeColor(hostActivity, 2130969118);
				colorSecondary = ThemeUtils.getThemeColor(hostActivity, 2130969116);
				colorHighlight = ThemeUtils.getThemeColor(hostActivity, 2130969121);
				colorDividerStrong = ThemeUtils.getThemeColor(hostActivity, 2130969118);
				colorDone = ThemeUtils.getThemeColor(hostActivity, 2130969095);

		        colorOverdue = ThemeUtils.getThemeColor(hostActivity, 2130969096);
		        colorUpcoming = ThemeUtils.getThemeColor(hostActivity, 2130969097);
		        colorToday = ThemeUtils.getThemeColor(hostActivity, 2130969098);
		        colorWeekend = ThemeUtils.getThemeColor(hostActivity, 2130969099);
		        colorPast = ThemeUtils.getThemeColor(hostActivity, 2130969100);
		        colorEmpty = ThemeUtils.getThemeColor(hostActivity, 2130969105);
		
		// requestWindowFeature has to be called before setContentView, which is why it precedes
		// it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(2131493032);
        
        settings = new ConfigStore(getApplicationContext());
        
     
        database = new BackupDatabaseHelper(getApplicationContext());
        uiHandler = new Handler();

		// Saved filters replace the field values, with the same defaults 3, 5 and 1 for missing
		// keys; if reading fails, the fields keep their initial values.
		try{
			SharedPreferences prefs = getSharedPreferences(prefsFileName, 0);
			statusFilter = prefs.getInt(filterModeKey, 3);
			periodType = prefs.getInt(periodTypeKey, 5);
			includeDone = prefs.getInt(includeDoneKey, 1);
		}
		catch(Exception e){}

        findViewById(2131296903).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	refresh();
            }
        });

        // Closes with RESULT_OK, the same result the back key gives in onKeyDown.
        findViewById(2131296364).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Intent intentReturnData = new Intent();
                setResult(RESULT_OK, intentReturnData);
                finish();
            }
        });

        findViewById(2131296497).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Started with request 23042, which onActivityResult lets refresh on an OK return.
            	Intent intentCaller = new Intent(hostActivity, CreateTaskActivity.class);
    	        startActivityForResult(intentCaller, 23042);
            }
        });

        findViewById(2131296804).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	(new ContextMenuHelper()).showMenu(hostActivity, menuCallback);
            }
        });
		
		layoutManager = new LinearLayoutManager(hostActivity);

		taskList = (RecyclerView) findViewById(2131296946);
		taskList.setLayoutManager(layoutManager);

		syncHelper = new PanelAnimator();
		syncHelper.setupAnimations(hostActivity);

	}

	private PanelAnimator syncHelper;

	/**
	 * Runs rebuildTaskRecords and then buildTaskList on a worker thread, so the list sees the
	 * reminder rows just rewritten. All UI changes go through uiHandler, which leaves
	 * onPostExecute with nothing to do.
	 */
	class SyncTask extends AsyncTask<Void, Void, Integer> {

	    @Override
	    protected void onPreExecute() {
	    }

	    @Override
	    protected Integer doInBackground(Void... params) {
	    	//Background work here
			rebuildTaskRecords();
	    	buildTaskList();
	    	return 1;
	    }

	    @Override
	    protected void onPostExecute(Integer result) {
	    	//UI Thread work here
    		
	    }
	}
	
	/**
	 * The single callback for the menu and its popups, where message.arg1 holds the chosen view
	 * id. The popups are given this same callback, so their item ids come back here and set a
	 * filter.
	 */
	final Handler.Callback menuCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch(message.arg1){ // menu item selected
			case 2131296299:
				// Passes statusFilter as the extra "md" and uses request 23037, whose return does
				// not refresh.
				Intent intent = new Intent(hostActivity, ActTimeLineRsv.class);
				intent.putExtra("md", statusFilter);
				startActivityForResult(intent, 23037);
				break;
			case 2131296300:
				// Period popup; its item ids are listed in periodType order 1 to 5, matching the
				// cases below.
				OptionsPopup.showPopup(hostActivity, ToDoTasksActivity.this.menuCallback, 2131493030,
		        		new int[]{2131296785, 2131296782, 2131296783, 2131296784, 2131296781}, 
		        		hostActivity.getString(2131690173), Gravity.CENTER,
		        		findViewById(2131296804));
				break;
			case 2131296301:

				AccountPicker af = new AccountPicker();
				boolean gp = af.hasAccount(hostActivity);
				// With no account, only the account picker starts, and no export runs in this
				// call.
				if (!gp){
					af.pickAccount(hostActivity);
					return true;
				}
				
				HtmlReportExporter.exportToDoReport(statusFilter, periodType, includeDone, cutoffMillis, hostActivity, database);
				
				break;
			case 2131296302:
				// Include-done popup: its first item sets includeDone to 1 and its second to 0.
				OptionsPopup.showPopup(hostActivity, ToDoTasksActivity.this.menuCallback, 2131493031,
		        		new int[]{2131297171, 2131297170}, 
		        		hostActivity.getString(2131690097), Gravity.CENTER,
		        		findViewById(2131296804));
				break;
			case 2131296303:
				// Status popup: its items set statusFilter to 2, 1 and 3, in that order.
				OptionsPopup.showPopup(hostActivity, ToDoTasksActivity.this.menuCallback, 2131493033,
		        		new int[]{2131297172, 2131297169, 2131297168}, 
		        		hostActivity.getString(2131690097), Gravity.CENTER,
		        		findViewById(2131296804));
				break;
				
			// Each popup item changes one filter and calls refresh, which also saves the new
			// value.
			case 2131296781:
				periodType = 5;
				refresh();
				break;
			case 2131296782:
				periodType = 2;
				refresh();
				break;
			case 2131296783:
				periodType = 3;
				refresh();
				break;
			case 2131296784:
				periodType = 4;
				refresh();
				break;
			case 2131296785:
				periodType = 1;
				refresh();
				break;
				
			case 2131297168:
				statusFilter = 3;
				refresh();
				break;
			case 2131297169:
				statusFilter = 1;
				refresh();
				break;
			case 2131297170:
				includeDone = 0;
				refresh();
				break;
			case 2131297171:
				includeDone = 1;
				refresh();
				break;
			case 2131297172:
				statusFilter = 2;
				refresh();
				break;

			default: break;
			}
			return true;
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		(new ContextMenuHelper()).showMenu(hostActivity, menuCallback);
		// Returning false keeps the platform options menu from showing, and the app's own menu
		// opens instead.
		return false;
	}

	@Override
	protected void onDestroy() {
		// Closes the helper created in onCreate before the activity is destroyed.
		if (database != null){
			database.close();
		}
		
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    switch (keyCode) {
	    // Back finishes with RESULT_OK, like the close button, and consumes the key.
	    case KeyEvent.KEYCODE_BACK:
	    		
	    		setResult(RESULT_OK);
	        	finish();
	            return true;

	        default:
	            return super.onKeyDown(keyCode, event);
	    }
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		// A suppressed resume skips one refresh, and the flag is then cleared so the next resume
		// refreshes.
		if (!refreshSuppressed){
			refresh();
		}
		refreshSuppressed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	
}
