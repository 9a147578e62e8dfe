/*
 * Shows a dimmed popup at the bottom of the screen with eight choice buttons. Tapping a button
 * sends the caller's callback a Message whose arg1 is that button's view id, then closes the
 * popup.
 */
package gmin.app.reservations.hr2.free;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class PopupPicker {
    private void dispatchChoice(int id, PopupWindow popup, Handler.Callback callback) {
        // The Handler binds to the clicking thread's looper and sendMessage only queues, so the
        // popup is dismissed before the callback runs.
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = id;
        handler.sendMessage(message);
        popup.dismiss();
    }

    public void showPicker(final Activity activity, final Handler.Callback callback) {
        ((CsAppMl21Activity) activity).hideDetailsPanel();
        View content = LayoutInflater.from(activity).inflate(2131492907, null, false);
        // Full width (-1), wrap-content height (-2), and focusable so outside touches reach the
        // popup.
        final PopupWindow popup = new PopupWindow(content, -1, -2, true);
        int[] buttonIds = {2131296356, 2131296350, 2131296354, 2131296352, 2131296355, 2131296357, 2131296351, 2131296353};
        // The bound of 8 must match the length of buttonIds.
        for (int i = 0; i < 8; i++) {
            final int id = buttonIds[i];
            content.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupPicker.this.dispatchChoice(id, popup, callback);
                }
            });
        }
        popup.setAnimationStyle(2131755009);
        // 80 is Gravity.BOTTOM.
        popup.showAtLocation((View) activity.findViewById(2131296692), 80, 0, 0);
        // Dimming is applied to the popup's parent window view, and it is skipped when that view
        // has no parent.
        View container = (View) popup.getContentView().getParent();
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) container.getLayoutParams();
            // Flag 2 is FLAG_DIM_BEHIND; a dimAmount of 0.4 darkens the activity behind the popup.
            params.flags |= 2;
            params.dimAmount = 0.4f;
            wm.updateViewLayout(container, params);
        }
    }
}
