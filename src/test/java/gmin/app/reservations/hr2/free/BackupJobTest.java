package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ContentProvider;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.View;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.view.KeyEvent;
import android.app.Notification;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.android.billingclient.api.BillingClient;
import android.os.BatteryManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import android.content.SharedPreferences;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import org.robolectric.shadows.ShadowDialog;
import android.widget.TextView;
import app.data.BackupDatabaseHelper;
import app.data.BackupManager;
import app.data.EventQuery;
import app.data.RecordLoader;
import gmin.app.reservations.hr2.free.driverestapi.ActDriveRestApiTest;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 16-17: backups to a file and back, opening a backup file, Drive backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupJobTest {

  /** Runs the main looper until the app's own threads have brought about cond. */
  static void waitFor(BooleanSupplier cond) throws InterruptedException {
    for (int i = 0; i < 400 && !cond.getAsBoolean(); i++) {
      TestHost.idle();
      Thread.sleep(25);
    }
    assertTrue(cond.getAsBoolean());
  }

  @Test
  public void driveTestScreenSignsInCreatesSavesAndLists() throws Exception {
    TestHost.firstStart();
    Activity a = Robolectric.buildActivity(ActDriveRestApiTest.class).setup().get();
    ShadowActivity.IntentForResult signIn = shadowOf(a).getNextStartedActivityForResult();
    assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signIn.intent.getAction());
    shadowOf(a).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent());
    TextView name = a.findViewById(R.id.name_input_field), content = a.findViewById(R.id.file_content_field);
    File drive = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive-local/user@localhost");
    waitFor(() -> drive.isDirectory());
    // the first tap makes the backup folder and then the file in it; the second file goes into the folder too
    a.findViewById(R.id.btn_create_file).performClick();
    waitFor(() -> name.getText().toString().startsWith("bcp-"));
    name.setText("");
    a.findViewById(R.id.btn_create_file).performClick();
    waitFor(() -> name.getText().toString().startsWith("bcp-"));
    assertEquals(3, drive.list((d, n) -> n.endsWith(".properties")).length);
    a.findViewById(R.id.btn_save_file).performClick();
    waitFor(() -> drive.list((d, n) -> !n.endsWith(".properties")).length == 1);
    File saved = drive.listFiles((d, n) -> !n.endsWith(".properties"))[0];
    assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("TS: "));
    a.findViewById(R.id.btn_query_files).performClick();
    waitFor(() -> content.getText().toString().startsWith("bcp-"));
    assertEquals(2, content.getText().toString().trim().split("\n").length);
  }

  /**
   * The host's part: Android's storage documents provider, serving the folder the user picks in
   * the system picker (queries, create and delete calls, file access). Document ids are
   * "primary:" and the path under the app's cache folder, standing for the shared storage.
   */
  public static class StorageProvider extends ContentProvider {
    static final String AUTH = "com.android.externalstorage.documents";

    /** Serves dir; returns the tree Uri the picker hands back for it. */
    static Uri serve(File dir) {
      Robolectric.buildContentProvider(StorageProvider.class).create(AUTH);
      dir.mkdirs();
      return DocumentsContract.buildTreeDocumentUri(AUTH, id(dir));
    }

    static File file(Uri uri) {
      return new File(RuntimeEnvironment.getApplication().getCacheDir(), DocumentsContract.getDocumentId(uri).substring(8));
    }

    static String id(File f) {
      return "primary:" + RuntimeEnvironment.getApplication().getCacheDir().toPath().relativize(f.toPath());
    }

    static Uri uri(File f) {
      return DocumentsContract.buildDocumentUri(AUTH, id(f));
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

    @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String sort) {
      File f = file(uri);
      MatrixCursor c = new MatrixCursor(projection);
      for (File r : uri.getPath().endsWith("/children") ? f.listFiles() : new File[] {f})
        c.newRow().add(Document.COLUMN_DOCUMENT_ID, id(r)).add(Document.COLUMN_DISPLAY_NAME, r.getName())
            .add(Document.COLUMN_MIME_TYPE, r.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
            .add(Document.COLUMN_SIZE, r.length());
      return c;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
      Uri doc = extras.getParcelable("uri");
      Bundle out = new Bundle();
      if (method.equals("android:deleteDocument")) file(doc).delete();
      else try {
        File f = new File(file(doc), extras.getString(Document.COLUMN_DISPLAY_NAME));
        f.createNewFile();
        out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(doc, id(f)));
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return out;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }
  }

  /** The appointments and customers as entered: id, date, time, title, customer / id, names. */
  static List<String> rows(Context c) {
    List<String> rows = new ArrayList<>();
    int[][] tables = {{R.string.db_table, R.string.year, R.string.month, R.string.day, R.string.hours,
        R.string.minutes, R.string.appointment_title, R.string.appointment_clients},
        {R.string.TableEntries, R.string.csv_first_name_field, R.string.csv_last_name_field}};
    for (int[] t : tables) {
      StringBuilder cols = new StringBuilder("_id");
      for (int k = 1; k < t.length; k++) cols.append(',').append(c.getString(t[k]));
      try (Cursor cur = new BackupDatabaseHelper(c).getReadableDatabase()
          .rawQuery("SELECT " + cols + " FROM " + c.getString(t[0]) + " ORDER BY _id", null)) {
        while (cur.moveToNext()) {
          StringBuilder row = new StringBuilder();
          for (int k = 0; k < cur.getColumnCount(); k++) row.append(cur.getString(k)).append('|');
          rows.add(row.toString());
        }
      }
    }
    return rows;
  }

  /** An appointment 15 minutes after its reminder time, as the editor saves it. */
  static void addAppointment(Activity a, long customer, Calendar at, String title) {
    ContentValues v = new ContentValues();
    v.put(a.getString(R.string.year), at.get(Calendar.YEAR));
    v.put(a.getString(R.string.month), at.get(Calendar.MONTH));
    v.put(a.getString(R.string.day), at.get(Calendar.DAY_OF_MONTH));
    v.put(a.getString(R.string.hours), at.get(Calendar.HOUR_OF_DAY));
    v.put(a.getString(R.string.minutes), at.get(Calendar.MINUTE));
    v.put(a.getString(R.string.db_notify_setting1), 2);
    v.put(a.getString(R.string.appointment_title), title);
    v.put(a.getString(R.string.appointment_clients), "" + customer);
    v.put(a.getString(R.string.appointment_state), a.getResources().getInteger(R.integer.active_state));
    try (Cursor c = new BackupDatabaseHelper(a).getReadableDatabase().rawQuery("SELECT _id FROM tableName", null)) {
      c.moveToFirst();
      v.put(a.getString(R.string.appointment_servant), c.getLong(0));
    }
    RecordLoader.insertValues(v, a, new BackupDatabaseHelper(a));
  }

  /** How many appointments the main screen shows for a day (the buttons in its grid). */
  static int onGrid(Calendar day) throws Exception {
    CsAppMl21Activity m = Robolectric.buildActivity(CsAppMl21Activity.class, new Intent(RuntimeEnvironment.getApplication(),
        CsAppMl21Activity.class).putExtra("y", day.get(Calendar.YEAR)).putExtra("m", day.get(Calendar.MONTH))
        .putExtra("d", day.get(Calendar.DAY_OF_MONTH))).setup().get();
    List<View> l = new ArrayList<>();
    MainScreenJobTest.until(() -> {
      l.clear();
      MainScreenJobTest.views(m.findViewById(R.id.linearLayoutLeft), ui.WeekDayButton.class, l);
      return l.size() == 7;
    });
    l.clear();
    MainScreenJobTest.views(m.findViewById(R.id.linearLayoutRight), ServantSlotButton.class, l);
    return l.size();
  }

  static boolean alarmAt(long ms) {
    AlarmManager am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class);
    return shadowOf(am).getScheduledAlarms().stream().anyMatch(s -> s.getTriggerAtMs() == ms);
  }

  /**
   * A customer and her appointment in two days at 10:30, reminded 15 minutes before; made through
   * the app's own DAOs (their screens belong to jobs 3 and 7). Returns the appointment's time.
   */
  static Calendar addData(Activity a) {
    ContentValues cust = new ContentValues();
    cust.put(a.getString(R.string.csv_first_name_field), "Ann");
    cust.put(a.getString(R.string.csv_last_name_field), "Lee");
    long ann = EventQuery.insertRow(cust, a, new BackupDatabaseHelper(a));
    Calendar at = Calendar.getInstance();
    at.add(Calendar.DAY_OF_MONTH, 2);
    at.set(Calendar.HOUR_OF_DAY, 10);
    at.set(Calendar.MINUTE, 30);
    at.set(Calendar.SECOND, 0);
    at.set(Calendar.MILLISECOND, 0);
    addAppointment(a, ann, at, "Haircut");
    return at;
  }

  static void empty(Context c) {
    SQLiteDatabase db = new BackupDatabaseHelper(c).getWritableDatabase();
    db.delete(c.getString(R.string.db_table), null, null);
    db.delete(c.getString(R.string.TableEntries), null, null);
  }

  /** ActBcpReader as Android starts it for a file opened in a file manager; checks the manifest's filter. */
  static ActBcpReader openInReader(File f) {
    Intent view = new Intent(Intent.ACTION_VIEW)
        .setDataAndType(StorageProvider.uri(f), "application/octet-stream");
    assertEquals(ActBcpReader.class.getName(),
        RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name);
    return Robolectric.buildActivity(ActBcpReader.class, view).setup().get();
  }

  @Test
  public void openedBackupFileIsRestoredAndMainScreenOpens() throws Exception {
    android.app.Application ctx = RuntimeEnvironment.getApplication();
    TestHost.firstStart();
    File downloads = new File(ctx.getCacheDir(), "Download");
    StorageProvider.serve(downloads);
    addData(Robolectric.buildActivity(Activity.class).get());
    List<String> before = rows(ctx);
    // the file the settings' backup writes (BackupManager.backup), found in a file manager
    File bcp = new File(BackupManager.backup(downloads.getPath(), ctx, new BackupDatabaseHelper(ctx), false));
    empty(ctx);

    ActBcpReader r = openInReader(bcp);
    TextView msg = r.findViewById(R.id.layoutActBcpReader_message);
    assertEquals(r.getString(R.string.msg_invitation_file) + "\n" + bcp.getName(), msg.getText().toString());
    r.findViewById(R.id.btn_ok).performClick();
    waitFor(() -> msg.getText().toString().equals(r.getString(R.string.msg_invitation_import)));
    assertEquals(before, rows(ctx));
    ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    assertEquals(CsAppMl21Activity.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
    assertTrue(r.isFinishing());
    // Ann was saved with her names only, as an import from the phone's contacts leaves her notes unset:
    // her empty fields come back empty
    long ann;
    try (Cursor c = new BackupDatabaseHelper(ctx).getReadableDatabase().rawQuery("SELECT _id FROM " + ctx.getString(R.string.TableEntries), null)) {
      c.moveToFirst();
      ann = c.getLong(0);
    }
    CreateUserActivity u = Robolectric.buildActivity(CreateUserActivity.class,
        new Intent(ctx, CreateUserActivity.class).putExtra("user_db_id", ann)).setup().get();
    assertEquals("", ((TextView) u.findViewById(R.id.ctt_notes)).getText().toString());
    assertEquals("", ((TextView) u.findViewById(R.id.ctt_email)).getText().toString());
  }

  @Test
  public void damagedOrWrongFileIsRefusedAndDataKept() throws Exception {
    android.app.Application ctx = RuntimeEnvironment.getApplication();
    TestHost.firstStart();
    File downloads = new File(ctx.getCacheDir(), "Download");
    StorageProvider.serve(downloads);
    addData(Robolectric.buildActivity(Activity.class).get());
    List<String> before = rows(ctx);
    File bcp = new File(BackupManager.backup(downloads.getPath(), ctx, new BackupDatabaseHelper(ctx), false));
    // damaged: cut short; wrong: a zip with the backup's entries, not encrypted by the app
    File cut = new File(downloads, "bcp-cut.bcp");
    Files.write(cut.toPath(), Arrays.copyOf(Files.readAllBytes(bcp.toPath()), (int) bcp.length() / 2));
    File wrong = new File(downloads, "bcp-wrong.bcp");
    try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(wrong))) {
      for (String e : new String[] {ctx.getString(R.string.backupDbFileName), "info.dat"}) {
        z.putNextEntry(new ZipEntry(e));
        for (int i = 0; i < 50; i++) z.write(("<t>a3f</t><dr=" + i + " <f0>x</f0></dr>\n").getBytes());
      }
    }
    for (File f : new File[] {cut, wrong}) {
      ActBcpReader r = openInReader(f);
      r.findViewById(R.id.btn_ok).performClick();
      TextView msg = r.findViewById(R.id.layoutActBcpReader_message);
      waitFor(() -> msg.getText().toString().equals(r.getString(R.string.unsupported_format)));
      assertEquals(View.GONE, r.findViewById(R.id.btn_ok).getVisibility());
      assertEquals(before, rows(ctx));
    }
  }

  @Test
  public void driveBackupStopsAtTheAddOnCheckAndOnceBoughtKeepsOneFileADay() throws Exception {
    android.app.Application ctx = RuntimeEnvironment.getApplication();
    Intent main = TestHost.firstStart();
    AppConfigActivity a = Robolectric.buildActivity(AppConfigActivity.class,
        new Intent(ctx, AppConfigActivity.class)).setup().get();
    CheckBox box = a.findViewById(R.id.enable_backup);
    box.performClick();
    // unpaid (billing stand-in): the settings refuse to switch Drive backup on
    assertFalse(box.isChecked());
    assertEquals(a.getString(R.string.pro_version_feature),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_txtcautiune)).getText().toString());
    SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
    assertFalse(prefs.getBoolean("ntbcp", false));

    // a user who switched it on (the settings' sign-in stores "ntbcp") and signed in while the
    // add-on was paid, and whose add-on has lapsed; then a change is made in the app
    prefs.edit().putBoolean("ntbcp", true).commit();
    GoogleSignIn.getSignedInAccountFromIntent(new Intent());
    // the host: on Wi-Fi with internet, battery fine
    ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
    shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    PurchasesAdsScreensJobTest.online();
    ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    File drive = new File(ctx.getFilesDir(), "drive-local/user@localhost");
    addData(a);
    exitAndAwaitBackupWorker(ctx, main);
    // the worker ran and BackupController refused: its notification, and nothing went to Drive
    assertEquals(1, shadowOf(nm).getAllNotifications().size());
    assertEquals(ctx.getString(R.string.backup_started),
        shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
    assertEquals(0, drive.list().length);

    // the add-on bought (the billing stand-in's test-only purchase, taken in by the purchase
    // screen): each exit after a change uploads, and the day's file in the backup folder is
    // replaced, so the folder and one file stay
    BillingClient.addPurchaseForTest(ctx, "ntbcp.180", System.currentTimeMillis());
    a.findViewById(R.id.reg_activate).performClick();
    Robolectric.buildActivity(PurchaseProdAct.class, shadowOf(a).getNextStartedActivity()).setup();
    TestHost.idle();
    for (int run = 0; run < 2; run++) {
      Thread.sleep(1000); // the change falls in a later second than the last upload
      addData(a);
      nm.cancelAll();
      exitAndAwaitBackupWorker(ctx, main);
      assertEquals(ctx.getString(R.string.backup_done),
          shadowOf(nm).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
      assertEquals(3, drive.list().length); // the folder's and the file's metadata, the file's bytes
    }
  }

  /** Leaves the main screen with the back key, which queues the Drive backup worker, and waits for its notification. */
  static void exitAndAwaitBackupWorker(Context ctx, Intent main) throws Exception {
    CsAppMl21Activity m = Robolectric.buildActivity(CsAppMl21Activity.class, main).setup().get();
    m.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    List<WorkInfo> work = WorkManager.getInstance(ctx)
        .getWorkInfosByTag(gmin.app.reservations.hr2.free.ntbcp.BgWorkerDrive.class.getName()).get();
    assertFalse(work.isEmpty());
    // the worker's own delay is 9 s of the wall clock, which WorkManager reads
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    for (int i = 0; i < 150 && shadowOf(nm).getAllNotifications().isEmpty(); i++) {
      ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
      Thread.sleep(100);
    }
  }

  /** AccountPicker's stored-folder rule: a folder is stored only from a picked result, and the next pick replaces it. */
  @Test
  public void pickedFolderIsStoredAndUsedForRestore() throws Exception {
    android.app.Application ctx = RuntimeEnvironment.getApplication();
    TestHost.firstStart();
    shadowOf(ctx).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    AppConfigActivity a = Robolectric.buildActivity(AppConfigActivity.class,
        new Intent(ctx, AppConfigActivity.class)).setup().get();
    Uri[] picks = {null, StorageProvider.serve(new File(ctx.getCacheDir(), "A")),
        StorageProvider.serve(new File(ctx.getCacheDir(), "B"))};
    for (Uri picked : picks) {
      a.findViewById(R.id.btn_backup_to_sdcard).performClick();
      ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
      shadowOf(a).receiveResult(pick.intent, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
          picked == null ? null : new Intent().setData(picked));
      a.findViewById(R.id.btn_restore_file).performClick();
      Intent open = shadowOf(a).getNextStartedActivityForResult().intent;
      assertEquals(picked, open.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
    }
  }

  @Test
  public void backupToPickedFolderShareAndRestore() throws Exception {
    android.app.Application ctx = RuntimeEnvironment.getApplication();
    TestHost.firstStart();
    File folder = new File(ctx.getCacheDir(), "Backups");
    Uri tree = StorageProvider.serve(folder);
    AppConfigActivity a = Robolectric.buildActivity(AppConfigActivity.class,
        new Intent(ctx, AppConfigActivity.class)).setup().get();
    Calendar at = addData(a);
    List<String> before = rows(ctx);
    assertEquals(1, onGrid(at));

    // no folder is stored yet: the app asks for one, then backs up into it
    a.findViewById(R.id.btn_backup_to_file).performClick();
    ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
    shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree));
    waitFor(() -> shadowOf(ctx).getLatestPopupWindow() != null);
    File[] backups = folder.listFiles();
    assertEquals(1, backups.length);
    assertTrue(backups[0].getName().endsWith(a.getString(R.string.fileExt_backup)));

    PopupWindow dlg = shadowOf(ctx).getLatestPopupWindow();
    dlg.getContentView().findViewById(R.id.share_button).performClick();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(StorageProvider.id(backups[0]),
        DocumentsContract.getDocumentId(send.getParcelableExtra(Intent.EXTRA_STREAM)));

    // the app is emptied and gets other data; the restore brings back the backup's
    empty(ctx);
    addAppointment(a, 7, at, "Other");
    long reminder = at.getTimeInMillis() - 15 * 60_000;
    assertTrue(!alarmAt(reminder));

    a.findViewById(R.id.btn_restore_file).performClick();
    ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    assertEquals(Manifest.permission.READ_CONTACTS, asked.requestedPermissions[0]);
    // the user allows: the system grants and hands the result (0: granted) to the screen, which goes on
    shadowOf(ctx).grantPermissions(asked.requestedPermissions);
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
    ShadowActivity.IntentForResult open = shadowOf(a).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
    shadowOf(a).receiveResult(open.intent, Activity.RESULT_OK, new Intent().setData(StorageProvider.uri(backups[0])));
    TextView progress = a.findViewById(R.id.backup_restore_text);
    waitFor(() -> progress.getText().toString().equals(a.getString(R.string.restore_success)));
    assertEquals(before, rows(ctx));
    assertEquals(1, onGrid(at));
    assertTrue(alarmAt(reminder));
    ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
    assertEquals(1, shadowOf(a).getNextStartedActivity().getIntExtra("rst", 0));
  }
}
