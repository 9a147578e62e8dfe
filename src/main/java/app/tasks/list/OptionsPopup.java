/*
 * Shows a titled popup built from a layout the caller supplies and reports which of the listed
 * buttons was tapped. Every id in buttonIds gets a listener that dismisses the popup and then
 * passes the clicked view to dispatchViewId.
 */
package app.tasks.list;

import ui.PopupBuilder;

import app.data.ThemeUtils;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

public abstract class OptionsPopup {

    public static void showPopup(final Activity activity, final Handler.Callback callback,
                      int layoutId, int[] buttonIds, String title, int width, View anchor){

        final PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.create(activity, layoutId);
        final View popupHolder = popupBuilder.getContentView();
        final PopupWindow popupWindow = popupBuilder.getPopupWindow();
        // An empty title is shown as "?".
        popupBuilder.setTitle(title.isEmpty() ? "?" : title);

        for(final int id: buttonIds){
            popupHolder.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    popupWindow.dismiss();
                    dispatchViewId(view, callback);
                }
            });
        }
        popupBuilder.show(activity, anchor, ThemeUtils.getThemeIndex(activity));
    }

    /**
     * Posts a Message carrying the view's id in arg1 to the callback through a Handler on the
     * current thread's looper, and returns true in every case.
     */
    public  static boolean dispatchViewId(View view, Handler.Callback callback){
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = view.getId();
        handler.sendMessage(message);
        return true;
    }
}
