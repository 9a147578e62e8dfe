/*
 * Robolectric tests drive the customer screens end to end: the list, the editor, the
 * phone-contacts import, the photo viewer, the row menu and the timeline. The helpers open the
 * list, then pass the editor each started intent in turn, and feed each screen's result back with
 * receiveResult, as Android would on return. Checks go through the visible rows and then straight
 * to the app's tables, using BackupDatabaseHelper. A fake contacts provider, PhoneContacts, stands
 * in for the phone's address book when imports are tested. Each test first runs
 * TestHost.firstStart() through start().
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.CheckBox;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.data.BackupDatabaseHelper;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.android.controller.ContentProviderController;

/** Jobs: customers list, editor, import, photos, row menu and timeline. */
@RunWith(RobolectricTestRunner.class)
public class CustomersJobTest {

  /**
   * Application context set in start(); every helper uses it to resolve string resources, table
   * names and the database.
   */
  Context c;

  @Before
  public void start() throws Exception {
    // Runs before the context is fetched, so every test begins from the state TestHost.firstStart
    // sets up.
    TestHost.firstStart();
    c = RuntimeEnvironment.getApplication();
  }

  /** The main menu's customers button: an explicit intent with no extras. */
  CustomersActivity openList(boolean pick) {
    Intent i = new Intent(c, CustomersActivity.class);
    // The "ppm" extra switches the list into pick mode. job1 shows that in this mode the import
    // button is hidden and a row tap finishes the screen with the id in "pid".
    if (pick) i.putExtra("ppm", true);
    return Robolectric.buildActivity(CustomersActivity.class, i).setup().get();
  }

