package gmin.app.reservations.hr2.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.RecordLoader;
import gmin.app.reservations.hr2.free.history.ActEditHistoryEntry;
import gmin.app.reservations.hr2.free.history.ActHistoryLog;
import gmin.app.reservations.hr2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.hr2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;
import gmin.app.reservations.hr2.free.timeline_rsv.ActTimeLineRsv;
import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

/** Jobs: to-do tasks and history. */
@RunWith(RobolectricTestRunner.class)
public class TasksJobTest {
  /**
   * The application context, used for database helpers and string lookups.
   */
  final Context app = RuntimeEnvironment.getApplication();
  /**
   * Set by openToDo; newTask, back, menu and rows read both fields, so openToDo must run first.
   */
  ActivityController<ToDoTasksActivity> ctl;
  ToDoTasksActivity todo;

  /** Job 1: list and filter tasks, create/edit/delete with a reminder, close with a comment, linked appointment, HTML. */
  @Test
  public void tasks() throws Exception {
    // A fresh start has no tasks.
    openToDo();
    assertEquals(0, rows().getAdapter().getItemCount());

    // a task without a title is refused: nothing is saved and the form stays open
    assertFalse(newTask("", R.id.period_15min, 1).isFinishing());
    assertEquals(0, count("SELECT * FROM a5f"));

    // tomorrow's task with a reminder 15 minutes before it: an exact alarm is set for that minute
    assertTrue(newTask("Call supplier", R.id.period_15min, 1).isFinishing());
    // due is the stored reminder_start in milliseconds.
    long due = longOf("SELECT reminder_start FROM a5f");
    AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    boolean set = false;
    // An alarm must fire at due cut to the whole minute, less 15 minutes; for example, a due time
    // of 10:00:42 gives an alarm at 9:45:00. Every scheduled alarm is checked, and one match is
    // enough.
    for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(am).getScheduledAlarms())
      set |= a.getTriggerAtMs() == due / 60000 * 60000 - 15 * 60000;
    assertTrue("exact alarm 15 min before the task", set);
    // Due in two days; the popup's f_task_priority_none option is picked instead of a reminder
    // period.
    newTask("Order paper", R.id.f_task_priority_none, 2);
    // The forms were built apart from the list, so the list gets one result and resumes to reload.
    back(CreateTaskActivity.class);
    RecyclerView list = rows();
    assertEquals(2, list.getAdapter().getItemCount());
    // Rows are in due order; tdv_tx_Time shows the title, and tdv_tx_time shows days ahead as "+1"
    // and "+2".
    assertEquals("Call supplier", text(list, 0, R.id.tdv_tx_Time));
    assertEquals("+1", text(list, 0, R.id.tdv_tx_time));
    assertEquals("+2", text(list, 1, R.id.tdv_tx_time));

    // edit: expand the row, open it, retitle it
    list.getChildAt(0).findViewById(R.id.tdv_switch).performClick();
    list = rows();
    list.getChildAt(0).findViewById(R.id.pn_bt_go_to_item).performClick();
    // nextStarted waits up to a second for the form intent, since the click may start it from
    // other work.
    CreateTaskActivity form = Robolectric.buildActivity(CreateTaskActivity.class, StartApp.nextStarted(1000)).setup().get();
    assertEquals("Call supplier", ((EditText) form.findViewById(R.id.task_subject)).getText().toString());
    ((EditText) form.findViewById(R.id.task_subject)).setText("Call supplier again");
    form.findViewById(R.id.save).performClick();
    // Saving writes the new title at once.
    assertEquals(1, count("SELECT * FROM a5f WHERE reminder_subject='Call supplier again'"));
    back(CreateTaskActivity.class);


