/*
 * Runs a Bluetooth RFCOMM link between two devices running this app and turns incoming packets
 * into sync steps for a shared SyncThread. The constructor registers a receiver for adapter and
 * connection broadcasts, starts an AcceptThread to listen, and asks for discoverability. A
 * ConnectThread is started either from the device picker callback or on an ACL connect. Either
 * side then hands its socket to a ConnectedThread, which reads packets, writes received files
 * under storagePath and replies through sendBytes. The static acceptThread and connectThread slots
 * are shared by every instance, and shutdown cancels both and unregisters the receiver.
 */
package gmin.app.reservations.hr2.free.sync;

import NetworkState.ExternalStorageChecker;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.View;
import android.widget.Button;

import gmin.app.reservations.hr2.free.R;

import bluetooth.BytePacketWriter;
import bluetooth.ChunkedFileReader;
import bluetooth.DevicePicker;
import bluetooth.ProgressView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class BluetoothSyncManager{

    /**
     * initiallyEnabled records whether the adapter was on at construction, so shutdown switches it
     * off only if this code turned it on.
     */
    Handler handler=null; Activity activity=null; ConfigStore settings=null; BackupDatabaseHelper database=null; ContentValues settingValues=null; private String storagePath=null; BluetoothAdapter mBluetoothAdapter = null; BroadcastReceiver mReceiver=null;
    /**
     * Holds the BluetoothDevice objects reported during discovery, without duplicates;
     * startDiscovery clears it and the picker is shown from it when discovery ends.
     */
    ArrayList foundDevices=new ArrayList(); private String connectingLabel=null; private String connectedLabel=null; private String disconnectedLabel=null; private String scanningLabel=null;
   boolean initiallyEnabled;  SyncThread transferWorker; ProgressView statusView;

   /**
    * Runs when the user picks from the device list; a message without a DeviceButton only resets
    * the label to disconnected.
    */
   Handler.Callback messageCallback=new Handler.Callback() {
         // If the current connection already targets the chosen address, or its address is null,
         // it returns without reconnecting; otherwise the old ConnectThread is cancelled before
         // the new one starts, so only one outgoing link is live.
         public boolean handleMessage(Message msg) {setButtonEnabled(true);if(msg.obj!=null&& msg.obj instanceof DeviceButton){DeviceButton conable=(DeviceButton)msg.obj;settingValues=ConfigStore.readAll(activity);if(isDeviceAllowed(conable.device.getAddress())==false){onDeviceRejected();}else{if(checkOrRequestPermission(activity, "android.permission.BLUETOOTH_CONNECT",4)!=0){return false;}updateConnectionStatus(conable.device.getName());setButtonEnabled(false);if(connectThread!=null&& connectThread.getRemoteDevice()!=null){if(connectThread.getRemoteDevice().getAddress()==null)return false;if(connectThread.getRemoteDevice().getAddress().equals(conable.device.getAddress()))return false;}if(connectThread!=null)connectThread.cancel();connectThread= new ConnectThread(conable.device);connectThread.start();}}else{updateConnectionStatus(disconnectedLabel);}return false;}
      };


    public BluetoothSyncManager(Activity activity,BackupDatabaseHelper database, ConfigStore settings){ this.activity=activity; this.database=database;  this.settings=settings; handler=new Handler();
        // Without an adapter it returns before creating the worker, leaving every later field
        // null.
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();if (mBluetoothAdapter == null) {return;} transferWorker= new SyncThread(activity,database,settings);
        // Only a BTmainActivity gets the progress view, a started worker and the receiver; other
        // activities get an idle worker.
        if(activity instanceof BTmainActivity){ View btnScan =activity.findViewById(R.id.btnScan); statusView =new ProgressView(activity,handler,btnScan,transferWorker);transferWorker.setProgressView(statusView); transferWorker.start();
            // A blank storage preference falls back to the app-specific external files dir when
            // the checker reports not mounted, and otherwise to the external storage root.
            settingValues=ConfigStore.readAll(activity);storagePath= settingValues.getAsString(activity.getResources().getString(R.string.pref_card_key)); if(storagePath.trim().equals("")){ if(new ExternalStorageChecker().isMounted(activity)==false){ storagePath=""+androidx.core.content.ContextCompat.getExternalFilesDirs(activity, (String) null)[0]; }else{storagePath=""+Environment.getExternalStorageDirectory().getAbsolutePath();}}
            connectingLabel=this.activity.getResources().getString(R.string.bluetooth_connecting); connectedLabel=this.activity.getResources().getString(R.string.bluetooth_connected); disconnectedLabel=this.activity.getResources().getString(R.string.bluetooth_disconnected);
            scanningLabel =this.activity.getResources().getString(R.string.bluetooth_scanning);initiallyEnabled=mBluetoothAdapter.isEnabled();

            // ACTION_FOUND adds each new device once; when discovery finishes, an existing
            // connection's device name is shown, and only without one is the picker opened.
            mReceiver = new BroadcastReceiver() { public void onReceive(Context context, Intent intent) {String action = intent.getAction(); if (BluetoothDevice.ACTION_FOUND.equals(action)) {BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE); if (!foundDevices.contains(device)) { foundDevices.add(device);}} if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {setButtonEnabled(true);BluetoothDevice device=null;if(connectThread!=null){device=connectThread.getRemoteDevice();} if(device!=null) { if (checkOrRequestPermission(activity, "android.permission.BLUETOOTH_CONNECT",4)!=0){return;} updateConnectionStatus(device.getName()); setButtonEnabled(false);} else{updateConnectionStatus(disconnectedLabel);} if(device==null){ DevicePicker.showDeviceList(activity, foundDevices, BluetoothSyncManager.this.activity.getString(R.string.bluetooth_select_a_device), messageCallback);} }//end if discovery finished
                // Turning the adapter on starts a listener if none exists; an ACL connect starts a
                // ConnectThread when none is set, and a disconnect cancels and clears it.
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED) && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR) == BluetoothAdapter.STATE_ON) { if (acceptThread == null ){ acceptThread = new AcceptThread(); acceptThread.start();} makeDiscoverable(activity);} if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){ BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);updateConnectionStatus(device.getName()); setButtonEnabled(false); if(connectThread==null){connectThread=new ConnectThread(device); connectThread.start();}} if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){ setButtonEnabled(true);updateConnectionStatus(disconnectedLabel); if(connectThread!=null)connectThread.cancel();connectThread=null;} } //end on receive
            };
          IntentFilter filter = new IntentFilter(); filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
              filter.addAction(BluetoothDevice.ACTION_FOUND);filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
               filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED); activity.registerReceiver(mReceiver, filter);
              // Any earlier listener is cancelled before a new one is made; with the adapter off,
              // the enable request is sent instead and the STATE_ON broadcast starts the listener
              // later.
              if (mBluetoothAdapter.isEnabled()){ if(acceptThread!=null)acceptThread.cancel(); acceptThread= new AcceptThread();acceptThread.start(); makeDiscoverable(activity);
              } else{ enableBluetooth(activity); }transferWorker.setWriter(this);
        } //end if BTmainActivity
    }

    /**
     * Outgoing side: it opens an RFCOMM socket to one device and, once connected, owns the
     * ConnectedThread that handles traffic.
     */
    private class ConnectThread extends Thread { private BluetoothSocket socket; private BluetoothDevice device; ConnectedThread connectedThread=null;
        public ConnectThread(BluetoothDevice dev) {BluetoothSocket tmp= null;device = dev;try { if(checkOrRequestPermission(activity, "android.permission.BLUETOOTH_CONNECT",4)!=0){return;}tmp = dev.createRfcommSocketToServiceRecord(sppUuid);} catch (IOException e) { e.printStackTrace();}socket = tmp;}
        /**
         * Discovery is cancelled before connect because an ongoing scan slows connection setup. On
         * failure the static slot is cleared only if it still points to this thread, so a newer
         * thread is not dropped.
         */
        public void run() { if(checkOrRequestPermission(activity, "android.permission.BLUETOOTH_SCAN",4)!=0){return;}mBluetoothAdapter.cancelDiscovery();try { socket.connect();} catch (IOException connectException) {connectException.printStackTrace();try { socket.close();} catch (IOException closeException) { closeException.printStackTrace(); }if(connectThread==ConnectThread.this){connectThread=null;}return; }
            if(connectedThread!=null){connectedThread.cancel();} connectedThread=null;connectedThread=new ConnectedThread(socket,"ConnectThread");connectedThread.start(); }
        /**
         * cancel closes the socket and the ConnectedThread; write is a no-op until the connection
         * is up.
         */
        public synchronized void cancel(){ try { socket.close(); } catch (IOException e) {e.printStackTrace();} if(connectedThread!=null){connectedThread.cancel();} connectedThread=null;}
        public synchronized void write(byte[] bytes){ if(connectedThread!=null) { connectedThread.write(bytes); } }
        public synchronized BluetoothDevice getRemoteDevice() { if(socket==null) return null; return socket.getRemoteDevice();  }
    }

    /**
     * Incoming side: it listens under the same UUID and serves at most one connection per
     * instance.
     */
    private class AcceptThread extends Thread { private BluetoothServerSocket mmServerSocket; private ConnectedThread connectedThread=null;
        public AcceptThread() { BluetoothServerSocket tmp = null; try { if(checkOrRequestPermission(activity, "android.permission.BLUETOOTH_CONNECT",4)!=0){return;} tmp = mBluetoothAdapter.listenUsingRfcommWithServiceRecord("BT_TEST", sppUuid);} catch (IOException e) { e.printStackTrace(); } mmServerSocket = tmp;}
        /**
         * accept blocks until a peer connects; the server socket is closed right after, so no
         * second peer is taken. An IOException, such as the one from cancel closing the socket,
         * ends the thread.
         */
        public void run() { BluetoothSocket socket = null; while (true) { try { if(mmServerSocket!=null){ socket = mmServerSocket.accept();} } catch (IOException e) { e.printStackTrace();return; } if (socket != null){ try { mmServerSocket.close(); } catch (IOException e) { e.printStackTrace(); } break; } } if(connectedThread!=null){connectedThread.cancel();} connectedThread=new ConnectedThread(socket,"AcceptThread");connectedThread.start(); }
        public synchronized void cancel(){ try { mmServerSocket.close(); } catch (IOException e) {e.printStackTrace();} if(connectedThread!=null){connectedThread.cancel();} connectedThread=null;}
    }

    /**
     * Reads packets from one socket and drives the transfer: a 9-byte header gives a type byte and
     * a long size, with any payload after it.
     */
    private class ConnectedThread extends Thread { String threadName;private final InputStream mmInStream; private final OutputStream mmOutStream; private final BluetoothSocket socket;
        public ConnectedThread(BluetoothSocket sok,String threadName) {this.socket=sok;this.threadName=threadName; InputStream tmpIn = null; OutputStream tmpOut = null; try { tmpIn = socket.getInputStream();} catch (IOException e) { e.printStackTrace();} try { tmpOut = socket.getOutputStream();} catch (IOException e) {e.printStackTrace();}mmInStream = tmpIn;mmOutStream = tmpOut; }
        /**
         * Each read of up to 1024 bytes is taken as one whole packet, and r is the byte count
         * actually read.
         */
        public void run() { byte[] buffer = new byte[1024]; int r=0; byte type=0; long size=0;byte[] chunk=null;int percent=0;
            while (true) { try { r = mmInStream.read(buffer); type= BytePacketWriter.readType(buffer);  size=BytePacketWriter.readLong(buffer);  if(type==2){ if(isDeviceAllowed(socket.getRemoteDevice().getAddress())==false){onDeviceRejected(); continue;} statusView.showPopup(1);
            }else if(type==3){transferWorker.setRequest((byte)1);transferWorker.setState((byte)2);statusView.showPopup(2);
            }else if(type==10){transferWorker.setTotalSteps((int)size);transferWorker.setState((byte)5);
            }else if(type==5){ fileReceiver= new ChunkedFileReader();if(storagePath!=null && storagePath.length()>1){ if(transferWorker.getSyncState()==2){ fileReceiver.openForWrite(storagePath+"/"+"tmpFile.snc",size); transferWorker.setState((byte)3);
               }else if(transferWorker.getSyncState()==5){byte[] fileNameArr=new byte[r-9];for(int a=9;a<r;a++){ fileNameArr[a-9]=buffer[a];} String fileName= new String(Base64.decode(fileNameArr, Base64.NO_WRAP));
                    // A name that resolves outside the images dir is answered with a type 8 reply
                    // and skipped, so nothing is written there.
                    if(isInsideDirectory(storagePath+"/"+ activity.getString(R.string.images_dir_name),fileName)==false){chunk= new byte[9];BytePacketWriter.writeType((byte) 8, chunk);BytePacketWriter.writeLong(0,chunk); sendBytes(chunk);continue;}
                    // A file that ChunkedFileReader reports as not different from the incoming
                    // size is likewise answered with type 8 and not received again.
                    if(fileReceiver.isDifferent(storagePath+"/"+ activity.getString(R.string.images_dir_name)+"/"+fileName,size)==false){chunk= new byte[9];BytePacketWriter.writeType((byte) 8, chunk);BytePacketWriter.writeLong(0,chunk); sendBytes(chunk);continue;}
                     fileReceiver.openForWrite(storagePath+"/"+ activity.getString(R.string.images_dir_name)+"/"+fileName,size);transferWorker.incrementCompleted(); statusView.setStatusText(activity.getString(R.string.pref_transfered_files_prefix)+" :   "+ transferWorker.getCompletedSteps()+"  /  "+transferWorker.getTotalSteps());
                   // A leftover file with a "t" prefix on the same name is deleted once the new
                   // file has been opened.
                   File wrongLoadFile =new File(storagePath+"/"+ activity.getString(R.string.images_dir_name)+"/"+"t"+fileName);if(wrongLoadFile.exists()){ try{wrongLoadFile.delete(); }catch(Exception e2){} }
               }
            }
            // Type 5 is always acknowledged with type 7 after the file was opened, so the sender
            // can start sending chunks.
            chunk= new byte[9];BytePacketWriter.writeType((byte) 7, chunk);BytePacketWriter.writeLong(0,chunk); sendBytes(chunk);
            }else if(type==6){ if(fileReceiver==null) return; int chunkStat=fileReceiver.writeChunk(buffer,r);
                 // Progress is the share of the expected size written so far, e.g. 512 of 2048
                 // bytes gives 25.
                 percent=(int)(100*fileReceiver.getBytesDone()/fileReceiver.getTotalSize());statusView.setProgress(percent);
                 // When writeChunk returns 5 the file path is handed to the worker, and state 3
                 // (the temporary sync file) moves to 4.
                 if(chunkStat==5){ transferWorker.setDestPath(fileReceiver.getFilePath());if(transferWorker.getSyncState()==3) {transferWorker.setState((byte)4);} }
                 // Every chunk is acknowledged with type 7, so the sender sends one chunk per
                 // reply.
                 chunk= new byte[9];BytePacketWriter.writeType((byte) 7, chunk);BytePacketWriter.writeLong(0,chunk); sendBytes(chunk);
            }else if(type==7){ transferWorker.setAcknowledged(); //acknowledged(ok) message received
             }else if(type==8){transferWorker.markBusy(); 		//	busy message received
             }else if(type==9){ transferWorker.setState((byte)5);
             }else if(type==1){transferWorker.cancelSync();
                  }else if(type==11){
                      // Type 11 ends the session: it stores the completion time, shows the done
                      // text, stops the worker and closes the activity a second later.
                      updateTimestamp();
                      statusView.setStatusText(activity.getString(R.string.contacts_synchronize_complete));transferWorker.cancelSync();handler.postDelayed(new Runnable() {
                              public void run() {Intent intent = new Intent();activity.setResult(Activity.RESULT_OK, intent);activity.finish();} }, 1000);}
                }catch (IOException e) { e.printStackTrace();break;}}
            // Reached only when a read fails, for example after cancel closes the socket, and it
            // closes the activity with RESULT_OK.
            Intent intent = new Intent();activity.setResult(Activity.RESULT_OK, intent);activity.finish();}
       public synchronized void write(byte[] bytes) { if(bytes==null) return; try { mmOutStream.write(bytes);} catch (IOException e) {e.printStackTrace();}}
        /**
         * The socket is closed first so a read blocked in run throws and ends its loop; flush
         * errors are ignored because the stream may already be dead.
         */
        public synchronized void cancel(){ try { socket.close(); } catch (IOException e) {e.printStackTrace();} try { mmInStream.close(); } catch (IOException e) {e.printStackTrace(); } try { mmOutStream.flush(); } catch (IOException e) { } try { mmOutStream.close(); } catch (IOException e) {e.printStackTrace();}}
    }

    /**
     * Returns 0 when granted, 1 after asking the user, and 2 with no activity or window. Below API
     * 31 the scan and connect permissions do not exist at runtime, so they count as granted.
     */
    private int checkOrRequestPermission(Activity activity,String permission,int requestId){ if(Build.VERSION.SDK_INT <31){if(permission.equals("android.permission.BLUETOOTH_SCAN") || permission.equals("android.permission.BLUETOOTH_CONNECT")){return 0;} }
        if(activity==null || activity.getWindow()==null)return 2; if (androidx.core.content.ContextCompat.checkSelfPermission(activity,permission) != PackageManager.PERMISSION_GRANTED) {androidx.core.app.ActivityCompat.requestPermissions(activity, new String[]{permission}, requestId); return 1;} return 0;}

    /**
     * The static thread slots are shared by every instance and by the receiver, the picker
     * callback and shutdown; fileReceiver carries the open file from a type 5 packet to the type 6
     * packets that follow.
     */
    public BluetoothAdapter getBluetoothAdapter(){return mBluetoothAdapter;}	public boolean isAvailable(){return true;}  ChunkedFileReader fileReceiver=null; static AcceptThread acceptThread; static ConnectThread connectThread;

    /* false means reject */  private boolean isDeviceAllowed(String mac){ return true; }
    /**
     * Resolves both paths canonically before comparing. E.g. base /sdcard/img with name ../x gives
     * /sdcard/x, which lacks the prefix /sdcard/img/ and returns false; the added separator also
     * keeps /sdcard/imgX from matching.
     */
    private boolean isInsideDirectory(String baseDir, String name){
        try { String base=new File(baseDir).getCanonicalPath(); String target=new File(baseDir, name).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base+File.separator);
        } catch (IOException e) { return false; } }
    /* called when a connecting device is rejected; empty by default */ public void onDeviceRejected(){}
    public void onSessionEnded(){}
    /**
     * UI changes are posted to the handler because callers run on Bluetooth and receiver threads.
     */
    private void setButtonEnabled(final boolean enable){ handler.post(new Runnable() { public void run() {activity.findViewById(R.id.btnScan).setEnabled(enable);}}); }
    private void updateConnectionStatus(final String status){ handler.post(new Runnable() { public void run() { Button btn=(Button)activity.findViewById(R.id.btnScan); btn.setText(status);Drawable img;
        // Any of the four fixed labels means no peer, so the offline icon is shown and the sync
        // control disabled; any other text is taken as a device name.
        if(status.equals(scanningLabel) || status.equals(disconnectedLabel)  || status.equals(connectingLabel) || status.equals(connectedLabel)){ img=activity.getResources().getDrawable(android.R.drawable.presence_offline);
         activity.findViewById(R.id.sync_icon_wrapper).setEnabled(false);
        }else{img=activity.getResources().getDrawable(android.R.drawable.presence_online); activity.findViewById(R.id.sync_icon_wrapper).setEnabled(true);}
       btn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null); }}); }
    @SuppressLint("MissingPermission")
    public synchronized void makeDiscoverable(Activity activity){
     if(checkOrRequestPermission(this.activity, "android.permission.BLUETOOTH_SCAN",4)!=0){return;}
        // Asks for 300 seconds of discoverability with request code 2, and only when the adapter
        // is not already connectable and discoverable.
        if (mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) { Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE); discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300); activity.startActivityForResult(discoverableIntent, 2);
        }
    }
    public synchronized void enableBluetooth(Activity activity){ if(mBluetoothAdapter.isEnabled()==false){  if(checkOrRequestPermission(this.activity, "android.permission.BLUETOOTH_CONNECT",4)!=0){return;}
          // Request code 1 lets the activity tell the enable result apart from the discoverable
          // one.
          activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1); }}
    /**
     * The worker is stopped and both connection slots cancelled before the adapter and the
     * receiver are touched.
     */
    public synchronized void shutdown(Activity activity,boolean turnOnBt){ if(transferWorker!=null){transferWorker.stopped=true; try{transferWorker.interrupt();}catch(Exception e){} } fileReceiver=null;
        if(acceptThread!=null){ acceptThread.cancel(); acceptThread=null;} if(connectThread!=null){connectThread.cancel();connectThread=null;}
        // The adapter is switched off only when the caller does not ask to keep it on and it was
        // off at construction.
        if(mBluetoothAdapter !=null) if(turnOnBt==false && initiallyEnabled==false ){ if(checkOrRequestPermission(this.activity, "android.permission.BLUETOOTH_CONNECT",4)!=0){return;}
            mBluetoothAdapter.disable();} try{ activity.unregisterReceiver(mReceiver);}catch (Exception e){};
    }
    public synchronized void startDiscovery(Activity activity){
        // Enabling is only requested here; the scan below may still start before the user answers.
        enableBluetooth(activity); foundDevices.clear();
        if(checkOrRequestPermission(this.activity, "android.permission.BLUETOOTH_SCAN",4)!=0){return;}
        // A running scan is restarted from scratch; its end arrives as ACTION_DISCOVERY_FINISHED
        // in the receiver, which re-enables the button.
        if (mBluetoothAdapter.isDiscovering())mBluetoothAdapter.cancelDiscovery(); mBluetoothAdapter.startDiscovery(); setButtonEnabled(false); updateConnectionStatus(scanningLabel); }
    /**
     * Replies go out only through connectThread; a peer that connects to this device gets one from
     * the ACL_CONNECTED broadcast.
     */
    public synchronized void sendBytes(byte[] bArr){ if(connectThread!=null){
        connectThread.write(bArr);  }  }

    /**
     * Stores the current time in milliseconds as the sync date of the status row whose name column
     * equals the tasks dir name.
     */
    private void updateTimestamp(){   Calendar today=Calendar.getInstance(); ContentValues cv= new ContentValues(); String statusTable=activity.getString(R.string.table_sync_status); cv.clear(); cv.put(activity.getString(R.string.col_sync_date), today.getTimeInMillis());
        String whereClause = activity.getString(R.string.col_sync_name) + " = ?";  String[] whereArgs = {activity.getString(R.string.tasks_dir_name)};
        database.getWritableDatabase().update(statusTable, cv, whereClause, whereArgs); }
    /**
     * A name-based UUID built from fixed bytes, so both devices compute the same value and the
     * client socket finds the listener.
     */
    final UUID sppUuid = UUID.nameUUIDFromBytes("0123456789012345".getBytes());
}
