/*
 * A Button holding the Bluetooth device it stands for, which the picker callback reads to connect.
 */
package gmin.app.reservations.hr2.free.sync;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.widget.Button;

public class DeviceButton extends Button { public long timestamp; BluetoothDevice device; public DeviceButton(Context context,BluetoothDevice dev) { super(context); this.timestamp=timestamp; device=dev; }
}
