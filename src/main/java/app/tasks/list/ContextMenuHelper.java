/*
 * Shows a bottom sheet of five actions over the activity's home coordinator view and reports the
 * tapped one to the caller. showMenu builds and shows the popup, then dims the screen behind it.
 * Each button tap posts a Message whose arg1 is that button's view id, then closes the popup.
 */
package app.tasks.list;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.PopupWindow;

public class ContextMenuHelper {


    public void showMenu(final Activity activity, final Handler.Callback menuCb){
        LayoutInflater layoutInflater = LayoutInflater.from(activity);
        View menuFlatView = layoutInflater.inflate(R.layout.popup_flat, null, false);
        final PopupWindow window = new PopupWindow(
                menuFlatView,
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT,
                true
        );

        int[] ids = {
                R.id.flatIdNew,
                R.id.flatIdCopy,
                R.id.flatIdClear,
                R.id.flatIdDelete,
                R.id.flatIdLaunch
        };
        for(final int id: ids){
            menuFlatView.findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    sendAndDismiss(id, window, menuCb);
                }
            });
        }

        window.setAnimationStyle(R.style.Animation_Bottom);
        window.showAtLocation((View) activity.findViewById(R.id.homeCoordinator), Gravity.BOTTOM, 0,0);

        // The content view's parent exists only after showAtLocation attaches the popup, so
        // dimming has to follow the show call; if there is no parent, the popup stays undimmed.
        View container = (View) window.getContentView().getParent();
        if (container != null) {
            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            // 0.4 darkens what lies behind the popup by 40% on the 0 (none) to 1 (black) scale.
            p.dimAmount = 0.4f;
            wm.updateViewLayout(container, p);
        }
    }

    private void sendAndDismiss(int id, PopupWindow popupWindow, Handler.Callback callback){
        // The Handler binds to the calling thread's looper, so the callback runs later, after
        // dismiss has returned.
        Handler handler = new Handler(callback);
        Message message = new Message();
        message.arg1 = id;
        handler.sendMessage(message);
        popupWindow.dismiss();
    }
}
