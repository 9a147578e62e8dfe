package gmin.app.reservations.hr2.free;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import app.data.ConfigStore;
import app.data.TimeFormat;
import com.google.firebase.analytics.FirebaseAnalytics;
import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2.free.rmd.BgWorker;
import gmin.app.reservations.hr2.free.rmd.ReminderReceiver2;
import gmin.app.reservations.hr2.free.rmd.RmdAudioService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.util.DataSource;

/** Jobs: reminder alarms, automatic SMS, notification permission and channels. */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobTest {
  Application ctx;
  ShadowAlarmManager alarms;
  TimeZone zone = TimeZone.getDefault();

  @Before
  public void host() throws Exception {
    ctx = RuntimeEnvironment.getApplication();
    TestHost.firstStart();
    // The host's part: the user allowed exact alarms and notifications; WorkManager runs as on a device.
    ShadowAlarmManager.setCanScheduleExactAlarms(true);
    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Configuration cfg = new Configuration.Builder().setDefaultProcessName(ctx.getPackageName()).build();
    WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(ctx, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor())));
    alarms = shadowOf(ctx.getSystemService(AlarmManager.class));
  }

  @After
  public void unhost() {
    WorkManagerImpl.setDelegate(null);
    TimeZone.setDefault(zone);
  }

  /** Opens the editor as the main screen's "create" button does, picks the first servant, types the title, picks a reminder. */
  AddAppointmentActivity editor(Calendar when, String title, int reminder) {
    Intent i = new Intent(ctx, AddAppointmentActivity.class).putExtra("year", when.get(Calendar.YEAR))
        .putExtra("month", when.get(Calendar.MONTH)).putExtra("day", when.get(Calendar.DAY_OF_MONTH))
        .putExtra("hour", when.get(Calendar.HOUR_OF_DAY)).putExtra("minute", when.get(Calendar.MINUTE));
    AddAppointmentActivity a = Robolectric.buildActivity(AddAppointmentActivity.class, i).setup().get();
    a.findViewById(R.id.buServant).performClick();
    ((ViewGroup) popup().findViewById(R.id.popupWindow)).getChildAt(0).performClick();
    ((EditText) a.findViewById(R.id.appt_title)).setText(title);
    a.findViewById(R.id.llService).performClick();
    popup().findViewById(reminder).performClick();
    TestHost.idle();
    return a;
  }

  /**
   * The host's clock: a time zone in which the reminder minute (appointment time less minutesBefore)
   * begins 4 s from now (time for the save), so a test waits seconds for a reminder, not up to a minute.
   * Returns that moment.
   */
  long remindSoon(Calendar appointment, int minutesBefore) {
    Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    utc.clear();
    utc.set(appointment.get(Calendar.YEAR), appointment.get(Calendar.MONTH), appointment.get(Calendar.DAY_OF_MONTH),
        appointment.get(Calendar.HOUR_OF_DAY), appointment.get(Calendar.MINUTE) - minutesBefore);
    long due = System.currentTimeMillis() + 4000;
    TimeZone.setDefault(new SimpleTimeZone((int) (utc.getTimeInMillis() - due), "host"));
    return due;
  }

  /** Waits for the moment and fires the app's alarm registered for it; runs the work it queues. */
  void fire(long due) throws Exception {
    ScheduledAlarm alarm = null;
    for (ScheduledAlarm s : reminderAlarms()) if (s.getTriggerAtMs() == due) alarm = s;
    assertNotNull("an exact alarm at the reminder time", alarm);
    assertTrue(alarm.isAllowWhileIdle());
    Thread.sleep(Math.max(0, due - System.currentTimeMillis() + 50));
    alarms.fireAlarm(alarm);
    runWork();
  }

  /** A ringtone chosen in the settings (stored as that screen stores it; it is another job's), playable by the host. */
  List<MediaPlayer> ringtone() {
    Uri tone = Uri.parse("content://media/internal/audio/media/7");
    ConfigStore.updateValue(ctx, ctx.getString(R.string.default_alarm_uri), tone.toString());
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tone), new ShadowMediaPlayer.MediaInfo(60000, 0));
    List<MediaPlayer> players = new ArrayList<>();
    ShadowMediaPlayer.setCreateListener((p, s) -> players.add(p));
    return players;
  }

  static void assertPlays(List<MediaPlayer> players) throws InterruptedException {
    for (int k = 0; k < 200 && (players.isEmpty() || !players.get(0).isPlaying()); k++) Thread.sleep(20);
    assertTrue("the alarm sound plays", players.get(0).isPlaying());
  }

  void save(AddAppointmentActivity a) {
    a.findViewById(R.id.ibSave).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue("the editor closes after saving", a.isFinishing());
  }

  View popup() {
    return shadowOf(ctx).getLatestPopupWindow().getContentView();
  }

  /** The exact alarms the app registered for ReminderReceiver2 ("AT"). */
  List<ScheduledAlarm> reminderAlarms() {
    List<ScheduledAlarm> r = new ArrayList<>();
    for (ScheduledAlarm s : alarms.getScheduledAlarms()) {
      Intent i = shadowOf(s.operation).getSavedIntent();
      if ("AT".equals(i.getAction()) && ReminderReceiver2.class.getName().equals(i.getComponent().getClassName())) r.add(s);
    }
    return r;
  }

  /** Lets WorkManager's own threads run every queued BgWorker to its end. */
  void runWork() throws Exception {
    for (int k = 0; k < 200; k++) {
      TestHost.idle();
      boolean done = true;
      for (WorkInfo w : WorkManager.getInstance(ctx).getWorkInfosByTag(BgWorker.class.getName()).get())
        done &= w.getState().isFinished();
      if (done) return;
      Thread.sleep(50);
    }
    fail("work did not finish");
  }

  static Calendar twoDaysAheadAt10() {
    Calendar later = Calendar.getInstance();
    later.add(Calendar.DAY_OF_YEAR, 2);
    later.set(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
    later.set(Calendar.MILLISECOND, 0);
    return later;
  }

  @Test
  public void reminderAlarmNotifiesRingsAndIsRearmedAfterBoot() throws Exception {
    // One appointment two days ahead with a reminder one hour before.
    Calendar later = twoDaysAheadAt10();
    save(editor(later, "Colouring for Beth", R.id.llPeriod11));
    assertEquals(1, reminderAlarms().size());
    long laterAt = reminderAlarms().get(0).getTriggerAtMs();
    assertEquals(later.getTimeInMillis() - 3600000L, laterAt);

    // One appointment soon with a reminder 5 minutes before: the host's clock is set to a time zone
    // whose reminder minute begins in a few seconds (see remindSoon).
    Calendar soon = Calendar.getInstance();
    soon.add(Calendar.MINUTE, 30);
    AddAppointmentActivity a = editor(soon, "Haircut for Anna", R.id.llPeriod12);
    long due = remindSoon(soon, 5);
    save(a);

    // The alarm fires: ReminderReceiver2 -> BgWorker -> ReminderService2 -> AlarmScheduler.processReminders.
    fire(due);
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    List<Notification> posted = shadowOf(nm).getAllNotifications();
    assertEquals(1, posted.size());
    Notification n = posted.get(0);
    assertTrue(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString().endsWith("Haircut for Anna"));
    NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
    assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    assertNull("the channel itself is silent", channel.getSound());

    // The alarm sound: AlarmAudioService plays the ringtone chosen in the settings at the settings' volume.
    Intent sound = shadowOf(ctx).getNextStartedService();
    assertEquals(AlarmAudioService.class.getName(), sound.getComponent().getClassName());
    List<MediaPlayer> players = ringtone();
    Robolectric.buildService(AlarmAudioService.class, sound).create().startCommand(0, 1);
    assertPlays(players);
    assertEquals(5, ctx.getSystemService(AudioManager.class).getStreamVolume(AudioManager.STREAM_MUSIC));
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());

    // Dismissing the notification sends "BE": the sound loop's flag is cleared and the wake lock released.
    n.deleteIntent.send();
    TestHost.idle();
    assertFalse(ctx.getSharedPreferences(ctx.getPackageName(), 0).getBoolean("alen", true));
    assertFalse(lock.isHeld());

    // A reboot (back in the usual time zone) drops every alarm; the boot broadcast re-arms the reminder still ahead.
    TimeZone.setDefault(zone);
    for (ScheduledAlarm s : alarms.getScheduledAlarms()) ctx.getSystemService(AlarmManager.class).cancel(s.operation);
    assertTrue(reminderAlarms().isEmpty());
    ctx.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    TestHost.idle();
    runWork();
    List<Long> rearmed = new ArrayList<>();
    for (ScheduledAlarm s : reminderAlarms()) rearmed.add(s.getTriggerAtMs());
    assertTrue(rearmed.contains(laterAt));
  }

  @Test
  public void appointmentWithoutReminderSchedulesNone() throws Exception {
    Calendar later = Calendar.getInstance();
    later.add(Calendar.DAY_OF_YEAR, 2);
    save(editor(later, "Manicure", R.id.llPeriod1));
    assertTrue(reminderAlarms().isEmpty());
  }

  /** Rule: a fixed-hour reminder rings at that hour on the day before, and its label says so. */
  @Test
  public void fixedHourReminderIsForTheDayBefore() throws Exception {
    Calendar later = twoDaysAheadAt10();
    AddAppointmentActivity a = editor(later, "Colouring", R.id.llPeriod15);
    assertEquals(TimeFormat.formatClock(ctx, 8, 0) + " " + ctx.getString(R.string.day_before),
        ((TextView) a.findViewById(R.id.tvService)).getText().toString());
    save(a);
    later.add(Calendar.DAY_OF_YEAR, -1);
    later.set(Calendar.HOUR_OF_DAY, 8);
    assertEquals(later.getTimeInMillis(), reminderAlarms().get(0).getTriggerAtMs());
  }
  /** Types a message template in the editor the settings screen opens for type md, using the screen's placeholder buttons. */
  static void template(int md, String text, int... placeholders) {
    EditMessageTemplatesAct t = Robolectric.buildActivity(EditMessageTemplatesAct.class,
        new Intent(RuntimeEnvironment.getApplication(), EditMessageTemplatesAct.class).putExtra("md", md)).setup().get();
    EditText e = t.findViewById(R.id.emsgtmpl);
    e.setText(text);
    e.setSelection(text.length());
    for (int b : placeholders) t.findViewById(b).performClick();
    t.findViewById(R.id.save).performClick();
    assertTrue(t.isFinishing());
  }

  @Test
  public void bookingAndReminderSmsGoToTheSmsAppWithFilledTemplates() throws Exception {
    // The host's part: the external SMS app is installed.
    shadowOf(ctx.getPackageManager()).addServiceIfNotPresent(
        new ComponentName(ctx.getString(R.string.sms_pkg), ctx.getString(R.string.sms_pkg_srv)));
    FirebaseAnalytics.getInstance(ctx).events.clear();
    // Switched on as the settings screen's "SMS on booking" box stores it (that screen is another job's).
    new ConfigStore(ctx).setValue(ctx.getString(R.string.sms1_enable), "1");
    new ConfigStore(ctx).setValue(ctx.getString(R.string.sms2_enable), "1");
    template(1, "Booked:", R.id.busg, R.id.busgx);
    template(3, "Cancelled:", R.id.buse);
    template(2, "Reminder:", R.id.busg, R.id.buse2x);

    Calendar soon = Calendar.getInstance();
    soon.add(Calendar.MINUTE, 30);
    AddAppointmentActivity a = editor(soon, "Haircut", R.id.llPeriod1);
    // A new customer from the editor's add button: the customer editor it opens, its result fed back.
    ((EditText) a.findViewById(R.id.etTitle)).setText("Smith");
    a.findViewById(R.id.ibCustomerAdd).performClick();
    Intent add = shadowOf(a).getNextStartedActivity();
    CreateUserActivity u = Robolectric.buildActivity(CreateUserActivity.class, add).setup().get();
    ((EditText) u.findViewById(R.id.ctt_first_name)).setText("Anna");
    ((EditText) u.findViewById(R.id.ctt_callsign)).setText("+15550001");
    u.findViewById(R.id.ctt_confirm_button).performClick();
    shadowOf(a).receiveResult(add, shadowOf(u).getResultCode(), shadowOf(u).getResultIntent());
    // An SMS reminder 15 minutes before.
    a.findViewById(R.id.llStaff).performClick();
    popup().findViewById(R.id.llPeriod9).performClick();
    TestHost.idle();
    // The SMS from the customer's row menu: the SMS template, filled.
    ((ViewGroup) a.findViewById(R.id.llCustomersList)).getChildAt(0).performClick();
    popup().findViewById(R.id.resv_sms).performClick();
    TestHost.idle();
    assertEquals("Reminder: Anna  1 h", shadowOf(a).getNextStartedActivity().getStringExtra("sms_body"));
    long due = remindSoon(soon, 15);
    save(a);

    Intent booked = shadowOf(ctx).getNextStartedService();
    assertEquals("RUN", booked.getAction());
    assertEquals(new ComponentName(ctx.getString(R.string.sms_pkg), ctx.getString(R.string.sms_pkg_srv)), booked.getComponent());
    assertEquals(List.of("+15550001"), booked.getStringArrayListExtra("tn"));
    String text = booked.getStringArrayListExtra("ts").get(0);
    assertTrue(text, text.startsWith("Booked: Anna  ") && !text.contains("[PF_"));
    assertEquals("SMS-C-hr2-free", FirebaseAnalytics.getInstance(ctx).events.get(0).second.getString("item_id"));

    fire(due);
    Intent reminder = shadowOf(ctx).getNextStartedService();
    assertEquals(new ComponentName(ctx.getString(R.string.sms_pkg), ctx.getString(R.string.sms_pkg_srv_run)), reminder.getComponent());
    assertEquals(List.of("+15550001"), reminder.getStringArrayListExtra("tn"));
    assertEquals("Reminder: Anna  1 h", reminder.getStringArrayListExtra("ts").get(0));

    // Deleted in the editor the main screen opens for it: the cancellation SMS.
    long id;
    try (android.database.Cursor c = new app.data.BackupDatabaseHelper(ctx).getReadableDatabase().rawQuery(
        "SELECT _id FROM " + ctx.getString(R.string.db_table) + " WHERE " + ctx.getString(R.string.appointment_title) + " = ?",
        new String[] {"Haircut"})) {
      assertTrue(c.moveToFirst());
      id = c.getLong(0);
    }
    AddAppointmentActivity edit = Robolectric.buildActivity(AddAppointmentActivity.class,
        new Intent(ctx, AddAppointmentActivity.class).putExtra("appointment_db_id", Long.valueOf(id))).setup().get();
    edit.findViewById(R.id.ibDelete).performClick();
    org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    Intent cancelled = shadowOf(ctx).getNextStartedService();
    assertEquals(List.of("+15550001"), cancelled.getStringArrayListExtra("tn"));
    assertEquals("Cancelled: Smith", cancelled.getStringArrayListExtra("ts").get(0));
  }
  @Test
  public void smsReminderNeedsTheSmsApp() throws Exception {
    Calendar later = Calendar.getInstance();
    later.add(Calendar.DAY_OF_YEAR, 2);
    AddAppointmentActivity a = editor(later, "Massage", R.id.llPeriod1);
    View reminders = popup();
    a.findViewById(R.id.llStaff).performClick();
    TestHost.idle();
    assertSame("no SMS reminder choice is offered", reminders, popup());
    android.app.Dialog notice = org.robolectric.shadows.ShadowDialog.getLatestDialog();
    assertEquals(ctx.getString(R.string.msg_sms_not_present),
        ((android.widget.TextView) notice.findViewById(R.id.app_txtprevizualizare)).getText().toString());
    notice.findViewById(R.id.app_btn3).performClick();
    TestHost.idle();
    assertEquals(Intent.ACTION_VIEW, shadowOf(a).getNextStartedActivity().getAction());
  }

  @Test
  public void editorAsksForNotificationsBeforeSavingAReminder() throws Exception {
    shadowOf(ctx).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    Calendar later = Calendar.getInstance();
    later.add(Calendar.DAY_OF_YEAR, 2);
    AddAppointmentActivity a = editor(later, "Pedicure", R.id.llPeriod11);
    a.findViewById(R.id.ibSave).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertFalse(a.isFinishing());
    assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
        shadowOf(a).getLastRequestedPermission().requestedPermissions);

    // Granted, but the app's notifications are switched off in the system: the editor opens that setting.
    shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
    a.findViewById(R.id.ibSave).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    assertEquals(ctx.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    assertTrue(reminderAlarms().isEmpty());

    shadowOf(ctx.getSystemService(NotificationManager.class)).setNotificationsEnabled(true);
    save(a);
    assertEquals(1, reminderAlarms().size());
  }

  @Test
  public void rmdAudioServiceIsDeclaredAndRingsUntilStopped() throws Exception {
    ComponentName name = new ComponentName(ctx, RmdAudioService.class);
    assertNotNull(ctx.getPackageManager().getServiceInfo(name, 0));
    List<MediaPlayer> players = ringtone();
    org.robolectric.android.controller.ServiceController<RmdAudioService> service =
        Robolectric.buildService(RmdAudioService.class, new Intent().setComponent(name).setAction("BB")).create().startCommand(0, 1);
    assertPlays(players);
    boolean wakeUp = false;
    for (ScheduledAlarm s : alarms.getScheduledAlarms()) wakeUp |= "BW".equals(shadowOf(s.operation).getSavedIntent().getAction());
    assertTrue("the loop's next wake-up is armed", wakeUp);

    service.withIntent(new Intent().setComponent(name).setAction("BE")).startCommand(0, 2);
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    for (int k = 0; k < 200 && lock.isHeld(); k++) Thread.sleep(20);
    assertFalse("the loop ended and let the device sleep", lock.isHeld());
  }
}
