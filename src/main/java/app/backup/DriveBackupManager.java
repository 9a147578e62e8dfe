/*
 * Performs the individual Google Drive backup steps and reports each outcome to a caller-supplied
 * callback as a Pair of a TaskStatus and a message or id. The steps share state through fields.
 * signIn builds the Drive client, createLocalFile sets the local backup path, the folder query or
 * creation sets the folder id, and the file query or creation sets the file id. uploadBackupFile
 * needs all of these, so the calls must come in that order. Network work runs on one single-thread
 * executor, which serializes the steps and the field writes they make. The manager never moves on
 * by itself; the caller picks the next step from each status.
 */
package app.backup;

import app.data.ConfigStore;
import app.data.BackupManager;
import app.data.BackupDatabaseHelper;

import android.content.Context;
import android.util.Pair;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;

import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class DriveBackupManager {
    /**
     * Receives every step result. The object passed is always a Pair with a TaskStatus first and
     * either a String or null second.
     */
    interface Callback {
        void onResult(final Object r);
    }

    /**
     * Each step reports one of these. OK means the next step may proceed, NOT_EXIST means the
     * lookup ran but found nothing, and ERROR carries a readable message as the second element.
     */
    public enum TaskStatus {
        TASK_SIGN_IN_OK,
        TASK_SIGN_IN_ERROR,
        TASK_CREATE_LOCAL_BCP_FILE_OK,
        TASK_CREATE_LOCAL_BCP_FILE_ERR,
        TASK_QUERY_REMOTE_FOLDER_OK,
        TASK_QUERY_REMOTE_FOLDER_NOT_EXIST,
        TASK_QUERY_REMOTE_FOLDER_ERROR,
        TASK_CREATE_REMOTE_FOLDER_OK,
        TASK_CREATE_REMOTE_FOLDER_ERROR,
        TASK_QUERY_REMOTE_FILE_OK,
        TASK_QUERY_REMOTE_FILE_NOT_EXIST,
        TASK_QUERY_REMOTE_FILE_ERROR,
        TASK_CREATE_REMOTE_FILE_OK,
        TASK_CREATE_REMOTE_FILE_ERROR,
        TASK_UPLOAD_BCP_FILE_OK,
        TASK_UPLOAD_BCP_FILE_ERROR
    }

    private Drive driveService;
    Context context;
    /**
     * One worker thread runs every Drive call, so a step queued from inside a callback starts only
     * after the current task has finished.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    private final String notTrashedQuery = "trashed=false";
    private final String folderMimeType = "application/vnd.google-apps.folder";
    private final String binaryMimeType = "application/x-binary";

    /**
     * Content type of the uploaded bytes; it starts as the binary type and nothing in this class
     * changes it.
     */
    private String uploadMimeType = binaryMimeType;
    private String fileName;
    private String localFilePath;
    private String folderName;
    /**
     * These hold the Drive ids found or created in the current run. Each query resets its own id
     * to null before listing, so an id left from an earlier run is not reused.
     */
    private String driveFolderId;
    private String driveFileId;
    private String queriedFileId;

    public DriveBackupManager(final Context applicationContext) {
        this.context = applicationContext;

        driveService = null;
        fileName = null;
        localFilePath = null;
        // The folder name is the first resource string with spaces turned into underscores and
        // dots and commas removed, then a hyphen and the second resource string. For example, "My
        // App, v.2" becomes "My_App_v2-" followed by the second string. queryRemoteFolder compares
        // against this exact name.
        folderName = context.getString(2131689642).replaceAll("[ ]", "_").replaceAll("[\\.]", "").replaceAll("[\\,]", "") + "-" + context.getString(2131690043);
        driveFolderId = null;
        driveFileId = null;
        queriedFileId = null;
    }

    public void createLocalFile(final Callback callback) {
        if (context == null) {
            return;
        }

        // The target path comes from a stored setting keyed by a resource string. The backup
        // routine returns the created file's path, which later supplies the upload's content and
        // name.
        String filePath = ConfigStore.lookupValue(context, context.getString(2131689627));

        boolean googleDriveCall = false;
        BackupDatabaseHelper dataStore = new BackupDatabaseHelper(context);
        try {
            localFilePath = BackupManager.backup(filePath, context, dataStore, googleDriveCall);
        }
        catch (Exception e) {
            // a failed backup is reported by the empty-path check below
        }
        // This step runs on the caller's thread rather than the executor, so its result is
        // delivered before the method returns.
        if (localFilePath == null || localFilePath.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_LOCAL_BCP_FILE_ERR, "Could not create backup file on the device."));
        }
        else {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_LOCAL_BCP_FILE_OK, "Could not sign in your Google account."));
        }
    }

    public void createRemoteFolder(final Callback callback) {
        if (folderName == null || folderName.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_ERROR, "Empty Drive Bcp Folder Name."));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The folder is created directly under the Drive root, while queryRemoteFolder
                    // matches by name in any location.
                    File fileMetadata = new File()
                            .setParents(Collections.singletonList("root"))
                            .setMimeType(folderMimeType)
                            .setName(folderName);

                    File file = driveService.files().create(fileMetadata)
                            .execute();

                    // No return follows the error callback, so a null result then throws on
                    // file.getId() and a second, exception-path error is delivered.
                    if (file == null) {
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_ERROR, "Could not create Drive folder."));
                    }
                    driveFolderId = file.getId();
                    callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_OK, driveFolderId));
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FOLDER_ERROR, "Create Drive folder EX"));
                }
            }
        });
    }

    public void createRemoteFile(final Callback callback) {
        // The placeholder has zeros in place of the date and time, so it never matches the daily
        // pattern in queryRemoteFile. uploadBackupFile renames it to the local file's name when it
        // writes the content.
        String bcpFileName = "bcp-00000000-0000" + context.getString(2131690427);

        // The folder id is checked on the calling thread before anything is queued, so a missing
        // id is reported synchronously.
        if (driveFolderId == null || driveFolderId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The id is cleared first so that a failed creation leaves no earlier id for
                // uploadBackupFile to use.
                driveFileId = null;

                try {
                    File fileMetadata = new File()
                            .setMimeType(binaryMimeType)
                            .setName(bcpFileName);

                    fileMetadata.setParents(Collections.singletonList(driveFolderId));

                    File file = driveService.files().create(fileMetadata)
                            .execute();

                    if (file != null) {
                        driveFileId = file.getId();
                    }
                    if (driveFileId == null || driveFileId.isEmpty()) {
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                    }
                    else {
                        callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_OK, "Created Bcp File."));
                    }
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_CREATE_REMOTE_FILE_ERROR, "Could not create Drive Bcp File."));
                }
            }
        });
    }

    public void queryRemoteFile(final Callback callback) {
        if (context == null) {
            return;
        }

        // Only the year, month and day go into the pattern, formatted with the default locale. For
        // month 03, day 07 of year YYYY the pattern is "bcp-YYYY0307-[0-9]{4}" plus the resource
        // suffix, so any four digits after the hyphen match. The suffix is inserted unescaped, so
        // its characters are read as regex syntax.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);

        // The query filters by mime type, trash state and parent folder; the pattern then picks
        // today's file from the listing.
        String bcpFileName = "bcp-" + String.format(Locale.getDefault(), "%tY%tm%td-", now, now, now) + "[0-9]{4}" + context.getString(2131690427);

        if (driveFolderId == null || driveFolderId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_ERROR, "Empty Drive Bcp Folder ID."));
            return;
        }

        String query = (driveFolderId != null && !driveFolderId.isEmpty()
                ? "mimeType='" + binaryMimeType + "' and trashed=false and '" + driveFolderId + "' in parents"
                : "mimeType='" + binaryMimeType + "' and trashed=false");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Both ids are reset before the listing, so NOT_EXIST is reported when no listed
                // file matches today's pattern.
                driveFileId = null;
                queriedFileId = null;
                try {
                    // When several listed files match, each match overwrites the id, so the last
                    // match in listing order is used.
                    for (File file : driveService.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .execute())
                        if (file.getName().matches(bcpFileName))
                            driveFileId = file.getId();
                    if (driveFileId == null || driveFileId.isEmpty()) {
                        callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_NOT_EXIST, null));
                    }
                    else {
                        callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_OK, driveFileId));
                    }
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FILE_ERROR, "Could not list drive files."));
                }
            }
        });
    }

    /**
     * Looks for the backup folder by name among the Drive folders; NOT_EXIST leads the controller
     * to create it.
     */
    public void queryRemoteFolder(final Callback callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // The id is reset so a failed or empty listing cannot reuse one from earlier. With
                // several folders of the same name the last one listed wins, and the id (null when
                // none matched) is sent as the message.
                driveFolderId = null;
                try {
                    for (File folder : driveService.files().list()
                            .setQ("mimeType='" + folderMimeType + "' and trashed=false")
                            .setSpaces("drive")
                            .execute())
                        if (folderName.equals(folder.getName()))
                            driveFolderId = folder.getId();
                    callback.onResult(Pair.create(driveFolderId == null ? TaskStatus.TASK_QUERY_REMOTE_FOLDER_NOT_EXIST : TaskStatus.TASK_QUERY_REMOTE_FOLDER_OK, driveFolderId));
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_QUERY_REMOTE_FOLDER_ERROR, "Drive bcp folder EX"));
                }
            }
        });
    }

    public void signIn(final Callback callback) {
        if (context == null) {
            return;
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Only an account already signed in on the device is used and no sign-in screen is
                // shown, so with no such account the step fails. The credential asks only for the
                // drive.file scope, which limits access to files this app created or opened.
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
                if (account != null) {
                    account.getDisplayName();
                    account.getEmail();
                    GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton("https://www.googleapis.com/auth/drive.file"));
                    credential.setSelectedAccount(account.getAccount());
                    // Every later Drive call uses this client without a null check. If signIn has
                    // not succeeded, those calls throw inside their try blocks and report their
                    // ERROR status.
                    driveService = new Drive
                            .Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                            .setApplicationName(context.getString(2131689643))
                            .build();

                    if (driveService != null) {
                        callback.onResult(Pair.create(TaskStatus.TASK_SIGN_IN_OK, "Ok - signed into Google account."));
                    }
                    else {
                        callback.onResult(Pair.create(TaskStatus.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                    }
                }
                else {
                    callback.onResult(Pair.create(TaskStatus.TASK_SIGN_IN_ERROR, "Could not sign in your Google account."));
                }
            }
        });
    }

    public void uploadBackupFile(final Callback callback) {
        // All three values are checked before anything is queued, each with its own message, so
        // the error names the earlier step that left its value empty.
        if (driveFolderId == null || driveFolderId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FOLDER_ID."));
            return;
        }

        if (driveFileId == null || driveFileId.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Drive Bcp FILE_ID."));
            return;
        }

        if (localFilePath == null || localFilePath.isEmpty()) {
            callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "Empty Local Bcp FILE_PATH."));
            return;
        }
        // The name is the part after the last slash: "/a/b/bcp.bin" gives "bcp.bin". With no
        // slash, lastIndexOf returns -1, so the whole path is kept.
        fileName = localFilePath.substring(localFilePath.lastIndexOf("/") + 1);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File fileMetadata = new File().setName(fileName);

                    java.io.File filePath = new java.io.File(localFilePath);
                    FileContent mediaContent = new FileContent(uploadMimeType, filePath);

                    // update replaces both the content and the name of the existing Drive file, so
                    // a zero-named placeholder ends up with the local file's name.
                    File file = driveService.files().update(driveFileId, fileMetadata, mediaContent).execute();
                    callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_OK, "App Backup File updated on Cloud Drive"));
                } catch (Exception e) {
                    callback.onResult(Pair.create(TaskStatus.TASK_UPLOAD_BCP_FILE_ERROR, "App Backup File Update Failed"));
                }
            }
        });
    }

}
