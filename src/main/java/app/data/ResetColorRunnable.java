/*
 * Posted every second while the view's ticker is paused; redraws the icon and label colour in the
 * stopped state.
 */
package app.data;

class ResetColorRunnable implements Runnable {
    final ViewTickerRunnable runnable;


    ResetColorRunnable(ViewTickerRunnable runnable) {
        this.runnable = runnable;
    }
    public void run() {
        runnable.timerView.updateColor(runnable.activity, runnable.icon, runnable.text, false);
    }
}
