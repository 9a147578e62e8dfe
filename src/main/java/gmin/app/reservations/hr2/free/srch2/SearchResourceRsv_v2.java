/*
 * Lists the appointments of one selected service or group between a start and an end date in a
 * RecyclerView. The dates come from saved timestamps and from DatePickerAct results, and the group
 * comes from the item popup or the "cid" extra; each change calls startSearch, which cancels any
 * earlier SearchTask and runs a new one. The task queries InlineAppointmentLoader off the main
 * thread, stores a new AppointmentAdapter and posts it to the list through the main-thread
 * handler. The filter popup reports actions to actionCallback, which exports an HTML report or
 * toggles selection mode, and confirmCallback deletes the selected rows and reruns the search.
 * onCreate sets everything up only when the intent has an "m" extra.
 */
package gmin.app.reservations.hr2.free.srch2;

import account.AccountPicker;

import app.data.BackupDatabaseHelper;
import app.data.TimestampedMap;
import app.data.TrialPeriods;
import app.data.RecordSourceType;
import app.data.AdBannerLoader;
import app.data.FilterPopup;
import app.data.ConfirmDialog;
import app.data.TimeFormat;
import app.data.ThemeUtils;
import app.data.ItemPopups;
import app.data.ConfigStore;
import app.data.AlarmDefaults;
import app.data.RecordLoader;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdView;

import app.notify.HtmlReportExporter;

import app.appointments.ui.InlineAppointmentLoader;
import app.appointments.ui.AppointmentAdapter;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.UiHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/***
 * Class lists reservations from single resource over timespan
 */
public class SearchResourceRsv_v2 extends Activity {

	/**
	 * Both date pickers are launched with this one code; onActivityResult tells start from end by
	 * the returned "svi" extra, not by the code.
	 */
	final private int requestCode = 9300;

	// RecyclerView
	private RecyclerView recyclerView;
	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView.Adapter adapter;

    // Ads
	private AdView adView;

   Handler handler = new Handler();
   SearchTask loadTask = null;
	Activity activity = this;
	
	// async search and database
	ConfigStore dataStore = null;
	BackupDatabaseHelper dbHelper = null;
	ContentValues valuesCache = null;

	Calendar startDate;
	Calendar endDate;

	Handler.Callback selectCallback;

	/**
	 * Id picked through the item popup or taken from the "cid" extra; -1 means nothing is picked,
	 * and updateSelectionLabel and selectCallback stop on it.
	 */
	private long selectedId = -1;
	private TimestampedMap resourceMap = new TimestampedMap();

	// 0 - search by service
	// 1 - search by group
	// 2 - resource preselected via the "cid" extra
	int mode;
	/**
	 * Value of the "cid" extra, -1 when absent; onCreate uses it only in mode 2.
	 */
	long contentId;
	long lastId = -1;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK is ignored, including a picker closed without a choice.
		if (resultCode != RESULT_OK)
			return;
		// The 17032 result is handed to AccountPicker; once an account exists the storage is
		// relocated and the period_picker action is replayed through actionCallback, so the export
		// step runs again with the account in place.
		if (requestCode == 17032) {
			AccountPicker accountPicker = new AccountPicker();
			accountPicker.handleResult(activity, data);
			
			if(accountPicker.hasAccount(getApplicationContext())) {
				ConfigStore.relocateStorage(getApplicationContext());
				
				Message msg = new Message();
				msg.arg1 = R.id.period_picker;
				actionCallback.handleMessage(msg);
			}
			
			return;
		}

		// date picked in DatePickerAct
		if (requestCode == this.requestCode && data.hasExtra("svi") && data.hasExtra("y") && data.hasExtra("m")
				&& data.hasExtra("d")) {

			// The "svi" extra is the id of the view that opened the picker; any id other than the
			// from-date view is treated as the end date.
			if (data.getIntExtra("svi", 0) == R.id.vw_reserveFromDate) {

				startDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
				startDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
				startDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

				// The start is set to 00:00:00 so the whole first day falls inside the range.
				startDate.set(Calendar.HOUR_OF_DAY, 0);
				startDate.set(Calendar.MINUTE, 0);
				startDate.set(Calendar.SECOND, 0);

				// The true flag marks the start value; onCreate reads it back with
				// loadTimestamp(..., true), and the end uses false.
				UiHelper.saveTimestamp(getApplicationContext(), true, startDate.getTimeInMillis());

			} else {

				endDate.set(Calendar.YEAR, data.getExtras().getInt("y"));
				endDate.set(Calendar.MONTH, data.getExtras().getInt("m"));
				endDate.set(Calendar.DAY_OF_MONTH, data.getExtras().getInt("d"));

				// The end becomes 23:56:00 of the chosen day, so picking day 5 gives day 5 at
				// 23:56:00 as the query's upper bound.
				endDate.set(Calendar.HOUR_OF_DAY, 23);
				endDate.set(Calendar.MINUTE, 56);
				endDate.set(Calendar.SECOND, 0);
				UiHelper.saveTimestamp(getApplicationContext(), false, endDate.getTimeInMillis());
			}

			((TextView) findViewById(R.id.vw_reserveFromDate)).setText(TimeFormat.formatDayMonthYear(activity, startDate));
			((TextView) findViewById(R.id.vw_reserveToDate)).setText(TimeFormat.formatDayMonthYear(activity, endDate));
			
			// Both labels are refreshed and the search is rerun, whichever date changed.
			this.startSearch((ImageView) this.findViewById(R.id.vw_search));
		}

