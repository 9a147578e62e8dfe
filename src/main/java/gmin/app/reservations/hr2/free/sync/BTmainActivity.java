package gmin.app.reservations.hr2.free.sync;

import app.data.BackupDatabaseHelper;
import app.data.PermissionHelper;
import app.data.ConfigStore;
import app.data.ScreenOrientation;
import app.data.ThemeUtils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import gmin.app.reservations.hr2.free.R;

import bluetooth.BytePacketWriter;

import java.util.Calendar;

@SuppressWarnings({"Convert2Lambda", "unused"})
public class BTmainActivity extends Activity
{
    final                          Activity        activity    = this;
    BluetoothSyncManager                           bluetoothController;
    ConfigStore                                prefs       = null;
    BackupDatabaseHelper                                      database    = null;
    private PowerManager.WakeLock                  wakeLock    = null;
    Handler handler;
    final int requestCode = 18932;

    /**
     * start point to Android Bluetooth API
     */
    private void restartBluetooth()
    {
        // Discovery needs a controller with an adapter; otherwise the not-supported dialog is
        // shown and the controller is dropped so the next click rebuilds it.
        if( null!=bluetoothController && null!=bluetoothController.getBluetoothAdapter() ) {
            bluetoothController.startDiscovery(activity);
        } else {
            ThemeUtils.showProgressDialog( activity, getString(R.string.bluetooth_is_not_supported_on_the_device) );
            bluetoothController = null;
        }
    }

    private boolean checkPermissions(){
        boolean res = PermissionHelper.requestPermissions(activity, handler, 4);
        // Inverts the helper's result: true here means no permission request was started, so the
        // caller may go on.
        return true!=res;
    }

