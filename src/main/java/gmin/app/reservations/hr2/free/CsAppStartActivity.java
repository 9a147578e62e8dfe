/*
 * Start-up screen that shows the app version, asks for permissions, runs a one-time settings and
 * table setup on a background thread and then opens CsAppMl21Activity, possibly after the ad
 * consent flow. onCreate builds the startup Runnable and its Thread. The thread starts from
 * onStart when permissionsChecked is false, or from onRequestPermissionsResult. When no promo is
 * due, the task calls requestConsent, which sets consentState to stateRequesting so the task does
 * not launch main itself; the consent callbacks and ConsentFormLoadListener then call launchMain
 * or loadConsentForm. launchMain passes start_lang on and finishes the activity it is given.
 */
package gmin.app.reservations.hr2.free;

import app.data.AdConfig;
import app.data.BackupDatabaseHelper;
import app.data.PermissionHelper;
import app.data.ConfigStore;
import app.data.TrialPeriods;
import app.db.DatabaseUpgrader;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class CsAppStartActivity extends Activity {

	Activity activity = this;

	ConfigStore settings = null;
	BackupDatabaseHelper database = null;
	/**
	 * Gates the setup in the startup task so it runs only once for this activity instance.
	 */
	int launchCount = 0;
	
	Runnable startupTask = null;
	Thread startupThread = null;
	
	Handler handler = new Handler();
	String startLang = null;
	
	private boolean permissionsChecked = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any returning activity result closes this screen.
		finish();
	}
	// ====================================================================================================================
	int consentState = 0;
	/**
	 * consentState 0 means no consent request was made. stateRequesting is set by requestConsent,
	 * and stateShowing by ConsentFormLoadListener before it shows the form.
	 */
	final int stateRequesting = 1;
	final int stateShowing = 2;
	final int stateDone = 3;
	
	ConsentInformation consentInfo;
	ConsentForm consentForm;

	private void requestConsent(Activity activity) {
		// This is set before the asynchronous update starts, so the startup task, which checks
		// consentState right afterwards, leaves the launch to the callbacks below.
		consentState = stateRequesting;
		
		ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();

		consentInfo = UserMessagingPlatform.getConsentInformation(activity);
		consentInfo.requestConsentInfoUpdate(activity, params, new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
			@Override
			public void onConsentInfoUpdateSuccess() {
				// With a form available, it is loaded and then shown or skipped by
				// ConsentFormLoadListener. Without one, the app proceeds directly to main.
				if (consentInfo.isConsentFormAvailable()) {
					loadConsentForm(activity);
				} else {
					launchMain(activity, "onConsentInfoUpdateSuccess() no form");
				}
			}
		}, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
			@Override
			public void onConsentInfoUpdateFailure(FormError formError) {
				// Any error code proceeds to main.
				if(formError.getErrorCode() == 2)
					launchMain(activity, "onConsentInfoUpdateFailure() INTERNET_ERROR");
				else
					launchMain(activity, "onConsentInfoUpdateFailure()");
			}
		});
	}

	final void launchMain(Activity activity, String event) {
		// The Intent is built from this.activity, while the activity parameter starts it and is
		// finished.
		Intent intent = new Intent(this.activity, CsAppMl21Activity.class);
		intent.putExtra("start_lang", startLang);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		activity.startActivity(intent);

		activity.finish();
	}

	public void loadConsentForm(Activity activity) {
		AdConfig adConfig = new AdConfig();
		
		// A load failure goes straight to the main screen. A successful load goes to
		// ConsentFormLoadListener, which may cycle through ConsentFormDismissListener and load the
		// form again until consent is obtained.
		UserMessagingPlatform.loadConsentForm(activity, new ConsentFormLoadListener(this, activity), new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
				@Override
				public void onConsentFormLoadFailure(FormError formError) {
					launchMain(activity, "onConsentFormLoadFailure()");
				}
		});
	}
	// ====================================================================================================================
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		startLang = intent.getStringExtra("start_lang");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_appstart);

		PackageManager pmgr = activity.getPackageManager();
		if (pmgr != null) {
			try {
				PackageInfo info = pmgr.getPackageInfo(activity.getPackageName(), 0);
				((TextView) findViewById(R.id.app_version_text)).setText("v" + info.versionName);
			} catch (PackageManager.NameNotFoundException e) { /*Do nothing*/ }
		}

		settings = new ConfigStore(getApplicationContext());
		database = new BackupDatabaseHelper(activity);

		if(null == startupTask)
			startupTask = new Runnable() {
				@Override
				public void run() {
					// requestConsent only starts the request and returns, so the rest of the task
					// runs while consent is still pending.
					if(!TrialPeriods.isPromoDue(activity))
						requestConsent(activity);
					// ---------------------
					long startTime = System.currentTimeMillis();

					if(launchCount == 0) {
						// A null startLang is replaced by "" before it reaches createDatabase, and
						// that same value is what launchMain later passes on.
						if(startLang == null)
							startLang = "";

						// Создает таблицу настроек
						settings.createDatabase(startLang);

						initAnalytics();
						launchCount++;
					}

					database.close();

					// When the promo branch skipped requestConsent, consentState is still 0 and
					// the task launches main here. Otherwise the consent callbacks do it.
					if(consentState != stateRequesting) {
						launchMain(activity, "onCreate()");
					}
				}
			};
		// ---------------
		if(startupThread == null)
			startupThread = new Thread(startupTask);

		// Проверка Permissions
		permissionsChecked = PermissionHelper.requestPermissions(this, handler, 0);
	}
	// ====================================================================================================================
	public boolean initAnalytics() {
		(new DatabaseUpgrader()).createTables(getApplicationContext(), database);

		return(true);
	}
	// ====================================================================================================================
	@Override
	protected void onDestroy() {
		if(database != null)
			database.close();

		super.onDestroy();
	}
	// ====================================================================================================================
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A result of 1 from the helper closes the screen. Otherwise the thread is started unless
		// it is already running or waiting.
		if(1 == PermissionHelper.handlePermissionResult(this, handler, requestCode, permissions, grantResults)) {
			finish();
		} else if((startupThread.getState() != Thread.State.RUNNABLE)  && (startupThread.getState() != Thread.State.WAITING) && 
				(startupThread.getState() != Thread.State.TIMED_WAITING) && (startupThread.getState() != Thread.State.BLOCKED))
			try {
				// A thread in NEW state starts. One in TERMINATED state throws
				// IllegalThreadStateException, which finishes the activity.
				startupThread.start();
			} catch(Exception e) { finish(); }
	}
	// ====================================================================================================================
	// Запустить поток, если он ещё не работает
	@Override
	protected void onStart() {
		super.onStart();

		// When permissionsChecked is true, starting the thread is left to
		// onRequestPermissionsResult.
		if(permissionsChecked == false)
			if((startupThread.getState() != Thread.State.RUNNABLE)  && (startupThread.getState() != Thread.State.WAITING) && 
					(startupThread.getState() != Thread.State.TIMED_WAITING) && (startupThread.getState() != Thread.State.BLOCKED))
				try {
					startupThread.start();
				} catch(Exception e) { finish(); }
	}
	// ====================================================================================================================
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	// ====================================================================================================================
}
