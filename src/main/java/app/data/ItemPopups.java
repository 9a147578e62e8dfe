/*
 * Builds and shows a popup that lists each visible stored row as a tappable button, and hands the
 * tapped row's id back to the caller through a Handler callback. Rows come from
 * AlarmDefaults.loadSummaryRows. When there are none, the popup is never shown.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

import ui.PopupBuilder;

public abstract class ItemPopups {
	public static void showItemPopup(Activity activity, 
											final View anchor,
											BackupDatabaseHelper dataStore,
											final Handler.Callback callback) { 
        
        final PopupBuilder state = new PopupBuilder();
		state.init(activity, R.layout.popup_list);  
		
		View content = state.getView();
		final PopupWindow popup = state.getPopupWindow();			
		
		state.setTitle(activity.getString(R.string.title_select_an_item)); 
		
		// -- load the items --		
		ArrayList rows = AlarmDefaults.loadSummaryRows(activity, dataStore); 
		// A null list and an empty list both return before show is called, so nothing appears.
		if (rows == null) return;		
		if (rows.size() == 0) return;	
		
		// -- add the items buttons --		
		LinearLayout layout = (LinearLayout)content.findViewById(R.id.popupWindow);		
		// Clears whatever the layout already holds, so only the buttons added below are listed.
		layout.removeAllViews(); 
		
		LinearLayout.LayoutParams flParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Side margins are 60% and the bottom margin 52% of the horizontal margin, truncated to
		// whole pixels: a 16px margin gives 9px sides and an 8px bottom. Every button shares this
		// one params object.
		flParams.leftMargin = flParams.rightMargin = (int)(0.60f * (float)activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));							
		flParams.bottomMargin = (int)(0.52f * (float)activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin));
		flParams.topMargin = 0;
		
		for (int t = 0; t < rows.size(); t++) {	
			Integer visible = ((PendingRecord)rows.get(t)).getValues().getAsInteger(activity.getString(R.string.field_visible));				
			
			// Rows whose visible field is zero are left out of the list.
			if (visible != 0) {
				final long itemId = ((PendingRecord)rows.get(t)).getRowId();
				final int iconIndex = ((PendingRecord)rows.get(t)).getValues().getAsInteger(activity.getString(R.string.field_icon_index));	
				// Business name and display name are joined with no separator.
				String label = ((PendingRecord)rows.get(t)).getValues().getAsString(activity.getString(R.string.field_business)) + ((PendingRecord)rows.get(t)).getValues().getAsString(activity.getString(R.string.field_display_name));
				
				Button itemBtn = new Button(activity);
				itemBtn.setBackgroundResource(AlarmDefaults.getIconResId(activity, iconIndex));
				ThemeUtils.applyTextStyle(activity, itemBtn, R.style.TitleView);
				itemBtn.setSingleLine();
				itemBtn.setEllipsize(TextUtils.TruncateAt.END);
				itemBtn.setTextColor(Color.WHITE);
				itemBtn.setText(label); 
				itemBtn.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small), activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin),
										   activity.getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin_small), activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin));
				
				itemBtn.setOnClickListener(new View.OnClickListener() { 
					@Override
					public void onClick(View view) { 
						// The popup is dismissed before the id is posted.
						popup.dismiss();
						postItemId(view, callback, itemId);
					}
				});
				((LinearLayout)content.findViewById(R.id.popupWindow)).addView(itemBtn, flParams);	
			}
		}	 
        					
		// show the popup at the anchor point		
		state.show(activity, anchor, ThemeUtils.getThemeIndex(activity));			
	}
	
	public static boolean postItemId(View view, Handler.Callback callback, long itemId) {		
		// Handler(Callback) binds to the calling thread's Looper, so that thread must have one;
		// click handlers run on the main thread, which does. The callback then runs later from
		// that queue, not inside this call.
		Handler handler = new Handler(callback);
		Message message = new Message();
		// The callback finds the row id boxed as a Long in message.obj.
		message.obj = new Long(itemId);
		handler.sendMessage(message);
		// Always reports true.
		return true;
	}
}
