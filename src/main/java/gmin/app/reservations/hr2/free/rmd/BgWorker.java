/*
 * Worker that reads the "act" input. A missing or empty value fails the work. "AT" runs
 * ReminderService2.startReminderCheck on the worker thread. Any other value succeeds without doing
 * anything.
 */
package gmin.app.reservations.hr2.free.rmd;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class BgWorker extends Worker {
    Context context;

    public BgWorker(Context applicationContext, WorkerParameters workerParams) {
        super(applicationContext, workerParams);
        context = applicationContext;
    }

    @Override
    public Result doWork() {
        String strAction;
        final Data dataObj = getInputData();

        strAction = dataObj.getString("act");

        if (strAction == null || strAction.isEmpty()) {
            return Result.failure();
        }


        // Built with the app context, because the service lifecycle does not run for an object
        // created with new.
        ReminderService2 rms = new ReminderService2(context);
        if (strAction.equals("AT")) {
            rms.startReminderCheck();
        }
        return Result.success();
    }
}
