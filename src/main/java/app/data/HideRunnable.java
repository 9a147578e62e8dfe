/*
 * Runs on the handler's thread and hides the label once the ticker finds the record gone.
 */
package app.data;

import android.view.View;

class HideRunnable implements Runnable {
    final ViewTickerRunnable runnable;


    HideRunnable(ViewTickerRunnable runnable) {
        this.runnable = runnable;
    }

    public void run() {
        runnable.text.setVisibility(View.GONE);
    }
}
