/*
 * Queues one deferred run of the Drive background worker through WorkManager. The run requires an
 * unmetered network and a battery that is not low, with charging not required. It has empty input
 * data and waits at least nine seconds after queueing. Each call enqueues a separate request,
 * because plain enqueue does not merge duplicates.
 */
package app.backup;

import android.content.Context;

import androidx.work.Data;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.reservations.hr2.free.ntbcp.BgWorkerDrive;

import java.util.concurrent.TimeUnit;

public class BackupScheduler {

    public void schedule(Context context) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true)
                .build();

        Data.Builder builder = new Data.Builder();
        Data data = builder.build();

        WorkRequest request =
                new OneTimeWorkRequest.Builder( BgWorkerDrive.class )
                        .setConstraints(constraints)                                     // < Constraints
                        .setInitialDelay(9, TimeUnit.SECONDS)                             // < Delay
                        .setInputData(data)
                        .build();

        WorkManager.getInstance(context).enqueue(request);
    }
}
