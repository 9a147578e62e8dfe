/*
 * Drives a chain of Google Drive backup steps to completion. startBackup checks the trial state
 * and connectivity and then asks the Drive manager to sign in. Every later step reports back
 * through one shared callback, and handleResult turns each result into the next manager call:
 * sign-in, local backup file, folder lookup or creation, file lookup or creation, then upload. Any
 * error status ends the chain with a notification carrying that step's message, and a successful
 * upload records the sync time before notifying. Because each step re-checks connectivity, going
 * offline partway through stops the chain without any notification.
 */
package app.backup;

import app.data.ChangeTracker;
import app.data.BackupDatabaseHelper;
import app.data.NotificationHelper;
import app.data.TrialPeriods;

import android.content.Context;
import android.util.Pair;

public class BackupController {
    private final String TAG = "XXX_NtBcpCreator";

    Context context;
    NetworkChecker networkChecker;
    DriveBackupManager driveBackup;
    /**
     * The one callback passed to every manager call, so the chain can only continue through
     * results that reach handleResult.
     */
    DriveBackupManager.Callback callback;

    public BackupController(Context context) {
        this.context = context;
        networkChecker = new NetworkChecker();
        driveBackup = new DriveBackupManager(this.context);
        // onResult expects a Pair. handleResult then reads its first element as a TaskStatus and,
        // for error statuses, its second element as the message text.
        callback = new DriveBackupManager.Callback() {
            public void handle(Pair pr) {
                handleResult(pr);
            }
            @Override
            public void onResult(Object r) {
                handle((Pair) r);
            }

        };
    }

    /**
     * Runs on whichever thread delivered the result, which for the asynchronous steps is the
     * manager's single worker thread. The early returns drop the result silently, so a connection
     * lost between steps leaves the backup unfinished and unreported.
     */
    private void handleResult(Pair pr) {
        if (driveBackup == null) {
            return;
        }

        if (callback == null) {
            return;
        }

        if (!networkChecker.isOnline(context)) {
            return;
        }

        // Each OK status starts the next step, and each error status shows a notification with the
        // same titles and id 1002, using the manager's message as its text. The text is what tells
        // the failing steps apart. Every TaskStatus value has a case here.
        switch ((DriveBackupManager.TaskStatus)pr.first) {
            case TASK_SIGN_IN_OK:
                driveBackup.createLocalFile(callback);
                break;
            case TASK_SIGN_IN_ERROR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
            case TASK_CREATE_LOCAL_BCP_FILE_OK:
                driveBackup.queryRemoteFolder(callback);
                break;
            case TASK_CREATE_LOCAL_BCP_FILE_ERR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
            case TASK_QUERY_REMOTE_FOLDER_OK:
                driveBackup.queryRemoteFile(callback);
                break;
            // A missing folder is created, and its OK result goes straight to creating the file,
            // skipping the file lookup because the new folder holds no backup yet.
            case TASK_QUERY_REMOTE_FOLDER_NOT_EXIST:
                driveBackup.createRemoteFolder(callback);
                break;
            case TASK_QUERY_REMOTE_FOLDER_ERROR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
            case TASK_CREATE_REMOTE_FOLDER_OK:
                driveBackup.createRemoteFile(callback);
                break;
            case TASK_CREATE_REMOTE_FOLDER_ERROR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
            case TASK_QUERY_REMOTE_FILE_OK:
                driveBackup.uploadBackupFile(callback);
                break;
            // When today's file is missing, a placeholder is created in the folder. Both paths
            // then lead to uploadBackupFile, which needs the file id set by either the lookup or
            // the creation.
            case TASK_QUERY_REMOTE_FILE_NOT_EXIST:
                driveBackup.createRemoteFile(callback);
                break;
            case TASK_QUERY_REMOTE_FILE_ERROR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
            case TASK_CREATE_REMOTE_FILE_OK:
                driveBackup.uploadBackupFile(callback);
                break;
            case TASK_CREATE_REMOTE_FILE_ERROR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
            case TASK_UPLOAD_BCP_FILE_OK:
                // The sync mark gets the current wall-clock time in milliseconds, and only after a
                // successful upload. The helper is closed straight away because it is needed only
                // for this write.
                BackupDatabaseHelper dataStore = new BackupDatabaseHelper(context);
                ChangeTracker.setSyncMark(context, dataStore, System.currentTimeMillis());
                dataStore.close();

                // The success notice uses a different message and icon resource from the error
                // notices, but the same id and titles.
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        context.getString(2131690077),
                        2131231179);
                break;
            case TASK_UPLOAD_BCP_FILE_ERROR:
                NotificationHelper.showScheduledReminder(context,
                        context.getString(2131690207),
                        context.getString(2131690212),
                        1002,
                        (String)pr.second,
                        2131231178);
                break;
        }
    }

    public void startBackup() {
        // An inactive trial is the only failed precondition here that is shown to the user; a
        // missing manager or no connection returns silently.
        if (!TrialPeriods.isNtbcpActive(context)) {
            NotificationHelper.showScheduledReminder(context,
                    context.getString(2131690207),
                    context.getString(2131690212),
                    1002,
                    context.getString(2131690280),
                    2131231178);
            return;
        }

        if (driveBackup == null) {
            return;
        }

        if (!networkChecker.isOnline(context)) {
            return;
        }

        // Only the sign-in starts here, and the other steps follow from the callback, so this
        // method returns before the backup is done.
        driveBackup.signIn(callback);
    }
}
