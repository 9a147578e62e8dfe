/*
 * Tests the mass-message screen, the home-screen widget, the push-message service and the
 * web-calendar sync under Robolectric, one scenario per test. The static helpers set up state
 * through the app's own code paths: DAO inserts for people and appointments, and real clicks for
 * opening the screen, ticking rows and answering the date picker. Each test then checks the result
 * through Robolectric shadows: the next started activity or service, posted notifications, the
 * latest popup window, and the connectivity manager's network callbacks. The tests share no fields
 * and read the application from RuntimeEnvironment each time.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import app.data.SyncPrefs;
import gmin.app.reservations.hr2.free.fcm.MyFcmService;
import gmin.app.reservations.hr2.free.wdg.MyAppWidgetProvider;
import gmin.app.reservations.hr2.free.wdg.WidgetService;
import gmin.app.reservations.hr2.free.webcal.ActWebCal;
import gmin.app.reservations.hr2.free.webcal.SrvcWebCal;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import app.data.AlarmDefaults;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.PendingRecord;
import app.data.RecordLoader;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs: mass SMS, home-screen widget, push messages, web calendar. */
@RunWith(RobolectricTestRunner.class)
public class MassSmsWidgetPushWebcalJobTest {

  /**
   * Robolectric gives each test a new application, so each call reads it again instead of keeping
   * it in a field.
   */
  static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /** The main menu's "mass message" entry: an explicit ACTION_PICK intent. */
  static MassMessageActivity2 openMassMessage() {
    Intent i = new Intent(app(), MassMessageActivity2.class).setAction(Intent.ACTION_PICK);
    // setup() runs create, start and resume. The activity is returned only after TestHost.idle, so
    // callers look at the screen after that step.
    MassMessageActivity2 m = Robolectric.buildActivity(MassMessageActivity2.class, i).setup().get();
    TestHost.idle();
    return m;
  }

  /** Ticks the row of the given group (servant) id in the screen's checkbox column. */
  static void tick(Activity m, long groupId) {
    ViewGroup table = m.findViewById(R.id.table);
    for (int r = 0; r < table.getChildCount(); r++) {
      // Each table row is expected to be a ViewGroup whose first child is a ReservationCheckBox. A
      // row of any other shape throws ClassCastException rather than being skipped.
      ReservationCheckBox cb = (ReservationCheckBox) ((ViewGroup) table.getChildAt(r)).getChildAt(0);
      // Only the first row whose id matches is ticked. The method returns right after it.
      if (cb.getReservationId() == groupId) { cb.setChecked(true); return; }
    }
    // If no row matches, the test fails with the missing id in the message, instead of going on
    // with nothing ticked.
    throw new AssertionError("no row for group " + groupId);
  }

  static String selected(Activity m) {
    // Reads the recipient count as the screen shows it, so callers compare strings such as "2".
    return ((TextView) m.findViewById(R.id.tv_selected_recipients)).getText().toString();
  }

