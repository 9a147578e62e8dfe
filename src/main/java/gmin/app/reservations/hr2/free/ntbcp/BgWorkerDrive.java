/*
 * WorkManager worker that starts a backup once a Google account is signed in. doWork calls
 * backupToDrive, which checks for the last signed-in account and builds a Drive client limited to
 * the drive.file scope. Only when that returns 0 does doWork run BackupController.startBackup.
 * getForegroundInfo supplies a silent, minimum-priority notification on API 26 and later so the
 * work can run in the foreground. doWork reports success in every case.
 */
package gmin.app.reservations.hr2.free.ntbcp;

import app.backup.BackupController;

import gmin.app.reservations.hr2.free.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import androidx.work.ForegroundInfo;

import java.util.Collections;

public class BgWorkerDrive extends Worker {
    Context context;

    private Notification createNotification(Context context) {
        // The channel id comes from the chSync string resource, the same one used by BgWorkerAudio
        // and ReminderService2.
        String CHANNEL_ID = context.getString(R.string.chSync);

        NotificationCompat.Builder notificationBuilder = null;

        // Create Notification Channel if API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_NAME =  context.getString(R.string.appName);
            // IMPORTANCE_NONE keeps the channel from making sound or showing the notification in
            // the status bar.
            final int importance = NotificationManager.IMPORTANCE_NONE;
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    importance
            );
            notificationChannel.setShowBadge(false);
            // A null sound with notification attributes makes the channel silent.
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // Creating a channel whose id already exists does not replace it, so this can run on
            // every call.
            notificationManager.createNotificationChannel(notificationChannel);


            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(context.getString(R.string.CG1))
                    .setSmallIcon(R.drawable.rdtcn_fr)
                    .setSound(null, 5)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setFullScreenIntent(null, true)
                    .setAutoCancel(true);
             // The builder's own sound is also null and its priority is minimum, which covers
             // devices that ignore channel settings.
             return notificationBuilder.build();
        }

        // Below API 26 no notification is built; getForegroundInfo uses the superclass result
        // there instead.
        return null;
    }

    public BgWorkerDrive(Context applicationContext, WorkerParameters workerParams) {
        super(applicationContext, workerParams);

        // The application context is kept for the sign-in lookup and for BackupController.
        context = applicationContext;
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        // On API 26+ this ForegroundInfo is returned; otherwise the superclass result is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification id 10 is the same one BgWorkerAudio uses.
            return new ForegroundInfo(
                    10,
                    createNotification(getApplicationContext())
            );
        }

        return super.getForegroundInfo();
    }

    @Override
    public Result doWork() {
        // Return code 0 means an account was found and the client was built. A result of 1 (no
        // context) or 2 (not signed in) skips the backup and still reports success.
        if(backupToDrive()==0){

            BackupController backupController = new BackupController(context);
            backupController.startBackup();

        }
        return Result.success();
    }

    // Builds the Drive client for the last signed-in account; 0 when signed in
    private int backupToDrive() {

        // Return code 1: no context is available for the lookup.
        if(context == null){
            return 1;
        }

        // GoogleSignIn keeps the last account locally; null means no account is signed in.
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(context);

        if (signInAccount == null) {
            return 2; // not logged
        }

        signInAccount.getDisplayName();
        signInAccount.getEmail();

        // The drive.file scope limits access to files that the app itself created or opened.
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        credential.setSelectedAccount(signInAccount.getAccount());

        // The client uses the Android HTTP transport and Gson for JSON, and is named after the CG1
        // string.
        new  Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                credential)
                .setApplicationName(context.getString(R.string.CG1))
                .build();

        return 0;
    }

}
