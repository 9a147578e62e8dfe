/*
 * Shows a titled text-entry dialog and hands the entered text to a Handler.Callback. The confirm
 * button goes through sendInputResult, which queues a Message with the button id in arg1 and the
 * text in obj and then dismisses; the other button only dismisses, so cancelling, like back or an
 * outside tap, never reaches the callback.
 */
package app.data;

import NetworkState.ThemedDialog;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

/**
 * Generic input dialog helper.
 */
public abstract class InputDialog {

    // Sends the clicked view id (arg1) and the entered text (obj) to the callback.
    public static boolean sendInputResult(View view, Dialog dialog, Handler.Callback callback) {
        String inputText = ((EditText) dialog.findViewById(R.id.app_etxt)).getText().toString();
        if (inputText == null) {
            inputText = "";
        }

        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        // The callback must cast obj back to String; the value is never null, at worst empty.
        msg.obj = inputText;
        handler.sendMessage(msg);
        dialog.dismiss();
        return true;
    }

    public static void showInputDialog(final Activity activity, String title, String initialText, Handler.Callback callback) {
        final ThemedDialog dialog = new ThemedDialog(activity, R.style.app_style167);
        dialog.setContentView(R.layout.app_layoutc);
        ThemeUtils.applyTitleStyle(dialog);
        dialog.setCancelable(true);

        ((TextView) dialog.findViewById(R.id.app_tviewb)).setText(title);
        ((EditText) dialog.findViewById(R.id.app_etxt)).setText(initialText);

        dialog.findViewById(R.id.app_btngo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputDialog.sendInputResult(v, dialog, callback);
            }
        });

        dialog.findViewById(R.id.app_btn5).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
}
