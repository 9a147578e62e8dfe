/*
 * Builds the per-reservation action menu. A call/SMS preference, device capability, a bitmask from
 * EventQuery.fieldMask, the renamable flag and FeatureFlags decide which actions are hidden. Every
 * Button inside a remaining action container sends its own view id and the reservation cid to a
 * Handler.Callback after dismissing the popup. The group entry opens SearchRsv_v2 with the cid as
 * an extra.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;
import data.FeatureFlags;
import ui.PopupBuilder;

public abstract class ReservationPopup {
	
	/**
	 * Message.arg1 carries the pressed button's view id, so the receiver tells actions apart by
	 * id. Message.obj carries the cid as a Long. The message is queued, and the method always
	 * returns true.
	 */
	public static boolean notifyCidSelected(View actionButton, Handler.Callback resultReceiver, long cid ) {
		Handler h = new Handler(resultReceiver); 
		Message result = new Message();
		result.arg1 = actionButton.getId();
		result.obj = new Long(cid);
		h.sendMessage(result);
		return true;
	}
	
	
	
	/**
	 * The fragment argument is a container view id. Listeners are bound only when that view is a
	 * LinearLayout, and only on its direct Button children; nested or non-Button children get
	 * none. Each listener captures the same window and cid.
	 */
	private static  void bindItemClicks(View gridPopup, final PopupWindow w,
		final Handler.Callback resultNotifier, final int fragment, final long cid){
			if (gridPopup.findViewById(fragment) instanceof LinearLayout) {
				for (int btn=0; btn<((LinearLayout) gridPopup.findViewById(fragment)).getChildCount(); btn++)  {
					if (((LinearLayout) gridPopup.findViewById(fragment)).getChildAt(btn) instanceof Button  ){
						((Button) ((LinearLayout) gridPopup.findViewById(fragment)).getChildAt(btn)).setOnClickListener(new View.OnClickListener() {
	
							public void onClick(View currBtn) {
								w.dismiss();
								notifyCidSelected(currBtn, resultNotifier, cid);
							}
						});
					}//if
			}//for
		}//if
	}//bindItemClicks
	
	@SuppressWarnings("unused")
	public static void showActionPopup(
			final Activity act, 
			BackupDatabaseHelper criteria, 
			String currName, 
			String originalName, 
			long cid,
			final boolean renamable,
			final Handler.Callback resultNotifier,
			TextView parentView) {
		
		PopupBuilder pop = new PopupBuilder();
		pop.create(act, R.layout.popup_menu_resv);
		View popup = pop.getView();
		PopupWindow window = pop.getWindow();
		
		pop.setTitle(parentView.getText().toString());
		
		popup.findViewById(R.id.title_reservation).setVisibility(View.VISIBLE);

		
		// trim() is called directly on the lookup result, so a null result would throw. The check
		// matches only the exact text "Y" after surrounding spaces are removed.
		boolean supportsSms = ConfigStore.lookupValue(act, 
				act.getString(R.string.pref_key_sms_call)).trim().equals("Y");
		
		// Call is shown only when the preference allows it and the device can place voice calls.
		// SMS follows the same rule with SMS capability.
		if ( !(supportsSms && PhoneActions.isVoiceCapable(act)) ) 
			popup.findViewById(R.id.call).setVisibility(View.GONE);
		
		if ( !(supportsSms && PhoneActions.isSmsCapable(act))) 
			popup.findViewById(R.id.sms).setVisibility(View.GONE);

		// Bit value 1 of the mask gates call, SMS and alarm; bit value 2 gates email. For example,
		// a mask of 2 keeps email but hides call, SMS and alarm. Map, share, cim_form and
		// title_reservation have no hide rule, so they always get listeners.
		int dataAvailable = EventQuery.fieldMask( cid, act, criteria);
		int [] fragments2hide = new int[] {R.id.email, R.id.alarm, R.id.call, R.id.sms, R.id.map, R.id.share, R.id.cim_form, R.id.title_reservation};

		for(int fragment: fragments2hide) {
			switch(fragment) {
				case R.id.email:
					if ( (dataAvailable & 2) == 0) {//hide button
						popup.findViewById(fragment).setVisibility(View.GONE);
						// continue skips listener binding for a hidden action.
						continue;
					}//if none
					break;
                                case R.id.call:
				case R.id.sms:
					if ( !renamable || (dataAvailable & 1)==0 ) {//hide button
						popup.findViewById(fragment).setVisibility(View.GONE);
						continue;
					}
					break;
			}//switch
			// Alarm needs both the feature flag and bit value 1. Otherwise it is hidden and
			// unbound; when both hold, it is made visible explicitly.
			if (fragment==R.id.alarm && (!FeatureFlags.isEnabled(act) || (dataAvailable & 1)==0)) {
				popup.findViewById(fragment).setVisibility(View.GONE);
				continue;
				
			} else if (fragment==R.id.alarm) {
				popup.findViewById(R.id.alarm).setVisibility(View.VISIBLE);
			}
			bindItemClicks(popup, window, resultNotifier, fragment, cid);
		}//for(int 
		
		// The group entry is always visible. It opens a screen instead of reporting to the
		// callback.
		popup.findViewById(R.id.title_groupie).setVisibility(View.VISIBLE);
		final PopupWindow finalW = window;
		popup.findViewById(R.id.group).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View currBtn) {
				finalW.dismiss();
				Intent f =new Intent(act, SearchRsv_v2.class);
                                // The cid is passed as a long extra under the key "cid".
                                f.putExtra("cid", cid);
				act.startActivity(f);
			}
		});
		
		
		int theme = ThemeUtils.getThemeIndex(act);
		pop.show(act, parentView, theme);
		
	} //showActionPopup
	

}//ReservationPopup
