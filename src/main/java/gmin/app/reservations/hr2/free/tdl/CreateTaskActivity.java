/*
 * Screen for creating or editing one reminder task. onCreate reads the task, repeat and source ids
 * from the extras td, rd and sd and wires the buttons, and onStart fills the fields once through
 * loadTask. Dates and times are chosen in picker activities whose results onActivityResult merges
 * into dueTime, and the priority comes from a popup reported to priorityCallback. On save,
 * onActionClicked first checks notification permission when a priority is set, then inserts or
 * updates the row, marks the data modified, reschedules all alarms and finishes with RESULT_OK;
 * delete passes a confirm dialog and ends the same way.
 */
package gmin.app.reservations.hr2.free.tdl;

import NetworkState.NotificationPermission;

import app.data.AdBannerLoader;
import app.data.BackupDatabaseHelper;
import app.data.ChangeTracker;
import app.data.ConfirmDialog;
import app.data.PanelAnimator;
import app.data.PeriodHelper;
import app.data.PermissionHelper;
import app.data.ConfigStore;
import app.data.ReminderQueries;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import app.data.TrialPeriods;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import app.reminder.scheduler.AlarmScheduler;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.DatePickerAct;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.TimePickerDlgAct;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class CreateTaskActivity extends Activity {
	
	private Activity activity = this;
	ConfigStore settings = null;
	BackupDatabaseHelper database = null;
	Handler handler = null;
	private AdView adView;
	/**
	 * -1 means absent for each id: taskId -1 creates a new row, and a repeatId other than -1 hides
	 * delete and limits which fields are saved.
	 */
	long taskId, repeatId, sourceId;
	/**
	 * Due time in epoch ms; stays -1 until loadTask sets it.
	 */
	long dueTime = -1;
	boolean taskLoaded = false;
	// -2 until a priority is chosen or loaded
	int priority = -2;
	private PanelAnimator adHelper;

	/**
	 * The confirm dialog reports its positive button with id R.id.app_btn3. That is taken as a delete
	 * confirmation and routed to the delete action.
	 */
	Handler.Callback helpCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// only delete is possible
			if (msg.arg1 == R.id.app_btn3) {
				// Going through onActionClicked gives deletion the same modified mark, alarm
				// reschedule and finish as save.
				View btn = findViewById(R.id.delete);
				onActionClicked(btn.getId());
			}
			return false;
		}
	};

	/**
	 * arg1 carries the chosen priority and obj its label; a null obj means nothing was chosen, so
	 * the priority stays as it was.
	 */
	Handler.Callback priorityCallback = new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.obj == null) {
				return true;
			}
			priority = msg.arg1;
			((TextView) findViewById(R.id.task_priority_label)).setText((String) msg.obj);
			// refresh the image icon
			refreshPriorityIcon();
			return true;
		}
	};

	/**
	 * Handles delete and save. Every path not stopped by one of the returns below ends by marking
	 * the data modified, rescheduling all alarms and finishing with RESULT_OK. An id matching
	 * neither branch goes straight to that ending.
	 */
	private void onActionClicked(int buttonId) {
		if (buttonId == R.id.delete) {
			// delete the task (by ID)
			ReminderQueries.deleteById(taskId, activity, database);
		} else if (buttonId == R.id.save) {

			// NOTIFICATION PERMISSIONS
			// Android 13 (API 33) introduces the "post notification" permission.
			// Here is where we ask for the permission when a task with a
			// priority is saved.
			if (priority != -1) {
				// 1. test if the android version is 33 or higher
				if (android.os.Build.VERSION.SDK_INT >= 33) {
					// 2. TRY TO REQUEST THE PERMISSION IF WE NEED
					boolean res = PermissionHelper.requestPermissions(this, handler, 6);
					// When a request dialog was shown, nothing is stored in this call.
					if (res == true) {
						// the standard Android dialog will show up, so we just wait
						try {
							findViewById(R.id.pbar_container).setVisibility(View.GONE);
						}catch (Exception e){}
						return;
					}
				}
				// 3. TRY TO CHECK THE PERMISSIONS VIA THE app notification compat library
				NotificationManagerCompat mgr = NotificationManagerCompat.from(activity);
				// The settings screen is opened with request code 9999, which onActivityResult
				// does not handle, so the user has to press save again afterwards.
				if (!mgr.areNotificationsEnabled()) {
					try {
						findViewById(R.id.pbar_container).setVisibility(View.GONE);
					}catch (Exception e){}
					// the dialog for settings is shown here
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
					intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
					this.startActivityForResult(intent, 9999);
					return;
				}

				// 4. ask the user to enable the notifications
				NotificationPermission np = new NotificationPermission();
				// A third check through NotificationPermission; when it fails, the message
				// dialog's answer opens the settings and the save stops.
				if (np.isEnabled(activity) == false) {
					String mess = activity.getString(R.string.enable_notification_msg);
					ThemeUtils.showMessageDialog(activity, mess, null, new Handler.Callback() {
						@Override
						public boolean handleMessage(Message message) {
							np.openSettings(activity);
							return false;
						}
					});
					try {
						findViewById(R.id.pbar_container).setVisibility(View.GONE);
					}catch (Exception e){}
					return;
				}
			}// notifications permission


			ContentValues values = new ContentValues();
			values.clear();
			// get other user data
			String tmpStr = ((EditText) findViewById(R.id.task_subject)).getText().toString();

			// Only an empty subject stops the save, since spaces count as text here; the message
			// shown is the title string with its colons removed.
			if (tmpStr == null || tmpStr.isEmpty() == true) {
				String mess = getString(R.string.choose_reminder_title).replace(":","");
				ThemeUtils.showProgressDialog(activity,mess);
				return;
			}

			// An occurrence of a repeat keeps its stored subject and description; its due time and
			// priority are written only when sourceId is also set.
			if (repeatId == -1) {
				values.put(activity.getString(R.string.reminder_field_descr), ((EditText) findViewById(R.id.task_description)).getText().toString().trim());
				values.put(activity.getString(R.string.reminder_field_subject), ((EditText) findViewById(R.id.task_subject)).getText().toString().trim());
			}
			if (repeatId == -1 || sourceId != -1) {
				values.put(activity.getString(R.string.reminder_field_dueon), dueTime);
				values.put(getResources().getString(R.string.reminder_field_priority), priority);
			}

			// The note is written in every case.
			values.put(activity.getString(R.string.reminder_field_note), ((EditText) findViewById(R.id.task_note)).getText().toString().trim());

			// do the update if ID is set... do the insert if ID is -1
			if (taskId != -1) {
				//  when EDITING
				ReminderQueries.updateRow(taskId, values, activity, database);
			} else if (taskId == -1) {
				//  new task inserted
				values.put(activity.getString(R.string.reminder_field_recur_id), 0);
				values.put(activity.getString(R.string.reminder_field_is_repeater), -1);
				// creation time
				values.put(activity.getString(R.string.reminder_field_created), System.currentTimeMillis());
				ReminderQueries.insertRow(values, activity, database);
			}
		}// save

		ChangeTracker.touchModified(activity, database);
		(new AlarmScheduler()).rescheduleAll(activity, database);
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}// on action

	/**
	 * For an existing id, copies the stored fields into the views; a priority already chosen in
	 * the popup is kept. A missing row returns before refreshDateTime, so dueTime stays -1 and the
	 * buttons keep their layout text.
	 */
	private void loadTask() {
		if (taskId != -1) {
			ContentValues values = ReminderQueries.getRowValues(taskId, activity, database);
			if (values == null) {
				return;
			}

			dueTime = values.getAsLong(activity.getString(R.string.reminder_field_dueon));
			((EditText) findViewById(R.id.task_subject)).setText(values.getAsString(activity.getString(R.string.reminder_field_subject)));
			((EditText) findViewById(R.id.task_description)).setText(values.getAsString(activity.getString(R.string.reminder_field_descr)));
			((EditText) findViewById(R.id.task_note)).setText(values.getAsString(activity.getString(R.string.reminder_field_note)));
			// -2 means no priority has been chosen or loaded yet.
			if (priority == -2) {
				priority = values.getAsInteger(getResources().getString(R.string.reminder_field_priority));
			}
			// set the name of the priority
			((TextView) findViewById(R.id.task_priority_label)).setText(PeriodHelper.periodLabel(activity, priority));
			// set the image
			refreshPriorityIcon();
		} else {
			// when creating a completely new task
			// default to the next 5-minute mark
			dueTime = (System.currentTimeMillis() / 300000L) * 300000L + 300000L;
		}
		refreshDateTime();
	}

	private void refreshDateTime() {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dueTime);
		((Button) findViewById(R.id.task_dueon_datepick)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
		((Button) findViewById(R.id.task_duetime_pick)).setText(TimeFormat.formatClock(activity, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
	}

	private void refreshPriorityIcon() {
		ImageView iview = (ImageView) findViewById(R.id.task_priority_icon);
		// The icon for the current priority comes from PeriodHelper, so it must be refreshed after
		// every priority change.
		int iconId = PeriodHelper.periodIconId(activity, priority);
		iview.setImageResource(iconId);
	}

	/**
	 * Applies picker results to dueTime: 13926 is the date picker and 12763 the time picker. Both
	 * need RESULT_OK and an svi extra naming the button that opened the picker.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK) {
			return;
		}
		if (data.hasExtra("svi") == false) {
			return;
		}

		if (requestCode == 13926) {
			// -1 marks a missing extra, and any missing part stops the update.
			if (data.getIntExtra("y", -1) == -1) {
				return;
			}
			if (data.getIntExtra("m", -1) == -1) {
				return;
			}
			if (data.getIntExtra("d", -1) == -1) {
				return;
			}
			// Years outside 1971 to 2100 are ignored.
			if (data.getIntExtra("y", -1) < 1971 || data.getIntExtra("y", -1) > 2100) {
				return;
			}

			// for the DUE ON DATE
			if (data.getIntExtra("svi", -1) == R.id.task_dueon_datepick) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dueTime);
				// Only the date fields change, so the time of day in dueTime is kept; the month is
				// the zero-based Calendar month the date button sent.
				cal.set(Calendar.YEAR, data.getIntExtra("y", -1));
				cal.set(Calendar.MONTH, data.getIntExtra("m", -1));
				cal.set(Calendar.DAY_OF_MONTH, data.getIntExtra("d", -1));
				dueTime = cal.getTimeInMillis();
				
				((Button) findViewById(R.id.task_dueon_datepick)).setText(String.format(Locale.getDefault(), "%te %tb %tY", cal, cal, cal));
			}
		}// if

		// for the time
		if (requestCode == 12763) {
			if (data.getIntExtra("h", -1) == -1) {
				return;
			}
			if (data.getIntExtra("m", -1) == -1) {
				return;
			}

			// only one thing could be here.
			if (data.getIntExtra("svi", -1) == R.id.task_duetime_pick) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dueTime);

				// Seconds are set to zero while milliseconds keep the value dueTime had.
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.HOUR_OF_DAY, data.getIntExtra("h", -1));
				cal.set(Calendar.MINUTE, data.getIntExtra("m", -1));

				dueTime = cal.getTimeInMillis();

				((Button) findViewById(R.id.task_duetime_pick)).setText(TimeFormat.formatTime(getApplicationContext(), cal));
			}
		}// if
	}// onActivity

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The theme must be applied before setContentView so that the layout uses it.
		ThemeUtils.applyThemeWithDefault(activity);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activ_create_task);
		
		// admob
		boolean isPromoDue = TrialPeriods.isPromoDue(activity);
		// The ad banner is attached only while TrialPeriods reports the promotion as not due.
		if (isPromoDue == false) {
			findViewById(R.id.abcontainer).setVisibility(View.VISIBLE);
			AdBannerLoader lm = new AdBannerLoader();
			lm.attachBanner(activity, (LinearLayout) findViewById(R.id.abcontainer));
		} else {
			// GONE
			findViewById(R.id.abcontainer).setVisibility(View.GONE);
		}
		
		// initial values
		taskId = getIntent().getLongExtra("td", -1);
		// Like td above, these default to -1 when the extra is absent.
		repeatId = getIntent().getLongExtra("rd", -1);
		sourceId = getIntent().getLongExtra("sd", -1);
		settings = new ConfigStore(getApplicationContext());
		database = new BackupDatabaseHelper(getApplicationContext());
		handler = new Handler();

		// HEADER

		// cancel button
		((ImageButton) findViewById(R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
			}
		});
		
		// delete button
		if (taskId == -1 || repeatId != -1) {
			((ImageButton) findViewById(R.id.delete)).setVisibility(View.GONE);
		}

		// BODY
		// date button
		((Button) findViewById(R.id.task_dueon_datepick)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// show the date picker
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dueTime);
				// The picker starts from the current dueTime, and request code 13926 routes its
				// result to the date branch of onActivityResult.
				Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
				intent.putExtra("svi", R.id.task_dueon_datepick);
				intent.putExtra("y", cal.get(Calendar.YEAR));
				intent.putExtra("m", cal.get(Calendar.MONTH));
				intent.putExtra("d", cal.get(Calendar.DAY_OF_MONTH));
				startActivityForResult(intent, 13926);
			}
		});

		((Button) findViewById(R.id.task_duetime_pick)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(dueTime);

				// Request code 12763 routes the result to the time branch; mg asks for a 5-minute
				// step in the time selector.
				Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
				intent.putExtra("h", cal.get(Calendar.HOUR_OF_DAY));
				intent.putExtra("m", cal.get(Calendar.MINUTE));
				// minute granularity in the time selector
				intent.putExtra("mg", 5);

				// so we can recognize from the bundle
				intent.putExtra("svi", R.id.task_duetime_pick);
				// text
				intent.putExtra("tt", "");

				startActivityForResult(intent, 12763);
			}
		});

		// icons for description field
		((ImageView) findViewById(R.id.task_dialog_descr_clock)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.task_description)).append("\n------\n");
			}
		});
		((ImageView) findViewById(R.id.task_dialog_descr_writing)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//  add the current date
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.task_description)).append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
			}
		});
		// note part
		((ImageView) findViewById(R.id.task_dialog_note_clock)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((EditText) findViewById(R.id.task_note)).append("\n------\n");
			}
		});
		((ImageView) findViewById(R.id.task_dialog_note_writing)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//  add the current date
				java.text.DateFormat df = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
				java.text.DateFormat tf = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
				((EditText) findViewById(R.id.task_note)).append(" * " + df.format(new Date()) + "  " + tf.format(new Date()) + " *  ");
			}
		});
		// priority
		if (taskId == -1) {
			// A new task starts at -1 and takes the stored default only if it parses as an
			// integer; any failure keeps -1.
			priority = -1;
			try {
				String str = ConfigStore.lookupValue(activity, getString(R.string.tdl_default_priority_key));
				priority = Integer.parseInt(str);
			} catch (Exception e) {
			}
			((TextView) findViewById(R.id.task_priority_label)).setText(PeriodHelper.periodLabel(activity, priority));
			// refresh image icon
			refreshPriorityIcon();
		}
		findViewById(R.id.task_priority_button).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Button ids the priority popup offers; the choice comes back through
				// priorityCallback.
				int[] resids = new int[] { R.id.f_task_priority_none, R.id.period_5min, R.id.period_15min, R.id.period_30min, R.id.period_1hr, R.id.period_2hr,
						R.id.period_4hr, R.id.period_8am, R.id.period_yesterday, R.id.period_2d, R.id.period_wow };
				// call the methods for popup
				PeriodHelper.showPeriodPopup(activity, v, getString(R.string.dialog_task_priority_title), R.layout.popup_task_priority, resids, priorityCallback);
			}
		});

		// FOOTER
		// delete button asks for a confirmation first
		((ImageButton) findViewById(R.id.delete)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String msg = getString(R.string.delete_task_confirm);
				// The answer goes to helpCallback, which deletes only for the app_btn3 reply.
				ConfirmDialog.showConfirmDialog(view, "?", msg, helpCallback, false);
			}
		});

		((ImageButton) findViewById(R.id.save)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onActionClicked(v.getId());
			}
		});
		
		// init the animation helper
		adHelper = new PanelAnimator();
		adHelper.setupAnimations(activity);
	}// oncreate

	@Override
	protected void onDestroy() {
		if (adView != null) {
			adView.destroy();
		}
		// Closes the database helper opened in onCreate.
		if (database != null) {
			database.close();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (adView != null) {
			adView.pause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults ) {
		// A result of 0 ends the handling; for request 3894 on API 33 or higher, the app
		// notification settings open.
		int res = PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults);
		if (res == 0) {
			return;
		}
		if (requestCode == 3894) {
			if (android.os.Build.VERSION.SDK_INT >= 33) {
				// open the settings so that the notifications can be checked again
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
				intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
				this.startActivityForResult(intent, 9999);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (adView != null) {
			adView.resume();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// load the data from the database into the elements
		if (!taskLoaded) {
			loadTask();
			taskLoaded = true;
		}
	}
}
