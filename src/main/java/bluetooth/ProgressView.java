/*
 * Drives the popups that show the progress of a Bluetooth sync run by a SyncThread. Every UI
 * change except a direct applyState call is posted to the handler given at construction, so those
 * methods can be called from any thread. showPopup builds the first, primary popup; applyState
 * moves to a second, exchange popup for states 2 and 3 and toggles its spinner and progress
 * sections. Both popups come from one shared PopupBuilder, so setText and getContentView always
 * act on whichever layout it inflated last. Each stop button calls dismissPopups, which also
 * cancels the sync.
 */
package bluetooth;

import ui.PopupBuilder;

import app.data.ThemeUtils;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.sync.SyncThread;

public class ProgressView {
    /**
     * Holds the last value given to showPopup or applyState: 1 uses the primary popup with its
     * start button, 2 uses the secondary popup with the spinner section, and 3 uses the secondary
     * popup with the progress section.
     */
    int state;
    String deviceLabel;
    Handler handler;
    View primaryView;
    View secondaryView;
    /**
     * Shared by both popups; each inflate replaces its current content view and window.
     */
    PopupBuilder popupBuilder;
    PopupWindow primaryPopup;
    PopupWindow secondaryPopup;
    View anchorView;
    SyncThread callback;
    Activity activity;

