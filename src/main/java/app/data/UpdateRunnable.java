/*
 * Runs on the popup's handler and passes the snapshot's start stamp and banked milliseconds to
 * showElapsed, which redraws the time and applies the free limit.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;

class UpdateRunnable implements Runnable {
    final TickerRunnable runnable;
    final ContentValues cv;


    UpdateRunnable(TickerRunnable runnable, ContentValues cv) {
        this.runnable = runnable;
        this.cv = cv;
    }

    public void run() {
        runnable.popup.showElapsed(runnable.popup.contentView, cv.getAsLong(runnable.activity.getString(R.string.ul_close_at)), cv.getAsLong(runnable.activity.getString(R.string.ul_elapsed)));
    }
}
