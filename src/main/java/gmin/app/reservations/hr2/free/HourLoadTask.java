/*
 * Background task that either builds the hour grid (mode 1) or waits for the grid's cell count and
 * then builds the week view (mode 3). Exceptions from either build are swallowed. The result is
 * always 1, and both the pre-execute and result hooks do nothing.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;

class HourLoadTask extends AsyncTask {
    Activity activity;
    BackupDatabaseHelper dataSource;
    int day;
    int itemCount;
    int mode;
    int month;
    ConfigStore reservationData;
    /**
     * Passed to buildGrid as its anchor minute.
     */
    int slot;
    int year;
    Handler handler;

    public HourLoadTask(int mode, Activity activity, BackupDatabaseHelper dataSource, ConfigStore reservationData, Handler handler, int year, int month, int day, int slot, int itemCount) {
        this.mode = mode;
        this.activity = activity;
        this.reservationData = reservationData;
        this.dataSource = dataSource;
        this.handler = handler;
        this.year = year;
        this.month = month;
        this.day = day;
        this.slot = slot;
        this.itemCount = itemCount;
    }

    protected Integer runInBackground(Void... params) {
        Integer result = 1;
        if (this.mode == 1) {
            try {
                HourGridBuilder.buildGrid(this.activity, this.dataSource, this.reservationData, this.handler, this.year, this.month, this.day, this.slot);
            } catch (Exception e) {
            }
        } else if (this.mode == 3) {
            // wait up to two seconds for the hour grid to be built
            long startTime = System.currentTimeMillis();
            // The count is polled every 20 ms; because it is static, a count left by an earlier
            // build satisfies this check at once.
            while (HourGridBuilder.getTotalCount() < 1) {
                if (System.currentTimeMillis() - startTime > 2000) {
                    return result;
                }
                try {
                    Thread.sleep(20);
                } catch (Exception e2) {
                }
            }
            try {
                // The count is read again, so the value passed is the latest published one.
                ScheduleViewBuilder.buildWeekView(this.activity, this.dataSource, this.reservationData, this.handler, this.year, this.month, this.day, HourGridBuilder.getTotalCount());
            } catch (Exception e3) {
            }
        }
        return result;
    }

    protected void onResult(Integer result) {
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Bridges the raw AsyncTask signature; the cast holds because execute is given a Void
        // array.
        return runInBackground((Void[]) params);
    }

    @Override
    protected void onPostExecute(Object result) {
        // Runs on the UI thread.
        onResult((Integer) result);
    }
}
