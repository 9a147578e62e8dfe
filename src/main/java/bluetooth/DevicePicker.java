/*
 * Shows a popup of Bluetooth devices as buttons and reports the chosen one through a Handler
 * callback. showDeviceList does nothing unless the activity is a BTmainActivity. Otherwise it
 * inflates device_selector through PopupBuilder, anchors it to btnBluetoothList and adds a
 * DeviceButton for each device that has a non-empty name. A click goes to onDeviceClicked, which
 * closes the popup and sends a Message carrying the pressed button to the callback.
 */
package bluetooth;

import ui.PopupBuilder;

import app.data.ThemeUtils;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.sync.BTmainActivity;
import gmin.app.reservations.hr2.free.sync.DeviceButton;

import java.util.ArrayList;

abstract public class DevicePicker {


    /**
     * The list elements are cast to BluetoothDevice, so any other element type throws
     * ClassCastException. Null entries and devices without a name are skipped. The popup is shown
     * even when no button is added.
     */
    static public void showDeviceList(Activity parentActivity, ArrayList bluetoothDevices,String exitMessage, Handler.Callback callback ) {
        PopupWindow popup;
        LinearLayout vto;
        int deviceIndex;
        Activity activity;
        int w;
        if (!(parentActivity instanceof BTmainActivity)) {
            return;
        }
        activity = parentActivity;

        View view = activity.findViewById(R.id.btnBluetoothList);
        PopupBuilder popupBuilder = new PopupBuilder();
        popupBuilder.inflate(activity, R.layout.device_selector);
        popupBuilder.setText(exitMessage);

       View content = popupBuilder.getContentView();
       popup = popupBuilder.getPopupWindow();
        vto = (LinearLayout)content.findViewById(R.id.ll_button_container);

        w = activity.getResources().getDimensionPixelSize( R.dimen.square_button_size);

        // One LayoutParams instance is shared by every button, giving each the same fixed height
        // of square_button_size and equal digit_margin on all four sides.
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParams.topMargin = activity.getResources().getDimensionPixelSize( R.dimen.digit_margin );
        layoutParams.bottomMargin = activity.getResources().getDimensionPixelSize( R.dimen.digit_margin );
        layoutParams.leftMargin = activity.getResources().getDimensionPixelSize( R.dimen.digit_margin );
        layoutParams.rightMargin = activity.getResources().getDimensionPixelSize( R.dimen.digit_margin );

        layoutParams.height = w;
        layoutParams.gravity = Gravity.CENTER;
       // A final copy is kept so that the anonymous click listeners can capture the popup.
       final PopupWindow finalPopup = popup;



        // The container is cleared only when the list is non-empty, so an empty list leaves the
        // layout's own children in place.
        if (bluetoothDevices.size() > 0) {
            vto.removeAllViews();
            deviceIndex = 0;
            for (Object o : bluetoothDevices) {
                BluetoothDevice d = (BluetoothDevice) o;
                if ((d != null)) {
                    if ( (d.getName() != null  ) && (!d.getName().isEmpty())) {
                        DeviceButton b = new DeviceButton(activity, d);
                        ThemeUtils.applyTextStyle( activity, b , R.style.TextViewBoldBlackBg);
                        b.setBackgroundResource(R.drawable.button_square);

                        b.setText("" +d.getName() );
                        b.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.themeActivityButtonTextColor)  );
                        b.setMinWidth(activity.getResources().getDimensionPixelSize(R.dimen.digit_width));
                        // The index counts only the buttons that were added, so skipped devices
                        // leave no gaps; three named devices give btdev0, btdev1 and btdev2.
                        b.setContentDescription("btdev" + deviceIndex);
                        b.setPadding(activity.getResources().getDimensionPixelSize(R.dimen.padding_x),
                                activity.getResources().getDimensionPixelSize(R.dimen.padding_y),
                                activity.getResources().getDimensionPixelSize(R.dimen.padding_x),
                                activity.getResources().getDimensionPixelSize(R.dimen.padding_y)
                        );
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                onDeviceClicked(v, finalPopup, callback );
                            }
                        });
                        vto.addView(b, layoutParams);
                        deviceIndex++;
                    }
                }
            }
        }
        popupBuilder.show(activity, view, ThemeUtils.getThemeIndex(activity));
    }

    /**
     * The popup is dismissed before the message is sent. The Handler uses the Looper of the
     * calling thread, which for a click is the UI thread, so the callback runs there after this
     * returns. obj is null when the view is not a DeviceButton, and the method always returns
     * true.
     */
    public static boolean onDeviceClicked( final View v, final PopupWindow finalPopup,  Handler.Callback callback ) {
        finalPopup.dismiss();
        Handler hErrors = new Handler( callback);
        Message m = new Message();
        m.obj =  (v instanceof DeviceButton ? (DeviceButton) v : null );
        hErrors.sendMessage(m);
        return true;
    }
}
