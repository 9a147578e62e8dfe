/*
 * Inflates a popup through PopupBuilder, wires a click listener to each given item id and shows it
 * at an anchor view with the current theme index. A click dismisses the popup and queues a Message
 * carrying the clicked id in arg1 to the callback.
 */
package app.data;

import ui.PopupBuilder;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

/**
 * Popup menu helper with item click handling.
 */
public abstract class PopupHelper2 {

    // Sends the clicked view id (arg1) to the callback.
    public static boolean sendClickResult(View view, Handler.Callback callback) {
        Handler handler = new Handler(callback);
        Message msg = new Message();
        msg.arg1 = view.getId();
        handler.sendMessage(msg);
        return true;
    }

    public static void showPopupMenu(Activity activity, Handler.Callback callback, int layoutResId, int[] itemIds, String additionalTag, View anchorView) {
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.create(activity, layoutResId);
        View popupView = popupBuilder.getView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        popupBuilder.setTitle(additionalTag);

        // Every id in itemIds must exist in the inflated layout; a missing one makes findViewById
        // return null and the listener setup throws.
        for (int itemId : itemIds) {
            popupView.findViewById(itemId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popupWindow.dismiss();
                    PopupHelper2.sendClickResult(v, callback);
                }
            });
        }

        android.content.Context context = activity;
        int themeIndex = ThemeUtils.getThemeIndex(context);
        popupBuilder.show(activity, anchorView, themeIndex);
    }
}
