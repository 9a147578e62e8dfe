/*
 * Runs the reminder check for the app. A ReminderCheckThread opens the database and stops if the
 * topics table has no row. Otherwise it calls DatabaseUpgrader.createTables and then
 * AlarmScheduler.processReminders. Through the IntentService path, onHandleIntent first goes
 * foreground with a silent notification on API 26 and later. For action "AT" it then holds a
 * static wake lock around runCheckThread. runCheckThread blocks its caller until the check thread
 * ends or five minutes pass. BgWorker reaches it through startReminderCheck without taking the
 * wake lock.
 */
package gmin.app.reservations.hr2.free.rmd;

import NetworkState.NotificationPermission;

import app.data.BackupDatabaseHelper;
import app.db.DatabaseUpgrader;
import app.reminder.scheduler.AlarmScheduler;

import gmin.app.reservations.hr2.free.R;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

public class ReminderService2 extends IntentService {
    Context context;

    ReminderCheckThread checkThread;
    private final IntentFilter filter = new IntentFilter();

    private static PowerManager.WakeLock wakeLock;


    public ReminderService2() {
        // The name given to IntentService for its worker thread.
        super("XTRH2");

        filter.addAction("ST");
        filter.addAction("RM");
    }

    /**
     * For direct calls such as BgWorker's; onCreate does not run for an object made with new, so
     * the context is set here.
     */
    public ReminderService2(Context contextCl) {
        super("XTRH2");
        context = contextCl;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this.getApplicationContext();
    }

    @Override
    public void onDestroy() {
        if (context != null) {
            final PowerManager.WakeLock wli = wakeLock;
            if (wli != null && wli.isHeld()) {
                new NotificationPermission().releaseWakeLock(context, wakeLock);
                wakeLock = null;
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String bgAction = intent.getAction();
        intent.getStringExtra("notificationId");

        String CHANNEL_ID = getString(R.string.chSync);

        // Before any action is checked, on API 26 and later the service goes foreground under id
        // 1000 on the shared silent channel.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final String CHANNEL_NAME = getString(R.string.appName);
            NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID,
                CHANNEL_NAME,
                NotificationManager.IMPORTANCE_NONE
            );
            notificationChannel.setShowBadge(false);
            notificationChannel.setSound(
                    null,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .build()
            );

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            notificationManager.createNotificationChannel(notificationChannel);

            String notificationContentText = getString(R.string.cA7);
            // Colons are stripped from the text before it is used as the notification content.
            notificationContentText = notificationContentText.replace(":","");

            startForeground(
                    1000,
                    new NotificationCompat.Builder(context, CHANNEL_ID)
                            .setContentTitle(getString(R.string.CG1))
                            .setSmallIcon(R.drawable.nftvsc)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.chcvch))
                            .setSound(null, 5)
                            .setPriority(Notification.PRIORITY_MIN)
                            .setAutoCancel(true)
                            .setContentText(notificationContentText)
                            .build());
        }

        // A null action leaves only the foreground notification in place.
        if (bgAction == null) {
            return;
        }

        if (bgAction.equals("AT")) {
            // The wake lock is held for the whole blocking check and released after it, even when
            // the wait timed out.
            acquireWakeLock(context);
            runCheckThread();
            releaseWakeLock(context);
        }

    }

    void runCheckThread() {
        checkThread = new ReminderCheckThread(context);
        checkThread.start();

        long sTime = System.currentTimeMillis();
        // Spins until the thread ends or 300000 ms (five minutes) pass. On timeout it returns
        // while the thread may still be running.
        while (checkThread.isAlive() && (System.currentTimeMillis() - sTime) < 300000) {
        }  //5 Minutes
    }

    public void startReminderCheck() {
        runCheckThread();
    }

    /**
     * Tag passed to the helper when this class's static wake lock is acquired.
     */
    public static String getWakeLockTag(){
        return "hr2:lt:WL7A43k93aU2";
    }

    /**
     * Releases the lock only while it is held, then clears the field so a later acquire creates a
     * new one.
     */
    public static void releaseWakeLock(Context context) {
        final PowerManager.WakeLock wli = wakeLock;
        if (wli != null && wli.isHeld()) {
            new NotificationPermission().releaseWakeLock(context, wakeLock);
            wakeLock = null;
        }
    }

    /**
     * A lock is acquired only when none is held, so back-to-back checks do not stack locks.
     */
    public static void acquireWakeLock(Context context) {
        final PowerManager.WakeLock wli = wakeLock;
        if (wli == null || !wli.isHeld()) {
            wakeLock = new NotificationPermission().acquireWakeLock(context, getWakeLockTag());
        }
    }

    /**
     * Queries the reminder column of the topics table with a limit of 1, so the count is 0 or 1.
     * Any exception counts as no rows.
     */
    private static boolean hasReminderRows(Context context, BackupDatabaseHelper dbHelper) {
        String tableName = context.getResources().getString(R.string.tblTopics);
        boolean result = false;

        try {
            SQLiteDatabase sqlDB = dbHelper.getWritableDatabase();
            Cursor cursorObj = sqlDB.query(
                    tableName,
                    new String[]{context.getString(R.string.Tbl_ColReminderString)},
                    "", new String[]{},
                    "",
                    "",
                    "",
                    "1");

            if (cursorObj.getCount() == 1) {
                return true;
            }

        } catch (Exception exd) {
        }
        return result;
    }

    /**
     * Static nested class, so the thread keeps only the context it is given and no link to the
     * service.
     */
    static class ReminderCheckThread extends Thread {
        Context context;

        public ReminderCheckThread(Context contextCl) {
            super();
            context = contextCl;
        }

        public void run() {
            super.run();

            // Each run opens its own helper and closes it on both paths before the scheduler is
            // called.
            BackupDatabaseHelper dbHelper = new BackupDatabaseHelper(context);

            // With no row in the topics table, neither table creation nor reminder processing
            // runs.
            if (!hasReminderRows(context, dbHelper)) {
                dbHelper.close();
                return;
            }

            DatabaseUpgrader upgrader = new DatabaseUpgrader();
            upgrader.createTables(context, dbHelper);
            dbHelper.close();

            // The scheduler receives only the context, so it works after this thread's helper has
            // been closed.
            AlarmScheduler rm = new AlarmScheduler();
            rm.processReminders(context);
        }
    }


}
