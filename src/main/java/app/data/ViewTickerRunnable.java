/*
 * Loop behind ElapsedTimerView's ticker thread; each second it posts one UI step to the handler
 * and then sleeps. A running ticker reloads the record by timerView.startTime and posts
 * HideRunnable when it is missing or UpdateTextRunnable otherwise; a paused one posts
 * ResetColorRunnable.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

class ViewTickerRunnable implements Runnable {

    final TextView text;
    final ImageView icon;
    final Activity activity;
    final BackupDatabaseHelper store;
    final Handler handler;
    final ElapsedTimerView timerView;


    ViewTickerRunnable(ElapsedTimerView v, Activity callerActivity, final BackupDatabaseHelper store, final Handler handler, final TextView text, final ImageView icon){
        this.timerView = v;
        this.activity = callerActivity;
        this.store = store;
        this.handler = handler;
        this.text = text;
        this.icon = icon;
    }

    public void run() {
        final Calendar cal = Calendar.getInstance();

        while(true) {

            // stop sets the flag and then nulls the reference, so either check ends the loop.
            if(timerView.ticker == null || timerView.ticker.stopRequested) {
                break;
            }

            if(timerView.ticker.isRunning()) {

                final ContentValues cv = RecordLoader.getValues(timerView.startTime, activity, store);

                if (cv == null || cv.size() == 0) {
                    handler.post(new HideRunnable(this));
                }
                else {

                    handler.post(new UpdateTextRunnable(this, cv));
                }
            }
            else {
                handler.post(new ResetColorRunnable(this));
            }

            try {
                // An interrupt from stop lands here and is absorbed; the checks at the top then
                // end the loop.
                Thread.sleep(1000);
            } catch(Exception ex) {
            }
        }
    }
}
