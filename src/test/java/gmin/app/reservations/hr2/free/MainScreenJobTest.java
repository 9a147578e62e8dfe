package gmin.app.reservations.hr2.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import app.data.BackupDatabaseHelper;
import app.data.DayCellView;
import gmin.app.reservations.hr2.free.shape.DayLinearLayout;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: the main screen (browse, book and edit, rearrange, whole-day actions, contact). */
@RunWith(RobolectricTestRunner.class)
public class MainScreenJobTest {

  CsAppMl21Activity main;
  ActivityController<CsAppMl21Activity> mainCtl;

  CsAppMl21Activity openMain() throws Exception {
    mainCtl = Robolectric.buildActivity(CsAppMl21Activity.class, TestHost.firstStart()).setup();
    main = mainCtl.get();
    until(() -> days().size() == 7);
    return main;
  }

  /** Runs the main looper and the app's grid builds (AsyncTasks) until none is left and done holds (10 s at most). */
  static void until(BooleanSupplier done) throws InterruptedException {
    ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
    for (int i = 0; i < 400; i++) {
      TestHost.idle();
      if (pool.getActiveCount() == 0 && pool.getQueue().isEmpty()) {
        TestHost.idle();
        if (done.getAsBoolean()) return;
      }
      Thread.sleep(25);
    }
    fail("timed out");
  }