  /** Answers the date button's picker with DatePickerAct's own "today" button. */
  static void pickToday(Activity m, int button) {
    m.findViewById(button).performClick();
    // The date button starts DatePickerAct. Its intent is taken from the shadow queue and used to
    // build the picker.
    Intent pick = shadowOf(m).getNextStartedActivity();
    DatePickerAct d = Robolectric.buildActivity(DatePickerAct.class, pick).setup().get();
    d.findViewById(R.id.gototoday).performClick();
    // The picker's result code and intent exist only after its today button was clicked. Passing
    // back the same intent lets the host match the result to its request.
    shadowOf(m).receiveResult(pick, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
    TestHost.idle();
  }

  static long person(Activity host, long group, String first, String phone) {
    ContentValues p = new ContentValues();
    // Column names come from string resources. The group id goes in ComboDate and the phone in
    // ComboAKALName. For example, the person added with phone "12" belongs to group a but is not
    // counted among the 2 selected recipients.
    p.put(host.getString(R.string.ComboDate), group);
    p.put(host.getString(R.string.ComboAKAOrg), first);
    p.put(host.getString(R.string.ComboAKAFName), "Lee");
    p.put(host.getString(R.string.ComboAKALName), phone);
    // Returns the new row id, which the tests use as a customer id in an appointment's client
    // list.
    return EventQuery.insertRow(p, host, new BackupDatabaseHelper(host));
  }

  /** Stores an appointment 10:00-11:00 as the editor saves one (state 1 = active, 2 = waiting in the cache). */
  static void appointment(Activity host, Calendar day, long servant, String clients, int state) {
    ContentValues a = new ContentValues();
    // The state is stored in the isbusy column. The dated-list test shows a state-2 row being left
    // out.
    a.put(host.getString(R.string.isbusy), state);
    a.put(host.getString(R.string.appointment_notes), "");
    a.put(host.getString(R.string.db_date_year), day.get(Calendar.YEAR));
    a.put(host.getString(R.string.db_date_month), day.get(Calendar.MONTH));
    a.put(host.getString(R.string.db_date_day), day.get(Calendar.DAY_OF_MONTH));
    a.put(host.getString(R.string.db_time_hour), 10);
    a.put(host.getString(R.string.db_time_minute), 0);
    a.put(host.getString(R.string.appointment_eh), 11);
    a.put(host.getString(R.string.appointment_em), 0);
    a.put(host.getString(R.string.appointment_servant), servant);
    // clients is a comma-separated list of customer ids, such as ann + "," + bob.
    a.put(host.getString(R.string.appointment_clients), clients);
    RecordLoader.insertValues(a, host, new BackupDatabaseHelper(host));
  }

  @Test
  public void massSmsGoesToTickedGroupAndToItsCustomersInTheDateRange() throws Exception {
    TestHost.firstStart();
    MassMessageActivity2 host = openMassMessage();
    ArrayList<PendingRecord> groups = AlarmDefaults.loadSummaryRows(app(), new BackupDatabaseHelper(app()));
    // The first two summary rows from the first start serve as groups a and b, so at least two
    // must exist.
    long a = groups.get(0).getRowId(), b = groups.get(1).getRowId();
    // Customers and appointments belong to the customers' and booking jobs: their own DAO inserts store them.
    long ann = person(host, a, "Ann", "5551001");
    long bob = person(host, a, "Bob", "5551002");
    person(host, b, "Cid", "5551003");
    person(host, a, "Dan", "12");
    Calendar today = Calendar.getInstance(), later = Calendar.getInstance();
    // Forty days ahead falls outside a today-to-today range. So only the customer booked today
    // qualifies in the dated list.
    later.add(Calendar.DAY_OF_MONTH, 40);
    appointment(host, today, a, "" + bob, 1);
    appointment(host, later, a, ann + "," + bob, 1);

    // All customers of the ticked group with a usable number: one group SMS to both.
    MassMessageActivity2 m = openMassMessage();
    tick(m, a);
    assertEquals("2", selected(m));
    ((EditText) m.findViewById(R.id.sms_msg)).setText("Closed on Monday");
    m.findViewById(R.id.bt_send_message).performClick();
    Intent sms = shadowOf(m).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    // Both usable numbers are joined with a comma, in the order the rows were inserted here.
    assertEquals("smsto:5551001,5551002", sms.getData().toString());
    assertEquals("Closed on Monday", sms.getStringExtra("sms_body"));

    // The list-type menu's second list: the group's customers with appointments in the picked range.
    m.findViewById(R.id.msg_list_type).performClick();
    // The latest popup is the list-type menu just opened. Its btnDel entry is used here; the next
    // test uses btnTxt.
    shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnDel).performClick();
    TestHost.idle();
    // From and until are both set to today, so the range covers a single day.
    pickToday(m, R.id.from_button);
    pickToday(m, R.id.until_button);
    tick(m, a);
    // "1": bob is booked today, while ann's only appointment is forty days away.
    assertEquals("1", selected(m));
    m.findViewById(R.id.bt_send_message).performClick();
    assertEquals("smsto:5551002", shadowOf(m).getNextStartedActivity().getData().toString());

    // SelPersonsAct (nothing in the tree starts it): ticked ids in "idss", phones ("ct" 1) back in "iss".
    Intent pick = new Intent(app(), SelPersonsAct.class).putExtra("idss", "" + bob).putExtra("ct", 1).putExtra("svi", 7);
    SelPersonsAct s = Robolectric.buildActivity(SelPersonsAct.class, pick).setup().get();
    ((EditText) s.findViewById(R.id.filtertext)).setText("ann");
    ViewGroup list = s.findViewById(R.id.listcontainer);
    // Two rows are listed after the filter is typed. The second row is the one ticked.
    assertEquals(2, list.getChildCount());
    ((CheckBox) ((ViewGroup) list.getChildAt(1)).getChildAt(0)).setChecked(true);
    s.findViewById(R.id.apply).performClick();
    // The pre-ticked customer's phone comes first, then the newly ticked one: 5551002,5551001.
    assertEquals("5551002,5551001", shadowOf(s).getResultIntent().getStringExtra("iss"));
    assertEquals(7, shadowOf(s).getResultIntent().getIntExtra("svi", -1));
  }

