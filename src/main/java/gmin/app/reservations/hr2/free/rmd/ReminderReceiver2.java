/*
 * Handles two broadcast actions. "BE" clears the "alen" flag that the alarm loop in
 * AlarmAudioService polls, and releases that service's static wake lock. "AT" enqueues a one-time
 * BgWorker that runs the reminder check. A null or any other action is ignored.
 */
package gmin.app.reservations.hr2.free.rmd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Data;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class ReminderReceiver2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction() != null) {

            if (intent.getAction().equals("BE")) {

                // Same preferences file, named after the package, that the alarm thread reads the
                // flag from.
                SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("alen", false);
                // commit writes synchronously, so the flag is stored before the lock is released
                // below.
                editor.commit();

                // The device may sleep even before the alarm thread reaches its next flag check.
                AlarmAudioService.releaseWakeLock(context);
            }else if( intent.getAction().equals("AT") ){

                Data.Builder builderData = new Data.Builder();
                builderData.putString("act", "AT");

                WorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(BgWorker.class)
                        .setInputData(builderData.build())
                        .build();

                WorkManager.getInstance(context).enqueue(
                        oneTimeWorkRequest
                );

            }
        }
    }
}