    // close "Order paper" with a comment; keep the finished task when asked to delete it
    list = rows();
    assertEquals("Order paper", text(list, 1, R.id.tdv_tx_Time));
    // Ticking a task starts the closing-comment activity and also shows a dialog asking whether to
    // delete the task.
    list.getChildAt(1).findViewById(R.id.cb_completed).performClick();
    Intent dlg = StartApp.nextStarted(1000);
    assertEquals(DlgAddHistClosingComment.class.getName(), dlg.getComponent().getClassName());
    Dialog ask = ShadowDialog.getLatestDialog();
    // app_btn5 keeps the finished task; app_btn3, used further down, deletes it.
    ask.findViewById(R.id.app_btn5).performClick();
    DlgAddHistClosingComment close = Robolectric.buildActivity(DlgAddHistClosingComment.class, dlg).setup().get();
    assertEquals("Order paper", ((TextView) close.findViewById(R.id.txtHistItemInt)).getText().toString());
    ((EditText) close.findViewById(R.id.edHistItemComment)).setText("done by Anna");
    close.findViewById(R.id.ibNHOK).performClick();
    // The comment is stored as a history row in page_table_name.
    assertEquals(1, count("SELECT * FROM page_table_name WHERE page_contact_column_name='done by Anna'"));
    // The kept task is now marked in reminder_scheduled_flag.
    assertEquals(1, count("SELECT * FROM a5f WHERE reminder_subject='Order paper' AND reminder_scheduled_flag=1"));

    // filters: hide done tasks, then linked only
    menu(R.id.flatIdClear, R.id.todo_done_hide);
    assertEquals(1, rows().getAdapter().getItemCount());
    menu(R.id.flatIdDelete, R.id.todo_status_linked);
    assertEquals(0, rows().getAdapter().getItemCount());
    menu(R.id.flatIdDelete, R.id.todo_status_both);
    menu(R.id.flatIdClear, R.id.todo_done_show);

    // an appointment tomorrow gets a linked task
    long apId = appointmentTomorrow();
    todo.findViewById(R.id.button_cancel_all).performClick();
    list = rows();
    // Two own tasks plus the linked one.
    assertEquals(3, list.getAdapter().getItemCount());
    menu(R.id.flatIdDelete, R.id.todo_status_linked);
    list = rows();
    assertEquals(1, list.getAdapter().getItemCount());
    assertEquals("Haircut", text(list, 0, R.id.tdv_tx_Time));
    list.getChildAt(0).findViewById(R.id.tdv_switch).performClick();
    list = rows();
    list.getChildAt(0).findViewById(R.id.pn_bt_go_to_item).performClick();
    // The linked row opens the appointment screen with that appointment's id.
    Intent edit = StartApp.nextStarted(1000);
    assertEquals(AddAppointmentActivity.class.getName(), edit.getComponent().getClassName());
    assertEquals(apId, edit.getLongExtra("appointment_db_id", -1));
    menu(R.id.flatIdDelete, R.id.todo_status_both);

