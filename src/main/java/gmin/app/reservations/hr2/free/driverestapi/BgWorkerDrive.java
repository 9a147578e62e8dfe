/*
 * Runs as a WorkManager job. When an account signed in earlier, it rebuilds a Drive client from
 * that account and starts a folder listing. It then runs BackupController's backup on the worker
 * thread and reports success. On Android 8.0 and later, getForegroundInfo supplies a silent,
 * minimal notification for when the work runs in the foreground.
 */
package gmin.app.reservations.hr2.free.driverestapi;

import app.backup.BackupController;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;

import gmin.app.reservations.hr2.free.R;

import java.util.Collections;

/**
 * Background worker that rebuilds Drive access from the account last signed in on this device,
 * starts a folder listing, then runs BackupController. It cannot prompt for sign-in, so without an
 * earlier sign-in only the job runs.
 */
public class BgWorkerDrive extends Worker {

	/**
	 * Context given by WorkManager, used for the account lookup, resource strings and the backup
	 * controller.
	 */
	Context context;
	/**
	 * Assigned only when signInAndQuery finds an account; each such call builds a new client.
	 */
	DriveRestService driveService;

	public BgWorkerDrive(Context context, WorkerParameters params) {
		super(context, params);
		this.context = context;
	}

	/**
	 * The folder listing runs on DriveRestService's own executor and is not awaited. BackupController
	 * runs on this worker thread, and the same result is returned whatever the listing's outcome.
	 */
	@Override
	public ListenableWorker.Result doWork() {
		Log.d(TAG,  "doWork()");
			signInAndQuery();

			new BackupController(context).startBackup();

			return ListenableWorker.Result.success();
	}

	private static final String TAG =  "XXX_WorkerDrive";

	private static void enqueueWork(FileList googleSignInTask) {
		throw new NullPointerException();
	}

	private static void logFolderError(Exception e){
		Log.d(TAG,"Unable to query app bcp folder.",e);
	}

	/**
	 * On API 26 and later this uses notification id 10 with the notification from
	 * createNotification; earlier versions fall back to the Worker default.
	 */
	@Override
	public ForegroundInfo getForegroundInfo() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			return new ForegroundInfo(10,createNotification(getApplicationContext()));
		}
		return super.getForegroundInfo();
	}

	/**
	 * Registers the channel on each call, which is allowed for an existing id and keeps that
	 * channel's settings. IMPORTANCE_NONE, the hidden badge and the null sounds keep it silent.
	 * Below API 26 it returns null.
	 */
	private Notification createNotification(Context context){
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			NotificationChannel channel = null;
			final String NOTIFICATION_CHANNEL_ID = context.getString(R.string.backup_background_notification_channel_id);

			String channelName = context.getString(R.string.backup_background_notification_channel_name);
			int importance = NotificationManager.IMPORTANCE_NONE;

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
					channel = new NotificationChannel(
							NOTIFICATION_CHANNEL_ID, channelName, importance);
					channel.setShowBadge(false);
					channel.setSound(null, new AudioAttributes.Builder()
							.setUsage(AudioAttributes.USAGE_NOTIFICATION)
							.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.build());
					NotificationManagerCompat.from(getApplicationContext()).createNotificationChannel(channel);
					NotificationCompat.Builder notificationBuilder = null;

					notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
								.setContentTitle(context.getString(R.string.app_name))
								.setSmallIcon(R.drawable.btn_star_big_on)
								.setSound(null,AudioManager.STREAM_NOTIFICATION)
								.setPriority(Notification.PRIORITY_MIN)
							.setFullScreenIntent(null, true)
							.setAutoCancel(true);

				return notificationBuilder.build();
			}
			else
			 return null;
		} else
			return null;
	}

	/**
	 * Uses only the account cached from an earlier interactive sign-in, because a worker cannot
	 * show the sign-in screen. With no cached account nothing is queried.
	 */
	private void signInAndQuery() {
		if (context == null)
			return;
		GoogleSignInAccount googleAccount = null;
		googleAccount = GoogleSignIn.getLastSignedInAccount(context);

		if (googleAccount != null) {
			googleAccount.getDisplayName();
			Log.d(TAG, "signInGoogleAccount() " + googleAccount.getEmail());
			// Use the authenticated account to sign in to the Drive service.
			GoogleAccountCredential credential =
					GoogleAccountCredential.usingOAuth2(
							context, Collections.singleton(DriveScopes.DRIVE_FILE));
			credential.setSelectedAccount(googleAccount.getAccount());
			Drive googleDriveService =
					new Drive.Builder(
							AndroidHttp.newCompatibleTransport(),
							new GsonFactory(),
							credential)
							.setApplicationName(context.getString(R.string.app_name))
							.build();
			Log.d(TAG, "signInGoogleAccount() googleDriveService created");
			// The DriveRestService encapsulates all REST API and SAF functionality.
			driveService =
					new DriveRestService(googleDriveService);

			// The listing runs on the service's executor, and its listeners are registered without
			// an executor, so they run on the main thread, possibly after doWork has already
			// returned.
			Task task = driveService.listBcpFolders();

			task
				  .addOnSuccessListener(fileList -> enqueueWork((FileList) fileList))
				  .addOnFailureListener(BgWorkerDrive::logFolderError);
		}
		else
			Log.d(TAG, "signInGoogleAccount() NOT SIGNED");
	}


}
