/*
 * Applies a confirmed reset: pauses the popup's ticker, writes 0 to both timer columns and redraws
 * the popup.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.os.Handler;
import android.os.Message;

class ResetConfirmHandler implements Handler.Callback {
    final ResetClickListener listener;

    ResetConfirmHandler(ResetClickListener listener) {
        this.listener = listener;
    }

    public boolean handleMessage(Message msg) {
        switch (msg.arg1) {
            // Only the yes answer acts; any other arg1 leaves the record untouched, and false is
            // returned either way.
            case R.id.confirm_yes:
                // pause
                try {
                    // Only the flag is cleared, so the thread keeps idling and the play button can
                    // resume it.
                    listener.popup.ticker.setRunning(false);
                } catch (Exception ex) {

                }

                // reset
                ContentValues resetCv = new ContentValues();
                resetCv.put(listener.activity.getString(R.string.ul_close_at), (Integer) 0);
                resetCv.put(listener.activity.getString(R.string.ul_elapsed), (Integer) 0);
                RecordLoader.updateById(listener.recordId, resetCv, listener.activity, listener.store);
                listener.popup.setToggleIcon(listener.popup.contentView, listener.popup.ticker.isRunning());
                // Zero values show " 0 : 00" without the pulse and bring back the time view if the
                // free limit had hidden it.
                listener.popup.showElapsed(listener.popup.contentView, 0L, 0L);
                break;
        }
        return false;
    }
}
