/*
 * For every broadcast it receives, whatever the action, enqueues a one-time BgWorker with action
 * "AT" to run the reminder check. It then asks SyncPrefs to start its monitor if needed.
 */
package gmin.app.reservations.hr2.free.rmd;

import app.data.SyncPrefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.Data;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

public class BootCompleteReceiver extends BroadcastReceiver {

    public BootCompleteReceiver() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Data.Builder builderData = new Data.Builder();
        // "AT" is the only action for which BgWorker does any work.
        builderData.putString("act", "AT");

        WorkRequest oneTimeWorkRequest = new OneTimeWorkRequest.Builder(BgWorker.class)
                        .setInputData(builderData.build())
                        .build();

        WorkManager.getInstance(context).enqueue(
                oneTimeWorkRequest
        );

        SyncPrefs.startMonitorIfNeeded(context);
    }
}