    public ProgressView( Activity parentActivity, Handler uiHandler, View relativeView, SyncThread callbackHandler ) {
        deviceLabel = android.os.Build.MODEL + "  ";
        activity = parentActivity;
        handler = uiHandler;
        callback = callbackHandler;
        anchorView = relativeView;
        popupBuilder = new PopupBuilder();
    }
    /**
     * cancelSync runs at once on the calling thread, while the dismissal is posted to the handler.
     * If primaryPopup is null, the runnable returns before it checks the secondary popup.
     */
    public void dismissPopups( ) {
        if ( callback != null )
            callback.cancelSync();
        handler.post(new Runnable() {
            public void run() {
                if (primaryPopup == null) return;
                if ( primaryPopup.isShowing() ) {
                    primaryPopup.dismiss();
                }
                if (secondaryPopup == null) return;
                if ( secondaryPopup.isShowing() ) {
                    secondaryPopup.dismiss();
                }
            }
        });
    }
    /**
     * Ignored unless the secondary popup is showing; the value is passed to the ProgressBar
     * unchanged.
     */
    public void setProgress( final int persent ) {
        handler.post(new Runnable() {
            public void run() {
                if ( (secondaryPopup == null) || (!secondaryPopup.isShowing()) ) return;
                ProgressBar progress = secondaryView.findViewById(R.id.progressBar2);
                if (progress == null) return;
                progress.setProgress( persent );
                progress.invalidate();

            }
        });
    }
    /**
     * Both branches call the same builder, so the text always goes to the most recently inflated
     * layout, whichever popup is showing.
     */
    public void setStatusText( final String sText ) {
        handler.post(new Runnable() {
            public void run() {
                if ( (primaryPopup != null) && (primaryPopup.isShowing() ) ) {
                    popupBuilder.setText( sText );
                }
                if ( (secondaryPopup != null) && (secondaryPopup.isShowing()) ) {
                    popupBuilder.setText( sText );
                }
            }
        });
    }
    /**
     * state is stored at once on the caller's thread but read only when the posted runnable runs,
     * so a state change in between alters what is built. For state 1, applyState inflates the
     * layout again, and the listeners below attach to that newer view.
     */
    public void showPopup(final int stateValue) {
        state = stateValue;
        handler.post(new Runnable() {
            public void run() {
                if (activity == null) return;
                popupBuilder.inflate( activity, R.layout.popup_ble_progress );
                primaryView = popupBuilder.getContentView();
                primaryPopup = popupBuilder.getPopupWindow();
                popupBuilder.setText( activity.getString(R.string.toast_bluetooth_wait_sync ) );
                applyState( state, true );
                if (state == 1) {
                    ImageButton btn = primaryView.findViewById(R.id.btnPopupStartSync);

                    if (btn != null) btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The start button sets both the request and the state on the sync
                            // thread to 2.
                            callback.setRequest( (byte) 2 );
                            callback.setState( (byte) 2 );
                        }
                    });
                }
                ImageButton btn = primaryView.findViewById(R.id.btnPopupStopSync);
                if (btn != null) btn.setOnClickListener( new View.OnClickListener() {
                    public void onClick(View v) {
                        dismissPopups();
                    }
                });
                popupBuilder.show( activity, anchorView, ThemeUtils.getThemeIndex( activity) );
            }
        });
    }
    /**
     * The posted form of applyState, for callers that are not on the UI thread.
     */
    public void postState( final int stateValue, final boolean recreateView ) {
        handler.post(new Runnable() {
            public void run() {
                applyState( stateValue, recreateView );
            }
        });
    }
    public int getState(  ) {
        return state ;
    }
    /**
     * It must run on the UI thread, because unlike the other methods it does not post. Case 1 only
     * inflates and does not show. Cases 2 and 3 with recreateView dismiss the primary popup and
     * create and show the secondary popup only the first time; later calls reuse secondaryView.
     * With recreateView false, secondaryView must already exist. Any other value only updates
     * state.
     */
    public void applyState( final int stateValue, final boolean recreateView ) {

        state = stateValue;
        switch ( state ) {
            case 1:
                popupBuilder.inflate(activity, R.layout.popup_ble_progress);
                primaryView = popupBuilder.getContentView();
                primaryPopup = popupBuilder.getPopupWindow();
                popupBuilder.setText(activity.getString(R.string.toast_bluetooth_wait_sync));
                break;
            case 2:

                if ( recreateView) {
                    if (primaryPopup != null) {
                        primaryPopup.dismiss();
                    }
                    if (secondaryView == null) {
                        popupBuilder.inflate(activity, R.layout.popup_ble_exchange);
                        secondaryView = popupBuilder.getContentView();
                        secondaryPopup = popupBuilder.getPopupWindow();
                        popupBuilder.show( activity, anchorView, ThemeUtils.getThemeIndex( activity) );
                    }
                    popupBuilder.setText( activity.getString(R.string.toast_bluetooth_wait_sync) );
                    ImageButton btn = (ImageButton) secondaryView.findViewById(R.id.btnPopupStopSync);
                    btn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissPopups();
                        }
                    });
                }

                // State 2 shows the spinner section and hides the progress section and the start
                // button.
                LinearLayout ll = (LinearLayout) secondaryView.findViewById(R.id.llspin);
                if (ll == null) return;
                ll.setVisibility(View.VISIBLE);
                ll = (LinearLayout) secondaryView.findViewById(R.id.llprogress);
                if (ll == null) return;
                ll.setVisibility(View.GONE);
                if ( popupBuilder.getContentView() != null) {
                    popupBuilder.setText(activity.getString(R.string.toast_bluetooth_wait_for_update));
                }
                ImageButton imgbtn2 = (ImageButton)secondaryView.findViewById(R.id.btnPopupStartSync);
                imgbtn2.setVisibility(View.GONE);
                break;
            case 3:
                if ( recreateView ) {
                    if (primaryPopup != null) {
                        primaryPopup.dismiss();
                    }
                    if (secondaryView == null) {
                        popupBuilder.inflate(activity, R.layout.popup_ble_exchange);
                        secondaryView = popupBuilder.getContentView();
                        secondaryPopup = popupBuilder.getPopupWindow();
                        popupBuilder.show( activity, anchorView, ThemeUtils.getThemeIndex( activity) );
                    }

                    ImageButton imgbtn = (ImageButton)secondaryView.findViewById(R.id.btnPopupStopSync);
                    imgbtn.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            dismissPopups();
                        }
                    });
                }

                // State 3 is the reverse of state 2: it hides the spinner section and shows the
                // progress section.
                LinearLayout ll2 = (LinearLayout) secondaryView.findViewById(R.id.llspin);
                if ( ll2 == null ) return;
                ll2.setVisibility(View.GONE);
                ll2 = (LinearLayout) secondaryView.findViewById(R.id.llprogress);
                if ( ll2 == null ) return;
                ll2.setVisibility(View.VISIBLE);
                // imgbtn2 was declared in the case 2 branch; the whole switch body is one scope,
                // so the variable is reused here.
                imgbtn2 = (ImageButton)secondaryView.findViewById(R.id.btnPopupStartSync);
                if ( imgbtn2 == null ) return;
                imgbtn2.setVisibility(View.GONE);
                if ( popupBuilder.getContentView() != null) {
                    popupBuilder.setText(activity.getString(R.string.toast_bluetooth_wait_pair));   // wait pair
                }
                break;

            }


    }
}