    // export the list to HTML into the folder the user picks
    File dir = new File(app.getFilesDir(), "picked");
    dir.mkdirs();
    menu(R.id.flatIdCopy, 0);
    // The export first asks for a folder tree with the standard document-tree action.
    Intent pick = StartApp.nextStarted(1000);
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.getAction());
    shadowOf(todo).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(dir)));
    // After the folder arrives, the HTML viewer is started with the written file's URI in "fp".
    Intent view = StartApp.nextStarted(1000);
    assertEquals("gmin.app.lib.modcsappcommon.ActHtmlViewerCL", view.getComponent().getClassName());
    String html = new String(Files.readAllBytes(new File(Uri.parse(view.getStringExtra("fp")).getPath()).toPath()));
    assertTrue(html, html.contains("Call supplier again"));
    // The linked task is part of the export too.
    assertTrue("the linked task is listed", html.contains("Haircut"));

    // delete "Call supplier again" from its form
    int at = row(rows(), "Call supplier again");
    rows().getChildAt(at).findViewById(R.id.tdv_switch).performClick();
    rows().getChildAt(at).findViewById(R.id.pn_bt_go_to_item).performClick();
    form = Robolectric.buildActivity(CreateTaskActivity.class, StartApp.nextStarted(1000)).setup().get();
    form.findViewById(R.id.delete).performClick();
    // app_btn3 confirms the delete; the form then finishes.
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    assertTrue(form.isFinishing());
    assertEquals(0, count("SELECT * FROM a5f WHERE reminder_subject='Call supplier again'"));

    // finishing a task and confirming its deletion: the list is reloaded from the tasks left
    RecyclerView left = rows();
    String gone = text(left, 0, R.id.tdv_tx_Time);
    left.getChildAt(0).findViewById(R.id.cb_completed).performClick();
    StartApp.nextStarted(1000);
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    left = rows();
    // The removed title is no longer among the rows, and the rows shown match the rows left in
    // a5f.
    assertEquals(-1, row(left, gone));
    assertEquals(count("SELECT * FROM a5f"), left.getChildCount());
  }

  /** Job 2: history entries written when tasks are closed; the timeline, the entry editor and the history log. */
  @Test
  public void history() throws Exception {
    // Closes three tasks with comments, then works through the timeline, the entry editor and the
    // history log.
    openToDo();
    String[] titles = {"Call supplier", "Order paper", "Pay rent"};
    // Titles are due in 1, 2 and 3 days.
    for (int d = 0; d < titles.length; d++) newTask(titles[d], R.id.f_task_priority_none, d + 1);
    back(CreateTaskActivity.class);
    RecyclerView list;
    for (String t : titles) {
      list = rows();
      list.getChildAt(row(list, t)).findViewById(R.id.cb_completed).performClick();
      Intent dlg = StartApp.nextStarted(1000);
      ShadowDialog.getLatestDialog().findViewById(R.id.app_btn5).performClick();
      DlgAddHistClosingComment close = Robolectric.buildActivity(DlgAddHistClosingComment.class, dlg).setup().get();
      ((EditText) close.findViewById(R.id.edHistItemComment)).setText("closed: " + t);
      close.findViewById(R.id.ibNHOK).performClick();
    }
    // One history row for each closed task.
    assertEquals(3, count("SELECT * FROM page_table_name"));

    // the timeline, from the to-do menu
    menu(R.id.flatIdLaunch, 0);
    // The timeline is started for a result with request code 23037 and "md" set to 3.
    ShadowActivity.IntentForResult started = shadowOf(todo).getNextStartedActivityForResult();
    assertEquals(23037, started.requestCode);
    Intent tlIntent = started.intent;
    assertEquals(ActTimeLineRsv.class.getName(), tlIntent.getComponent().getClassName());
    assertEquals(3, tlIntent.getIntExtra("md", -1));
    ActTimeLineRsv tl = Robolectric.buildActivity(ActTimeLineRsv.class, tlIntent).setup().get();
    // laid makes the rows exist as child views.
    RecyclerView tlRows = laid(tl.findViewById(R.id.timeline_rsv_list));
    assertEquals(3, tlRows.getAdapter().getItemCount());
    // The header click expands the row; a second layout shows the details.
    tlRows.getChildAt(0).findViewById(R.id.row_header).performClick();
    tlRows = laid(tlRows);
    assertEquals(View.VISIBLE, tlRows.getChildAt(0).findViewById(R.id.row_expanded_details).getVisibility());
    tlRows.getChildAt(0).findViewById(R.id.page_details).performClick();
    Intent editIntent = shadowOf(tl).getNextStartedActivityForResult().intent;
    // The entry editor is opened with the history row id under "id".
    long id = editIntent.getLongExtra("id", -1);

    // edit the entry's text and date
    ActEditHistoryEntry edit = Robolectric.buildActivity(ActEditHistoryEntry.class, editIntent).setup().get();
    EditText text = edit.findViewById(R.id.ActEditHistoryEntry_text);
    // The first timeline row holds "Pay rent", the latest task.
    assertEquals("Pay rent", text.getText().toString());
    text.setText("Rent paid");
    edit.findViewById(R.id.ActEditHistoryEntry_date).performClick();
    Intent pick = StartApp.nextStarted(1000);
    // The date picker's result: the editor reads the y, m and d extras (and fy, fm, fd), with the
    // month counted from 0 as in Calendar.
    shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("y", 2030).putExtra("m", 4).putExtra("d", 9)
        .putExtra("fy", 2030).putExtra("fm", 4).putExtra("fd", 9));
    // Page_diary_date saves the entry and finishes the editor.
    edit.findViewById(R.id.Page_diary_date).performClick();
    assertTrue(edit.isFinishing());
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(longOf("SELECT page_date_column_name FROM page_table_name WHERE _id=" + id));
    // Compares year, month and day as one number: 2030 * 10000 + 4 * 100 + 9 = 20300409.
    assertEquals(2030 * 10000 + 4 * 100 + 9, c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH));
    assertEquals(1, count("SELECT * FROM page_table_name WHERE page_remark_column_name='Rent paid'"));

    // delete it from the editor after confirming
    edit = Robolectric.buildActivity(ActEditHistoryEntry.class, editIntent).setup().get();
    edit.findViewById(R.id.HistoryLog_menu_btn).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    assertEquals(0, count("SELECT * FROM page_table_name WHERE _id=" + id));

    // the history log: filter, sort, details, batch delete
    ActHistoryLog log = Robolectric.buildActivity(ActHistoryLog.class, new Intent(app, ActHistoryLog.class)).setup().get();
    RecyclerView logRows = laid(log.findViewById(R.id.AProg_Header_R));
    // Two entries are left after the delete; the filter text narrows them by content, so "Order"
    // leaves one.
    assertEquals(2, logRows.getAdapter().getItemCount());
    ((EditText) log.findViewById(R.id.AProg_Header_Filter)).setText("Order");
    assertEquals(1, laid(logRows).getAdapter().getItemCount());
    ((EditText) log.findViewById(R.id.AProg_Header_Filter)).setText("");
    log.findViewById(R.id.HistoryLog_menu_btn_container).performClick();
    // The sort popup opens from the menu container; sort_menu_title_asc reorders the rows.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.sort_menu_title_asc).performClick();
    TestHost.idle();
    logRows = laid(logRows);
    assertEquals(2, logRows.getAdapter().getItemCount());
    ((ViewGroup) logRows.getChildAt(0)).getChildAt(1).performClick();
    assertEquals(View.VISIBLE, log.findViewById(R.id.Page_diary_Container).getVisibility());
    String body = ((TextView) log.findViewById(R.id.Page_diary_Body)).getText().toString();
    assertTrue(body, body.equals("Call supplier") || body.equals("Order paper"));
    ((ViewGroup) logRows.getChildAt(0)).getChildAt(0).performClick();
    ((ViewGroup) logRows.getChildAt(1)).getChildAt(0).performClick();
    log.findViewById(R.id.HistoryLog_menu_btn).performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    assertEquals(0, count("SELECT * FROM page_table_name"));
    assertEquals(0, laid(logRows).getAdapter().getItemCount());
  }

  /** Rule: a linked task lives as long as its appointment; the refresh drops it once the appointment is gone. */
  @Test
  public void linkedTaskGoesWithItsAppointment() throws Exception {
    // A linked task lives as long as its appointment: it is created on refresh and dropped on the
    // next refresh once the appointment is gone.
    openToDo();
    long apId = appointmentTomorrow();
    todo.findViewById(R.id.button_cancel_all).performClick();
    assertEquals(1, rows().getAdapter().getItemCount());
    // The linked task stores the appointment id in reminder_sent_id.
    assertEquals(1, count("SELECT * FROM a5f WHERE reminder_sent_id=" + apId));
    // The appointment is deleted behind the screen's back; only the next refresh notices.
    RecordLoader.deleteById(apId, todo, new BackupDatabaseHelper(app));
    todo.findViewById(R.id.button_cancel_all).performClick();
    assertEquals(0, rows().getAdapter().getItemCount());
    assertEquals(0, count("SELECT * FROM a5f"));
  }

  /** Error path: the history editor and the closing-comment dialog close as cancelled without an entry id. */
  @Test
  public void historyScreensWithoutAnEntryCancel() throws Exception {
    // Both screens need an entry id; started without one, they finish in onCreate as cancelled.
    TestHost.firstStart();
    for (Class<? extends Activity> c : java.util.Arrays.asList(ActEditHistoryEntry.class, DlgAddHistClosingComment.class)) {
      // Android starts no further step of an activity that finished in onCreate
      Activity a = Robolectric.buildActivity(c, new Intent(app, c)).create().get();
      assertTrue(a.isFinishing());
      assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
  }

  /** Rule: the time picked on a new task's form stays when the date is picked after it. */
  @Test
  public void pickedTimeStaysWhenTheDateIsPickedAfterIt() throws Exception {
    // A time picked before the date must not be reset when the date is picked.
    openToDo();
    todo.findViewById(R.id.todo_new).performClick();
    ActivityController<CreateTaskActivity> form = Robolectric.buildActivity(CreateTaskActivity.class, StartApp.nextStarted(1000)).setup();
    CreateTaskActivity f = form.get();
    ((EditText) f.findViewById(R.id.task_subject)).setText("Call supplier");
    Calendar c = Calendar.getInstance();
    // An hour 12 hours from now, so it differs from any default; for example, 15 gives 3, and the
    // stored time must then be 3:30, that is 210 minutes.
    int hour = (c.get(Calendar.HOUR_OF_DAY) + 12) % 24;
    f.findViewById(R.id.task_duetime_pick).performClick();
    picked(form, new Intent().putExtra("svi", R.id.task_duetime_pick).putExtra("h", hour).putExtra("m", 30));
    // Two days ahead, picked after the time.
    c.add(Calendar.DATE, 2);
    f.findViewById(R.id.task_dueon_datepick).performClick();
    picked(form, new Intent().putExtra("svi", R.id.task_dueon_datepick)
        .putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DAY_OF_MONTH)));
    f.findViewById(R.id.task_priority_button).performClick();
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.f_task_priority_none).performClick();
    TestHost.idle();
    f.findViewById(R.id.save).performClick();
    c.setTimeInMillis(longOf("SELECT reminder_start FROM a5f"));
    // The saved start keeps the picked hour and minute.
    assertEquals(hour * 60 + 30, c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE));
  }

  /** A picker covers the form and hands back its result, as Android does: the form stops, starts again, gets the result, resumes. */
  static void picked(ActivityController<? extends Activity> form, Intent result) throws Exception {
    // Stands for a picker covering the form: the form pauses, stops and restarts, gets the result,
    // then resumes.
    Intent pick = StartApp.nextStarted(1000);
    form.pause().stop().restart();
    shadowOf(form.get()).receiveResult(pick, Activity.RESULT_OK, result);
    form.resume();
  }

  /**
   * Lets posted work run, then measures and places the list in a 1000 by 4000 box so its rows
   * become child views that getChildAt can reach.
   */
  static RecyclerView laid(RecyclerView list) {
    TestHost.idle();
    list.measure(1000, 4000);
    list.layout(0, 0, 1000, 4000);
    return list;
  }

  /** An appointment tomorrow at 10:00 with the first servant and a customer (booked on the main screen, job 7; stored here through its DAO). */
  long appointmentTomorrow() {
    // Tomorrow's date, with the month stored from 0 as Calendar gives it.
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, 1);
    ContentValues ap = new ContentValues();
    ap.put("appointment_year", c.get(Calendar.YEAR));
    ap.put("appointment_month", c.get(Calendar.MONTH));
    ap.put("appointment_day", c.get(Calendar.DAY_OF_MONTH));
    ap.put("appointment_hour", 10);
    ap.put("appointment_minute", 0);
    ap.put("db_activity_type", 1);
    ap.put("appointment_title", "Haircut");
    ap.put("appointment_summary", "");
    ap.put("appointment_notes", "");
    ap.put("appointment_custtext", "");
    // The servant is the first _id in tableName.
    ap.put("appointment_servant", longOf("SELECT _id FROM tableName"));
    ContentValues ann = new ContentValues();
    ann.put(app.getString(R.string.ComboAKAOrg), "Ann");
    ann.put(app.getString(R.string.ComboAKAFName), "Lee");
    // The customer is inserted first, and its row id is stored as text in appointment_clients.
    ap.put("appointment_clients", "" + EventQuery.insertRow(ann, todo, new BackupDatabaseHelper(app)));
    // Returns the new appointment's row id.
    return RecordLoader.insertValues(ap, todo, new BackupDatabaseHelper(app));
  }

  void openToDo() throws Exception {
    // Seeds first-start data before the screen opens.
    TestHost.firstStart();
    // the user has allowed notifications (the form asks for it when a task gets a reminder)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    // The controller is kept so back can pause and resume the list.
    ctl = Robolectric.buildActivity(ToDoTasksActivity.class, new Intent(app, ToDoTasksActivity.class)).setup();
    todo = ctl.get();
  }

  /** New task from the to-do screen, due in the given number of days, with the reminder picked in the form's popup. */
  CreateTaskActivity newTask(String title, int reminder, int days) throws Exception {
    // Opens the form from the list's new button and picks the due date as today plus days.
    todo.findViewById(R.id.todo_new).performClick();
    CreateTaskActivity f = Robolectric.buildActivity(CreateTaskActivity.class, StartApp.nextStarted(1000)).setup().get();
    ((EditText) f.findViewById(R.id.task_subject)).setText(title);
    f.findViewById(R.id.task_dueon_datepick).performClick();
    Intent pick = StartApp.nextStarted(1000);
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, days);
    // The date result is tagged with the date button's id in "svi", as the picker returns it.
    shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("svi", R.id.task_dueon_datepick)
        .putExtra("y", c.get(Calendar.YEAR)).putExtra("m", c.get(Calendar.MONTH)).putExtra("d", c.get(Calendar.DAY_OF_MONTH)));
    f.findViewById(R.id.task_priority_button).performClick();
    // The reminder argument is the id of an option in the form's popup.
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(reminder).performClick();
    TestHost.idle();
    // Save stores and finishes the form, unless the title is empty; the caller checks isFinishing.
    f.findViewById(R.id.save).performClick();
    TestHost.idle();
    return f;
  }

  /** The to-do screen gets the form's result back and resumes, as Android does. */
  void back(Class<?> from) {
    // Pauses the list, hands it an OK result with an empty intent that names the form class, and
    // resumes it so it reloads.
    ctl.pause();
    shadowOf(todo).receiveResult(new Intent(app, from), Activity.RESULT_OK, new Intent());
    ctl.resume();
  }

  /** Opens the to-do menu, picks an item and then an option of its popup. */
  void menu(int item, int option) throws Exception {
    todo.findViewById(R.id.todo_menu).performClick();
    shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    TestHost.idle();
    // 0 means the menu item has no second popup, so only the first click is made.
    if (option != 0) {
      shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(option).performClick();
      TestHost.idle();
    }
  }

  /** Waits for the background refresh, then lays the list out. */
  RecyclerView rows() throws Exception {
    // Polls up to 100 times at 50 ms, about 5 seconds, until the adapter is set and the progress
    // view is GONE, then lays the list out even if the wait ran out.
    RecyclerView list = todo.findViewById(R.id.todo_list);
    for (int n = 0; n < 100; n++) {
      TestHost.idle();
      if (list.getAdapter() != null && todo.findViewById(R.id.todo_progress).getVisibility() == View.GONE) break;
      Thread.sleep(50);
    }
    return laid(list);
  }

  /**
   * Index of the first laid-out row with that title, or -1 if none has it.
   */
  static int row(RecyclerView list, String title) {
    for (int i = 0; i < list.getChildCount(); i++) if (title.equals(text(list, i, R.id.tdv_tx_Time))) return i;
    return -1;
  }

  /**
   * Text of one view in a laid-out row; the row must exist as a child view.
   */
  static String text(RecyclerView list, int row, int id) {
    return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
  }

  /**
   * Number of rows the query returns; the cursor is closed on return.
   */
  int count(String sql) {
    try (Cursor c = new BackupDatabaseHelper(app).getReadableDatabase().rawQuery(sql, null)) {
      return c.getCount();
    }
  }

  /**
   * First column of the first row; the query must return at least one row.
   */
  long longOf(String sql) {
    try (Cursor c = new BackupDatabaseHelper(app).getReadableDatabase().rawQuery(sql, null)) {
      c.moveToFirst();
      return c.getLong(0);
    }
  }
}