  static void views(View v, Class<?> type, List<View> out) {
    if (type.isInstance(v)) out.add(v);
    if (v instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), type, out);
  }

  List<View> days() {
    List<View> l = new ArrayList<>();
    views(main.findViewById(R.id.linearLayoutLeft), ui.WeekDayButton.class, l);
    return l;
  }

  /** The appointment button of a record in the grid, or null. */
  ServantSlotButton slot(long id) {
    List<View> l = new ArrayList<>();
    views(main.findViewById(R.id.linearLayoutRight), ServantSlotButton.class, l);
    for (View v : l) if (((ServantSlotButton) v).getRecordId() == id) return (ServantSlotButton) v;
    return null;
  }

  /** The date of the day column that holds a view. */
  static String dayOf(View v) {
    while (!(v instanceof DayLinearLayout)) v = (View) v.getParent();
    DayLinearLayout d = (DayLinearLayout) v;
    return d.dayNumber + "-" + d.columnNumber + "-" + d.slotNumber;
  }

  static String ymd(Calendar c) {
    return c.get(Calendar.YEAR) + "-" + c.get(Calendar.MONTH) + "-" + c.get(Calendar.DAY_OF_MONTH);
  }

  static View popup() {
    PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    assertTrue(p.isShowing());
    return p.getContentView();
  }

  /** Clicks the confirm button of the latest confirm dialog. */
  static void confirm() {
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
  }

  /** Runs the activity the app started for a result and hands its result back as Android would. */
  static <T extends Activity> T started(Activity from, Class<T> type) {
    IntentForResult r = shadowOf(from).peekNextStartedActivityForResult();
    assertNotNull(r);
    assertEquals(type.getName(), r.intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, r.intent).setup().get();
  }

  static void handBack(Activity from, Activity to) {
    IntentForResult r = shadowOf(from).getNextStartedActivityForResult();
    shadowOf(from).receiveResult(r.intent, shadowOf(to).getResultCode(), shadowOf(to).getResultIntent());
    TestHost.idle();
  }

  /** Picks a date in the app's DatePickerAct that the activity started, and hands the result back. */
  static void pickDate(Activity from, Calendar c) {
    DatePickerAct p = started(from, DatePickerAct.class);
    Calendar shown = Calendar.getInstance();
    shown.set(p.getIntent().getIntExtra("y", 0), p.getIntent().getIntExtra("m", 0), 1);
    while (shown.get(Calendar.YEAR) * 12 + shown.get(Calendar.MONTH) < c.get(Calendar.YEAR) * 12 + c.get(Calendar.MONTH)) {
      p.findViewById(R.id.fwdbtn).performClick();
      shown.add(Calendar.MONTH, 1);
    }
    List<View> cells = new ArrayList<>();
    views(p.findViewById(R.id.calendar_grid), DayCellView.class, cells);
    for (View v : cells) {
      DayCellView d = (DayCellView) v;
      if (!p.isFinishing() && ymd(c).equals(d.year + "-" + d.month + "-" + d.day)) d.performClick();
    }
    assertTrue(p.isFinishing());
    handBack(from, p);
  }

  /** Picks a time in the app's TimePickerDlgAct that the activity started, and hands the result back. */
  static void pickTime(Activity from, int h, int m) {
    TimePickerDlgAct p = started(from, TimePickerDlgAct.class);
    for (int list : new int[] {R.id.hour_scroll_list, R.id.minute_scroll_list}) {
      ViewGroup g = p.findViewById(list);
      for (int i = 0; i < g.getChildCount(); i++) {
        TimePickerDlgAct.TimeSlotButton b = (TimePickerDlgAct.TimeSlotButton) g.getChildAt(i);
        if (b.getValue() == (list == R.id.hour_scroll_list ? h : m)) b.performClick();
      }
    }
    p.findViewById(R.id.ok_btn).performClick();
    handBack(from, p);
  }

  /** Adds a customer from the editor: its add button opens the customer list to pick from. */
  static long addCustomer(AddAppointmentActivity ed, String first, String last, String phone) {
    return addCustomer(ed, first, last, phone, "");
  }

  static long addCustomer(AddAppointmentActivity ed, String first, String last, String phone, String email) {
    ed.findViewById(R.id.ibCustomerAdd).performClick();
    CustomersActivity list = started(ed, CustomersActivity.class);
    list.findViewById(R.id.btnAddItem).performClick();
    CreateUserActivity u = started(list, CreateUserActivity.class);
    ((EditText) u.findViewById(R.id.ctt_first_name)).setText(first);
    ((EditText) u.findViewById(R.id.ctt_last_name)).setText(last);
    ((EditText) u.findViewById(R.id.ctt_callsign)).setText(phone);
    ((EditText) u.findViewById(R.id.ctt_email)).setText(email);
    u.findViewById(R.id.ctt_confirm_button).performClick();
    handBack(list, u);
    ViewGroup rows = list.findViewById(R.id.advancedContainer);
    for (int i = 0; i < rows.getChildCount(); i++) {
      View row = rows.getChildAt(i);
      if (((TextView) ((ViewGroup) row).getChildAt(1)).getText().toString().startsWith(first)) row.performClick();
    }
    long pid = shadowOf(list).getResultIntent().getLongExtra("pid", -1);
    handBack(ed, list);
    return pid;
  }

  /** Chooses a servant from the editor's servant popup. */
  static void chooseServant(AddAppointmentActivity ed, int index) {
    ed.findViewById(R.id.buServant).performClick();
    ((ViewGroup) popup().findViewById(R.id.popupWindow)).getChildAt(index).performClick();
    TestHost.idle();
  }

  ContentValues row(long id) {
    try (Cursor c = new BackupDatabaseHelper(main).getReadableDatabase()
        .rawQuery("SELECT * FROM " + main.getString(R.string.db_table) + " WHERE _id = ?", new String[] {"" + id})) {
      if (!c.moveToFirst()) return null;
      ContentValues v = new ContentValues();
      DatabaseUtils.cursorRowToContentValues(c, v);
      return v;
    }
  }

  long lastId() {
    try (Cursor c = new BackupDatabaseHelper(main).getReadableDatabase()
        .rawQuery("SELECT MAX(_id) FROM " + main.getString(R.string.db_table), null)) {
      c.moveToFirst();
      return c.getLong(0);
    }
  }

  /** Hands a finished screen's result to the main screen, which the user sees again (stop, result, resume). */
  void backToMain(Activity to) {
    mainCtl.pause().stop();
    handBack(main, to);
    mainCtl.restart().resume();
  }

  /** Saves the editor through its save button and returns to the main screen. */
  void save(AddAppointmentActivity ed) {
    ed.findViewById(R.id.ibSave).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertTrue(ed.isFinishing());
    backToMain(ed);
  }


  /** The hour cell showing a time, e.g. "11:00". */
  ui.HourButton hour(String text) {
    ViewGroup g = main.findViewById(R.id.hour_container_outter);
    for (int i = 0; i < g.getChildCount(); i++)
      if (((TextView) g.getChildAt(i)).getText().toString().equals(text)) return (ui.HourButton) g.getChildAt(i);
    throw new AssertionError(text);
  }

  /** Books from an hour cell's long-press popup ("create") with one new customer and a servant; returns the id. */
  long bookAt(String time, int servant, String first, String last, String phone) {
    return bookAt(time, servant, first, last, phone, "");
  }

  long bookAt(String time, int servant, String first, String last, String phone, String email) {
    hour(time).performLongClick();
    popup().findViewById(R.id.cell_main_menu_btn_create).performClick();
    AddAppointmentActivity ed = started(main, AddAppointmentActivity.class);
    addCustomer(ed, first, last, phone, email);
    chooseServant(ed, servant);
    save(ed);
    return lastId();
  }

  String first() {
    List<String> h = headers();
    return h.isEmpty() ? "" : h.get(0);
  }

  List<String> headers() {
    List<String> l = new ArrayList<>();
    for (View v : days()) l.add(((ui.WeekDayButton) v).year + "-" + ((ui.WeekDayButton) v).month + "-" + ((ui.WeekDayButton) v).day);
    return l;
  }

  /** Job 1: grid per day and servant, next/previous, span 7-14-31, date jump, details panel with the timer. */
  @Test
  public void job1_browseTheSchedule() throws Exception {
    openMain();
    Calendar today = Calendar.getInstance();
    assertEquals(ymd(today), first());
    long a = bookAt("11:00", 1, "Ann", "Lee", "555111");
    long b = bookAt("11:00", 3, "Bob", "Ray", "555222");
    long c = bookAt("13:00", 1, "Cid", "Roe", "555333");
    until(() -> slot(a) != null && slot(b) != null && slot(c) != null);
    assertEquals(ymd(today), dayOf(slot(a)));
    assertEquals(ymd(today), dayOf(slot(b)));
    // same hour, two servants: side by side in two sub-columns; 13:00 lower down in the first
    assertFalse(slot(a).getServantId() == slot(b).getServantId());
    assertFalse(slot(a).getParent() == slot(b).getParent());
    assertEquals(lp(slot(a)).topMargin, lp(slot(b)).topMargin);
    assertTrue(lp(slot(c)).topMargin > lp(slot(a)).topMargin);
    assertTrue(slot(a).getParent() == slot(c).getParent());
    // the rows use the configured slot length: an appointment's top lies on its hour's line in the hour column
    ui.HourButton h11 = hour("11:00");
    assertEquals(h11.getTop() + h11.getHeight() / 2, lp(slot(a)).topMargin - main.getResources().getDimensionPixelSize(R.dimen.daylineheight));

    // start the service timer from the editor, then the details panel shows it running
    slot(a).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_edit_btn).performClick();
    AddAppointmentActivity ed = started(main, AddAppointmentActivity.class);
    ed.findViewById(R.id.llTimer).performClick();
    popup().findViewById(R.id.playPauseButton).performClick();
    ed.findViewById(R.id.buSave).performClick();
    backToMain(ed);
    until(() -> slot(a) != null);
    slot(a).performClick();
    TestHost.idle();
    assertEquals(View.VISIBLE, main.findViewById(R.id.full_appointment_details_layout).getVisibility());
    assertEquals("Ann Lee / 555111", ((TextView) main.findViewById(R.id.full_appointment_clients)).getText().toString());
    assertFalse(((TextView) main.findViewById(R.id.full_appointment_selected_hour_duration)).getText().toString().isEmpty());
    TextView timer = main.findViewById(R.id.full_appointment_selected_hour_timer_tw);
    assertEquals(View.VISIBLE, timer.getVisibility());
    assertTrue(timer.getText().toString(), timer.getText().toString().matches("\\s*0 : \\d\\d"));
    // the panel closes by its tap, and by Back
    main.findViewById(R.id.white_part_on_full_appointment_details).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.GONE, main.findViewById(R.id.full_appointment_details_layout).getVisibility());
    slot(a).performClick();
    TestHost.idle();
    assertEquals(View.VISIBLE, main.findViewById(R.id.full_appointment_details_layout).getVisibility());
    for (int k : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) main.dispatchKeyEvent(new KeyEvent(k, KeyEvent.KEYCODE_BACK));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(View.GONE, main.findViewById(R.id.full_appointment_details_layout).getVisibility());

    // next and previous step by the span
    main.findViewById(R.id.next_month_button).performClick();
    Calendar week = (Calendar) today.clone();
    week.add(Calendar.DAY_OF_MONTH, 7);
    until(() -> first().equals(ymd(week)) && slot(a) == null);
    main.findViewById(R.id.previous_month_button).performClick();
    until(() -> first().equals(ymd(today)) && slot(a) != null);

    // the main menu cycles the span 7 -> 14 -> 31 -> 7
    for (int n : new int[] {14, 31, 7}) {
      main.findViewById(R.id.cell_main_menu_btn).performClick();
      popup().findViewById(R.id.cell_main_menu_btn_timeviewspan).performClick();
      until(() -> days().size() == n);
    }

    // jump to a date
    Calendar far = (Calendar) today.clone();
    far.add(Calendar.MONTH, 2);
    far.set(Calendar.DAY_OF_MONTH, 10);
    main.findViewById(R.id.date_selector_button).performClick();
    mainCtl.pause().stop();
    pickDate(main, far);
    mainCtl.restart().resume();
    until(() -> first().equals(ymd(far)));

    // closing the screen keeps the appointments (the span setting ALWAYS prunes nothing)
    mainCtl.pause().stop().destroy();
    assertNotNull(row(a));
  }

  static RelativeLayout.LayoutParams lp(View v) {
    return (RelativeLayout.LayoutParams) v.getLayoutParams();
  }


  List<View> cache() {
    List<View> l = new ArrayList<>();
    views(main.findViewById(R.id.appointment_cache_field_container), ServantSlotButton.class, l);
    return l;
  }

  String state(long id) {
    ContentValues v = row(id);
    return v == null ? "gone" : v.getAsString("appointment_state") + "@" + v.getAsString("appointment_hour") + ":" + v.getAsString("appointment_minute");
  }

  String end(long id) {
    return row(id).getAsString("appointment_end_hour") + ":" + row(id).getAsString("appointment_end_minute");
  }

  /** Job 3: cut to the waiting list and paste back (an occupied slot refused), park, finish, missed, move out, remove. */
  @Test
  public void job3_rearrangeAppointments() throws Exception {
    openMain();
    String active = "" + main.getResources().getInteger(R.integer.active_state);
    String waiting = "" + main.getResources().getInteger(R.integer.waiting_state);
    long a = bookAt("11:00", 1, "Ann", "Lee", "555111");
    long b = bookAt("13:00", 1, "Bob", "Ray", "555222");
    until(() -> slot(a) != null && slot(b) != null);

    // cut b: it leaves the grid for the waiting list
    slot(b).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_cut_btn).performClick();
    until(() -> slot(b) == null && cache().size() == 1);
    assertEquals(waiting + "@13:0", state(b));
    assertEquals("14:0", end(b));

    // paste onto 11:00, taken by a for the same servant: refused, nothing changes
    long rows = lastId();
    hour("11:00").performLongClick();
    popup().findViewById(R.id.cell_main_menu_btn_paste).performClick();
    TestHost.idle();
    assertEquals(rows, lastId());
    assertEquals(waiting + "@13:0", state(b));
    // cut into the free 15:00 slot: b is back in the grid there
    hour("15:00").performLongClick();
    popup().findViewById(R.id.cell_main_menu_btn_cut).performClick();
    until(() -> slot(b) != null && cache().isEmpty());
    assertEquals(active + "@15:0", state(b));
    assertEquals("16:0", end(b));
    assertTrue(lp(slot(b)).topMargin > lp(slot(a)).topMargin);

    // park a copy of a in the waiting list; finish it at 11:00 is refused, at 17:00 it is placed
    slot(a).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_move_to_cache_btn).performClick();
    until(() -> cache().size() == 1);
    long a2 = ((ServantSlotButton) cache().get(0)).getRecordId();
    assertEquals(waiting + "@11:0", state(a2));
    hour("11:00").performClick();
    cache().get(0).performLongClick();
    popup().findViewById(R.id.cell_b_ctx_menu_finish_btn).performClick();
    TestHost.idle();
    assertEquals(waiting + "@11:0", state(a2));
    hour("17:00").performClick();
    cache().get(0).performLongClick();
    popup().findViewById(R.id.cell_b_ctx_menu_finish_btn).performClick();
    until(() -> slot(a2) != null && cache().isEmpty());
    assertEquals(active + "@17:0", state(a2));

    // park b; "missed" copies it to 18:00 and keeps it waiting; "move to" removes it after the confirm
    slot(b).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_move_to_cache_btn).performClick();
    until(() -> cache().size() == 1);
    long b2 = ((ServantSlotButton) cache().get(0)).getRecordId();
    hour("18:00").performClick();
    cache().get(0).performLongClick();
    popup().findViewById(R.id.cell_b_ctx_menu_missed_btn).performClick();
    long b3 = lastId();
    until(() -> slot(b3) != null);
    assertEquals(active + "@18:0", state(b3));
    assertEquals("19:0", end(b3));
    assertEquals(waiting + "@15:0", state(b2));
    cache().get(0).performLongClick();
    popup().findViewById(R.id.cell_b_ctx_menu_move_to_btn).performClick();
    confirm();
    assertEquals("gone", state(b2));
    assertTrue(cache().isEmpty());

    // remove a from the grid after the confirm dialog
    slot(a).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_remove_btn).performClick();
    confirm();
    until(() -> slot(a) == null);
    assertEquals("gone", state(a));
  }


  /** The host's part: another app installed with this service. */
  static void installService(int pkg, int cls) {
    Context c = RuntimeEnvironment.getApplication();
    shadowOf(c.getPackageManager()).addServiceIfNotPresent(new ComponentName(c.getString(pkg), c.getString(cls)));
  }

  int count(Calendar d) {
    try (Cursor c = new BackupDatabaseHelper(main).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM "
        + main.getString(R.string.db_table) + " WHERE appointment_year = ? AND appointment_month = ? AND appointment_day = ?",
        new String[] {"" + d.get(Calendar.YEAR), "" + d.get(Calendar.MONTH), "" + d.get(Calendar.DAY_OF_MONTH)})) {
      c.moveToFirst();
      return c.getInt(0);
    }
  }

  View header(Calendar d) {
    return days().get(headers().indexOf(ymd(d)));
  }

  /** Job 4: a day header's menu moves and copies the day, sends the day's customers an SMS, clears the day. */
  @Test
  public void job4_wholeDayActions() throws Exception {
    openMain();
    Calendar today = Calendar.getInstance();
    Calendar next = (Calendar) today.clone();
    next.add(Calendar.DAY_OF_MONTH, 1);
    Calendar third = (Calendar) today.clone();
    third.add(Calendar.DAY_OF_MONTH, 3);
    long a = bookAt("11:00", 1, "Ann", "Lee", "555111");
    long b = bookAt("13:00", 3, "Bob", "Ray", "555222");
    until(() -> slot(a) != null && slot(b) != null);

    // move today to tomorrow
    header(today).performLongClick();
    popup().findViewById(R.id.day_menu_btn_move).performClick();
    mainCtl.pause().stop();
    pickDate(main, next);
    mainCtl.restart().resume();
    until(() -> first().equals(ymd(next)) && slot(a) != null && slot(b) != null);
    assertEquals(0, count(today));
    assertEquals(2, count(next));
    assertEquals(ymd(next), dayOf(slot(a)));

    // copy tomorrow to the third day
    header(next).performLongClick();
    popup().findViewById(R.id.day_menu_btn_copy).performClick();
    mainCtl.pause().stop();
    pickDate(main, third);
    mainCtl.restart().resume();
    until(() -> first().equals(ymd(third)));
    assertEquals(2, count(next));
    assertEquals(2, count(third));

    // SMS to the third day's customers: without the SMS app the app says so and sends nothing
    header(third).performLongClick();
    popup().findViewById(R.id.day_menu_btn_sms).performClick();
    assertEquals(main.getString(R.string.msg_sms_not_present),
        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.app_txtprevizualizare)).getText().toString());
    assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    // with it, the text typed in the dialog goes to it
    installService(R.string.sms_pkg, R.string.sms_pkg_srv);
    header(third).performLongClick();
    popup().findViewById(R.id.day_menu_btn_sms).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    assertFalse(((EditText) d.findViewById(R.id.app_etxt)).getText().toString().contains("null"));
    ((EditText) d.findViewById(R.id.app_etxt)).setText("See you then");
    d.findViewById(R.id.app_btngo).performClick();
    TestHost.idle();
    Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals("RUN", sms.getAction());
    assertEquals(new ComponentName(main.getString(R.string.sms_pkg), main.getString(R.string.sms_pkg_srv)), sms.getComponent());
    assertEquals("[555111, 555222]", sms.getStringArrayListExtra("tn").toString());
    assertEquals("[Ann Lee, Bob Ray]", sms.getStringArrayListExtra("cn").toString());
    assertEquals("[See you then, See you then]", sms.getStringArrayListExtra("ts").toString());

    // clear the third day after the confirm dialog
    header(third).performLongClick();
    popup().findViewById(R.id.day_menu_btn_clear).performClick();
    confirm();
    assertEquals(0, count(third));
    assertEquals(2, count(next));
  }

  /** Job 5: an appointment's menu calls, texts and e-mails its customers and opens the call log. */
  @Test
  public void job5_contactTheCustomers() throws Exception {
    openMain();
    Application c = RuntimeEnvironment.getApplication();
    ComponentName dialer = new ComponentName("dialer", "Dial");
    shadowOf(c.getPackageManager()).addActivityIfNotPresent(dialer);
    IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
    dial.addDataScheme("tel");
    dial.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(c.getPackageManager()).addIntentFilterForActivity(dialer, dial);
    installService(R.string.lib_hole_package, R.string.helper_service_class);
    // the e-mail template, saved in the settings' template editor, and the name that signs it
    RemindersJobTest.template(0, "See you soon", R.id.busz);
    new app.data.ConfigStore(c).setValue(c.getString(R.string.cancel_text), "Mia");
    hour("11:00").performLongClick();
    popup().findViewById(R.id.cell_main_menu_btn_create).performClick();
    AddAppointmentActivity ed = started(main, AddAppointmentActivity.class);
    addCustomer(ed, "Ann", "Lee", "555111", "ann@example.com");
    addCustomer(ed, "Bob", "Ray", "555222");
    chooseServant(ed, 1);
    save(ed);
    long id = lastId();
    until(() -> slot(id) != null);

    // call: the list of customers, a tap dials
    slot(id).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_sms_btn).performClick();
    personRow(1).performClick();
    assertEquals("tel:555222", shadowOf(c).getNextStartedActivity().getDataString());

    // SMS: tick both, send
    slot(id).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_voice_btn).performClick();
    ((CheckBox) ((ViewGroup) personRow(0)).getChildAt(0)).setChecked(true);
    popup().findViewById(R.id.iBtnSend).performClick();
    Intent sms = shadowOf(c).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:555111,555222", sms.getDataString());

    // e-mail: only Ann has an address; the app hands the mail to a chooser
    slot(id).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_sms_log_btn).performClick();
    CheckBox bobBox = (CheckBox) ((ViewGroup) personRow(2)).getChildAt(0);
    assertFalse(bobBox.isEnabled());
    ((CheckBox) ((ViewGroup) personRow(1)).getChildAt(0)).setChecked(true);
    popup().findViewById(R.id.iBtnSend).performClick();
    Intent mail = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals("ann@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    assertEquals("See you soon Mia", mail.getStringExtra(Intent.EXTRA_TEXT));

    // call log of the helper app for a customer
    slot(id).performLongClick();
    popup().findViewById(R.id.ctx_menu_callog_btn).performClick();
    personRow(0).performClick();
    Intent log = shadowOf(c).getNextStartedActivity();
    assertEquals(c.getString(R.string.main_hole_class), log.getComponent().getClassName());
    assertEquals("555111", log.getStringExtra("tn"));

    // e-mail to the one customer of another appointment goes to that customer's address
    long one = bookAt("13:00", 1, "Cid", "Roe", "555333", "cid@example.com");
    until(() -> slot(one) != null);
    slot(one).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_sms_log_btn).performClick();
    personRow(0).performClick();
    mail = shadowOf(c).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("cid@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
  }


  /** A row of the customers popup (DetailPopupHelper); row 0 is the "all" row when there is one. */
  static View personRow(int i) {
    ViewGroup list = popup().findViewById(R.id.iPopPersonList);
    List<View> rows = new ArrayList<>();
    for (int k = 0; k < list.getChildCount(); k++) if (list.getChildAt(k) instanceof LinearLayout) rows.add(list.getChildAt(k));
    return rows.get(i);
  }


  /** Rules of the editor: a booking that ends before it starts or overlaps is refused; a waiting appointment can't be deleted there. */
  @Test
  public void editorRefusesAnEmptySpanAndDeletingAWaitingAppointment() throws Exception {
    openMain();
    long rows = lastId();
    main.findViewById(R.id.main_panel_for_add_note_space_on_appointments).performClick();
    AddAppointmentActivity ed = started(main, AddAppointmentActivity.class);
    ed.findViewById(R.id.appt_start_time).performClick();
    pickTime(ed, 15, 0);
    ed.findViewById(R.id.appt_end_time).performClick();
    pickTime(ed, 14, 0);
    ed.findViewById(R.id.ibSave).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    assertFalse(ed.isFinishing());
    assertEquals(rows, lastId());

    long a = bookAt("11:00", 1, "Ann", "Lee", "555111");
    until(() -> slot(a) != null);
    slot(a).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_cut_btn).performClick();
    until(() -> cache().size() == 1);
    cache().get(0).performLongClick();
    popup().findViewById(R.id.cell_b_ctx_menu_progress_btn).performClick();
    ed = started(main, AddAppointmentActivity.class);
    ed.findViewById(R.id.ibDelete).performClick();
    confirm();
    assertFalse(ed.isFinishing());
    assertNotNull(row(a));

    // 10:00 for 30 min over the same servant's 9:15-10:45 leaves Save unclickable; 11:00 saves
    main.findViewById(R.id.main_panel_for_add_note_space_on_appointments).performClick();
    ed = started(main, AddAppointmentActivity.class);
    ed.findViewById(R.id.appt_start_time).performClick();
    pickTime(ed, 9, 15);
    ed.findViewById(R.id.appt_end_time).performClick();
    pickTime(ed, 10, 45);
    chooseServant(ed, 1);
    save(ed);
    main.findViewById(R.id.main_panel_for_add_note_space_on_appointments).performClick();
    ed = started(main, AddAppointmentActivity.class);
    chooseServant(ed, 1);
    for (int h : new int[] {10, 11}) {
      ed.findViewById(R.id.appt_start_time).performClick();
      pickTime(ed, h, 0);
      ed.findViewById(R.id.llDuration).performClick();
      popup().findViewById(R.id.day30m).performClick();
      TestHost.idle();
      assertEquals(h == 11, ed.findViewById(R.id.ibSave).isClickable());
    }
    save(ed);
    assertEquals(11, (int) row(lastId()).getAsInteger("appointment_hour"));
  }

  /** Job 2: book from the empty area (date, time, customers, servant, notes), change it, delete it. */
  @Test
  public void job2_bookChangeAndDeleteAnAppointment() throws Exception {
    openMain();
    Calendar tomorrow = Calendar.getInstance();
    tomorrow.add(Calendar.DAY_OF_MONTH, 1);

    main.findViewById(R.id.main_panel_for_add_note_space_on_appointments).performClick();
    AddAppointmentActivity ed = started(main, AddAppointmentActivity.class);
    ed.findViewById(R.id.tvDatePicker).performClick();
    pickDate(ed, tomorrow);
    ed.findViewById(R.id.appt_start_time).performClick();
    pickTime(ed, 11, 30);
    long ann = addCustomer(ed, "Ann", "Lee", "555111");
    long bob = addCustomer(ed, "Bob", "Ray", "555222");
    addCustomer(ed, "Cid", "Roe", "555333");
    // tapping a customer opens its menu; "remove" takes it off the booking after the confirm
    ViewGroup custs = ed.findViewById(R.id.llCustomersList);
    custs.getChildAt(custs.getChildCount() - 1).performClick();
    popup().findViewById(R.id.resv_delete).performClick();
    TestHost.idle();
    confirm();
    chooseServant(ed, 2);
    ((EditText) ed.findViewById(R.id.appt_title)).setText("Cut and dye");
    ((EditText) ed.findViewById(R.id.etDesc)).setText("bring towels");
    save(ed);

    long id = lastId();
    ContentValues v = row(id);
    assertEquals(ymd(tomorrow), v.getAsString("appointment_year") + "-" + v.getAsString("appointment_month") + "-" + v.getAsString("appointment_day"));
    assertEquals(11, (int) v.getAsInteger("appointment_hour"));
    assertEquals(30, (int) v.getAsInteger("appointment_minute"));
    assertEquals(ann + "," + bob, v.getAsString("appointment_clients").replace("-1,", ""));
    assertEquals("bring towels", v.getAsString("appointment_notes"));
    until(() -> slot(id) != null);
    assertEquals(ymd(tomorrow), dayOf(slot(id)));
    assertEquals("Ann Lee, Bob Ray", slot(id).getText().toString());
    assertEquals((long) v.getAsLong("appointment_servant"), slot(id).getServantId());

    // change: long press -> edit, new start time
    slot(id).performLongClick();
    popup().findViewById(R.id.cell_ctx_menu_edit_btn).performClick();
    ed = started(main, AddAppointmentActivity.class);
    assertEquals("Cut and dye", ((EditText) ed.findViewById(R.id.appt_title)).getText().toString());
    ed.findViewById(R.id.appt_start_time).performClick();
    pickTime(ed, 14, 0);
    save(ed);
    assertEquals(14, (int) row(id).getAsInteger("appointment_hour"));

    // delete from the editor, after the confirm dialog
    ed = Robolectric.buildActivity(AddAppointmentActivity.class,
        new Intent(main, AddAppointmentActivity.class).putExtra("appointment_db_id", id)).setup().get();
    ed.findViewById(R.id.ibDelete).performClick();
    confirm();
    assertNull(row(id));
  }
}
