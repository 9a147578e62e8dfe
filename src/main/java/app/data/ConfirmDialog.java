/*
 * Shows a centred, cancelable confirmation dialog and reports the answer to a Handler.Callback.
 * showConfirmDialog builds the dialog and routes both buttons through sendCheckedResult, which
 * packs the clicked button's id and the checkbox state into a Message, queues it and dismisses the
 * dialog.
 */
package app.data;

import NetworkState.ThemedDialog;

import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/**
 * Generic confirmation dialog with optional checkbox.
 */
public abstract class ConfirmDialog {

    // Sends the clicked view id (arg1) and the checkbox state (arg2) to the callback.
    public static boolean sendCheckedResult(final View view, Dialog dialog, Handler.Callback callback) {
        // The checkbox is read even when its row is hidden, so with hasCheckbox false arg2 reports
        // whatever state the layout gives it.
        boolean isChecked = ((CheckBox) dialog.findViewById(R.id.app_data7)).isChecked();
        // A Handler built without a Looper binds to the current thread's looper, so the callback
        // runs on a later pass of that loop, after dismiss below has run.
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        msg.arg2 = isChecked ? 1 : 0;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showConfirmDialog(final View view, String title, String message, Handler.Callback callback, boolean hasCheckbox) {
        final Dialog dialog = new ThemedDialog(view.getContext(), R.style.app_style167);
        dialog.setContentView(R.layout.app_layout10);
        dialog.setTitle(title);
        ThemeUtils.applyTitleStyle(dialog);
        dialog.setCancelable(true);

        Window window = dialog.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        // Clears the blur-behind flag in case the dialog style sets it.
        layoutParams.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(layoutParams);

        // A null or empty message leaves the text view with its layout content.
        if (message != null && !message.isEmpty()) {
            ((TextView) dialog.findViewById(R.id.app_tview4)).setText(message);
        }

        dialog.findViewById(R.id.app_btn3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog.sendCheckedResult(v, dialog, callback);
            }
        });

        dialog.findViewById(R.id.app_btn5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDialog.sendCheckedResult(v, dialog, callback);
            }
        });

        View checkboxContainer = dialog.findViewById(R.id.app_lylcheck);
        if (hasCheckbox) {
            checkboxContainer.setVisibility(View.VISIBLE);
        } else {
            dialog.findViewById(R.id.app_lylcheck).setVisibility(View.GONE);
        }

        dialog.show();
    }
}
