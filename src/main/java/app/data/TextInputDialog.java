/*
 * Shows a single-field text popup from the add_from_url layout, filled with the trimmed initial
 * text. The confirm button dismisses it and delivers the trimmed field text to the callback, with
 * the button's id in arg1. Titles that start with the idv or nrg strings switch the field to
 * visible-password input with a hint and a 32-character limit.
 */
package app.data;

import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

public abstract class TextInputDialog {
	 public static void showEditDialog(final android.app.Activity self, View parentScreen, String title, String initialText, final Handler.Callback HandlerCallback) {
		    ui.PopupBuilder pp = new ui.PopupBuilder();
			pp.inflate(self, R.layout.add_from_url);
	    
			final View v = pp.getView();
			final PopupWindow pw = pp.getPopupWindow();
			
			// title and initialText must both be non-null, since startsWith and trim are called on
			// them.
			if (title.startsWith(self.getString(R.string.idv)) || title.startsWith(self.getString(R.string.nrg))) {
				((EditText) v.findViewById(R.id.urlEdit)).setInputType
		            (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				 ((EditText) v.findViewById(R.id.urlEdit)).setHint(R.string.edit_hint);
				 // This filter replaces any filters from the layout and also applies to the
				 // setText call below, so a 40-character initial text would show only its first 32
				 // characters.
				 InputFilter[] FilterArray = new InputFilter[1];
				 FilterArray[0] = new InputFilter.LengthFilter(32);
				 ((EditText) v.findViewById(R.id.urlEdit)).setFilters(FilterArray);
			}
			pp.setTitle(title);
			((TextView) v.findViewById(R.id.hintTextUrl)).setVisibility(View.GONE);
			((EditText) v.findViewById(R.id.urlEdit)).setText(initialText.trim());
			v.findViewById(R.id.btnOpenDialogURL).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(android.view.View vv) {
					pw.dismiss();
					// The outer v is the popup root used to find the field; vv is the clicked
					// button, whose id becomes arg1.
					sendTextMessage(((EditText) v.findViewById(R.id.urlEdit)).getText().toString().trim(), vv, HandlerCallback);
				}
			}); 
			pp.show(self, parentScreen, ThemeUtils.getThemeIndex(self));
		 }
	

		/**
		 * Like the options popup, this must run on a thread with a Looper, and the message reaches
		 * the callback asynchronously; the return value is always true.
		 */
		public static boolean sendTextMessage(String txt, final android.view.View v, final Handler.Callback HandlerCallback) {
		    final Handler h = new Handler(HandlerCallback);
		    final Message msg = new Message();
		    msg.arg1 = v.getId();
		    msg.obj = txt;
		    h.sendMessage(msg);
			return true;
		}

}