		// This result only triggers a fresh search; none of its extras are read.
		if (requestCode == 8940) {
			this.startSearch((ImageView) this.findViewById(R.id.vw_search));
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rotation reruns the search by simulating a click on the search view, which reaches
		// startSearch through its listener; if onCreate returned early no listener is attached and
		// the click does nothing.
		this.findViewById(R.id.vw_search).performClick();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ThemeUtils.applyThemeWithDefault(activity);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ctr_role_srch_v1);
		// The banner is shown only while TrialPeriods.isPromoDue is false; otherwise the ad
		// container is hidden.
		if (!TrialPeriods.isPromoDue(activity)) {
			this.findViewById(R.id.vw_adParent).setVisibility(View.VISIBLE);
			new AdBannerLoader().attachBanner(activity, ((LinearLayout) this.findViewById(R.id.vw_adParent)));
		} else {
			this.findViewById(R.id.vw_adParent).setVisibility(View.GONE);
		}

		// Without the "m" extra onCreate stops here, so none of the views below get listeners and
		// dbHelper, valuesCache, startDate and endDate stay null.
		if (!getIntent().hasExtra("m")) {
			return;
		} else {
			mode = (getIntent().getIntExtra("m", -1));

			contentId = (getIntent().getLongExtra("cid", -1));
		}

		dataStore = new ConfigStore(getApplicationContext());
		// valuesCache is read once here and passed to every search and to the HTML export.
		valuesCache = ConfigStore.readAll(getApplicationContext());
		dbHelper = new BackupDatabaseHelper(getApplicationContext());