  /** Saves the editor the list opened (new or existing) with the given fields; returns the result. */
  static Intent save(Activity list, String first, String last, String phone, String email, String notes) {
    // getNextStartedActivity removes the intent from the queue, so exactly one editor launch must
    // be pending. Any other intent queued first makes the class check fail.
    Intent i = shadowOf(list).getNextStartedActivity();
    assertEquals(CreateUserActivity.class.getName(), i.getComponent().getClassName());
    CreateUserActivity u = Robolectric.buildActivity(CreateUserActivity.class, i).setup().get();
    // A null argument leaves the field as the editor loaded it. For an edit this keeps the stored
    // value: job1 passes null for the first name and "Ann" is still saved.
    if (first != null) ((EditText) u.findViewById(R.id.ctt_first_name)).setText(first);
    if (last != null) ((EditText) u.findViewById(R.id.ctt_last_name)).setText(last);
    if (phone != null) ((EditText) u.findViewById(R.id.ctt_callsign)).setText(phone);
    if (email != null) ((EditText) u.findViewById(R.id.ctt_email)).setText(email);
    if (notes != null) ((EditText) u.findViewById(R.id.ctt_notes)).setText(notes);
    u.findViewById(R.id.ctt_confirm_button).performClick();
    // Hands the editor's result back to the list as a return from the editor would. The row checks
    // made right after a save depend on it.
    shadowOf(list).receiveResult(i, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
    return shadowOf(u).getResultIntent();
  }

  /** Adds a customer through the list's add button and the editor. */
  long add(CustomersActivity list, String first, String last, String phone, String email, String notes) {
    list.findViewById(R.id.btnAddItem).performClick();
    // Yields -1 when the editor's result carries no "user_db_id".
    return save(list, first, last, phone, email, notes).getLongExtra("user_db_id", -1);
  }

  /**
   * Collects the text of each row's second child, for example "Ann Lee  /  555123456", in display
   * order.
   */
  static List<String> rows(Activity list) {
    ViewGroup g = list.findViewById(R.id.advancedContainer);
    List<String> r = new ArrayList<>();
    for (int i = 0; i < g.getChildCount(); i++)
      r.add(((TextView) ((ViewGroup) g.getChildAt(i)).getChildAt(1)).getText().toString());
    return r;
  }

  /**
   * Matches by prefix and returns the first row that matches, so "Ann" finds "Ann Lee-Smith" after
   * the rename. With no match it fails and lists the rows that are shown.
   */
  static View row(Activity list, String text) {
    ViewGroup g = list.findViewById(R.id.advancedContainer);
    for (int i = 0; i < g.getChildCount(); i++)
      if (((TextView) ((ViewGroup) g.getChildAt(i)).getChildAt(1)).getText().toString().startsWith(text))
        return g.getChildAt(i);
    throw new AssertionError(text + " not in " + rows(list));
  }

  /** Opens a row's menu and returns the popup's content. */
  static View menu(Activity list, String text) {
    // A row tap opens its popup menu, which is read back as the application's latest popup window.
    row(list, text).performClick();
    PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(p.isShowing());
    return p.getContentView();
  }

  SQLiteDatabase db() {
    // Opens a new helper on each call, so every query sees what the app has written up to now.
    return new BackupDatabaseHelper(c).getReadableDatabase();
  }

  String person(long id) {
    // The assertions show that the five columns hold first name, last name, phone, e-mail and
    // notes, in that order.
    try (Cursor k = db().rawQuery("SELECT " + c.getString(R.string.ComboAKAOrg) + "," + c.getString(R.string.ComboAKAFName)
        + "," + c.getString(R.string.ComboAKALName) + "," + c.getString(R.string.ComboLatitude) + "," + c.getString(R.string.ComboEvent)
        + " FROM " + c.getString(R.string.TableEntries) + " WHERE _id=?", new String[] {"" + id})) {
      // No row means the customer was deleted or never saved; job1 checks Bob's deletion this way.
      if (!k.moveToFirst()) return null;
      return k.getString(0) + "|" + k.getString(1) + "|" + k.getString(2) + "|" + k.getString(3) + "|" + k.getString(4);
    }
  }

  @Test
  public void job1_listFilterAddEditDeletePick() throws Exception {
    CustomersActivity list = openList(false);
    long ann = add(list, "Ann", "Lee", "555123456", "ann@example.com", "likes tea");
    long bob = add(list, "Bob", "Stone", "555987654", "", "");
    assertEquals("Ann|Lee|555123456|ann@example.com|likes tea", person(ann));
    assertEquals(List.of("Ann Lee  /  555123456", "Bob Stone  /  555987654"), rows(list));

    // live filter: each keystroke rebuilds the list
    ((EditText) list.findViewById(R.id.etSearchEntry)).setText("sto");
    // "sto" matches "Stone", so the filter ignores case at least for this input, and it matches
    // the last name as well.
    assertEquals(List.of("Bob Stone  /  555987654"), rows(list));
    ((EditText) list.findViewById(R.id.etSearchEntry)).setText("");

    // edit from the row's menu: the editor shows the stored fields; the change reaches list and database
    menu(list, "Ann").findViewById(R.id.btnEditUser).performClick();
    // Only peeks at the intent, so that save() below can still take the same editor launch after
    // this editor has been checked and closed.
    Intent edit = shadowOf(list).peekNextStartedActivity();
    assertEquals(ann, edit.getLongExtra("user_db_id", -1));
    CreateUserActivity u = Robolectric.buildActivity(CreateUserActivity.class, edit).setup().get();
    assertEquals("likes tea", ((EditText) u.findViewById(R.id.ctt_notes)).getText().toString());
    assertEquals("ann@example.com", ((EditText) u.findViewById(R.id.ctt_email)).getText().toString());
    u.finish();
    // Only the last name and notes change; the null first name keeps "Ann".
    save(list, null, "Lee-Smith", null, null, "likes green tea");
    assertEquals("Ann|Lee-Smith|555123456|ann@example.com|likes green tea", person(ann));
    assertEquals("Ann Lee-Smith  /  555123456", rows(list).get(0));

    // e-mail greeting from the editor; the template is set on the settings' template screen (another job's)
    RemindersJobTest.template(0, "Dear", R.id.busg, R.id.buse, R.id.busz);
    // the name that signs it, as the settings' name field saves it
    new app.data.ConfigStore(c).setValue(c.getString(R.string.cancel_text), "Mia");
    menu(list, "Ann").findViewById(R.id.btnEditUser).performClick();
    edit = shadowOf(list).getNextStartedActivity();
    u = Robolectric.buildActivity(CreateUserActivity.class, edit).setup().get();
    // This button, as its id stands, starts a chooser that wraps an ACTION_SEND mail intent.
    u.findViewById(R.id.fcl_erase_email_button).performClick();
    Intent chooser = shadowOf(u).getNextStartedActivity();
    Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    // The text is the template word, first name, last name and signer, with two spaces before the
    // last name and before the signer: "Dear" + " Ann" + "  Lee-Smith" + "  Mia".
    assertEquals("Dear Ann  Lee-Smith  Mia", mail.getStringExtra(Intent.EXTRA_TEXT));

    // delete Bob through the editor's delete button and the confirm dialog
    menu(list, "Bob").findViewById(R.id.btnEditUser).performClick();
    edit = shadowOf(list).getNextStartedActivity();
    u = Robolectric.buildActivity(CreateUserActivity.class, edit).setup().get();
    u.findViewById(R.id.fcl_delete_button).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    // app_btn3 is the dialog's confirming button; the photo delete in job3 uses the same one.
    d.findViewById(R.id.app_btn3).performClick();
    // Lets deferred work on the main looper run before the editor is checked for finishing.
    TestHost.idle();
    assertTrue(u.isFinishing());
    // Returning the delete result to the list is what makes Bob's row disappear from rows(list).
    shadowOf(list).receiveResult(edit, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
    assertEquals(null, person(bob));
    assertEquals(List.of("Ann Lee-Smith  /  555123456"), rows(list));

    // pick mode (AddAppointmentActivity's customer picker): a tap returns the id as "pid"
    CustomersActivity pick = openList(true);
    // Pick mode hides the import-from-phone button.
    assertEquals(View.GONE, pick.findViewById(R.id.ibtnPhoneContact).getVisibility());
    row(pick, "Ann").performClick();
    assertTrue(pick.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
    assertEquals(ann, shadowOf(pick).getResultIntent().getLongExtra("pid", -1));
  }

  /**
   * The phone's contacts provider, which Robolectric lacks: raw contacts and their data rows in
   * SQLite, each raw contact its own contact (no aggregation), with the contacts, data and phones
   * views the app queries.
   */
  public static class PhoneContacts extends ContentProvider {
    SQLiteDatabase db;
    /**
     * Gives every data row a contact_id equal to its raw contact id, plus a display_name taken
     * from data1 of the same raw contact's StructuredName row. For example, Carl's phone row gets
     * display_name "Carl Jung".
     */
    static final String DATA = "SELECT d.*, d.raw_contact_id AS contact_id, (SELECT data1 FROM data n WHERE"
        + " n.raw_contact_id=d.raw_contact_id AND n.mimetype='" + StructuredName.CONTENT_ITEM_TYPE + "') AS display_name FROM data d";

    @Override public boolean onCreate() {
      // In-memory database, created anew for each provider instance, so each test's contacts start
      // empty.
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type, account_name, aggregation_mode)");
      db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype, data1, data2, data4)");
      return true;
    }

    /**
     * Maps the URI path to a SQL view. "/contacts" gives one row per raw contact with its display
     * name, "/raw_contacts" gives the raw contacts with contact_id, and "/data/phones" gives phone
     * rows only. Any other path gives all data rows.
     */
    String view(Uri u) {
      String p = u.getPath();
      if (p.startsWith("/contacts")) return "SELECT _id, (SELECT display_name FROM (" + DATA + ") v WHERE v.contact_id=r._id LIMIT 1)"
          + " AS display_name FROM raw_contacts r";
      if (p.startsWith("/raw_contacts")) return "SELECT *, _id AS contact_id FROM raw_contacts";
      return DATA + (p.startsWith("/data/phones") ? " WHERE mimetype='" + Phone.CONTENT_ITEM_TYPE + "'" : "");
    }

    @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String order) {
      // Wrapping the view as a subquery lets the caller's projection, selection and order name
      // view columns such as contact_id and display_name.
      return db.query("(" + view(u) + ")", proj, sel, args, null, null, order);
    }

    @Override public Uri insert(Uri u, ContentValues v) {
      // Removed because neither table has a contact_id column; contact ids exist only in the
      // views.
      v.remove(RawContacts.CONTACT_ID);
      // Paths under "/raw_contacts" insert into raw_contacts and every other path inserts into
      // data; the returned URI ends with the new row id.
      return ContentUris.withAppendedId(u, db.insert(u.getPath().startsWith("/raw_contacts") ? "raw_contacts" : "data", "_id", v));
    }

    @Override public int update(Uri u, ContentValues v, String sel, String[] args) {
      // Updates always land in the data table, on the rows that the caller's selection picks from
      // the view for that URI.
      return db.update("data", v, "_id IN (SELECT _id FROM (" + view(u) + ") WHERE " + sel + ")", args);
    }

    @Override public int delete(Uri u, String sel, String[] args) {
      String t = u.getPath().startsWith("/raw_contacts") ? "raw_contacts" : "data";
      // Deletes the data rows of the raw contacts the selection matches. For the raw_contacts
      // path, raw contacts left with no data rows are then removed as well, and that count is
      // returned.
      db.execSQL("DELETE FROM data WHERE raw_contact_id IN (SELECT _id FROM (" + view(u) + ") WHERE " + sel + ")", args);
      // For example, deleting Carl's raw contact removes his three data rows first, then his raw
      // contact row, and returns 1; the data path always returns 0.
      return t.equals("raw_contacts") ? db.delete(t, "_id NOT IN (SELECT raw_contact_id FROM data)", null) : 0;
    }

    @Override public String getType(Uri u) {
      return null;
    }
  }