    private boolean ensureLocationEnabled() {
        // Below API level Q the location check is skipped and false lets the click continue.
        if( Build.VERSION.SDK_INT< Build.VERSION_CODES.Q ) return false;
        final LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
        if( !LocationManagerCompat.isLocationEnabled(manager) ) {
            // ask the user to turn on location services
            ThemeUtils.showMessageDialog(activity, null, getString(R.string.gps_must_be_enabled),(new Handler.Callback() {
                @Override
                public boolean handleMessage( Message msg ) {
                    // Only arg1 == 1 opens the settings screen; any other dialog answer leaves
                    // location off and does nothing more.
                    if (msg.arg1 == 1) {
                        startActivityForResult( new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
                    }
                    return false;
                }
            }));
            // True stops the sync click; the dialog callback opens location settings, and
            // onActivityResult handles the return.
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ){
        super.onActivityResult( requestCode, resultCode, data );
        // Only results for this activity's requestCode are handled; other codes fall through
        // untouched.
        if( requestCode==this.requestCode ) {
            // return from turn on location services
            final LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
            if( !LocationManagerCompat.isLocationEnabled(manager) ) {
                // still not enabled by user
                setResult( Activity.RESULT_CANCELED );
                // Location still off after the settings screen: the activity ends with
                // RESULT_CANCELED.
                finish();
                return;
            }
            // enabled - restart this activity after a short delay
            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    // The new instance carries "rsc" so its onStart presses the sync button
                    // without user action.
                    Intent intent = new Intent(activity, activity.getClass());
                    // makes onStart press the sync button of the restarted activity
                    intent.putExtra("rsc", 1);
                    activity.setResult( Activity.RESULT_OK );
                    // finish() comes before startActivity so the old instance is closed as the new
                    // one starts; the 400 ms delay runs this after the settings screen has
                    // returned.
                    activity.finish();
                    activity.startActivity( intent );
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ){
        super.onCreate( savedInstanceState );
        // apply theme
        ThemeUtils.applyThemeWithDefault(activity);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.bluetooth_dialog );
        // apply screen orientation policy
        ScreenOrientation.applyAutoRotation(activity);

        // initialize preferences store (custom helper)
        prefs = new ConfigStore(getApplicationContext());
        database = new BackupDatabaseHelper(getApplicationContext());

        // handler used by permission requests
        handler = new Handler();
        if( checkSelfPermission(Manifest.permission.WAKE_LOCK)!= PackageManager.PERMISSION_GRANTED ) {
            // without wake lock permission the buttons get no handlers
            return;
        } else {
            // Wake lock is acquired only when WAKE_LOCK is granted; otherwise onCreate returned
            // earlier and neither button gets a click listener.
            PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
            this.wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"hr2:lt:WL7A43k93aBT");
            if( null!=this.wakeLock ) {
                try {
                    // Failures of acquire are ignored, so the activity carries on without a held
                    // lock; onStop releases it only if the field is non-null.
                    this.wakeLock.acquire();
                } catch( Exception x ) {
                }
            }
        }

        // set the initial label of the sync button while no controller is bound
        if( null!=bluetoothController && null!=bluetoothController.getBluetoothAdapter() ) {
            // controller already set up, keep current label
        } else {
            ((Button)findViewById(R.id.colorInvisible)).setText(getString(R.string.start_sync));
        }

        // define event handler for button
        findViewById(R.id.colorInvisible).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v ){
                if( ensureLocationEnabled() ) {
                    return;
                }
                if( checkPermissions() ) {
                    // create the controller if needed
                    if( null==bluetoothController || null==bluetoothController.getBluetoothAdapter() ){
                        // A new controller is built when none exists or its adapter is null; a
                        // still-null adapter goes to restartBluetooth for the not-supported dialog.
                        bluetoothController = new BluetoothSyncManager(activity, database, prefs);
                    }
                    // start discovery when bluetooth is on
                    if( null==bluetoothController.getBluetoothAdapter() || bluetoothController.getBluetoothAdapter().isEnabled() ) {
                        // When the adapter is off, nothing happens on this click.
                        restartBluetooth();
                    }
                }
            }// onClick( View v )
        });
        // define event handler for the test packet button
        findViewById(R.id.colorToggle).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick( View v ){
                if( null!=bluetoothController ) {
                    // When the controller reports it is not available, onDeviceRejected is called
                    // instead of sending.
                    if( !bluetoothController.isAvailable() ) {
                        bluetoothController.onDeviceRejected();
                    } else {
                        // A true result from requestPermissions means a request is pending, so
                        // nothing is sent until the result arrives.
                        if( true == PermissionHelper.requestPermissions(activity, handler, 1) ) return;
                        Calendar  calendar = Calendar.getInstance();
                        byte[]      outbuf   = new byte[9];
                        BytePacketWriter.writeType( (byte) 2, outbuf );
                        // The packet is 9 bytes, one type byte followed by an 8-byte long, which
                        // fills outbuf exactly.
                        BytePacketWriter.writeLong( 81139050L, outbuf );
                        // send packet to peer
                        bluetoothController.sendBytes(outbuf);
                    }
                }// controller class instantiated
            }// onClick( View v )
        });
    }// onCreate( Bundle savedInstanceState )

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPostResume(){
        super.onPostResume();
        // Without BLUETOOTH_SCAN, permissions are requested on every resume and the label update
        // is skipped.
        if( ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN)!=PackageManager.PERMISSION_GRANTED ) {
            PermissionHelper.requestPermissions(activity, handler, 4);
            return;
        }
        // show the scanning label when this device is already discoverable
        if(null!=bluetoothController && null!=bluetoothController.getBluetoothAdapter() ) {
            if( bluetoothController.getBluetoothAdapter().isEnabled() ) {
                // 23 is compared with getScanMode(); the label changes only for that mode and is
                // otherwise left as set in onCreate.
                if( 23==bluetoothController.getBluetoothAdapter().getScanMode() ) {
                    ((Button)findViewById(R.id.colorInvisible)).setText(getString(R.string.scans_for_devices));
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        // dispatcher for permission results
        if( 0!=PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults) ) {
            ThemeUtils.showProgressDialog(activity, getString(R.string.requesting_permissions));
        } else {
            // permissions granted - press the sync button again
            findViewById(R.id.colorInvisible).callOnClick();
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }//onResume()

    @Override
    protected void onStart(){
        super.onStart();
        // restart requested (see onActivityResult): press the sync button
        Intent intent = getIntent();
        // Any "rsc" value of 0 or more triggers the click; a launch without the extra yields -1
        // and is ignored.
        if( intent.getIntExtra("rsc", -1) > -1 ) {
            findViewById(R.id.colorInvisible).callOnClick();
        }
    }// onStart()

    @Override
    protected void onStop(){
        super.onStop();
        if( null!=bluetoothController ) {
            // Bluetooth is shut down, the wake lock released and the database closed on every
            // stop, not only at destroy.
            bluetoothController.shutdown(this, false);
        }
        if( null!=this.wakeLock ) {
            try {
                this.wakeLock.release();
            } catch( Exception x ) {
            }
        }
        if( null!=database ) {
            database.close();
        }
        // reset screen orientation policy
        ScreenOrientation.resetOrientation(activity);
    }//onStop()

} // class BTmainActivity