  @Test
  public void datedListOffersActiveAppointmentsInRangeAndNothingTickedSendsNothing() throws Exception {
    TestHost.firstStart();
    MassMessageActivity2 host = openMassMessage();
    // A single group is enough here. The cast is needed because loadSummaryRows is used without
    // the typed list.
    long a = ((PendingRecord) AlarmDefaults.loadSummaryRows(app(), new BackupDatabaseHelper(app())).get(0)).getRowId();
    long ann = person(host, a, "Ann", "5551001");
    long bob = person(host, a, "Bob", "5551002");
    Calendar today = Calendar.getInstance(), later = Calendar.getInstance();
    later.add(Calendar.DAY_OF_MONTH, 3);
    appointment(host, today, a, "" + bob, 1);
    // Same day and group as the row above, but in state 2.
    appointment(host, today, a, "" + ann, 2);
    // Three days ahead, outside the today-to-today range picked below.
    appointment(host, later, a, "" + ann, 1);

    MassMessageActivity2 m = openMassMessage();
    m.findViewById(R.id.bt_send_message).performClick();
    // With no row ticked, the send button starts no activity at all.
    assertNull("nobody ticked: nothing is sent", shadowOf(m).getNextStartedActivity());
    m.findViewById(R.id.msg_list_type).performClick();
    // btnTxt selects the dated appointment list, as opposed to the btnDel list of the previous
    // test.
    shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.btnTxt).performClick();
    TestHost.idle();
    pickToday(m, R.id.from_button);
    pickToday(m, R.id.until_button);
    // Only today's active appointment: the waiting one and the later one are left out.
    ViewGroup table = m.findViewById(R.id.table);
    assertEquals(1, table.getChildCount());
    ((CheckBox) ((ViewGroup) table.getChildAt(0)).getChildAt(0)).setChecked(true);
    assertEquals("1", selected(m));
    ((EditText) m.findViewById(R.id.sms_msg)).setText("See you today");
    m.findViewById(R.id.bt_send_message).performClick();
    assertEquals("smsto:5551002", shadowOf(m).getNextStartedActivity().getData().toString());
  }

  /**
   * Applies the first factory row's RemoteViews to a FrameLayout parent, as a widget host would.
   * It then reads the pixel height of the bitmap shown in gradlistview, which the widget test
   * below compares before and after appointments are added.
   */
  static int bitmapHeight(RemoteViewsService.RemoteViewsFactory f) {
    View row = f.getViewAt(0).apply(app(), new FrameLayout(app()));
    return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.gradlistview)).getDrawable()).getBitmap().getHeight();
  }

  @Test
  public void widgetDrawsTheDaysAppointments() throws Exception {
    TestHost.firstStart();
    // The home screen places the widget: the provider's onUpdate binds its list to WidgetService.
    ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
    home.setAlwaysRecreateViewsDuringUpdate(true); // the views go into a widget host, as on a home screen
    int id = home.createWidget(MyAppWidgetProvider.class, R.layout.wdg_timeline);
    ListView list = home.getViewFor(id).findViewById(R.id.wdg_list);
    // The ListView keeps its remote adapter in a private field. ReflectionHelpers reads
    // mRemoteAdapter and calls getRemoteViewsServiceIntent on it, which ties this line to
    // framework internals.
    Intent bound = ReflectionHelpers.callInstanceMethod(
        ReflectionHelpers.getField(list, "mRemoteAdapter"), "getRemoteViewsServiceIntent");
    // The bound intent carries the widget id, so the service can tell which widget it serves.
    assertEquals(id, bound.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    WidgetService service = Robolectric.buildService(WidgetService.class, bound).create().get();
    RemoteViewsService.RemoteViewsFactory f = service.onGetViewFactory(bound);
    // onCreate is called before getCount, as a host would call it.
    f.onCreate();
    // Even with no appointments the list has one row, whose bitmap height is kept as the baseline.
    assertEquals(1, f.getCount());
    int empty = bitmapHeight(f);

    // Appointments belong to the booking job: RecordLoader's own insert stores them.
    MassMessageActivity2 host = openMassMessage();
    long servant = ((PendingRecord) AlarmDefaults.loadSummaryRows(app(), new BackupDatabaseHelper(app())).get(0)).getRowId();
    Calendar today = Calendar.getInstance(), tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
    appointment(host, today, servant, "-1", 1);
    appointment(host, tomorrow, servant, "-1", 1);
    // Without onDataSetChanged the factory keeps the data loaded in onCreate, and the new
    // appointments would not appear.
    f.onDataSetChanged();
    // Today's 10:00-11:00 at the 15-minute slot setting: 4 rows plus half a row.
    int row = app().getResources().getDimensionPixelSize(R.dimen.widget_table_row_height);
    // row / 2 truncates. For example, a 41 px row gives 164 + 20 = 184.
    assertEquals(4 * row + row / 2, bitmapHeight(f));
    // Guards against the new height matching the empty day's by chance.
    assertTrue(empty != bitmapHeight(f));
  }

  static Intent push(String title, String body) {
    // Shapes the intent as a Firebase notification message. Title and body go in the gcm.n.title
    // and gcm.n.body extras, and their angle-bracket tags are read by MyFcmService.
    return new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("gcm.n.e", "1")
        .putExtra("gcm.n.title", title).putExtra("gcm.n.body", body);
  }

  @Test
  public void pushMessagePostsItsNotificationWhenItsFlagsAllow() throws Exception {
    // Uses StartApp.install rather than TestHost.firstStart for the app's starting state.
    StartApp.install();
    ShadowNotificationManager nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    // WC: only for users of the paid web calendar, which the billing stand-in leaves locked.
    Robolectric.buildService(MyFcmService.class).create()
        .withIntent(push("<TH:NTO:WC><DF:Calendar news>", "<DF:Sync is faster>")).startCommand(0, 1);
    assertEquals(0, nm.size());
    // No NTO flag: nothing is shown.
    Robolectric.buildService(MyFcmService.class).create()
        .withIntent(push("<DF:Holiday hours>", "<DF:Closed on Monday>")).startCommand(0, 2);
    assertEquals(0, nm.size());
    Robolectric.buildService(MyFcmService.class).create()
        .withIntent(push("<TH:NTO><XX:Ferien><DF:Holiday hours>", "<DF:Closed on Monday>")).startCommand(0, 3);
    assertEquals(1, nm.size());
    // Looked up by id 3, the same number as the startId this command was given.
    Notification n = nm.getNotification(3);
    // Only the DF text becomes the title: "Holiday hours", with the TH and XX tags left out.
    assertEquals("Holiday hours", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("Closed on Monday", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
  }

  @Test
  public void webCalendarSyncStopsAtTheLicenceCheck() throws Exception {
    TestHost.firstStart();
    ShadowNotificationManager nm = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    // The app's preferences file is named after its package. The synced timestamp is read from it
    // below.
    SharedPreferences prefs = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    // Settings' sync button opens the account screen.
    AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class, new Intent(app(), AppConfigActivity.class)).setup().get();
    cfg.findViewById(R.id.sync_button).performClick();
    ShadowActivity.IntentForResult started = shadowOf(cfg).getNextStartedActivityForResult();
    // The request code is checked as is, so the account screen's result is tied to this request.
    assertEquals(31045, started.requestCode);
    ActWebCal wc = Robolectric.buildActivity(ActWebCal.class, started.intent).setup().get();
    ((EditText) wc.findViewById(R.id.wc_address)).setText("https://cal.example.test/dav");
    ((EditText) wc.findViewById(R.id.wc_user)).setText("ann");
    ((EditText) wc.findViewById(R.id.wc_password)).setText("secret");
    wc.findViewById(R.id.wc_sync).performClick();
    // The credentials are stored even though the sync is refused afterwards.
    assertTrue(SrvcWebCal.hasCredentials(app()));
    // Unpaid: the user is told it is a paid feature and nothing is marked synced.
    assertEquals(app().getString(R.string.pro_version_feature),
        nm.getNotification(1003).extras.getString(Notification.EXTRA_TITLE));
    // The -1 default proves the timestamp key was never written.
    assertEquals(-1L, prefs.getLong(app().getString(R.string.app_wcdtimeb), -1L));

    // An edit stamps the schedule; the connectivity broadcast tries its sync and is refused the same way.
    new SyncPrefs().saveWebCalStamp(app(), System.currentTimeMillis(), 2);
    // Clearing the earlier notification means the check below proves the broadcast posted it
    // again.
    app().getSystemService(NotificationManager.class).cancelAll();
    app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    TestHost.idle();
    assertTrue(nm.getNotification(1003) != null);
    // The refused sync leaves the schedule stamp from saveWebCalStamp still counted as newer.
    assertTrue(SyncPrefs.isGdgNewer(app()));
    // After a boot the monitor is started only for a paid web calendar: locked, it stays off.
    shadowOf(app()).clearStartedServices();
    SyncPrefs.startMonitorIfNeeded(app());
    assertNull(shadowOf(app()).getNextStartedService());

    // The monitor service waits for a network, tries the sync, and its dismiss action stops it.
    app().getSystemService(NotificationManager.class).cancelAll();
    ServiceController<ConnMonitorSrvc> mon = Robolectric.buildService(ConnMonitorSrvc.class,
        new Intent(app(), ConnMonitorSrvc.class).setAction("ConnMonitorSrvc:start")).create().startCommand(0, 1);
    // The waiting notification is kept here, because its dismiss action is sent at the end.
    Notification wait = nm.getNotification(1);
    ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
    // Polls up to 100 times 20 ms, about 2 s, for the service to register a network callback.
    // Registration is not assumed to be immediate.
    for (int k = 0; k < 100 && shadowOf(cm).getNetworkCallbacks().isEmpty(); k++) Thread.sleep(20);
    // Simulates a network by calling onAvailable directly on each registered callback.
    for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onAvailable(cm.getActiveNetwork());
    assertTrue(nm.getNotification(1003) != null);
    // After trying the sync, the service has unregistered every callback.
    assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    // The notification's first action is its dismiss action. After idling, the service shows up as
    // stopped.
    wait.actions[0].actionIntent.send();
    TestHost.idle();
    assertEquals(ConnMonitorSrvc.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
  }
}
