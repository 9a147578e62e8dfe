/*
 * Shows a popup from the deletion_options layout with edit, delete and text buttons. A click
 * dismisses the popup and sends the caller's callback a message holding the button's id in arg1
 * and its label in obj.
 */
package app.data;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2.free.R;

public abstract class OptionsDialog {

	 public static void showOptionsPopup(final android.app.Activity self, View parentScreen, String title, final Handler.Callback HandlerCallback) {
		   
		    ui.PopupBuilder pp = new ui.PopupBuilder();
			pp.inflate(self, R.layout.deletion_options);
	    
			final View v = pp.getView();
			final PopupWindow pw = pp.getPopupWindow();
			
			pp.setTitle(title);
			// All three buttons share one listener body; the receiving callback tells them apart
			// by arg1.
			int[] btns = {
					R.id.btnEdit, R.id.btnDel, R.id.btnTxt
			};
			for (int i=0; i<btns.length; i++) {
				 v.findViewById(btns[i]).setOnClickListener(new android.view.View.OnClickListener() {
						@Override
						public void onClick(android.view.View v) {
							pw.dismiss();
							sendButtonMessage(v, HandlerCallback);
						}
				 }); 
			}
			pp.show(self, parentScreen, ThemeUtils.getThemeIndex(self));
		 }
	 
		public static boolean sendButtonMessage(final android.view.View v, final Handler.Callback cb) {
		    // A Handler built this way binds to the calling thread's Looper and throws on a thread
		    // without one; the message is delivered later, not inline.
		    final Handler h = new Handler(cb);
		    final Message msg = new Message();
		    // v must be a Button, otherwise this cast throws ClassCastException.
		    android.widget.Button clckd = (android.widget.Button) v;
		    msg.arg1 = v.getId();
		    msg.obj = clckd.getText().toString();
		    h.sendMessage(msg);
			return true;
		}
}
