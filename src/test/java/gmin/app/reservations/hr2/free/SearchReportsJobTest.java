/*
 * Robolectric tests seed appointments straight through the data layer, then drive the search
 * screens and the report dialog. They check the rows shown, the intents started, the records
 * deleted and the HTML files written. start must run first, because add and servantLabel read the
 * host activity and database it sets. shown polls a screen's background search before reading
 * rows. viewerIntent consumes the application's queue of started activities, so later calls only
 * see intents not yet taken.
 */
package gmin.app.reservations.hr2.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.RecordLoader;
import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2.free.rpt.SelRsvItems4rptDlg;
import gmin.app.reservations.hr2.free.srch2.SearchResourceRsv_v2;
import gmin.app.reservations.hr2.free.srch2.SearchRsv_v2;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 22-23: searching appointments, and HTML reports opened in the viewer. */
@RunWith(RobolectricTestRunner.class)
public class SearchReportsJobTest {
  /**
   * Context for string resources and data calls; null until start runs.
   */
  Activity host;
  /**
   * Database helper opened on host, shared by every insert and lookup in a test.
   */
  BackupDatabaseHelper db;

  /**
   * Stores an appointment with the columns AddAppointmentActivity.saveAppointment writes for a new one. The
   * editor belongs to the main-screen job and does not open yet, so RecordLoader's own insert is used.
   */
  long add(int d, int h, long servant, String clients, String title, String notes) {
    // Each column is stored as a string. Year 2026 and month 0 are displayed as January, so
    // add(12, 10, …) is 12 Jan from 10:00 to 11:00.
    ContentValues v = new ContentValues();
    // keys and vals are paired by index, so both arrays must keep the same length and order.
    int[] keys = {R.string.year, R.string.month, R.string.day, R.string.hours, R.string.minutes, R.string.hoursend,
        R.string.minutesend, R.string.duration, R.string.appointment_servant, R.string.isbusy};
    Object[] vals = {2026, 0, d, h, 0, h + 1, 0, -1, servant, 0};
    for (int k = 0; k < keys.length; k++) v.put(host.getString(keys[k]), vals[k].toString());
    v.put(host.getString(R.string.appointment_title), title);
    v.put(host.getString(R.string.appointment_notes), notes);
    v.put(host.getString(R.string.appointment_clients), clients);
    v.put(host.getString(R.string.appointment_summary), "");
    v.put(host.getString(R.string.appointment_custtext), "");
    // The tests expect the returned ids to follow insertion order (1, 2, 3), which the later
    // delete assertions depend on.
    return RecordLoader.insertValues(v, host, db);
  }

  void start() throws Exception {
    // firstStart runs before the activity is built, so the activity starts on prepared state.
    TestHost.firstStart();
    host = Robolectric.buildActivity(Activity.class).setup().get();
    db = new BackupDatabaseHelper(host);
  }

  static Intent open(Class<?> c) {
    return new Intent(RuntimeEnvironment.getApplication(), c);
  }

