/*
 * WorkManager worker that starts the alarm sound loop when its "act" input is "BB". It creates
 * AlarmAudioService directly with the app context and calls startAlarm. That call only starts the
 * loop thread, so doWork returns success while the alarm keeps playing on its own. A missing or
 * empty action fails the work, and other values succeed without doing anything. getForegroundInfo
 * supplies a silent, minimum-priority notification on API 26 and later.
 */
package gmin.app.reservations.hr2.free.rmd;

import gmin.app.reservations.hr2.free.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import androidx.work.ForegroundInfo;

public class BgWorkerAudio extends Worker {
    Context context;

    private Notification createNotification(Context context) {
        // The channel id comes from the chSync string resource, the same one used by BgWorkerDrive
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
            notificationChannel.setSound(null, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build());

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(getApplicationContext());
            // Creating a channel whose id already exists does not replace it, so this can run
            // every time.
            notificationManager.createNotificationChannel(notificationChannel);


            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(context.getString(R.string.CG1))
                    .setSmallIcon(R.drawable.rdtcn_fr)
                    .setSound(null, 5)
                    .setPriority(Notification.PRIORITY_MIN)
                    .setFullScreenIntent(null, true)
                    .setAutoCancel(true);
            return notificationBuilder.build();
        }

        // Below API 26 no notification is built; getForegroundInfo falls back to the superclass
        // there.
        return null;
    }

    public BgWorkerAudio(Context applicationContext, WorkerParameters workerParams) {
        super(applicationContext, workerParams);
        // Kept to pass to AlarmAudioService, which needs it because its onCreate does not run.
        context = applicationContext;
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26+ this ForegroundInfo is returned; otherwise the superclass result is used.
            return new ForegroundInfo(
                    10,
                    createNotification(getApplicationContext())
            );
        }

        return super.getForegroundInfo();
    }

    @Override
    public Result doWork() {
        String strAction;
        final Data dataObj = getInputData();

        strAction = dataObj.getString("act");

        if(strAction==null || strAction.isEmpty() ){
            return Result.failure();
        }


        // Created with new, so the constructor supplies the context that onCreate would otherwise
        // set.
        AlarmAudioService rms = new AlarmAudioService(context);
        if (strAction.equals("BB")) {
            rms.startAlarm();
        }
        return Result.success();
    }
}