  /** What the phone holds: one raw contact with a name, mobile number and e-mail. */
  static long phoneContact(Context c, String name, String phone, String email) {
    // An empty insert creates the raw contact whose id the three data rows below point to.
    Uri raw = c.getContentResolver().insert(RawContacts.CONTENT_URI, new ContentValues());
    long id = ContentUris.parseId(raw);
    String[][] rows = {{StructuredName.CONTENT_ITEM_TYPE, name}, {Phone.CONTENT_ITEM_TYPE, phone}, {Email.CONTENT_ITEM_TYPE, email}};
    for (String[] r : rows) {
      ContentValues v = new ContentValues();
      v.put(Data.RAW_CONTACT_ID, id);
      v.put(Data.MIMETYPE, r[0]);
      v.put(Data.DATA1, r[1]);
      c.getContentResolver().insert(Data.CONTENT_URI, v);
    }
    // The raw contact id; job2 checks that the imported customer stores this id as its link.
    return id;
  }

  static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
    // Polls up to 200 times with 50 ms sleeps (about 10 seconds), idling the main looper between
    // polls so background loads can post their results.
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      TestHost.idle();
      Thread.sleep(50);
    }
    // A final idle runs even on timeout; the assertions that follow report the failure, not this
    // method.
    TestHost.idle();
  }

  /**
   * Each row's first child is its check box. Row 0 is the select-all box, so two contacts give
   * three boxes.
   */
  static List<View> checkBoxes(Activity a) {
    List<View> r = new ArrayList<>();
    ViewGroup g = a.findViewById(R.id.contactsLayout);
    for (int i = 0; i < g.getChildCount(); i++)
      r.add(((ViewGroup) g.getChildAt(i)).getChildAt(0));
    return r;
  }

  static String label(Activity a, int row) {
    ViewGroup g = a.findViewById(R.id.contactsLayout);
    return ((TextView) ((ViewGroup) g.getChildAt(row)).getChildAt(1)).getText().toString();
  }

  @Test
  public void job2_importPhoneContacts() throws Exception {
    Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
    long carl = phoneContact(c, "Carl Jung", "555111222", "carl@example.com");
    phoneContact(c, "Dora Maar", "555333444", "dora@example.com");

    CustomersActivity list = openList(false);
    list.findViewById(R.id.ibtnPhoneContact).performClick();
    Intent open = shadowOf(list).getNextStartedActivity();
    PhoneContactsListAct a = Robolectric.buildActivity(PhoneContactsListAct.class, open).setup().get();

    // the app asks for the contacts permissions; the user allows them and the screen reopens itself
    assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", StartApp.nextStarted(1_000).getAction());
    org.robolectric.shadows.ShadowActivity.PermissionsRequest req = shadowOf(a).getLastRequestedPermission();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
    // A zero-filled array reports every permission as PERMISSION_GRANTED, whose value is 0.
    a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[req.requestedPermissions.length]);
    // Advances the main looper 400 ms so the screen's delayed relaunch of itself is started before
    // it is awaited.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
    Intent again = StartApp.nextStarted(5_000);
    assertEquals(PhoneContactsListAct.class.getName(), again.getComponent().getClassName());
    a = Robolectric.buildActivity(PhoneContactsListAct.class, again).setup().get();
    // Final copy, because the lambda below cannot capture the reassigned local variable a.
    final Activity shown = a;
    // Three boxes: select-all, Carl and Dora.
    waitFor(() -> checkBoxes(shown).size() == 3);
    assertEquals("Carl Jung", label(a, 1));
    assertEquals("Dora Maar", label(a, 2));

    ((CheckBox) checkBoxes(a).get(1)).setChecked(true);
    a.findViewById(R.id.okButton).performClick();
    waitFor(shown::isFinishing);
    assertTrue(a.isFinishing());

    list = openList(false);
    assertEquals(List.of("Carl Jung  /  555111222"), rows(list));
    try (Cursor k = db().rawQuery("SELECT _id," + c.getString(R.string.ComboType) + " FROM " + c.getString(R.string.TableEntries), null)) {
      assertTrue(k.moveToFirst());
      // The customer's ComboType column holds the phone's raw contact id, which links the customer
      // to the phone contact.
      assertEquals(carl, k.getLong(1));
      assertEquals("Carl|Jung|555111222|carl@example.com|null", person(k.getLong(0)));
    }
    // a linked contact is not offered again
    a = Robolectric.buildActivity(PhoneContactsListAct.class, again).setup().get();
    final Activity second = a;
    waitFor(() -> checkBoxes(second).size() == 2);
    assertEquals("Dora Maar", label(a, 1));
  }

  @Test
  public void job2_selectAllImportsEachPhoneContactOnce() throws Exception {
    Robolectric.buildContentProvider(PhoneContacts.class).create(ContactsContract.AUTHORITY);
    long carl = phoneContact(c, "Carl Jung", "555111222", "carl@example.com");
    phoneContact(c, "Dora Maar", "555333444", "dora@example.com");
    // Carl's address holds a town and no street
    ContentValues town = new ContentValues();
    town.put(Data.RAW_CONTACT_ID, carl);
    town.put(Data.MIMETYPE, StructuredPostal.CONTENT_ITEM_TYPE);
    town.put(Data.DATA1, "Zurich");
    c.getContentResolver().insert(Data.CONTENT_URI, town);
    // the contacts permissions were allowed on an earlier import
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);

    CustomersActivity list = openList(false);
    list.findViewById(R.id.ibtnPhoneContact).performClick();
    PhoneContactsListAct a = Robolectric.buildActivity(PhoneContactsListAct.class, shadowOf(list).getNextStartedActivity()).setup().get();
    waitFor(() -> checkBoxes(a).size() == 3);
    // the select-all box ticks both contacts; OK imports them, and nothing else
    ((CheckBox) checkBoxes(a).get(0)).setChecked(true);
    a.findViewById(R.id.okButton).performClick();
    waitFor(a::isFinishing);
    assertEquals(List.of("Carl Jung  /  555111222", "Dora Maar  /  555333444"), rows(openList(false)));
  }

  /** Opens the editor of a listed customer from the row's menu. */
  static CreateUserActivity editor(Activity list, String name) {
    menu(list, name).findViewById(R.id.btnEditUser).performClick();
    return Robolectric.buildActivity(CreateUserActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
  }

  @Test
  public void job3_photoThumbnailViewDescribeShareDeleteAndNotesSearch() throws Exception {
    PackageManager pm = c.getPackageManager();
    // Reports a camera, so the editor offers photo capture.
    shadowOf(pm).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
    PackageInfo messenger = new PackageInfo();
    messenger.packageName = c.getString(R.string.whatsAppPkgName);
    // An installed package under the messenger's package name makes the photo share target it.
    shadowOf(pm).installPackage(messenger);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

    CustomersActivity list = openList(false);
    long ann = add(list, "Ann", "Lee", "555123456", "", "first visit\nlikes tea\nprefers tea in the morning");
    add(list, "Bob", "Stone", "555987654", "", "");

    // the camera writes its picture where the app asked, then answers RESULT_OK
    CreateUserActivity u = editor(list, "Ann");
    u.findViewById(R.id.ctt_take_photo).performClick();
    Intent camera = shadowOf(u).getNextStartedActivity();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(c.getPackageName() + ".provider", out.getAuthority());
    // the provider's "ext" root is the app's external files folder (res/xml/file_paths.xml)
    java.io.File shot = new java.io.File(c.getExternalFilesDir(null), out.getPath().substring("/ext/".length()));
    try (java.io.OutputStream o = new java.io.FileOutputStream(shot)) {
      // A real 64×48 JPEG, so the app has an image to read for the thumbnail and viewer.
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
    }
    shadowOf(u).receiveResult(camera, Activity.RESULT_OK, null);
    // After RESULT_OK exactly one page row is linked to Ann's entry id.
    try (Cursor k = db().rawQuery("SELECT _id FROM " + c.getString(R.string.TablePages) + " WHERE "
        + c.getString(R.string.ComboEntryId) + "=?", new String[] {"" + ann})) {
      assertEquals(1, k.getCount());
    }
    u.finish();

    // the editor shows the photo's thumbnail; a tap opens the photo
    u = editor(list, "Ann");
    final ViewGroup thumbs = u.findViewById(R.id.fcl_thumbnails_panel);
    // Thumbnails load in the background, so this waits until the one photo shows.
    waitFor(() -> thumbs.getChildCount() == 1);
    assertEquals(1, thumbs.getChildCount());
    thumbs.getChildAt(0).performClick();
    TestHost.idle();
    Intent view = shadowOf(u).getNextStartedActivity();
    assertEquals(PhotoViewAct.class.getName(), view.getComponent().getClassName());
    org.robolectric.android.controller.ActivityController<PhotoViewAct> pc = Robolectric.buildActivity(PhotoViewAct.class, view).setup();
    PhotoViewAct p = pc.get();
    // Lets the viewer finish its delayed loading before its views are checked.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
    assertTrue(p.findViewById(R.id.photo) instanceof ZoomImageView);
    assertTrue(((TextView) p.findViewById(R.id.storedFileDir)).getText().toString().endsWith(".jpg"));

    // describe it
    p.findViewById(R.id.edtDescText).performClick();
    EditDescrTextAct d = Robolectric.buildActivity(EditDescrTextAct.class, shadowOf(p).getNextStartedActivity()).setup().get();
    ((EditText) d.findViewById(R.id.dname)).setText("Before");
    ((EditText) d.findViewById(R.id.detxt)).setText("colour 7B");
    d.findViewById(R.id.save).performClick();
    assertTrue(d.isFinishing());
    // Pausing and resuming makes the viewer read back the description saved by the describe
    // screen.
    pc.pause().resume();
    assertEquals("Before", ((TextView) p.findViewById(R.id.descrText)).getText().toString());
    assertEquals("colour 7B", ((TextView) p.findViewById(R.id.descriptionText)).getText().toString());

    // share it with the messenger
    p.findViewById(R.id.sendFile).performClick();
    // The share goes through a chooser that wraps a SEND intent, pinned to the messenger package
    // and carrying a URI from the app's file provider.
    Intent send = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals(c.getString(R.string.whatsAppPkgName), send.getPackage());
    assertEquals(c.getPackageName() + ".provider", send.getData().getAuthority());

    // delete it: the editor reloads its thumbnails on the viewer's result
    p.findViewById(R.id.delete).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    assertTrue(p.isFinishing());
    // The viewer's result, returned to the editor, makes it reload its thumbnails, which drop to
    // zero.
    shadowOf(u).receiveResult(view, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
    TestHost.idle();
    assertEquals(0, thumbs.getChildCount());

    // search the notes
    u.findViewById(R.id.fcl_erase_search_button2).performClick();
    Intent search = shadowOf(u).getNextStartedActivity();
    // This button, as its id stands, opens the notes search with the full notes in "tx".
    assertEquals("first visit\nlikes tea\nprefers tea in the morning", search.getStringExtra("tx"));
    SearchTextAct st = Robolectric.buildActivity(SearchTextAct.class, search).setup().get();
    ((EditText) st.findViewById(R.id.searchtxtboxid)).setText("tea");
    TestHost.idle();
    // "tea" appears in two of the three note lines, once in each, so the count is 2.
    assertEquals("2", ((TextView) st.findViewById(R.id.numsearchid)).getText().toString());
  }

  @Test
  public void job4_rowMenuCallSmsMailCallLogReservations() throws Exception {
    // the phone: a dialer and the call-log helper app with its service
    PackageManager pm = c.getPackageManager();
    ComponentName dialer = new ComponentName("phone.dialer", "phone.dialer.Dial");
    // A fake dialer that resolves ACTION_DIAL on tel: URIs, so the call button has an activity to
    // start.
    shadowOf(pm).addActivityIfNotPresent(dialer);
    IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
    dial.addCategory(Intent.CATEGORY_DEFAULT);
    dial.addDataScheme("tel");
    shadowOf(pm).addIntentFilterForActivity(dialer, dial);
    // Registers a service under the helper package and class names that the resources give, so the
    // phone appears to have the call-log helper installed.
    shadowOf(pm).addServiceIfNotPresent(new ComponentName(c.getString(R.string.lib_hole_package), c.getString(R.string.helper_service_class)));

    CustomersActivity list = openList(false);
    long ann = add(list, "Ann", "Lee", "555123456", "ann@example.com", "");
    add(list, "Bob", "Stone", "", "", "");

    menu(list, "Ann").findViewById(R.id.btnPhoneCust).performClick();
    Intent i = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_DIAL, i.getAction());
    assertEquals("tel:555123456", i.getDataString());

    // The template at index 2 feeds the SMS body here, as index 0 fed the e-mail greeting in job1.
    RemindersJobTest.template(2, "Hi", R.id.busg, R.id.buse, R.id.busz);
    new app.data.ConfigStore(c).setValue(c.getString(R.string.cancel_text), "Mia");
    menu(list, "Ann").findViewById(R.id.btnMMS).performClick();
    i = shadowOf(list).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, i.getAction());
    assertEquals("smsto:555123456", i.getDataString());
    // Same layout as the e-mail greeting: "Hi" + " Ann" + "  Lee" + "  Mia".
    assertEquals("Hi Ann  Lee  Mia", i.getStringExtra("sms_body"));

    menu(list, "Ann").findViewById(R.id.btnEmail).performClick();
    i = shadowOf(list).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("ann@example.com", i.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

    menu(list, "Ann").findViewById(R.id.btnCallHistoryEntry).performClick();
    i = shadowOf(list).getNextStartedActivity();
    assertEquals(c.getString(R.string.main_hole_class), i.getComponent().getClassName());
    // The helper receives the number in "tn" and the full name in "cn".
    assertEquals("555123456", i.getStringExtra("tn"));
    assertEquals("Ann Lee", i.getStringExtra("cn"));

    menu(list, "Ann").findViewById(R.id.btnSearchRsv).performClick();
    i = shadowOf(list).getNextStartedActivity();
    assertEquals(gmin.app.reservations.hr2.free.srch2.SearchRsv_v2.class.getName(), i.getComponent().getClassName());
    assertEquals(ann, i.getLongExtra("cid", -1));

    // a customer with no number and no e-mail is offered neither call, SMS nor e-mail
    View m = menu(list, "Bob");
    // Bob has no number and no e-mail, so the dial, SMS and e-mail entries are hidden.
    for (int id : new int[] {R.id.resv_dial2, R.id.resv_sms2, R.id.resv_email2})
      assertEquals(View.GONE, m.findViewById(id).getVisibility());
    m.findViewById(R.id.btnPhoneCust).performClick();
    // Tapping the call button for a customer with no number starts nothing.
    assertEquals(null, shadowOf(list).getNextStartedActivity());
  }

  /** Books an appointment in the booking screen (opened as the main screen opens it on an empty slot). */
  long book(Calendar at, String who, String title) {
    // The slot goes in as separate extras; "month" is Calendar.MONTH, which counts from zero.
    Intent i = new Intent(c, AddAppointmentActivity.class).putExtra("year", at.get(Calendar.YEAR))
        .putExtra("month", at.get(Calendar.MONTH)).putExtra("day", at.get(Calendar.DAY_OF_MONTH))
        .putExtra("hour", at.get(Calendar.HOUR_OF_DAY)).putExtra("minute", at.get(Calendar.MINUTE));
    AddAppointmentActivity ed = Robolectric.buildActivity(AddAppointmentActivity.class, i).setup().get();
    ed.findViewById(R.id.ibCustomerAdd).performClick();
    org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(ed).getNextStartedActivityForResult();
    // The booking screen's picker starts the list in pick mode; tapping the row returns the id,
    // which receiveResult hands back to the booking screen.
    CustomersActivity list = Robolectric.buildActivity(CustomersActivity.class, pick.intent).setup().get();
    row(list, who).performClick();
    shadowOf(ed).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
    TestHost.idle();
    ((EditText) ed.findViewById(R.id.appt_title)).setText(title);
    ed.findViewById(R.id.ibSave).performClick();
    // Runs the save's short delayed work so the booking screen finishes.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
    assertTrue(ed.isFinishing());
    // Takes the highest appointment id as the new booking's id, which holds as long as ids grow
    // with each insert.
    try (Cursor k = db().rawQuery("SELECT MAX(_id) FROM " + c.getString(R.string.db_table), null)) {
      k.moveToFirst();
      return k.getLong(0);
    }
  }

  @Test
  public void job5_customerTimeline() throws Exception {
    CustomersActivity list = openList(false);
    long ann = add(list, "Ann", "Lee", "555123456", "", "");
    add(list, "Bob", "Stone", "555987654", "", "");
    // d1 is tomorrow at 9:00 and d2 the day after at the same time.
    Calendar d1 = Calendar.getInstance();
    d1.add(Calendar.DAY_OF_MONTH, 1);
    d1.set(Calendar.HOUR_OF_DAY, 9);
    d1.set(Calendar.MINUTE, 0);
    Calendar d2 = (Calendar) d1.clone();
    d2.add(Calendar.DAY_OF_MONTH, 1);
    // Cut is booked first, so its id is lower than Dye's. The timeline still lists Dye first,
    // which shows that it sorts by time, not by id.
    long cut = book(d2, "Ann", "Cut");
    book(d1, "Ann", "Dye");
    book(d1, "Bob", "Shave");

    // history of the later appointment, as closing its task in the to-do list (another job's screen) writes it
    ContentValues h = new ContentValues();
    h.put(c.getString(R.string.column_hi_ApD), cut);
    // Closed one hour (3,600,000 ms) after Cut's start, so the history entry sorts after the
    // appointment itself.
    h.put(c.getString(R.string.column_hi_DateMod), d2.getTimeInMillis() + 3_600_000L);
    h.put(c.getString(R.string.column_hi_Subject), "Cut");
    h.put(c.getString(R.string.Hist_ColWhyClosed), "done, paid");
    new BackupDatabaseHelper(c).getWritableDatabase().insertOrThrow(c.getString(R.string.page_table_name), null, h);

    menu(list, "Ann").findViewById(R.id.btnCustomerHistory).performClick();
    // The list starts the timeline for a result, with the customer's id in "pi".
    org.robolectric.shadows.ShadowActivity.IntentForResult r = shadowOf(list).getNextStartedActivityForResult();
    assertEquals(19492, r.requestCode);
    assertEquals(ann, r.intent.getLongExtra("pi", -1));
    Activity t = Robolectric.buildActivity(gmin.app.reservations.hr2.free.timeline.ActTimeLine.class, r.intent).setup().get();
    assertEquals("Ann Lee", ((TextView) t.findViewById(R.id.timeline_person)).getText().toString());
    List<String> shown = new ArrayList<>();
    ViewGroup g = t.findViewById(R.id.timeline_rows);
    for (int i = 0; i < g.getChildCount(); i++) shown.add(((TextView) g.getChildAt(i)).getText().toString());
    // Three rows: Dye, Cut, and Cut's history entry with its closing text. Bob's Shave is not
    // shown.
    assertEquals(3, shown.size());
    assertTrue(shown.get(0), shown.get(0).endsWith("\nDye"));
    assertTrue(shown.get(1), shown.get(1).endsWith("\nCut"));
    assertTrue(shown.get(2), shown.get(2).endsWith("\nCut\ndone, paid"));
  }

  /** Rule: a customer needs a first or last name of two or more characters; otherwise the save is ignored. */
  @Test
  public void emptyNameIsNotSaved() throws Exception {
    CustomersActivity list = openList(false);
    list.findViewById(R.id.btnAddItem).performClick();
    CreateUserActivity u = Robolectric.buildActivity(CreateUserActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    ((EditText) u.findViewById(R.id.ctt_first_name)).setText(" A ");
    ((EditText) u.findViewById(R.id.ctt_callsign)).setText("555123456");
    // " A " is stored trimmed as "A", one character, so with no last name the save is ignored and
    // the editor stays open.
    u.findViewById(R.id.ctt_confirm_button).performClick();
    assertTrue(!u.isFinishing());
    try (Cursor k = db().rawQuery("SELECT COUNT(*) FROM " + c.getString(R.string.TableEntries), null)) {
      k.moveToFirst();
      assertEquals(0, k.getInt(0));
    }
    ((EditText) u.findViewById(R.id.ctt_last_name)).setText("Li");
    u.findViewById(R.id.ctt_confirm_button).performClick();
    assertTrue(u.isFinishing());
    // The empty e-mail and notes are stored as empty strings, not NULL, so the joined record ends
    // in "||".
    assertEquals("A|Li|555123456||", person(shadowOf(u).getResultIntent().getLongExtra("user_db_id", -1)));
  }
}