		layoutManager = new LinearLayoutManager(this);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerResults);
		recyclerView.setLayoutManager(layoutManager);

		selectedId = -1;
		lastId = -1;

		// Each date view opens DatePickerAct with its own id under "svi" plus the current year,
		// month and day; onActivityResult reads the same four extras from the returned data.
		findViewById(R.id.vw_reserveFromDate).setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.vw_reserveFromDate);
				intent.putExtra("y", startDate.get(Calendar.YEAR));
				// The month is Calendar's zero-based value and is written back unchanged, so
				// neither side needs a +1 adjustment.
				intent.putExtra("m", startDate.get(Calendar.MONTH));
				intent.putExtra("d", startDate.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intent, requestCode);
			}
		});
		findViewById(R.id.vw_reserveToDate).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.vw_reserveToDate);
				intent.putExtra("y", endDate.get(Calendar.YEAR));
				intent.putExtra("m", endDate.get(Calendar.MONTH));
				intent.putExtra("d", endDate.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intent, requestCode);
			}
		});
		((Button) findViewById(R.id.vw_service)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The group popup opens only in mode 1; mode 0 and any other mode ignore the
				// click.
				if (mode == 0) {
					return;
				} else if (mode == 1) {
					ItemPopups.showItemPopup(activity, v, dbHelper, selectCallback);
				}
			}
		});
		
		((ImageView) this.findViewById(R.id.vw_search)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch(v);
			}
		});
		
		((ImageButton) this.findViewById(R.id.vw_buttonRevert)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The delete confirmation is offered only when a result list exists and at least
				// one row is selected.
				if(adapter == null) {
					return;
				} else if(((AppointmentAdapter) adapter).getSelectedIds() == null
						|| ((AppointmentAdapter) adapter).getSelectedIds().isEmpty()) {
					return;
				}
				
				ConfirmDialog.showConfirmDialog (
						v,
						"" + "?",
						"", 
						confirmCallback,
						false
					);
			}
		});
		// The delete button starts hidden; the date_picker action and the back key swap it with
		// the close button.
		findViewById(R.id.vw_buttonRevert).setVisibility(View.GONE);
		
		findViewById(R.id.vw_close).setVisibility(View.VISIBLE);
		((ImageButton) findViewById(R.id.vw_close)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {handleCloseClick(v);
			}
		});

		// On a fresh instance both fields are null, so the range starts from the timestamps saved
		// by onActivityResult, true selecting the start and false the end.
		if (startDate == null) {
			startDate = Calendar.getInstance();
			startDate.setTimeInMillis(UiHelper.loadTimestamp(getApplicationContext(), true));
		}
		if (endDate == null) {
			endDate = Calendar.getInstance();
			endDate.setTimeInMillis(UiHelper.loadTimestamp(getApplicationContext(), false));
		}

		((TextView) findViewById(R.id.vw_reserveFromDate)).setText(TimeFormat.formatDayMonthYear(activity, startDate));
		((TextView) findViewById(R.id.vw_reserveToDate)).setText(TimeFormat.formatDayMonthYear(activity, endDate));

		findViewById(R.id.vw_filer).setOnClickListener(new View.OnClickListener() {
	    	@Override
	    	public void onClick(View v) {
	    		FilterPopup filterPopup = new FilterPopup();
				filterPopup.showFilterPopup(activity, actionCallback, startDate, endDate, false);	    	
	    	}
	    });

		// receives the id of the item picked in the item popup
		selectCallback = new Handler.Callback() { 
			@Override
			public boolean handleMessage(Message msg) {
				// A null obj is ignored; -1 is stored but stops before the label update and the
				// search.
				if (msg.obj == null)
					return false;
				
				selectedId = (Long) msg.obj;
				if (selectedId == -1) {
					return false;
				}

				updateSelectionLabel();
				
				startSearch((ImageView) SearchResourceRsv_v2.this.findViewById(R.id.vw_search));

				return true;
			}
		};
		// selectedId was reset to -1 above, so in mode 1 this returns at once until selectCallback
		// delivers an id.
		updateSelectionLabel();

		String[] res = new String[resourceMap.size()];
		resourceMap.values().toArray(res);
		
		// In mode 2 the id from the extra becomes the selection and a search is requested right
		// away.
		if(mode == 2 && contentId != -1) {
			selectedId = contentId;
			selectResource(contentId);
			startSearch(this.findViewById(R.id.vw_search));
		}
	}

	/**
	 * Mode 1 labels the vw_service button with the group's name and colour columns joined together
	 * in white text, using the type's icon as background when getIconResId gives one other than
	 * -1; mode 2 calls selectResource and mode 0 does nothing.
	 */
	private void updateSelectionLabel() {
		if (mode == 0) {		
		} else if(mode == 2) {
			selectResource(selectedId);
		} else if (mode == 1) {
			if (selectedId == -1) {
				return;
			}

			ContentValues mapRowValues = AlarmDefaults.getRowValues(selectedId, activity, dbHelper);
			if (mapRowValues == null) {
				return;
			}
			// The two columns are joined directly with no separator.
			String resTitle = mapRowValues.getAsString(getString(R.string.res_res_by_group_group_name_col)) + mapRowValues.getAsString(getString(R.string.res_res_by_group_group_g_color_col));
			int itemTypeId = AlarmDefaults.getIconResId(this,
					mapRowValues.getAsInteger(getString(R.string.res_res_group_type_col)));
			
			final int colorValue = Color.WHITE;
			((TextView) findViewById(R.id.vw_service)).setTextColor(colorValue);
			
			if (itemTypeId != -1) {
				((Button) findViewById(R.id.vw_service)).setBackgroundResource(itemTypeId);
			}
			((Button) findViewById(R.id.vw_service)).setText(resTitle);
		}
	}

	private void selectResource(long idNum) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens the filter popup instead of a menu; returning false keeps the system
		// options menu from showing.
		FilterPopup filterPopup = new FilterPopup();
		filterPopup.showFilterPopup(activity, actionCallback, startDate, endDate, false);

		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// While rows are being selected, back only leaves selection mode and restores the close
		// button; otherwise it sets RESULT_OK (-1) and finishes.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			
			if(this.adapter != null && ((AppointmentAdapter) this.adapter).isSelectionMode()) {
				((AppointmentAdapter) this.adapter).toggleSelectionMode();
				this.findViewById(R.id.vw_buttonRevert).setVisibility(View.GONE);
				this.findViewById(R.id.vw_close).setVisibility(View.VISIBLE);
				
				return true;
			}
			
			setResult(-1);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

 @Override
 protected void onDestroy (){
  // Teardown cancels any running search and closes the database helper after super.onDestroy.
  super.onDestroy();
  
  if( adView !=null){adView.destroy();}
  
  // The task is cancelled before dbHelper is closed, since the search runs its queries through
  // dbHelper.
  if( loadTask !=null && ! loadTask.isCancelled()){ loadTask.cancel(true);}
  loadTask = null;
  if( dbHelper !=null){dbHelper.close();}
  
  // The result carries -1 for y, m and d and an empty to_time, the same extras handleCloseClick
  // returns.
  Intent returnIntent = new Intent();
  returnIntent.putExtra("y", -1);
  returnIntent.putExtra("m", -1);
  returnIntent.putExtra("d", -1);
  returnIntent.putExtra("to_time", "");
  setResult(-1, returnIntent);
 }

	@Override
	protected void onPause() {
		super.onPause();
		if(adView != null) {
			adView.pause();
		}
	}

	/** Called when returning to the activity */
    @Override 
    protected void onResume() { 
    	super.onResume(); 
    	if(adView != null) {
    		adView.resume();
    	}
    } 
	
   // ========= Async Loader ========= Async Loader ========= Async Loader =========

   class SearchTask extends AsyncTask {

      private Handler handler;
      /**
       * Holds the id given at creation, but the query reads the activity's selectedId when it
       * runs.
       */
      private long selectedId;

      RecordSourceType searchType;

      public SearchTask(Handler handler, long witxItemId, RecordSourceType itemType) {

         selectedId = witxItemId;
         this.handler = handler;
         this.searchType = itemType;
      }
		@Override
      protected void onPreExecute() {
			// The search and close buttons are disabled for the run and re-enabled by
			// onPostExecute through enableButtons.
			if (handler == null) {
				return;			
			}
         handler.post(new Runnable() {
            public void run() {
					((ImageView) activity.findViewById(R.id.vw_search)).setEnabled(false);
					((ImageButton) activity.findViewById(R.id.vw_close)).setEnabled(false);
            }
         });
		}
		@Override
		protected Object doInBackground(Object[] params) {
			return loadResources((Void[]) params);
		}
      /**
       * Returns 1 if no adapter was made and 0 otherwise, including when there is no handler;
       * enableButtons receives the value but does not use it.
       */
      protected Integer loadResources(Void... params) {
    			if (handler == null) {
    				return 0;			
    			}
            try {
               // An interrupt during the 200 ms wait, as cancel(true) may cause, is caught and the
               // query goes ahead.
               Thread.sleep(200);
            } catch (Exception ex) {
            }
            System.currentTimeMillis();

				InlineAppointmentLoader slaveResourceSearch = new InlineAppointmentLoader();

				// The range is read live from the shared Calendars, e.g. 00:00:00 on the first day
				// through 23:56:00 on the last when both were picked.
				ArrayList data = slaveResourceSearch.queryAppointments(SearchResourceRsv_v2.this.selectedId, searchType, handler, activity, dbHelper,
						valuesCache, startDate.getTimeInMillis(), endDate.getTimeInMillis(), "");
				// The new adapter is stored in the activity field here, so the selection and
				// delete code sees it even before the post below has run.
				adapter = new AppointmentAdapter(SearchResourceRsv_v2.this, dbHelper,data,"");
				if(adapter == null) {
					return 1;
				}

            // the adapter has to be attached on the main thread
            handler.post(new Runnable() {
               public void run() {
            	   recyclerView.setAdapter(adapter);
               }
            });

            return 0;
         }

		
		/**
		 * onPostExecute already runs on the main thread, yet this still posts through the handler,
		 * so the re-enabling is queued after the adapter post made during doInBackground.
		 */
		protected void enableButtons(Integer result) {
			if (handler == null) {
				return;			
			}
			handler.post(new Runnable() {
				public void run() {
					((ImageView) activity.findViewById(R.id.vw_search)).setEnabled(true);
					((ImageButton) activity.findViewById(R.id.vw_close)).setEnabled(true);
				}
			});
		}
		@Override
	    protected void onPostExecute(Object result) {
			enableButtons((Integer) result);
		}

	}


	// handles the actions of the filter popup
	final Handler.Callback actionCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {

	    // msg.arg1 carries the id of the chosen popup action; any other id is consumed with no
	    // effect.
	    switch (msg.arg1){
	    
	    // Exports an HTML report for the selected group in mode 1, asking for an account first
	    // when none exists; onActivityResult replays this case once an account is picked.
	    case R.id.period_picker:
        	
        	AccountPicker accountPicker = new AccountPicker();
        	if(accountPicker.hasAccount(activity) == false) {
        		accountPicker.pickAccount(activity);
        	} else {
        		if (mode == 0) {
        		} else if (mode == 1) {
        			ContentValues mapRowValues = AlarmDefaults.getRowValues(selectedId, activity, dbHelper);
        			if (mapRowValues == null) {
        				return false;
        			}

        			String resTitle = mapRowValues.getAsString(getString(R.string.res_res_by_group_group_name_col)) + mapRowValues.getAsString(getString(R.string.res_res_by_group_group_g_color_col));
        			
        			// Spaces become underscores so the file name has none.
        			resTitle = resTitle.replace(" ", "_");
        			
        			// Each date is formatted as year, month and day digits by %tY%tm%td, so a
        			// title "Room A" yields "Room_A-YYYYMMDD-YYYYMMDD.html".
        			String title1 = String.format (
        					Locale.getDefault(),
        					"%tY%tm%td", startDate,startDate,startDate
        				);
        			String title2 = String.format (
        					Locale.getDefault(),
        					"%tY%tm%td", endDate, endDate, endDate
        				);
        			
        			String fileTitle = resTitle + "-" + title1 + "-" + title2 + ".html";
        			
        			// The reference value comes from the config snapshot read in onCreate.
        			HtmlReportExporter.exportReservationHtml(activity, dbHelper, selectedId, startDate, endDate, valuesCache.getAsString(getResources().getString(R.string.res_res_reference_col)), fileTitle);
        		}
        	}
	    	return true;
	    	
	    // Selection mode is toggled first; the buttons then follow the new mode.
	    case R.id.date_picker:
	    	
	    	// With no results there is nothing to select, so the action is ignored.
	    	if(adapter == null) return true;
	    	((AppointmentAdapter) adapter).toggleSelectionMode();
	    	
	    	if(((AppointmentAdapter) adapter).isSelectionMode()) {
				findViewById(R.id.vw_buttonRevert).setVisibility(View.VISIBLE);
				findViewById(R.id.vw_close).setVisibility(View.GONE);
				
	    	} else {
				findViewById(R.id.vw_buttonRevert).setVisibility(View.GONE);
				findViewById(R.id.vw_close).setVisibility(View.VISIBLE);
	    	}
	    	
	    	return true;
	    }
			return true;
		}
	};

	// deletes the selected rows once the confirm dialog is accepted
	final Handler.Callback confirmCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// The dialog reports acceptance with arg1 set to its OK button id; every selected id
			// is deleted before the list is reloaded.
			if(msg.arg1 == R.id.app_btn3) {
				// Each id is deleted through RecordLoader with the shared dbHelper, one call per
				// row.
				for(long itemId : (ArrayList<Long>) ((AppointmentAdapter) adapter).getSelectedIds()) {
		    		RecordLoader.deleteById(itemId, activity, dbHelper);
		    	}
				// reload the list
				startSearch(SearchResourceRsv_v2.this.findViewById(R.id.vw_search));
				
				
				return true;			
			} else {
				return false;
			}
		}
	};

   /**
    * Acts only when given the search view: it cancels a still-running earlier task and starts a
    * new one for the current selectedId, BY_SERVICE in mode 0 and BY_GROUP in mode 1, while other
    * modes start nothing; it always returns true.
    */
   public boolean startSearch(View view) {
      switch (view.getId()) {
      case R.id.vw_search:

         if (loadTask != null) {
            if (!loadTask.isCancelled()) {
               loadTask.cancel(true);
            }
         }
         if(mode == 0) {
	         loadTask = new SearchTask(this.handler, this.selectedId, RecordSourceType.BY_SERVICE);
	         loadTask.execute(new Void[0]);
         } else if(mode == 1){
        	 loadTask = new SearchTask(this.handler, this.selectedId, RecordSourceType.BY_GROUP);
	         loadTask.execute(new Void[0]);
         }
      }
      return true;
   }

   /**
    * Only the close view finishes the activity, returning RESULT_OK (-1) with -1 date parts and an
    * empty to_time; other views are ignored.
    */
   public boolean handleCloseClick(View view) {
		switch (view.getId()) {
		case R.id.vw_close:
			Intent returnIntent = new Intent();

			returnIntent.putExtra("y", -1);
			returnIntent.putExtra("m", -1);
			returnIntent.putExtra("d", -1);
			returnIntent.putExtra("to_time", "");

			setResult(-1, returnIntent);
			finish();
		}
		return true;
	}
	
}
