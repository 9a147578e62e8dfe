/*
 * Handles the popup's reset button by opening a confirmation dialog anchored to that button, whose
 * answer goes to a ResetConfirmHandler holding this listener. The fields carry what that handler
 * needs to clear the record and redraw the popup.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.os.Handler;
import android.view.View;

// reset
class ResetClickListener implements View.OnClickListener {
    final ElapsedTimerPopup popup;
    final Activity activity;
    final long recordId;
    final BackupDatabaseHelper store;

    ResetClickListener(ElapsedTimerPopup popup, Activity callerActivity, long recordId, final BackupDatabaseHelper store) {
        this.popup = popup;
        this.activity = callerActivity;
        this.recordId = recordId;
        this.store = store;
    }

    public void onClick(View v){

// ask for confirmation
        final Handler.Callback resetItem = new ResetConfirmHandler(this);

        ConfirmDialog.showConfirmDialog(popup.contentView.findViewById(R.id.resetButton), "?", "", resetItem, false);
    }
}
