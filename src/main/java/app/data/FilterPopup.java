/*
 * Shows a filter popup that slides in at the bottom of the activity. It has two picker buttons
 * and, when requested, three subtotal checkboxes backed by the package-named SharedPreferences.
 * Every action reports a view id to the caller's Handler.Callback in Message.arg1 and then
 * dismisses the popup. The activity layout must contain R.id.main_screen, which is used as the
 * anchor. Background dimming is applied only after the popup is shown, because the window
 * container it edits exists only then.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;

import java.util.Calendar;

public class FilterPopup{


   /**
    * The Handler is bound to the calling thread's Looper (here the UI thread), so the message is
    * queued rather than run inline. The callback therefore runs after this method returns, when
    * the window is already dismissed.
    */
   private void sendAndDismiss(int field, PopupWindow window, Handler.Callback  callback) {
	Handler h = new Handler(callback); 
	Message fieldMsg = new Message();
	fieldMsg.arg1 = field;
	h.sendMessage(fieldMsg);
	window.dismiss();
   }

   /**
    * When subtotalOptions is true, each checkbox starts from its stored preference, defaulting to
    * true when the key is unset. Toggling a checkbox saves the new value, notifies the callback
    * and closes the popup.
    */
   public void showFilterPopup(final Activity activity, Handler.Callback  callback, final Calendar today, final Calendar monthEnd, boolean subtotalOptions) {
      View popupLayout = LayoutInflater.from(activity).inflate(R.layout.popup_filter, null, false);
      // The final true makes the popup focusable so it receives key input while open.
      final PopupWindow popup = new PopupWindow(popupLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

      // Without subtotal options the whole subtotal section is removed from layout, not just
      // hidden, so the popup shrinks to the picker buttons.
      if (!subtotalOptions) {
         popupLayout.findViewById(R.id.subtotal_options).setVisibility(View.GONE);
      } else {//subtotalOptions == TRUE
        //#1 show
        popupLayout.findViewById(R.id.subtotal_options).setVisibility(View.VISIBLE);
        //set check box values from preferences
        SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        ((CheckBox) popupLayout.findViewById(R.id.date)).setChecked(settings.getBoolean(activity.getString(R.string.pref_key_date_subtotals), true));
        ((CheckBox) popupLayout.findViewById(R.id.customer)).setChecked(settings.getBoolean(activity.getString(R.string.pref_key_customer_subtotals), true));
        ((CheckBox) popupLayout.findViewById(R.id.product)).setChecked(settings.getBoolean(activity.getString(R.string.pref_key_product_subtotals), true));

        //set multiple actions for check boxes
        ((CheckBox) popupLayout.findViewById(R.id.date)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                // commit() writes synchronously. The preference is therefore already stored when
                // the callback is notified, and a receiver that rereads preferences sees the new
                // value.
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        final SharedPreferences.Editor settingsEditor = settings.edit();
                        settingsEditor.putBoolean(activity.getString(R.string.pref_key_date_subtotals), isChecked);
                        settingsEditor.commit();
			sendAndDismiss(R.id.date, popup, callback);
                }
        });
        ((CheckBox) popupLayout.findViewById(R.id.customer)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        final SharedPreferences.Editor settingsEditor = settings.edit();
                        settingsEditor.putBoolean(activity.getString(R.string.pref_key_customer_subtotals), isChecked);
                        settingsEditor.commit();
			sendAndDismiss(R.id.date, popup, callback);
                }
        });
        ((CheckBox) popupLayout.findViewById(R.id.product)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton v, boolean isChecked) {
                        final SharedPreferences settings = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
                        final SharedPreferences.Editor settingsEditor = settings.edit();
                        settingsEditor.putBoolean(activity.getString(R.string.pref_key_product_subtotals), isChecked);
                        settingsEditor.commit();
			sendAndDismiss(R.id.date, popup, callback);
                }
        });

      }//endif subtotalOptions == true
   
      //period picker, date picker button actions
      int choices[] = { R.id.period_picker, R.id.date_picker};
      // Both buttons share one listener shape that forwards the clicked view's own id. The
      // receiver tells period picking from date picking by arg1.
      for(int choice: choices) {
	popupLayout.findViewById(choice).setOnClickListener(new View.OnClickListener() {
		public void onClick(View pickActionButton) {
			sendAndDismiss(pickActionButton.getId(), popup, callback);
		}//onClick(View button) 
	});
      }//for

      
      //Make the dialog to slide in...
      popup.setAnimationStyle(R.style.PopupAnimation);

      // showAtLocation needs a view that is attached to a window. If main_screen is missing from
      // the activity's layout, findViewById returns null.
      View topLayout = activity.findViewById(R.id.main_screen);
      popup.showAtLocation(topLayout, Gravity.BOTTOM, 0, 0);

    // dim the background while the popup is shown
    View container = (View) popup.getContentView().getParent();
    // The content view's parent is the popup's window container, which only exists once the popup
    // is showing. If it is null, dimming is skipped and the popup still works.
    if(container != null)
    {
        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams)container.getLayoutParams();
        // FLAG_DIM_BEHIND with dimAmount 0.4 darkens everything behind the popup by 40 percent.
        // updateViewLayout applies the changed parameters to the live window.
        lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.4f;
        wm.updateViewLayout(container, lp);
    }
   }//showFilterPopup
}//class FilterPopup
