/*
 * Shows a popup with a stopwatch for one stored record and keeps it in step with the database. The
 * record holds two values: ul_close_at, the moment the current run began (0 while paused), and
 * ul_elapsed, the milliseconds banked from earlier runs, so the shown time is the banked value
 * plus now minus the start. setup builds the popup, wires the play/pause and reset buttons, and
 * prepares a PopupTickerThread whose TickerRunnable reloads the record each second and posts
 * UpdateRunnable so showElapsed runs on the handler. Dismissing the popup asks the thread to stop
 * and then notifies the caller's callback.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import ui.PopupBuilder;

public class ElapsedTimerPopup {
    /**
     * Set in setup; TickerRunnable ends its loop when popupWindow is null or contentView is not
     * visible, and ResetClickListener and ResetConfirmHandler reach contentView through this
     * object.
     */
    PopupWindow popupWindow;
    View contentView;
    /**
     * Shared with TickerRunnable, ResetConfirmHandler and the dismiss listener; its running flag
     * decides whether the loop reads the record.
     */
    ElapsedTimerPopup.PopupTickerThread ticker;

    public void setup(Activity callerActivity, View anchorView, final BackupDatabaseHelper store, final Handler handler, final Handler.Callback callback, final long recordId)
    {
        final ContentValues cv = RecordLoader.getValues(recordId, callerActivity, store);

        // A missing or empty record returns before anything is inflated, so no popup is shown and
        // the fields stay null.
        if (cv==null || cv.size() == 0) {
            return;
        }

        final Activity activity = callerActivity;

        final PopupBuilder builder = new PopupBuilder();
        builder.inflate(activity, R.layout.elapsed_time_popup);

        contentView = builder.getContentView();

        popupWindow = builder.getPopupWindow();

        builder.setTitle(activity.getString(R.string.elapsed_time));

        // hide promo section
        contentView.findViewById(R.id.elapsed_time_promo_view).setVisibility(View.GONE);

        // The thread is only created here; it is started below when the record is already running,
        // or later by the play button.
        ticker = new PopupTickerThread(new TickerRunnable(this, recordId, callerActivity, store, handler));

        View playPauseButton = contentView.findViewById(R.id.playPauseButton);
        playPauseButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The record is reloaded on each click so the choice uses the values last
                        // written, not those read when the popup opened.
                        ContentValues otherCv = new ContentValues();
                        otherCv = RecordLoader.getValues(recordId, callerActivity, store);

                        if(otherCv==null) {
                            return;
                        }
                        long ticks1=0,ticks2=0;
                        if(otherCv!=null) {
                            // start time
                            ticks1 = otherCv.getAsLong(activity.getString(R.string.ul_close_at));
                            // previous elapsed time
                            ticks2 = otherCv.getAsLong(activity.getString(R.string.ul_elapsed));
                        }

                        // elapsed time including the running period
                        long total = ticks2;
                        // Example: a run started at 10,000 ms with 60,000 ms banked, clicked at
                        // 40,000 ms, gives 30,000 + 60,000 = 90,000 ms.
                        if(ticks1 > 0 ) {
                            total = System.currentTimeMillis() - ticks1 + ticks2;
                        }

                        // enforce free limit restriction here
                        if(!TrialPeriods.isPromoDue(activity) && ticks1 > 0 && total > 5 * 60 * 1000) {
                            // While the record shows a running period whose total passes 300,000
                            // ms (five minutes) and TrialPeriods.isPromoDue is false, the click
                            // returns with nothing changed.
                            return;
                        }

                        // The thread's flag, not the stored start stamp, picks pause or resume.
                        if (ticker.isRunning()) {
                            // pause or resume the ticker
                            try {
                                ticker.setRunning(false);
                            } catch (Exception ex) {

                            }

                            // Clearing makes the update below write only the two timer columns.
                            otherCv.clear();

                            // reset close time
                            otherCv.put(activity.getString(R.string.ul_close_at), 0);
                            // set the time elapsed
                            otherCv.put(activity.getString(R.string.ul_elapsed), ticks2 + (System.currentTimeMillis() - ticks1));
                        } else {

                            // save the current time
                            otherCv.put(activity.getString(R.string.ul_close_at), System.currentTimeMillis());

                            // pause or resume the ticker
                            try {
                                // On resume the values still hold every loaded column, with only
                                // the start stamp replaced. The flag is set before start() so the
                                // loop's first pass reads the record instead of idling for a
                                // second.
                                ticker.setRunning(true);
                            } catch (Exception ex) {

                            }
                            try {
                                // isAlive avoids a second start(); a thread whose loop has ended
                                // cannot be restarted, and start() then throws
                                // IllegalThreadStateException, which the empty catch absorbs.
                                if (!ticker.isAlive()) {
                                    ticker.start();
                                }
                            } catch (Exception ex) {

                            }
                        }

                        // save the start/stop status and set the time elapsed
                        RecordLoader.updateById(recordId, otherCv, activity, store);

                        // Icon and time are redrawn from the values just written; after a pause
                        // the start is 0, so the banked total is shown without the pulse.
                        setToggleIcon(contentView, ticker.isRunning());

                        showElapsed(contentView, otherCv.getAsLong(activity.getString(R.string.ul_close_at)), otherCv.getAsLong(activity.getString(R.string.ul_elapsed)));

                    }
                });


        View resetButton = contentView.findViewById(R.id.resetButton);

        ResetClickListener rcl = new ResetClickListener(this, activity, recordId, store);
        resetButton.setOnClickListener(rcl);

        ((TextView)contentView.findViewById(R.id.elapsedValue)).setText("0:00:00 s");

        // try to stop ticker when dialog closes
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // stop the ticker
                try {
                    if(ticker != null) {
                        // The loop reads this flag at the start of each pass and exits within
                        // about a second; the callback then gets an empty Message on the
                        // dismissing thread's looper.
                        ticker.stopRequested = true;
                    }
                }
                catch(Exception ex) {

                }

                // notify the caller
                new Handler(callback).sendMessage(new Message());
            }
        });


        // start the ticker
        if(cv.getAsLong(activity.getString(R.string.ul_close_at)) > 0) {

            // Only a record left running, with a start stamp above 0, starts ticking as soon as
            // the popup opens.
            try {
                ticker.setRunning(true);
            }
            catch(Exception ex) {

            }
            try {
                if(!ticker.isAlive()) {
                    ticker.start();
                }
            }
            catch(Exception ex) {

            }

        }

        setToggleIcon(contentView, ticker.isRunning());

        // Replaces the placeholder text with the stored time and applies the free limit before the
        // popup is shown.
        showElapsed(contentView, cv.getAsLong(activity.getString(R.string.ul_close_at)), cv.getAsLong(activity.getString(R.string.ul_elapsed)));

        // show the popup
        builder.show(activity, anchorView, ThemeUtils.getThemeIndex(activity));
    }


    /**
     * Shows the play image while paused and the pause image while running, each resolved from the
     * current theme.
     */
    final void setToggleIcon(View dialog, boolean running){
        if(!running) {
            ((ImageView)dialog.findViewById(R.id.playPauseButton)).setImageResource(ThemeUtils.getThemeResId(dialog.getContext(), R.attr.ic_play));
        }
        else {
            ((ImageView)dialog.findViewById(R.id.playPauseButton)).setImageResource(ThemeUtils.getThemeResId(dialog.getContext(), R.attr.ic_pause));
        }
    }

    final void showElapsed(View v, long ticks1, long ticks2){

        if(ticks1 > 0) {
            // ticks1 is the run's start stamp and ticks2 the banked milliseconds; a running record
            // adds the time since the start.
            ticks2 = ticks2 + (System.currentTimeMillis() - ticks1);
        }

        String o = "";
        boolean add = false;
        // Each unit is taken from the full total and later reduced modulo the next larger unit;
        // days appear only when non-zero, hours when days or hours are.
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
        // Example: 3,725,000 ms gives secs 3725, mins 62, hours 1, days 0, shown as "1 :  2 : 05";
        // 90,000,000 ms gives "1 : 1 :  0 : 00". Minutes are space-padded, seconds zero-padded.
        mins = mins % 60;
        o += String.format("%2d", mins) + " : ";
        secs = secs % 60;
        o += String.format("%02d", secs);

        ((TextView)v.findViewById(R.id.elapsedValue)).setText(o);

        // The fade-in restarts on every call while running, about once a second from
        // UpdateRunnable, which makes the time pulse.
        if(ticks1 > 0) {
            // pulse
            Animation startAnimation = AnimationUtils.loadAnimation(v.getContext(), R.anim.fadein);
            ((TextView)v.findViewById(R.id.elapsedValue)).startAnimation(startAnimation);
        }
        else {
            // clear the pulse
            ((TextView)v.findViewById(R.id.elapsedValue)).clearAnimation();
        }

        // enforce free limit restriction here
        if(!TrialPeriods.isPromoDue(v.getContext()) && ticks1 > 0 && ticks2 > 5 * 60 * 1000) {
            // The time is replaced by the promo view and the play button is dimmed and disabled.
            v.findViewById(R.id.elapsedValue).clearAnimation();
            v.findViewById(R.id.elapsedValue).setVisibility(View.GONE);
            v.findViewById(R.id.elapsed_time_promo_view).setVisibility(View.VISIBLE);
            v.findViewById(R.id.playPauseButton).setAlpha( 0.7f);
            v.findViewById(R.id.playPauseButton).setEnabled(false);
        }
        else {
            // Every other case undoes that, so a reset through showElapsed with 0 and 0 brings
            // back the time and the button.
            v.findViewById(R.id.elapsedValue).setVisibility(View.VISIBLE);
            v.findViewById(R.id.elapsed_time_promo_view).setVisibility(View.GONE);
            v.findViewById(R.id.playPauseButton).setAlpha( 1f);
            v.findViewById(R.id.playPauseButton).setEnabled(true);
        }

    }

    class PopupTickerThread extends Thread {
        /**
         * Setting it ends the loop for good, unlike running, which only makes it idle.
         */
        boolean stopRequested = false;
        /**
         * While false the loop sleeps a second at a time without reading the record.
         */
        private boolean running = false;

        PopupTickerThread(Runnable targ) {
            super(targ);
        }

        public boolean isRunning() {
            return running;
        }

        public void setRunning(boolean running) {
            this.running = running;
        }
    }

}
