/*
 * Drives the servants list, the servant editor, the order screen, the service catalogue and the
 * settings screen by clicking their views under Robolectric, then checks what the database and
 * config store hold. Each test first calls TestHost.firstStart() so it starts from the data a
 * first start makes. Robolectric does not carry results between activities, so each step takes the
 * intent a click started from the shadow, builds the next activity with it, and hands that
 * activity's result code and intent back with receiveResult. Small static helpers wrap the
 * repeated popup, drag, service and time-picking steps.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.view.DragEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import app.data.AlarmDefaults;
import app.data.BackupDatabaseHelper;
import app.data.PendingRecord;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs: servants and their order, the service catalogue, the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class ServantsServicesSettingsJobTest {

  /**
   * The Robolectric application, used as the context for every database helper and every string
   * lookup below.
   */
  static Context app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Returns the latest popup window shown anywhere in the application, so callers must read it
   * right after the click that opens it; a later popup replaces it.
   */
  static PopupWindow popup() {
    return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
  }

  /**
   * Builds a drag event with zero coordinates and a false result that carries the same plain-text
   * clip and description on every action, so the order screen's drag listener always sees a clip
   * whatever the action.
   */
  static DragEvent drag(int action) {
    ClipData clip = ClipData.newPlainText("TDR", "TDR");
    return DragEvent.obtain(action, 0, 0, 0, 0, 0, null, clip.getDescription(), clip, null, null, false);
  }

  /**
   * Unticks one servant, renames another, moves it to the top, and checks that the list, the grid
   * data and the settings icon popup all follow.
   */
  @Test
  public void servantsListEditOrderAndGridData() throws Exception {
    // Seeds the first-start data, so the list below already holds servants.
    TestHost.firstStart();
    // As the main menu's "servants" entry starts it (request 30123).
    ActGroupMenuItems list = Robolectric.buildActivity(ActGroupMenuItems.class,
        new Intent(app(), ActGroupMenuItems.class)).setup().get();
    // Lets posted work run before the list's views are read.
    TestHost.idle();
    // Two parallel containers: a row of checkboxes and a row of buttons, where index i in both
    // belongs to the same servant, as the equal counts below require.
    ViewGroup checks = list.findViewById(R.id.layoutGroupMenuItems_container);
    ViewGroup rows = list.findViewById(R.id.layoutGroupMenuItems_containerButtons);
    assertTrue("several servants", rows.getChildCount() > 1);
    assertEquals(rows.getChildCount(), checks.getChildCount());
    BackupDatabaseHelper db = new BackupDatabaseHelper(app());
    // The order before any change; the two ids are compared again after the drag to prove they
    // swapped.
    ArrayList<PendingRecord> before = AlarmDefaults.loadSummaryRows(app(), db);
    long firstId = before.get(0).getRowId(), secondId = before.get(1).getRowId();

    // Untick the first servant: the flag is stored at once and the icon popup no longer offers it.
    ((CheckBox) ((ViewGroup) checks.getChildAt(0)).getChildAt(0)).setChecked(false);
    // The tick is written as soon as the box changes, with no save button; the flag column reads 0
    // afterwards.
    assertEquals(Integer.valueOf(0), AlarmDefaults.getRowValues(firstId, app(), db).getAsInteger(app().getString(R.string.multiTypeFieldName)));

    // Edit the second servant's name and description.
    ((ViewGroup) rows.getChildAt(1)).getChildAt(1).performClick();
    // The edit button's intent names the servant under "servant_id".
    Intent edit = shadowOf(list).getNextStartedActivity();
    assertEquals(secondId, edit.getLongExtra("servant_id", -1));
    // The editor is built from the started intent, as Android would.
    UpdateServantActivity upd = Robolectric.buildActivity(UpdateServantActivity.class, edit).setup().get();
    ((EditText) upd.findViewById(R.id.ressourceNameEditText)).setText("Ann");
    ((EditText) upd.findViewById(R.id.ressourceDescriptionEditText)).setText("Lee");

    // Its position button opens the order screen; drag it to the top and save.
    upd.findViewById(R.id.btnMTContainer).performClick();
    // The order screen gets the same servant id, under the key "id".
    Intent pos = shadowOf(upd).getNextStartedActivity();
    assertEquals(secondId, pos.getLongExtra("id", -1));
    // Each slot in lin_buttons is a group whose first child is the view that takes drag events.
    SetGrpListPositionAct order = Robolectric.buildActivity(SetGrpListPositionAct.class, pos).setup().get();
    ViewGroup slots = order.findViewById(R.id.lin_buttons);
    // from is the second slot's view and to is the first, so the drop moves the second servant to
    // the top.
    View from = ((ViewGroup) slots.getChildAt(1)).getChildAt(0), to = ((ViewGroup) slots.getChildAt(0)).getChildAt(0);
    // The event order follows a real drag: it starts and enters the source, then enters the target
    // and drops there.
    from.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_STARTED));
    from.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED));
    to.dispatchDragEvent(drag(DragEvent.ACTION_DRAG_ENTERED));
    to.dispatchDragEvent(drag(DragEvent.ACTION_DROP));
    // Lets the order screen apply the drop before save is pressed.
    TestHost.idle();
    order.findViewById(R.id.bottom_button_bar_btn_save).performClick();
    // The order screen's result goes back to the editor, which keeps the new position until its
    // own save.
    shadowOf(upd).receiveResult(pos, shadowOf(order).getResultCode(), shadowOf(order).getResultIntent());

    // Saving the editor finishes it; its result then goes to the list, which redraws its rows.
    upd.findViewById(R.id.edit_btn).performClick();
    assertTrue(upd.isFinishing());
    shadowOf(list).receiveResult(edit, shadowOf(upd).getResultCode(), shadowOf(upd).getResultIntent());
    TestHost.idle();
    // The moved servant is now the first row, whose button shows the name and description joined
    // as "AnnLee".
    assertEquals("AnnLee", ((Button) ((ViewGroup) rows.getChildAt(0)).getChildAt(1)).getText().toString());

    // What the main screen's grid reads: the servant order and labels.
    ArrayList<PendingRecord> after = AlarmDefaults.loadSummaryRows(app(), db);
    // The grid reads the swapped order: the second servant first, the first servant next.
    assertEquals(secondId, after.get(0).getRowId());
    assertEquals(firstId, after.get(1).getRowId());
    // mapLabels is keyed by row id and gives the same joined label.
    assertEquals("AnnLee", AlarmDefaults.mapLabels(app(), db).get(secondId));

    // On the settings screen the icon popup offers the ticked servants only; the pick is saved as the default.
    AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class,
        new Intent(app(), AppConfigActivity.class)).setup().get();
    // The icon popup is filled from the servants.
    cfg.findViewById(R.id.alarmGroupBtn).performClick();
    ViewGroup items = popup().getContentView().findViewById(R.id.popupWindow);
    // One item fewer than the list rows, because the first servant was unticked above.
    assertEquals(rows.getChildCount() - 1, items.getChildCount());
    // After the reorder the first popup item is the renamed servant, since the old first one is
    // left out.
    items.getChildAt(0).performClick();
    TestHost.idle();
    assertEquals("AnnLee", ((Button) cfg.findViewById(R.id.alarmGroupBtn)).getText().toString());
    cfg.findViewById(R.id.opt_save).performClick();
    // The default pick is stored under "_id" in the selected values, and only after opt_save.
    assertEquals(Long.valueOf(secondId), AlarmDefaults.getSelectedValues(app(), db).getAsLong("_id"));
  }

  /**
   * Guards against the list holding each servant twice after a trip to the edit screen and back.
   */
  @Test
  public void servantsListShowsEachServantOnceAfterTheEditScreen() throws Exception {
    TestHost.firstStart();
    ActivityController<ActGroupMenuItems> ctl = Robolectric.buildActivity(ActGroupMenuItems.class,
        new Intent(app(), ActGroupMenuItems.class)).setup();
    TestHost.idle();
    ViewGroup rows = ctl.get().findViewById(R.id.layoutGroupMenuItems_containerButtons);
    // The count before leaving, which both containers must match again at the end.
    int shown = rows.getChildCount();
    ((ViewGroup) rows.getChildAt(0)).getChildAt(1).performClick();
    Intent edit = shadowOf(ctl.get()).getNextStartedActivity();
    // The edit screen covers the list; back from it, the list starts again and then gets the result.
    ctl.pause().stop().restart().start();
    // Cancelled, with no data, as the editor's back button returns.
    shadowOf(ctl.get()).receiveResult(edit, Activity.RESULT_CANCELED, null);
    ctl.resume();
    TestHost.idle();
    assertEquals(shown, rows.getChildCount());
    assertEquals(shown, ((ViewGroup) ctl.get().findViewById(R.id.layoutGroupMenuItems_container)).getChildCount());
  }

  /** Creates a service in ServiceEditAct opened from the list's add button; returns the editor. */
  static ServiceEditAct newService(ServiceSelectAct list, String name, String desc, int lengthId, String price) {
    // Adds one service through the editor the list's add button starts, and passes the editor's
    // result back only when it finished.
    list.findViewById(R.id.add_button).performClick();
    Intent i = shadowOf(list).getNextStartedActivity();
    // A new service is opened with id -1; the default 0 makes a missing extra fail the check.
    assertEquals(-1L, i.getLongExtra("id", 0));
    ServiceEditAct e = Robolectric.buildActivity(ServiceEditAct.class, i).setup().get();
    ((EditText) e.findViewById(R.id.name)).setText(name);
    ((EditText) e.findViewById(R.id.servicedesc)).setText(desc);
    ((EditText) e.findViewById(R.id.price)).setText(price);
    // The duration button opens a popup; lengthId picks one of its length options.
    e.findViewById(R.id.durationbutton).performClick();
    popup().getContentView().findViewById(lengthId).performClick();
    TestHost.idle();
    // Apply stores the service and finishes, unless the input is refused.
    e.findViewById(R.id.apply).performClick();
    // A refused entry, such as an empty name, leaves the editor open with no result, so nothing is
    // passed back and the caller checks isFinishing itself.
    if (e.isFinishing()) shadowOf(list).receiveResult(i, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
    return e;
  }

  /**
   * Finds a service row by its name; each row holds a checkbox at child 0 and, at child 1, a group
   * with the name at 0 and the length at 1.
   */
  static ViewGroup serviceRow(ServiceSelectAct list, String name) {
    ViewGroup panel = list.findViewById(R.id.cbsPanel);
    for (int r = 0; r < panel.getChildCount(); r++) {
      ViewGroup row = (ViewGroup) panel.getChildAt(r);
      if (((TextView) ((ViewGroup) row.getChildAt(1)).getChildAt(0)).getText().toString().equals(name)) return row;
    }
    // null when no row has that name, which is how the deletion check below works.
    return null;
  }

  /**
   * Creates three services, refuses a nameless one, edits one, deletes another, and checks the
   * totals the booking gets.
   */
  @Test
  public void servicesCreateEditDeleteAndBookingTotals() throws Exception {
    TestHost.firstStart();
    // As the booking screen (AddAppointmentActivity, the main-screen job) opens it for a new booking.
    Intent sel = new Intent(app(), ServiceSelectAct.class).putExtra("svi", "");
    ServiceSelectAct list = Robolectric.buildActivity(ServiceSelectAct.class, sel).setup().get();

    // The price is typed with a comma as the decimal sign; the editor shows it again as 12.50
    // below.
    newService(list, "Cut", "short", R.id.length_30, "12,5");
    newService(list, "Dye", "long", R.id.length_1h, "20");
    newService(list, "Tmp", "", R.id.length_5, "1");
    // An empty name is refused: the editor stays open and nothing is stored.
    assertFalse(newService(list, "", "x", R.id.length_5, "3").isFinishing());
    // Only the three named services reached the table; the refused one stored nothing.
    BackupDatabaseHelper db = new BackupDatabaseHelper(app());
    // The table name comes from a string resource.
    assertEquals(3, android.database.DatabaseUtils.queryNumEntries(db.getReadableDatabase(), app().getString(R.string.table)));
    // The rows read each length in the app's unit words.
    for (String[] r : new String[][] {{"Cut", "30 min"}, {"Dye", "1 h"}})
      assertEquals(r[1], ((TextView) ((ViewGroup) serviceRow(list, r[0]).getChildAt(1)).getChildAt(1)).getText().toString().trim());

    // Edit "Cut": the row opens the editor with the stored values; change the price.
    serviceRow(list, "Cut").getChildAt(1).performClick();
    Intent ei = shadowOf(list).getNextStartedActivity();
    ServiceEditAct e = Robolectric.buildActivity(ServiceEditAct.class, ei).setup().get();
    assertEquals("short", ((EditText) e.findViewById(R.id.servicedesc)).getText().toString());
    // The stored price comes back with two decimals; the separator can be a comma or a point, so
    // it is normalized before the check.
    assertEquals("12.50", ((EditText) e.findViewById(R.id.price)).getText().toString().replace(',', '.'));
    ((EditText) e.findViewById(R.id.price)).setText("15");
    e.findViewById(R.id.apply).performClick();
    // The edit's result goes to the list so its rows reload with the new price.
    shadowOf(list).receiveResult(ei, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());

    // Delete "Tmp" after the confirmation.
    serviceRow(list, "Tmp").getChildAt(1).performClick();
    Intent di = shadowOf(list).getNextStartedActivity();
    ServiceEditAct d = Robolectric.buildActivity(ServiceEditAct.class, di).setup().get();
    // Delete asks first; app_btn3 in the latest dialog is the confirm button.
    d.findViewById(R.id.deletebutton).performClick();
    org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    assertTrue(d.isFinishing());
    shadowOf(list).receiveResult(di, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
    // The deleted service no longer has a row.
    assertNull(serviceRow(list, "Tmp"));

    // Tick both services: the totals follow.
    ((CheckBox) serviceRow(list, "Cut").getChildAt(0)).setChecked(true);
    ((CheckBox) serviceRow(list, "Dye").getChildAt(0)).setChecked(true);
    // Totals after ticking both: 30 + 60 = 90 minutes, and 15 (Cut's edited price) + 20 = 35.
    String cost = ((TextView) list.findViewById(R.id.costTextView)).getText().toString();
    assertEquals(app.data.TimeFormat.formatDuration(app(), 90), ((TextView) list.findViewById(R.id.durationTextView)).getText().toString());
    // Only the start is checked, since the cost text may carry decimals or a currency after the
    // number.
    assertTrue(cost, cost.trim().startsWith("35"));
    list.findViewById(R.id.done_button).performClick();
    // done_button returns the ticked services in "svi" as a comma-separated list, two entries
    // here.
    String svi = shadowOf(list).getResultIntent().getStringExtra("svi");
    assertEquals(2, svi.split(",").length);
    // The booking shows what SummaryBuilder makes of the returned "svi": the services and the total.
    ArrayList<app.data.SummaryRow> rows = new app.data.SummaryBuilder().buildSummaryRows(app(), db, svi);
    assertEquals(3, rows.size());
    assertEquals("S00R00U00N", rows.get(2).getName());
    assertEquals(35.0, rows.get(2).getAmount(), 0.001);
  }

  /**
   * Typed edits must survive the activity being stopped and restarted before apply is pressed.
   */
  @Test
  public void serviceEditsSurviveLeavingTheAppBeforeApplying() throws Exception {
    TestHost.firstStart();
    ServiceSelectAct list = Robolectric.buildActivity(ServiceSelectAct.class,
        new Intent(app(), ServiceSelectAct.class).putExtra("svi", "")).setup().get();
    newService(list, "Cut", "short", R.id.length_30, "12,5");
    serviceRow(list, "Cut").getChildAt(1).performClick();
    // The controller is kept so the lifecycle can be driven by hand.
    ActivityController<ServiceEditAct> e = Robolectric.buildActivity(ServiceEditAct.class, shadowOf(list).getNextStartedActivity()).setup();
    ((EditText) e.get().findViewById(R.id.price)).setText("15");
    // The user switches to another app and back before applying: the typed price stays.
    e.pause().stop().restart().start().resume();
    assertEquals("15", ((EditText) e.get().findViewById(R.id.price)).getText().toString());
  }

  /** Picks hour:minute in the time picker the screen started and hands the result back. */
  static void pickTime(android.app.Activity from, int hour, int minute) {
    // The screen's click must have started the time picker just before this call.
    Intent i = shadowOf(from).getNextStartedActivity();
    TimePickerDlgAct t = Robolectric.buildActivity(TimePickerDlgAct.class, i).setup().get();
    ((ViewGroup) t.findViewById(R.id.hour_scroll_list)).getChildAt(hour + 1).performClick();
    // Minute entries start at child 1 and are matched by their text, so 30 matches "30" and 5
    // matches "5".
    ViewGroup mins = t.findViewById(R.id.minute_scroll_list);
    for (int k = 1; k < mins.getChildCount(); k++)
      if (((TextView) mins.getChildAt(k)).getText().toString().equals("" + minute)) mins.getChildAt(k).performClick();
    t.findViewById(R.id.ok_btn).performClick();
    // The picker's result goes back to the screen that opened it.
    shadowOf(from).receiveResult(i, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
  }

  /**
   * Opens a button's popup, clicks one option in it, and lets the choice be applied.
   */
  static void choose(android.app.Activity a, int button, int option) {
    a.findViewById(button).performClick();
    popup().getContentView().findViewById(option).performClick();
    TestHost.idle();
  }

  /**
   * Sets working hours, day start, defaults, name, volume, ringtone and message templates, then
   * checks every stored value after a single save.
   */
  @Test
  public void settingsWorkingHoursDefaultsTemplatesSaved() throws Exception {
    // The first start has already made the weekday rows read below.
    TestHost.firstStart();
    // As the main menu's "config" entry starts it.
    AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class,
        new Intent(app(), AppConfigActivity.class)).setup().get();
    BackupDatabaseHelper db = new BackupDatabaseHelper(app());

    // Working hours: the first start made one row per weekday, Monday to Saturday on.
    cfg.findViewById(R.id.btnDailyEditor).performClick();
    Intent di = shadowOf(cfg).getNextStartedActivity();
    // Monday is on and Sunday off before any change.
    SetDailyPeriodsAct days = Robolectric.buildActivity(SetDailyPeriodsAct.class, di).setup().get();
    assertTrue(((CheckBox) days.findViewById(R.id.mon_cb)).isChecked());
    assertFalse(((CheckBox) days.findViewById(R.id.sun_cb)).isChecked());
    ((CheckBox) days.findViewById(R.id.sun_cb)).setChecked(true);
    // mon_v opens Monday's own period screen.
    days.findViewById(R.id.mon_v).performClick();
    Intent mi = shadowOf(days).getNextStartedActivity();
    SetDayPeriodAct mon = Robolectric.buildActivity(SetDayPeriodAct.class, mi).setup().get();
    mon.findViewById(R.id.svdp_btn_start).performClick();
    // The start button opens the time picker, where 8:30 is picked.
    pickTime(mon, 8, 30);
    mon.findViewById(R.id.bottom_button_bar_btn_save).performClick();
    shadowOf(days).receiveResult(mi, shadowOf(mon).getResultCode(), shadowOf(mon).getResultIntent());
    // The test expects row index 1 to carry the enabled flag after the Sunday tick, and row index
    // 2 to hold Monday's new start.
    assertEquals(Integer.valueOf(1), app.data.RecordTable2.getValuesByIndex(1, app(), db).getAsInteger(app().getString(R.string.setDailyPeriodsEnabled)));
    android.content.ContentValues monday = app.data.RecordTable2.getValuesByIndex(2, app(), db);
    assertEquals(Integer.valueOf(8), monday.getAsInteger(app().getString(R.string.key_dow_start_hour)));
    assertEquals(Integer.valueOf(30), monday.getAsInteger(app().getString(R.string.key_dow_start_min)));

    // Day start, which the main screen's grid reads, then the defaults from their popups.
    cfg.findViewById(R.id.time_from).performClick();
    // The day start, 7:45, is stored later as "7:45".
    pickTime(cfg, 7, 45);
    // Each popup choice below shows up again in the expected values at the end, for example
    // reminder30m as default_minutes 30 and day90m as default_period 90.
    choose(cfg, R.id.alarm_def, R.id.reminder30m);
    choose(cfg, R.id.periodDefault, R.id.day90m);
    choose(cfg, R.id.repeatDefault, R.id.week);
    choose(cfg, R.id.modeDefault, R.id.mode2);
    // minute1 is stored as 60000, one minute in milliseconds.
    choose(cfg, R.id.btTimeout, R.id.minute1);
    // The icon popup's buttons read their periods; the pick is shown and stored.
    choose(cfg, R.id.RepeatLayout, R.id.button6);
    // The chosen icon button shows its period in IconTitle; the stored last_icon1 value is checked
    // at the end.
    assertEquals("30 min", ((TextView) cfg.findViewById(R.id.IconTitle)).getText().toString());

    // Business name, alarm volume and ringtone.
    cfg.findViewById(R.id.name).performClick();
    ((EditText) popup().getContentView().findViewById(R.id.urlEdit)).setText("Salon Ann");
    // The name popup's confirm button copies the typed text onto the name view.
    popup().getContentView().findViewById(R.id.btnOpenDialogURL).performClick();
    cfg.findViewById(R.id.volume_increase).performClick();
    ((android.widget.SeekBar) popup().getContentView().findViewById(R.id.volume_seeker)).setProgress(3);
    popup().dismiss();
    TestHost.idle();
    assertEquals("Salon Ann", ((TextView) cfg.findViewById(R.id.name)).getText().toString());
    cfg.findViewById(R.id.alarm_def_mp3).performClick();
    Intent ri = shadowOf(cfg).getNextStartedActivity();
    // The ringtone button starts the system ringtone picker.
    assertEquals(android.media.RingtoneManager.ACTION_RINGTONE_PICKER, ri.getAction());
    String tone = "content://media/internal/audio/media/7";
    // The host's part: the picked sound is a playable media file on the device.
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(app(),
        android.net.Uri.parse(tone)), new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
    // The picked URI comes back in the ringtone picker's standard extra.
    shadowOf(cfg).receiveResult(ri, android.app.Activity.RESULT_OK,
        new Intent().putExtra(android.media.RingtoneManager.EXTRA_RINGTONE_PICKED_URI, android.net.Uri.parse(tone)));

    // Message templates, modes 0..4.
    int[] buttons = {R.id.email1, R.id.email2, R.id.message1, R.id.message2, R.id.message3};
    for (int md = 0; md < 5; md++) {
      cfg.findViewById(buttons[md]).performClick();
      Intent ti = shadowOf(cfg).getNextStartedActivity();
      assertEquals(md, ti.getIntExtra("md", -1));
      EditMessageTemplatesAct t = Robolectric.buildActivity(EditMessageTemplatesAct.class, ti).setup().get();
      ((EditText) t.findViewById(R.id.emsgtmpl)).setText("Template " + md);
      t.findViewById(R.id.save).performClick();
      shadowOf(cfg).receiveResult(ti, shadowOf(t).getResultCode(), shadowOf(t).getResultIntent());
      // After saving, each button shows its template text; mode 4 is stored under sms3, as checked
      // below.
      assertEquals("Template " + md, ((Button) cfg.findViewById(buttons[md])).getText().toString());
    }

    ((EditText) cfg.findViewById(R.id.cancel1)).setText("Cancelled");
    ((CheckBox) cfg.findViewById(R.id.cancel_enable)).setChecked(true);
    // opt_save writes everything, then finishes with RESULT_OK.
    cfg.findViewById(R.id.opt_save).performClick();
    assertTrue(cfg.isFinishing());
    assertEquals(android.app.Activity.RESULT_OK, shadowOf(cfg).getResultCode());

    // readAll returns the stored values keyed by the text of string resources.
    android.content.ContentValues saved = app.data.ConfigStore.readAll(app());
    String[][] expect = {{"time_from", "7:45"}, {"default_minutes", "30"}, {"default_period", "90"},
        {"default_reminder_repeat_period", "WEEK"}, {"default_view_mode", "" + app().getResources().getInteger(R.integer.view_mode_wall)},
        {"pref_timeout_db", "60000"}, {"default_volume", "3"}, {"default_alarm_uri", tone}, {"cancel_text", "Cancelled"},
        {"sms3", "Template 4"}, {"last_icon1", "3"}};
    // Each name in expect is looked up as a string resource, and that resource's value is the key
    // read from the stored values.
    for (String[] e : expect)
      assertEquals(e[0], e[1], saved.getAsString(app().getString(app().getResources().getIdentifier(e[0], "string", app().getPackageName()))));
    // The main screen's grid reads the day start under its own name.
    assertEquals("7:45", app.data.ConfigStore.lookupValue(app(), app().getString(R.string.db_config_normstart)));
  }

  /**
   * The theme button must change the stored theme index and restart the settings screen.
   */
  @Test
  public void themeButtonCyclesThemeAndRestartsSettings() throws Exception {
    TestHost.firstStart();
    int before = app.data.ThemeUtils.getThemeIndex(app());
    AppConfigActivity cfg = Robolectric.buildActivity(AppConfigActivity.class,
        new Intent(app(), AppConfigActivity.class)).setup().get();
    cfg.findViewById(R.id.btnTheme).performClick();
    // Runs the main looper two seconds ahead so a delayed restart can happen.
    shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
    assertTrue(cfg.isFinishing());
    // The restart is a new start of AppConfigActivity itself.
    assertEquals(AppConfigActivity.class.getName(), shadowOf(cfg).getNextStartedActivity().getComponent().getClassName());
    assertNotEquals(before, app.data.ThemeUtils.getThemeIndex(app()));
  }

  /**
   * Both a refused template save and a cancelled servant edit must leave stored data as it was.
   */
  @Test
  public void emptyTemplateAndCancelledServantEditChangeNothing() throws Exception {
    TestHost.firstStart();
    BackupDatabaseHelper db = new BackupDatabaseHelper(app());
    // An empty template is not saved: the editor stays open and the stored text stays.
    EditMessageTemplatesAct t = Robolectric.buildActivity(EditMessageTemplatesAct.class,
        new Intent(app(), EditMessageTemplatesAct.class).putExtra("md", 2)).setup().get();
    String stored = app.data.ConfigStore.lookupValue(app(), app().getString(R.string.sms_template_type));
    ((EditText) t.findViewById(R.id.emsgtmpl)).setText("");
    t.findViewById(R.id.save).performClick();
    // An empty template keeps the editor open and leaves the stored value unchanged.
    assertFalse(t.isFinishing());
    assertEquals(stored, app.data.ConfigStore.lookupValue(app(), app().getString(R.string.sms_template_type)));

    // Back on the servant editor returns CANCELED and keeps the stored name.
    long id = ((PendingRecord) AlarmDefaults.loadSummaryRows(app(), db).get(0)).getRowId();
    String name = AlarmDefaults.getRowValues(id, app(), db).getAsString(app().getString(R.string.minFieldName));
    UpdateServantActivity upd = Robolectric.buildActivity(UpdateServantActivity.class,
        new Intent(app(), UpdateServantActivity.class).putExtra("servant_id", id)).setup().get();
    assertEquals(name, ((EditText) upd.findViewById(R.id.ressourceNameEditText)).getText().toString());
    ((EditText) upd.findViewById(R.id.ressourceNameEditText)).setText("Other");
    // back_btn gives up the typed name: the result is CANCELED and the stored name stays.
    upd.findViewById(R.id.back_btn).performClick();
    assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(upd).getResultCode());
    assertEquals(name, AlarmDefaults.getRowValues(id, app(), db).getAsString(app().getString(R.string.minFieldName)));
  }
}
