/*
 * Runs on the view's handler and passes the snapshot's start stamp and banked milliseconds to
 * updateDisplay, which redraws the label text, pulse and free-limit text.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;

class UpdateTextRunnable implements Runnable {
    final ViewTickerRunnable runnable;
    final ContentValues cv;


    UpdateTextRunnable(ViewTickerRunnable runnable, ContentValues cv){
        this.runnable = runnable;
        this.cv = cv;
    }
    public void run() {
        runnable.timerView.updateDisplay(runnable.activity, runnable.text, cv.getAsLong(runnable.activity.getString(R.string.ul_close_at)), cv.getAsLong(runnable.activity.getString(R.string.ul_elapsed)));
    }
}
