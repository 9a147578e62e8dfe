/*
 * Runs a Google Drive backup screen. On creation it asks the user to sign in with the drive.file
 * scope. The sign-in result builds a DriveRestService and looks up the backup folder by name.
 * Buttons then create a time-named backup file (creating the folder first when its id is unknown),
 * overwrite the file last read back, list the matching backup files in the folder, or schedule a
 * background worker. Drive work runs inside DriveRestService, and its task listeners update the
 * shared fields driveBcpFolderId and openFileId and the two text fields. The Drive actions do
 * nothing until sign-in has set driveService.
 */
package gmin.app.reservations.hr2.free.driverestapi;

import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import gmin.app.reservations.hr2.free.R;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class ActDriveRestApiTest extends Activity {

    private static final String TAG = "XXX_ActDrive";

    private static final int REQUEST_CODE_SIGN_IN = 1;
    private static final int REQUEST_CODE_OPEN_PICKED_FILE = 2;

    private DriveRestService driveService;
    /**
     * Overwritten with a time-based name by createBcpFile and saveFile2 before either of them
     * reads it.
     */
    private String fileName = "bcp-hr2-lt-20230412-1745.hrb";
    /**
     * Name of the Drive folder that holds backups, built in onCreate. It is both the name
     * handleFolderResult searches for and the name createRootFolder2 gives a new folder.
     */
    private String rootFolderName;

    private EditText nameField;
    private EditText contentField;

    /**
     * Id of the Drive file that the save button writes to. It is set when a file created here is
     * read back and cleared when a picked file is shown, so saving only works on a file this
     * screen created and read.
     */
    private String openFileId;
    Activity activity = this;

    DriveRestService.DriveCallback callback = new DriveRestService.DriveCallback() {
    };

    /**
     * Null until handleFolderResult finds the folder or onRootFolderCreated stores a new one.
     * queryFiles returns early without it, and createBcpFile creates the folder first.
     */
    private String   driveBcpFolderId;

    /**
     * True while a folder creation request is running, so further taps do not start another one.
     */
    private boolean bcpFolderRequestPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeWithDefault(this);
        setContentView(R.layout.act_drive_rest_api_test);
        Log.d(TAG, "onCreate()");
        // Spaces become underscores, dots and commas are dropped, and then a dash and the suffix
        // are appended. For example, an app name "A b.c, d" gives "A_bc_d-" followed by the
        // suffix.
        rootFolderName = getString(R.string.app_full_name).replaceAll("[ ]","_").replaceAll("[\\.]","").replaceAll("[\\,]","") + "-" + getString(R.string.bcp_folder_suffix);
        nameField = findViewById(R.id.name_input_field);
        contentField = findViewById(R.id.file_content_field);

        findViewById(R.id.btn_backup_on)
                .setOnClickListener(this::onScheduleClick);

        findViewById(R.id.btn_create_file)
                .setOnClickListener(this::onCreateClick);

        findViewById(R.id.btn_save_file)
                .setOnClickListener(this::onSaveClick);

        findViewById(R.id.btn_query_files)
                .setOnClickListener(this::onQueryClick);

        // Sign-in is requested on every creation. The Drive client exists only after the result
        // reaches onActivityResult, so until then the buttons do nothing with Drive.
        requestSignIn();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK sign-in result with data continues to handleSignInResult, so a cancelled or
        // failed sign-in leaves driveService null. A picked-file result is opened only when it
        // carries a non-null URI.
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK && data != null) {
                    handleSignInResult(data);
                }
                break;

            case REQUEST_CODE_OPEN_PICKED_FILE:
                  if (resultCode == Activity.RESULT_OK) {
                    if (data != null) {
                        Uri uri = data.getData();

                        if (uri != null) {
                            openFileFromPicker(uri);
                        }
                    }
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resolves the account from the result intent asynchronously. On success setup continues in
     * onSignedIn; on failure the error is only logged.
     */
    private void handleSignInResult(Intent result) {
        GoogleSignIn.getSignedInAccountFromIntent(result)
                .addOnSuccessListener(googleAccount -> onSignedIn((GoogleSignInAccount) googleAccount))
                .addOnFailureListener(ActDriveRestApiTest::logSignInError);
    }

    /**
     * The credential uses the same drive.file scope that requestSignIn asked for, which limits
     * Drive access to files this app creates or opens.
     */
    private void onSignedIn(GoogleSignInAccount googleAccount) {
        Log.d(TAG, "Signed in as " + googleAccount.getEmail());

        // Use the authenticated account to sign in to the Drive service.
        GoogleAccountCredential credential =
                GoogleAccountCredential.usingOAuth2(
                        this, Collections.singleton(DriveScopes.DRIVE_FILE));
        credential.setSelectedAccount(googleAccount.getAccount());
        Drive googleDriveService =
                new Drive.Builder(
                        AndroidHttp.newCompatibleTransport(),
                        new GsonFactory(),
                        credential)
                        .setApplicationName(getString(R.string.app_name))
                        .build();

        // The DriveRestService encapsulates all REST API and SAF functionality.
        // Its instantiation is required before handling any onClick actions.
        driveService =
                new DriveRestService(googleDriveService);

        // Looks up an existing backup folder right away. Once the lookup returns, a later create
        // reuses that folder instead of making a new one with the same name.
        queryDriveBcpFolder();
    }

    private static void logSignInError(Exception exception) {
         Log.d(TAG, "Unable to sign in.", exception);
    }

    private void onScheduleClick(View view) {
        scheduleBackgroundWork(activity);
    }
    private void onCreateClick(View view) {
        createBcpFile();
    }

    private void onSaveClick(View view) {
        saveFile2();
    }

    private void onQueryClick(View view) {
        queryFiles();
    }

    /**
     * Reads the picked document's name and text on DriveRestService's executor, and onFileOpened
     * shows the result.
     */
    private void openFileFromPicker(Uri uri) {
        if (driveService != null) {
            Log.d(TAG,  "openFileFromFilePicker() uri:" + uri.getPath());

            driveService
                    .openPickedFile(getContentResolver(), uri)
                    .addOnSuccessListener(nameAndContent -> onFileOpened((Pair) nameAndContent))
                    .addOnFailureListener(ActDriveRestApiTest::logOpenFileError);
        }
    }

    private void onFileOpened(Pair nameAndContent) {
        String fileName = (String) nameAndContent.first;
        String content = (String) nameAndContent.second;

        nameField.setText(fileName);
        contentField.setText(content);

        // A picked file is shown read-only and openFileId is cleared, so the save button does
        // nothing until a file is created and read back again.
        setReadOnlyMode2();
    }

    private static void logOpenFileError(Exception exception) {
        Log.d(TAG, "Unable to open file from picker.", exception);
    }

    /**
     * Needs both the client and the folder id. The listing is limited to that folder and to
     * DriveRestService's MIME type, and handleQueryResult then filters it by name.
     */
    private void queryFiles() {
        if (driveService == null)
             return;

        if (driveBcpFolderId == null)
            return;

        Log.d(TAG, "query()");

        // Matches names made by createBcpFile: "bcp-", then 8 digits for year, month and day, a
        // dash, 4 digits for hour and minute, and then the backup extension.
        String fileNamePrefix = "bcp-[0-9]{8}-[0-9]{4}" + getString(R.string.bcp_extension);

        driveService
                .searchFiles(driveBcpFolderId)
                .addOnSuccessListener(fileList -> handleQueryResult(fileNamePrefix, (FileList) fileList))
                .addOnFailureListener(ActDriveRestApiTest::logQueryError);
    }

    private static void logQueryError(Exception e) {
        Log.d(TAG, "Unable to query files.", e);
    }

    /**
     * Runs at most one folder creation at a time. bcpFolderRequestPending stays true from the
     * request until its success or failure handler clears it, so repeated taps during the request
     * start nothing.
     */
    private void createRootFolder2() {

        if (driveService != null) {

            if (rootFolderName == null || rootFolderName.isEmpty()) {
                 ThemeUtils.showProgressDialog(activity,"EMPTY FILE NAME");
                 return;
            }
            if (bcpFolderRequestPending)
                return;
            bcpFolderRequestPending = true;
            Log.d(TAG, "createRootFolder()" + " " + rootFolderName);
            driveService
                    .createBcpFolder(rootFolderName)
                    .addOnSuccessListener(folderId -> onRootFolderCreated((String) folderId))
                    .addOnFailureListener(e -> {
                        // Cleared on failure as well; otherwise no later tap could retry the
                        // folder creation.
                        bcpFolderRequestPending = false;
                        logRootFolderError(e);
                    });
        }
    }

    /**
     * Stores the new folder id and resumes the create that was waiting for it. A single tap with
     * no folder therefore produces both the folder and the first backup file.
     */
    private void onRootFolderCreated(String folderId) {
        bcpFolderRequestPending = false;
        driveBcpFolderId = folderId;
        Log.d(TAG, "create OK" + " " + rootFolderName);
        if (folderId != null)
            createBcpFile();
    }
    private static void logRootFolderError(Exception e) {
        Log.d(TAG, "Couldn't create root folder.", e);
    }

    private void queryDriveBcpFolder() {
        if (driveService != null) {
            Log.d(TAG, "queryDriveBcpFolder()");
            driveService
                    .listBcpFolders()
                    .addOnSuccessListener(fileList -> handleFolderResult((FileList) fileList))
                    .addOnFailureListener(ActDriveRestApiTest::logFolderQueryError);
        }
    }

    private static void logFolderQueryError(Exception e) {
        Log.d(TAG, "Unable to query app bcp folder.", e);
    }

    /**
     * Creates a content-less file in the backup folder, named after the current minute, and then
     * reads it back so it becomes the save target.
     */
    private void createBcpFile() {

        // createRootFolder2 only starts an asynchronous request, so driveBcpFolderId is still null
        // for the rest of this call. The file is created once the folder id arrives in
        // onRootFolderCreated.
        if (driveBcpFolderId == null)
        {
            createRootFolder2();
            return;
        }

        if (driveService != null) {

            Calendar now = Calendar.getInstance();
            // Gives a 4-digit year and 2-digit month, day, hour (24-hour clock) and minute, for 8
            // + 4 digits in all. Calls within the same minute produce the same name.
            fileName = "bcp-" + String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", now, now, now, now, now);
            fileName += getString(R.string.bcp_extension);

            if (fileName == null || fileName.isEmpty()) {
                ThemeUtils.showProgressDialog(activity,"EMPTY FILE NAME");
                return;
            }
            Log.d(TAG, "createFile()" + " " + fileName);
            Log.d(TAG, "mDriveBcpFolderId" + " " + driveBcpFolderId);

            driveService
                    .createFileAsync(driveBcpFolderId, fileName)
                    .addOnSuccessListener(fileId -> onBcpFileCreated((String) fileId))
                    .addOnFailureListener(ActDriveRestApiTest::logCreateFileError);
        }
    }

    private static void logCreateFileError(Exception e) {
        Log.d(TAG,"Couldn't create file.",e);
    }

    /**
     * Reading the new file back fills the fields and, through setReadWriteMode2, makes its id
     * openFileId.
     */
    private void onBcpFileCreated(String maybeFileId) {
        readFile2(maybeFileId);
    }

    /**
     * Disables editing and clears openFileId, which turns saveFile2 into a no-op.
     */
    private void setReadOnlyMode2() {
        nameField.setEnabled(false);
        contentField.setEnabled(false);

        openFileId = null;
        Log.d(TAG,  "setReadOnlyMode() mOpenFileId = null");
    }

    /**
     * Enables editing and records the file id that saveFile2 will update.
     */
    private void setReadWriteMode2(String fileId) {
        nameField.setEnabled(true);
        contentField.setEnabled(true);

        openFileId = fileId;
         Log.d(TAG, "setReadWriteMode() mOpenFileId = " + fileId);
    }

    /**
     * Renames the open file to a fresh time-based name and replaces its content with a timestamp
     * line. It does nothing without a client or an open file id, and only failures are reported.
     */
    private void saveFile2() {

        Log.d(TAG, "saveFile()");
        Calendar now = Calendar.getInstance();
        fileName = "bcp-" + String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", now, now, now, now, now);
        fileName += getString(R.string.bcp_extension);

        if (driveService != null && openFileId != null) {

            String name = fileName;

            if (name == null)
                nameField.getText().toString();

            String content = "TS: " + new Date(System.currentTimeMillis());

            driveService
                    .saveFileAsync(openFileId, name, content)
                    .addOnFailureListener(ActDriveRestApiTest::logSaveError);
        }
    }

    private static void logSaveError(Exception e){
        Log.d(TAG,"Unable to save file via REST.",e);
    }

    /**
     * Fetches the file's name and content. On success both are shown and the file becomes the save
     * target.
     */
    private void readFile2(String fileId) {
        if (driveService != null) {
          Log.d(TAG, "readFile() fileId: " + fileId);

            driveService
                    .readFileAsync(fileId)
                    .addOnSuccessListener(nameAndContent -> onReadFileResult(fileId, (Pair) nameAndContent))
                    .addOnFailureListener(ActDriveRestApiTest::logReadError);
        }
    }

    private void onReadFileResult(String fileId, Pair nameAndContent) {
        String name = (String) nameAndContent.first;
        String content = (String) nameAndContent.second;

        nameField.setText(name);
        contentField.setText(content);

        setReadWriteMode2(fileId);
    }

    private static void logReadError(Exception exception) {
        Log.d(TAG,"Couldn't read file.", exception);
    }

    /**
     * Asks for the email and the drive.file scope together, so the returned account can back the
     * Drive credential built in onSignedIn.
     */
    private void requestSignIn() {
        Log.d(TAG,"Requesting sign-in");

        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                        .build();

        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), REQUEST_CODE_SIGN_IN);
    }

    /**
     * Enqueues one run of the ntbcp BgWorkerDrive with empty input data. It runs no sooner than 9
     * seconds from now, and only on an unmetered network with the battery not low; charging is not
     * required. Each tap enqueues another independent request.
     */
    private void scheduleBackgroundWork(Context context) {
        Constraints constraints = null;

        final Constraints.Builder builder = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.UNMETERED)
                .setRequiresCharging(false)
                .setRequiresBatteryNotLow(true);

        constraints = builder.build();

        Data.Builder d = new Data.Builder();

        WorkRequest request = null;

        request = new OneTimeWorkRequest.Builder (gmin.app.reservations.hr2.free.ntbcp.BgWorkerDrive.class)
                .setInputData(d.build())
                .setInitialDelay(9, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();


        WorkManager.getInstance(context)
                .enqueue(request);

    }

    /**
     * Scans the listed folders for one named rootFolderName. If several match, the last one's id
     * is kept; if none match, driveBcpFolderId is left unchanged.
     */
    private void handleFolderResult(FileList task) {
        for (File folder : task)
            if (rootFolderName.equals(folder.getName()))
                driveBcpFolderId = folder.getId();
    }

    /**
     * Writes the matching names into the content field, one per line, and an empty result clears
     * it. matches requires the whole name to fit the pattern.
     */
    private void handleQueryResult(String queryString,
                                   FileList task) {
        StringBuilder names = new StringBuilder();
        for (File file : task)
            if (file.getName().matches(queryString))
                names.append(file.getName()).append("\n");
        contentField.setText(names);
    }
}
