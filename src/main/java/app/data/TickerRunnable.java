/*
 * Background loop behind the popup's ticker thread: once a second it reloads the record and posts
 * an UpdateRunnable so showElapsed runs on the handler's thread. It ends when the popup's ticker
 * is gone or asked to stop, or when the popup window is null or its content is not visible.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;

//---------------------- ticker runnable
class TickerRunnable implements Runnable {

    final long recordId;
    final Activity activity;
    final BackupDatabaseHelper store;
    final Handler handler;
    final ElapsedTimerPopup popup;


    TickerRunnable(ElapsedTimerPopup popup, long recordId, Activity callerActivity, BackupDatabaseHelper store, Handler handler){
        this.popup = popup;
        this.recordId = recordId;
        this.activity = callerActivity;
        this.store = store;
        this.handler = handler;
    }


    public void run() {

        while(true) {

            // Checked first on every pass, so the dismiss listener's flag stops the loop within
            // about a second.
            if(popup.ticker == null || popup.ticker.stopRequested) {
                break;
            }

            if(popup.popupWindow == null || popup.contentView.getVisibility() != View.VISIBLE) {
                break;
            }

            // A paused ticker only sleeps; the database is not read until it runs again.
            if(!popup.ticker.isRunning()) {
                try {
                    Thread.sleep(1000);
                }
                catch(Exception ex) {

                }
                continue;
            }

            final ContentValues tickerCv = RecordLoader.getValues(recordId, activity, store);

            // A missing or empty record is retried after the pause instead of ending the loop.
            if(tickerCv==null || tickerCv.size() == 0) {
                // wait before polling again
                try {
                    Thread.sleep(1000);
                }
                catch(Exception ex) {

                }
                continue;
            }

            // A snapshot of the record is handed over; showElapsed adds the time since the start
            // when it runs.
            handler.post(new UpdateRunnable(this, tickerCv));

            try {
                Thread.sleep(1000);
            }
            catch(Exception ex) {

            }
        }

    }
}