  /** Answers the date picker the button starts, as DatePickerAct would. */
  static void pickDate(Activity a, int button, int d) {
    // The click starts the picker. The result is delivered by hand, with "svi" set to the button
    // id so the screen knows whether a start or an end date came back.
    a.findViewById(button).performClick();
    shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
        new Intent().putExtra("svi", button).putExtra("y", 2026).putExtra("m", 0).putExtra("d", d));
  }

  /** Waits for the screen's search task (it disables the button while it runs) and lays the list out. */
  static List<String> shown(Activity a, int button, RecyclerView list) throws Exception {
    // Polls up to 100 times at 50 ms, about 5 s, until the adapter exists and the button is
    // enabled again after the task finishes.
    for (int k = 0; k < 100 && (list.getAdapter() == null || !a.findViewById(button).isEnabled()); k++) {
      Thread.sleep(50);
      TestHost.idle();
    }
    TestHost.idle();
    // RecyclerView creates child views only after measure and layout. Without them getChildCount
    // would be 0 and no rows could be read.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 1080, 1800);
    List<String> dates = new ArrayList<>();
    for (int k = 0; k < list.getChildCount(); k++)
      dates.add(((TextView) list.getChildAt(k).findViewById(R.id.date)).getText().toString().substring(0, 6));
    return dates;
  }

  static View popupButton(String text) {
    // Searches only the most recent popup window, so the popup must have been opened just before.
    ViewGroup items = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
        .findViewById(R.id.popupWindow);
    for (int k = 0; k < items.getChildCount(); k++)
      if (((TextView) items.getChildAt(k)).getText().toString().equals(text)) return items.getChildAt(k);
    throw new AssertionError(text);
  }

  @Test
  public void searchFindsMatchingAppointmentsOpensThemAndDeletesSelected() throws Exception {
    start();
    ContentValues person = new ContentValues();
    // Organisation "Bob" and first name "Ray"; the inserted id is later stored as an appointment's
    // clients value.
    person.put(host.getString(R.string.ComboAKAOrg), "Bob");
    person.put(host.getString(R.string.ComboAKAFName), "Ray");
    // The persons table belongs to the customers' job; EventQuery's own insert stores one.
    long bob = EventQuery.insertRow(person, host, db);
    // The 12 Jan title and the 15 Jan notes contain "haircut" in different cases, while 14 Jan has
    // neither; the text search must match both fields regardless of case.
    add(12, 10, 2, "-1", "Haircut Anna", "short");
    add(14, 11, 3, "" + bob, "Massage", "back");
    add(15, 9, 2, "-1", "Beard", "haircut too");

    // Main menu, search popup, "reservation": text search.
    SearchRsv_v2 s = Robolectric.buildActivity(SearchRsv_v2.class, open(SearchRsv_v2.class).putExtra("md", 1)).setup().get();
    RecyclerView list = s.findViewById(R.id.result);
    s.findViewById(R.id.go).performClick();
    // An empty query leaves the adapter null, so no search ran.
    assertNull("an empty text starts no search", list.getAdapter());
    ((TextView) s.findViewById(R.id.search_query)).setText("haircut");
    // Days 1 to 31 cover all three appointments, so only the text decides the result.
    pickDate(s, R.id.check_in_date, 1);
    pickDate(s, R.id.check_out_date, 31);
    assertEquals(List.of("12 Jan", "15 Jan"), shown(s, R.id.go, list));

    list.getChildAt(0).findViewById(R.id.touchWrapper).performClick();
    // The click expands the row, so the list is laid out again before its details are read.
    shown(s, R.id.go, list);
    assertEquals("Haircut Anna", ((TextView) list.getChildAt(0).findViewById(R.id.details_description)).getText().toString());
    list.getChildAt(0).findViewById(R.id.timetable).performClick();
    Intent grid = shadowOf(s).getNextStartedActivity();
    assertEquals(CsAppMl21Activity.class.getName(), grid.getComponent().getClassName());
    // The timetable button passes the row's year, zero-based month and day.
    assertEquals(List.of(2026, 0, 12), List.of(grid.getIntExtra("y", -1), grid.getIntExtra("m", -1), grid.getIntExtra("d", -1)));
    list.getChildAt(0).findViewById(R.id.delete).performClick();
    // Deleting the first row, 12 Jan, which is record 1, starts an activity with that id.
    assertEquals(1L, shadowOf(s).getNextStartedActivity().getLongExtra("appointment_db_id", -1));

    // Filter popup "Select", tick the second row, delete it and confirm.
    s.findViewById(R.id.filter).performClick();
    // Per the comment above, this popup item is "Select", which re-runs the search with
    // checkboxes.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.date_picker).performClick();
    shown(s, R.id.go, list);
    ((CheckBox) list.getChildAt(1).findViewById(R.id.check)).setChecked(true);
    s.findViewById(R.id.share).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    // Waits up to 40 × 5 ms for the button to disable, meaning the task has restarted, before
    // shown waits for it to re-enable.
    for (int k = 0; k < 40 && s.findViewById(R.id.go).isEnabled(); k++) { Thread.sleep(5); TestHost.idle(); }
    assertEquals(List.of("12 Jan"), shown(s, R.id.go, list));
    // A deleted record reads back as null.
    assertNull(RecordLoader.getValues(3, host, db));

    // "To-do" opens it with no extras: a saved person's appointments.
    SearchRsv_v2 saved = Robolectric.buildActivity(SearchRsv_v2.class, open(SearchRsv_v2.class)).setup().get();
    ((TextView) saved.findViewById(R.id.search_query)).setText("Bob Ray");
    // Without extras the query is taken as a saved person's name; only 14 Jan lists Bob as client.
    assertEquals(List.of("14 Jan"), shown(saved, R.id.go, saved.findViewById(R.id.result)));

    // "resource": by servant, picked in the item popup.
    SearchResourceRsv_v2 r = Robolectric.buildActivity(SearchResourceRsv_v2.class, open(SearchResourceRsv_v2.class).putExtra("m", 1)).setup().get();
    r.findViewById(R.id.vw_service).performClick();
    // Servant 2 had 12 and 15 Jan, but 15 Jan was deleted, leaving one row.
    popupButton(servantLabel(2)).performClick();
    TestHost.idle();
    assertEquals(List.of("12 Jan"), shown(r, R.id.vw_search, r.findViewById(R.id.recyclerResults)));

    // The older screens open and search.
    SearchReservationActivity old = Robolectric.buildActivity(SearchReservationActivity.class, open(SearchReservationActivity.class).putExtra("md", 1)).setup().get();
    ((TextView) old.findViewById(R.id.search_event_text)).setText("massage");
    old.findViewById(R.id.search_event_button).performClick();
    ViewGroup rows = old.findViewById(R.id.search_list_linear_layout);
    // The older screen fills a plain layout, so its child count is polled directly, up to 60 × 50
    // ms.
    for (int k = 0; k < 60 && rows.getChildCount() == 0; k++) { Thread.sleep(50); TestHost.idle(); }
    assertEquals(1, rows.getChildCount());
    SearchServiceReservationActivity bySvc = Robolectric.buildActivity(SearchServiceReservationActivity.class, open(SearchServiceReservationActivity.class)).setup().get();
    bySvc.findViewById(R.id.picker_button).performClick();
    // Servant 3 owns only the 14 Jan appointment.
    popupButton(servantLabel(3)).performClick();
    ViewGroup out = bySvc.findViewById(R.id.output_panel);
    for (int k = 0; k < 60 && out.getChildCount() == 0; k++) { Thread.sleep(50); TestHost.idle(); }
    assertEquals(1, out.getChildCount());

    // The older search screen's filter popup "Select": "Select all" ticks the row; its delete button shows and asks.
    old.findViewById(R.id.search_toolbar_button).performClick();
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.date_picker).performClick();
    View go = old.findViewById(R.id.search_event_button);
    // Two phases: first wait for the search button to disable, then for it to enable again.
    for (int k = 0; k < 100 && go.isEnabled(); k++) { Thread.sleep(5); TestHost.idle(); }
    for (int k = 0; k < 60 && !go.isEnabled(); k++) { Thread.sleep(50); TestHost.idle(); }
    assertEquals(View.VISIBLE, old.findViewById(R.id.search_remove_favorite_checkboxes).getVisibility());
    old.findViewById(R.id.search_all_checkbox).performClick();
    // The first checkbox sits inside the first child of the checkbox column.
    assertTrue(((CheckBox) ((ViewGroup) ((ViewGroup) old.findViewById(R.id.check_box_column)).getChildAt(0)).getChildAt(0)).isChecked());
    old.findViewById(R.id.search_remove_favorite_checkboxes).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    // The only remaining "massage" row was record 2; confirming deletes it.
    assertNull(RecordLoader.getValues(2, host, db));
    // Only checks that the month view builds for this date without throwing.
    Robolectric.buildActivity(MonthViewActivity.class, open(MonthViewActivity.class).putExtra("y", 2026).putExtra("m", 1).putExtra("d", 1)).setup();
  }

  String servantLabel(long servant) {
    ContentValues v = app.data.AlarmDefaults.getRowValues(servant, host, db);
    // Business and display name are joined with no separator, which is the text the servant popup
    // buttons show.
    return v.getAsString(host.getString(R.string.field_business)) + v.getAsString(host.getString(R.string.field_display_name));
  }

  @Test
  public void reportsOverAPeriodAreWrittenAndOpenInTheViewer() throws Exception {
    start();
    add(12, 10, 2, "-1", "Haircut Anna", "short");
    add(14, 11, 3, "-1", "Massage Bob", "back");
    // 12 and 14 Jan fall inside the 10 to 16 January period; 25 Jan is outside and must not
    // appear.
    add(25, 9, 2, "-1", "Beard Carl", "late");

    // Main menu "reports", sent with the main screen's day and view length (the grid it shows sets the rows' start hour).
    Robolectric.buildActivity(CsAppMl21Activity.class, open(CsAppMl21Activity.class).putExtra("y", 2026).putExtra("m", 0).putExtra("d", 10)).setup();
    MainScreenJobTest.until(() -> true);
    // ACTION_PICK with a start day and "vd" 7, the length of the main screen's view.
    SelRsvItems4rptDlg dlg = Robolectric.buildActivity(SelRsvItems4rptDlg.class, open(SelRsvItems4rptDlg.class)
        .setAction(Intent.ACTION_PICK).putExtra("y", 2026).putExtra("m", 0).putExtra("d", 10).putExtra("vd", 7)).setup().get();
    // The period is the one picked on the dialog's start and end buttons: 10 to 16 January.
    pickDate(dlg, R.id.startDateBtn, 10);
    pickDate(dlg, R.id.endDateBtn, 16);
    // Making a report first asks for a folder through ACTION_OPEN_DOCUMENT_TREE; a tree Uri is
    // answered in its place.
    dlg.findViewById(R.id.makeReportBtn).performClick();
    Intent pick = shadowOf(dlg).getNextStartedActivity();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
    shadowOf(dlg).receiveResult(pick, Activity.RESULT_OK,
        new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AReports")));
    // The task waits up to 7 s for a viewer page that never finishes under Robolectric.
    for (int k = 0; k < 300 && !dlg.findViewById(R.id.makeReportBtn).isEnabled(); k++) { Thread.sleep(50); TestHost.idle(); }
    // The report file name ends with the period's start date.
    Intent view = viewerIntent("Rpt_20260110.html");
    String html = read(view);
    assertTrue(html.contains("border-collapse") && html.contains("Haircut Anna") && html.contains("Massage Bob"));
    assertFalse(html.contains("Beard Carl"));

    ActHtmlViewerCL viewer = Robolectric.buildActivity(ActHtmlViewerCL.class, view).setup().get();
    // The viewer loads exactly the path passed in "fp".
    assertEquals(view.getStringExtra("fp"), shadowOf((android.webkit.WebView) viewer.findViewById(R.id.htmlView)).getLastLoadedUrl());

    // A search screen's filter popup "Export HTML" writes the found appointments.
    SearchRsv_v2 s = Robolectric.buildActivity(SearchRsv_v2.class, open(SearchRsv_v2.class).putExtra("md", 1)).setup().get();
    ((TextView) s.findViewById(R.id.search_query)).setText("massage");
    pickDate(s, R.id.check_in_date, 1);
    pickDate(s, R.id.check_out_date, 31);
    s.findViewById(R.id.filter).performClick();
    // Per the comment above, this popup item is "Export HTML". Its file name carries the searched
    // range, 1 to 31 January.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.period_picker).performClick();
    TestHost.idle();
    html = read(viewerIntent("-20260101-20260131.html"));
    assertTrue(html.contains("Massage Bob") && !html.contains("Haircut Anna"));

    LogViewActivity log = Robolectric.buildActivity(LogViewActivity.class, open(LogViewActivity.class)).setup().get();
    // Two levels above the report file; the log view must show this directory.
    String dir = new File(Uri.parse(view.getStringExtra("fp")).getPath()).getParentFile().getParent();
    assertTrue(((TextView) log.findViewById(R.id.loc_LogFileContent)).getText().toString().contains(dir));
  }

  static Intent viewerIntent(String fileEnd) {
    Intent i;
    // Each non-matching intent is consumed and dropped, so earlier intents cannot match a later
    // call.
    while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null)
      if (ActHtmlViewerCL.class.getName().equals(i.getComponent().getClassName()) && i.getStringExtra("fp").endsWith(fileEnd))
        return i;
    throw new AssertionError("no viewer for " + fileEnd);
  }

  static String read(Intent viewer) throws Exception {
    // The path comes from the "fp" Uri, and the bytes are decoded with the platform's default
    // charset.
    return new String(Files.readAllBytes(new File(Uri.parse(viewer.getStringExtra("fp")).getPath()).toPath()));
  }
}
