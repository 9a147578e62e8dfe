/*
 * Drives a small elapsed-time label and icon for one record, without a popup. The constructor and
 * refresh read the record's start stamp and banked milliseconds, draw them through updateDisplay
 * and updateColor, and make sure a ViewTickerThread exists; refresh starts it when the record is
 * running. Its ViewTickerRunnable reloads the record each second and posts UpdateTextRunnable,
 * HideRunnable or ResetColorRunnable to the handler. stop ends the loop and drops the thread so
 * the next refresh builds a new one.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

public class ElapsedTimerView {
    ViewTickerThread ticker;
    /**
     * Holds the record id, despite its name; ViewTickerRunnable loads the record by it.
     */
    long startTime;
    /**
     * Read by updateDisplay to choose between hiding the label and showing "- : -" when both
     * stored values are 0.
     */
    boolean running;

    public ElapsedTimerView(Activity callerActivity, final BackupDatabaseHelper store, final Handler handler, final ImageView icon, final TextView text, final long recordId, final boolean running)
    {
        startTime = recordId;
        this.running = running;

        ContentValues cv = RecordLoader.getValues(recordId, callerActivity, store);

        // With no record the ticker stays null, so stop does nothing and a later refresh creates
        // it.
        if(cv==null || cv.size() == 0) {
        }
        else {

            startTicker(callerActivity, store, handler, icon, text);

            refresh(callerActivity, store, handler, icon, text, startTime, this.running);
        }
    }


    /**
     * Only creates the thread; refresh decides whether it starts.
     */
    private void startTicker(Activity callerActivity, final BackupDatabaseHelper store, final Handler handler, final ImageView icon, final TextView text) {

        // updates time of day and elapsed time display
         ticker = new ViewTickerThread(new ViewTickerRunnable(this, callerActivity, store, handler, text, icon)
         );
    }

    final void updateColor(Activity context, ImageView icon, TextView text, boolean running){

        // A null icon returns before the text colour is changed too.
        if(icon == null) {
            return;
        }

        int resId;

        if(!running) {
            text.setTextColor(ThemeUtils.getThemeColor(context, R.attr.textTertiaryColor));
            resId = R.drawable.elapsed_time_off;
        }
        else {
            text.setTextColor(ThemeUtils.getThemeColor(context, R.attr.textSecondaryColor));
            resId = R.drawable.elapsed_time;
        }

        icon.setImageResource(resId);
    }

    final void updateDisplay(Activity activity, TextView elapsedTimeView, long ticks1, long ticks2){

        if(ticks1 > 0) {
            ticks2 = ticks2 + (System.currentTimeMillis() - ticks1);
        }

        String o = "";
        boolean add = false;
        int secs = (int)(ticks2 / 1000L);
        int mins = (int)(ticks2 / 60000L);
        int hours = (int)(ticks2 / 3600000L);
        int days = (int)(ticks2 / 86400000L);

        if(days > 0) {
            o += days + " : "; add=true;
        }
        if(add || hours > 0) {
            hours = hours % 24;
            o += String.format("%d", hours) + " : ";
        }
        mins = mins % 60;
        o += String.format("%2d", mins) + " : ";
        secs = secs % 60;
        o += String.format("%02d", secs);

        // Both stored values at 0 means the timer never ran or was reset.
        if(ticks1 != 0 || ticks2 != 0) {
            elapsedTimeView.setText(o);
            elapsedTimeView.setVisibility(View.VISIBLE);
        }
        else {
            if(!running){
                elapsedTimeView.setVisibility(View.GONE);
            }
            else {
                elapsedTimeView.setText("- : -");
                elapsedTimeView.setVisibility(View.VISIBLE);
            }
        }

        if(ticks1 > 0) {
            // pulse
            Animation startAnimation = AnimationUtils.loadAnimation(activity, R.anim.fadein);
            elapsedTimeView.startAnimation(startAnimation);
        }
        else {
            // clear the pulse
            elapsedTimeView.clearAnimation();
        }

        // enforce free limit restriction here
        if(!TrialPeriods.isPromoDue(activity) && ticks1 > 0 && ticks2 > 5 * 60 * 1000) {
            // The promo string replaces the time while the label stays visible.
            elapsedTimeView.clearAnimation();
            elapsedTimeView.setText(activity.getString(R.string.text_promo_view_2));
            return;
        }

    }

    public void stop() {
        // A thread that was created but never started is not alive, so it is kept and reused by
        // refresh.
        if (ticker != null && ticker.isAlive()) {
            ticker.setStopRequested(true);
            // The interrupt cuts short the loop's one-second sleep; the loop then finds the ticker
            // null or stopRequested set and exits.
            ticker.interrupt();
            ticker = null;
        }
    }

    public void refresh(Activity callerActivity, BackupDatabaseHelper store, Handler handler, ImageView icon, TextView text, long recordId, boolean running) {
        startTime = recordId;

        ContentValues cv = RecordLoader.getValues(recordId, callerActivity, store);

        this.running = running;

        if(cv==null || cv.size() == 0) {
            return;
        }

        // The label is drawn from the stored values before the thread is touched, so it is right
        // even if no tick follows.
        updateDisplay(callerActivity, text, cv.getAsLong(callerActivity.getString(R.string.ul_close_at)), cv.getAsLong(callerActivity.getString(R.string.ul_elapsed)));

        if(ticker == null){
          startTicker(callerActivity, store, handler, icon, text);
        }

        if(cv.getAsLong(callerActivity.getString(R.string.ul_close_at)) > 0) {
            // pause or resume the ticker
            ticker.setRunning(true);
            try {
                // Each refresh of a running record calls start(); after the first, start() throws
                // IllegalThreadStateException, which the empty catch absorbs.
                ticker.start();
            }
            catch(Exception ex) {

            }
        }
        else {
            // A paused record leaves the thread alive but idle; its loop then posts
            // ResetColorRunnable each second.
            ticker.setRunning(false);
        }

        // The colour follows the flag just set, so it matches the stored start stamp.
        updateColor(callerActivity, icon, text, ticker.isRunning());
    }


    // -------------------------- ticker class

    class ViewTickerThread extends Thread {
        boolean stopRequested = false;
        /**
         * While false the loop skips the record read and posts ResetColorRunnable instead.
         */
        private boolean running = false;

        ViewTickerThread(Runnable targ) {
            super(targ);
        }

        public boolean isRunning() {
            return running;
        }

        public void setStopRequested(boolean stop){
          this.stopRequested = stop;
        }
        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
