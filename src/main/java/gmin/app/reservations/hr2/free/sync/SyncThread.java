/*
 * Runs one sync session as a state machine on its own thread. It either creates a backup file and
 * then streams it, followed by every readable file of the sync folder, or restores a received file
 * given by destPath. run calls process every 50 ms; process acts on the current state (2 to 5) and
 * the request byte, then moves on with setState. File bytes go through the inner ChunkSender
 * thread, which shares the acknowledged and busy flags with the outer object and spins after each
 * packet until setAcknowledged or markBusy is called. setWriter and setProgressView are needed
 * before the state leaves 0, because process uses both without null checks.
 */
package gmin.app.reservations.hr2.free.sync;

import NetworkState.ExternalStorageChecker;

import app.data.BackupDatabaseHelper;
import app.data.BackupManager2;
import app.data.ConfigStore;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import bluetooth.BytePacketWriter;
import bluetooth.ChunkedFileReader;
import bluetooth.ProgressView;

import gmin.app.reservations.hr2.free.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public class SyncThread extends Thread {

    ProgressView progressView;
    ChunkSender sender;
    BluetoothSyncManager writer;
    BackupDatabaseHelper dataSource;
    /**
     * Set by markBusy and cleared by clearBusy or queuePath; when it is set after a header packet,
     * the sender skips that file's content.
     */
    boolean busy;
    Activity activity;
    /**
     * These flags are shared between threads and polled by busy-wait loops, so they are volatile.
     */
    volatile boolean stopped = false, cancelled = false;
    String deviceLabel = Build.MODEL + "  ";
    /**
     * Timeout picked by setState for the current state, in ms; -1 means none.
     */
    long stateTimeoutMs = -1;
    /**
     * Wall-clock ms when setState last stored a state; cancelSync resets it to -1.
     */
    long stateEnteredAt = -1;
    public final long unsetTimeoutA = -1 , unsetTimeoutB = -1;
    /**
     * 3 * 60 * 1000 = 180000 ms, three minutes; the long values below are 300000 ms, five minutes.
     */
    public final long shortTimeout = 3 * 60 *1000, shortTimeoutB = 3 * 60 *1000;
    public final long longTimeout = 5 * 60 *1000 , longTimeoutB = 5 * 60 *1000;
    ConfigStore settings;
    int totalSteps;
    int completedSteps;
    /**
     * 0 means no session, because process has no branch for it and cancelSync returns early on it;
     * 2 to 5 are the steps process handles.
     */
    volatile byte state = 0;
    /**
     * process treats 2 as the sending side and any other value as the restoring side; cancelSync
     * resets it to -1.
     */
    byte request = -1;
    volatile boolean acknowledged;
    Handler handler;
    String storageDir;
    String destPath;
    ArrayList<String> fileList;

    public SyncThread(Activity act, BackupDatabaseHelper ds, ConfigStore sett) {
        activity = act;
        dataSource = ds;
        settings = sett;
        handler = new Handler();
        // A blank storage directory setting falls back to the first app-specific external files
        // directory when esm reports not mounted, and otherwise to the external storage root.
        ContentValues config = ConfigStore.readAll(act);
        storageDir = config.getAsString(act.getResources().getString(R.string.storege_dir));
        if (storageDir.trim().equals("")) {
            ExternalStorageChecker esm = new ExternalStorageChecker();
            if (!esm.isMounted(act)) {
                // app-specific files directory
                storageDir = "" + ContextCompat.getExternalFilesDirs(act, null)[0];
            } else {
                // external storage dir from the system
                storageDir = "" + Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }

        // Started at once; the sender spins until a path is queued and markPending is called.
        sender = new ChunkSender();
        sender.start();
    }

    /**
     * Streams one file per request: queuePath stores the path, markPending sets idle to true so
     * run picks the file up, and run clears both when it is done.
     */
    class ChunkSender extends Thread {

        ChunkedFileReader reader = null;
        volatile boolean stopped = false;
        String pending = null;
        volatile boolean idle;

        public ChunkSender() {
            reader = new ChunkedFileReader();
            idle = false;
        }

        public void reset() {
            pending = null;
            idle = false;
        }
        /**
         * True when the idle flag is false, which is the case before markPending and again after
         * run has finished or reset was called.
         */
        public boolean isIdle(){
            return idle == false;
        }
        /**
         * Also clears the outer busy flag so that the new file's content is not skipped.
         */
        public void queuePath(String pathToFile) {
            pending = pathToFile;
            clearBusy();
        }
        public void markPending() {
            idle = true;
        }

        @Override
        public void run() {
            while (!stopped) {
                // Spins without sleeping until markPending has set idle and a path is queued.
                if (!idle) {
                    continue;
                }
                String path = pending;
                if(path == null) {
                    continue;
                }
                reader.openForRead(path);
                // The header goes first; its content follows only if the other side acknowledges
                // before busy is set or idle is cleared.
                byte[] firstPack = reader.buildHeaderPacket();
                int counter = 0;
                clearAcknowledged();
                writer.sendBytes(firstPack);
                while (!isBusy() && !isAcknowledged() && idle) {
                    // wait for the ack that the file was created
                }


                // if file is not empty then send its content
                if (!isBusy()) {
                    byte[] b;
                    // Each chunk waits for its own acknowledgement before the next is read;
                    // readChunk returning null marks the end of the file.
                    while (true) {
                        b = reader.readChunk();
                        if (b != null) {
                            clearAcknowledged();
                            writer.sendBytes(b);
                            while (!isAcknowledged() && idle) {
                                // wait
                            }
                            // update the progress bar
                            long bread = reader.getBytesDone();
                            long btotal = reader.getFileLength();
                            // Percent sent; for example, 4096 of 16384 bytes gives 409600 / 16384
                            // = 25.
                            int progress = (int) ((bread * 100) / btotal);
                            progressView.setProgress(progress);
                        }
                        // end of file or "stopped"
                        if (idle == false || pending == null || b == null) {
                            // Leaves on end of file, or when reset has cleared idle or pending.
                            break;
                        }
                        if (counter >= Integer.MAX_VALUE) {
                            break;
                        }
                        counter++;

                    }
                } else {
                    // Busy was set while waiting on the header, so the content is skipped and the
                    // flag is cleared for the next file.
                    clearBusy();
                }
                // Clearing both makes isIdle true again, which releases the outer thread waiting
                // in process.
                pending = null;
                idle = false;
            }
        }
    }
	
    /**
     * Does the work of the current state once per call from run. cancelled is cleared first, so a
     * cancelSync made during this pass turns the later setState calls of the pass into state 0.
     */
    private void process() {
        cancelled = false;
        switch (state) {
        case 2: {
            progressView.postState(2, true);
            if (request == 2) {
                // create backup AND save bytes to the file
                byte[] packetInfo = new byte[9];
                // A 9-byte packet of type 3 with a zero long is sent before the backup file is
                // created.
                BytePacketWriter.writeType((byte) 3, packetInfo);
                BytePacketWriter.writeLong(0, packetInfo);
                writer.sendBytes(packetInfo);
                String pathToFile = BackupManager2.createBackup(storageDir, activity, dataSource);
                // Only queues the path; streaming starts in state 3 when markPending is called.
                sender.queuePath(pathToFile);
                writer.onSessionEnded();
                setState((byte) 3);
            } else {
                // nothing more to do
            }
            break;
        }
        case 3: {
            progressView.postState(3, false);
            if (request == 2) {
                // Starts the queued backup file and spins until the sender has finished with it.
                sender.markPending();
                while (!sender.isIdle()) {
                    // wait
                }
                setState((byte) 4);
            } else {
                // nothing more to do
            }
            break;
        }
        case 4: {
            // send completed and do some cleanup on both sides
            if (progressView.getState() != 2) {
                progressView.postState(2, true);
            }
            if (request == 2) {
                progressView.setStatusText(activity.getString(R.string.msg_remote_restoring));
            } else {
                // do the restore and mark the restore as completed
                setState((byte) 4);
                progressView.setStatusText(activity.getString(R.string.msg_restoring_files));
                boolean success = BackupManager2.restoreFromFile(true, BackupManager2.modeRestore, destPath, activity, dataSource);
                // remove the file no matter what
                try {
                    // The received file is deleted whether or not the restore worked.
                    File f = new File(destPath);
                    f.delete();
                } catch (Exception e) {
                }
                writer.onSessionEnded(); // reset/reactivate
                if (!success) {
                    progressView.setStatusText(activity.getString(R.string.err_restore_problem));
                    setState((byte) 0);
                } else {
                    // The type 9 packet is sent only after a successful restore, and state 5
                    // follows.
                    byte[] packetInfo = new byte[9];
                    BytePacketWriter.writeType((byte) 9, packetInfo);
                    BytePacketWriter.writeLong(0, packetInfo);
                    writer.sendBytes(packetInfo);
                    setState((byte) 5);
                }
            }
            break;
        }
        case 5: {
            if (progressView.getState() != 3) {
                progressView.postState(3, false);
            }
            if (request == 2) {
                progressView.setStatusText(activity.getString(R.string.msg_sync_completed));
                // send every file of the sync folder, one after the other
                String dirPath = storageDir + "/" + activity.getResources().getString(R.string.sync_files_dir);
                // Each file of the sync folder is queued and streamed in turn, with a wait for the
                // sender to finish before the next one; a type 10 packet carrying the file count
                // comes first.
                ArrayList<String> list = fileList = new ChunkedFileReader().listReadableFiles(dirPath);
                byte[] packetInfo = new byte[9];
                if (list.size() > 0) {
                    BytePacketWriter.writeType((byte) 10, packetInfo);
                    BytePacketWriter.writeLong(fileList.size(), packetInfo);
                    writer.sendBytes(packetInfo);
                    for (String path : fileList) {
                        sender.queuePath(path);
                        sender.markPending();
                        while (!sender.isIdle()) {
                            // wait
                        }
                    }
                }
                // The type 11 packet is sent even when the folder held no files.
                BytePacketWriter.writeType((byte) 11, packetInfo);
                BytePacketWriter.writeLong(0, packetInfo);
                writer.sendBytes(packetInfo);
                if (progressView != null) {
                    progressView.dismissPopups();
                }
                setState((byte) 0);
                // set the result of the dialog and close it
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent();
                        activity.setResult(Activity.RESULT_OK, i);
                        activity.finish();
                    }
                }, 1000);
            } else {
                // here we wait so that the user can read the message etc...
                progressView.setStatusText(activity.getString(R.string.msg_sync_completed_failed));
                // Keeps this thread in state 5 until cancelSync sets cancelled or another thread
                // changes the state.
                while (state == 5 && cancelled == false) {
                    // wait for the user to press the button
                }
            }
            break;
        }
        }

    }

    // clear the flag that was set before the message was sent
    // - we wait for the ACK
    public void clearAcknowledged() {
        acknowledged = false;
    }
    public synchronized void clearBusy() {
        busy = false;
    }

    // getters
    public synchronized byte getSyncState() {
        return state;
    }

    public int getTotalSteps() {
        return totalSteps;
    }

    public int getCompletedSteps() {
        return completedSteps;
    }

    public synchronized boolean isBusy() {
        return busy;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /**
     * Not bounded by totalSteps here; callers keep the count in range.
     */
    public void incrementCompleted() {
        completedSteps++;
    }

    // set methods
    public synchronized void cancelSync() {
        // set request to INACTIVE
        request = -1;
        stateEnteredAt = -1;
        // With no session running, no cancel packet is sent and cancelled is left as it was.
        if (state == 0) {
            return;
        }
        state = 0;

        // build message for cancel command
        if (sender != null && sender.isIdle() == false) {
            sender.reset();
        }
        // A type 1 packet with a zero long tells the other side that the session was cancelled.
        byte[] packetInfo = new byte[9];
        BytePacketWriter.writeType((byte) 1, packetInfo);
        BytePacketWriter.writeLong(0, packetInfo);
        writer.sendBytes(packetInfo);

        // remove the progress view message and progress bar
        if (progressView != null) {
            progressView.dismissPopups();
        }
        // Set last; it ends the state 5 wait in process and forces state 0 on later setState
        // calls.
        cancelled = true;
    }

    public synchronized void setWriter(BluetoothSyncManager w) {
        writer = w;
    }

    public synchronized void setProgressView(ProgressView pv) {
        progressView = pv;
    }

    /**
     * Also resets the completed count to 0.
     */
    public void setTotalSteps(int m) {
        totalSteps = m;
        completedSteps = 0;
    }

    public synchronized void setRequest(byte m) {
        request = m;
    }

    public void setDestPath(String m) {
        destPath = m;
    }

    public synchronized void markBusy() {
        busy = true;
    }

    /**
     * After a cancel, the state is forced to 0 but the timeout still follows s; for example,
     * setState(4) gives state 0 with the 300000 ms timeout. stateEnteredAt is updated only when
     * the state is actually stored.
     */
    public synchronized void setState(byte s) {
        if (cancelled) {
            state = 0;
        } else {
            state = s;
            stateEnteredAt = new Date().getTime();
        }
        switch (s) {
        case 0:
        case 1: {
            stateTimeoutMs = unsetTimeoutA;
            break;
        }
        case 2:
        case 3: {
            stateTimeoutMs = shortTimeout;
            break;
        }
        case 4:
        case 5: {
            stateTimeoutMs = longTimeout;
            break;
        }
        }
    }
    public void setAcknowledged() {
        acknowledged = true;
    }

    /**
     * Only sets the flag; run stops after the current process call returns.
     */
    public void destroy() {
        stopped = true;
    }
    @Override
    public void run() {
        // Each pass handles one state step and then sleeps 50 ms.
        while (!stopped) {
            process();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
        // The sender is stopped only after the main loop ends, and interrupt wakes it if it is
        // blocked.
        sender.stopped = true;
        try {
            sender.interrupt();
        } catch (Exception t) {
        }
    }

    static long startMillis = System.currentTimeMillis();

}
