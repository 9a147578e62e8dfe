/*
 * Turns due reminder rows into notifications, a start of the alarm audio service, or SMS batches,
 * then rebuilds the reminder table and registers the next wake-ups with AlarmManager.
 * processReminders is the entry point: it switches change tracking off, walks the pending rows,
 * acts on each by its item type code, stamps the rows it handled, and saves a rolling notification
 * id in shared preferences. It then calls rescheduleAll, which refills ReminderTable from two
 * sources and calls scheduleNextAlarms. scheduleNextAlarms cancels the earlier broadcasts, sorts
 * candidates by fire time through the inner AlarmEntry, and registers up to eleven exact alarms
 * plus one daily check for the next day.
 */
package app.reminder.scheduler;

import app.data.AlarmDefaults;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.NotificationHelper;
import app.data.PendingRecord;
import app.data.ConfigStore;
import app.data.RecordLoader;
import app.data.ReminderQueries;
import app.data.ChangeTracker;
import app.data.ReminderTable;
import app.data.TimeFormat;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.rmd.AlarmAudioService;
import gmin.app.reservations.hr2.free.rmd.BgWorkerAudio;
import gmin.app.reservations.hr2.free.rmd.BootCompleteReceiver;
import gmin.app.reservations.hr2.free.rmd.ReminderReceiver2;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class AlarmScheduler {

    /**
     * Item type codes read from the reminder table's item-type column; processReminders,
     * showNotification and scheduleAlarm branch on them, and scheduleAlarm also sends the code as
     * an intent extra.
     */
    private static final int RMD_TYPE_CALENDAR = 0;
    private static final int RMD_TYPE_SMS = 1;
    private static final int RMD_TYPE_ALARMCLOCK = 2;
    private static final int RMD_TYPE_ITEMS = 3;

    /**
     * Extra key under which scheduleAlarm stores the entry's item type on the broadcast intent.
     */
    private static final String ALARM_TRIGGER_TYPE = "at";
    /**
     * Shared-preference flag that startAlarmService sets to true before it starts the audio
     * service.
     */
    private static final String ALARM_ENABLED = "alen";

    /**
     * Notification id used when none is saved in preferences yet.
     */
    private static final int INITIAL_NOTIF_ID = 10;
    /**
     * Ids wrap once they pass this maximum: 200 becomes 201, which is over the limit, so the next
     * id is 10.
     */
    private static final int MAX_NOTIFICATION_ID = 200;
    private static final int NOTIFICATION_REUSE_ID = 10;

    // region Private helpers — Display
    // ---------------------------------------------------------------------------
    // Display helpers

    /** Builds a short descriptive string used in reminder notifications. */
    private String buildNotificationText(long rowId, Context context, BackupDatabaseHelper database) {
        ContentValues eventValues;
        ContentValues alarmDefault;
        ContentValues contactValues;
        String displayText = "";
        // A negative row id or a null context gives an empty string before any database lookup.
        if (rowId < 0) return displayText;
        if (context == null) return displayText;

        eventValues = RecordLoader.getValues(rowId, context, database);
        if (eventValues == null) return "";

        // The entry's alarm sound id selects a defaults row, which may be null; every later use
        // checks for null first.
        alarmDefault = AlarmDefaults.getRowValues(
                eventValues.getAsLong(context.getResources().getString(R.string.dbf_entry_alarm_sound_id)),
                context, database);

        // The add type is stored as text and parsed here, so a stored value that is not an integer
        // throws NumberFormatException.
        final int addType = Integer.parseInt(ConfigStore.lookupValue(context, context.getResources().getString(R.string.pref_key_add_type)));

        // Group mode: non-blank entry text wins; blank text falls back to the names of the
        // selected contacts.
        if (addType == context.getResources().getInteger(R.integer.ADD_TYPE_GROUP)) {
            String entryText = eventValues.getAsString(context.getString(R.string.dbf_entry_text));
            if (entryText.trim().length() == 0) {
                // The selected-rows column holds contact row ids, which parseIds turns into a
                // list.
                ArrayList<Long> targetRows = RecordLoader.parseIds(eventValues.getAsString(context.getString(R.string.dbf_entry_selected_rows)));
                if (targetRows.size() > 0) {
                    for (Long rowId2 : targetRows) {
                        contactValues = EventQuery.loadPartialRow(rowId2, context, database);
                        // Contacts that no longer load are skipped without adding a separator, so
                        // no stray comma appears.
                        if (contactValues == null) continue;
                        // A comma goes before every name after the first, giving text such as "Ann
                        // Lee, Bo Kim".
                        if (displayText.length() > 0) displayText += ", ";
                        // The space after the first name is added only when a last name follows,
                        // so first "Ann" with an empty last name gives "Ann", not "Ann ".
                        if (contactValues.getAsString(context.getString(R.string.dbf_contact_first_name)).length() > 0) {
                            displayText += contactValues.getAsString(context.getString(R.string.dbf_contact_first_name));
                            if (!contactValues.getAsString(context.getString(R.string.dbf_contact_last_name)).isEmpty())
                                displayText += " ";
                        }
                        displayText += contactValues.getAsString(context.getString(R.string.dbf_contact_last_name));
                    }
                } else {
                    // With blank text and no selected rows the result stays blank, and the
                    // fallback below fills it.
                    displayText = entryText;
                }
            } else {
                displayText = entryText;
            }
        } else if (addType == context.getResources().getInteger(R.integer.ADD_TYPE_SINGLE)) {
            // Single mode ignores the entry text and uses only the names of the selected contacts.
            ArrayList<Long> targetRows = RecordLoader.parseIds(eventValues.getAsString(context.getString(R.string.dbf_entry_selected_rows)));
            if (targetRows.size() > 0) {
                for (Long rowId2 : targetRows) {
                    contactValues = EventQuery.loadPartialRow(rowId2, context, database);
                    if (contactValues == null) continue;
                    if (displayText.length() > 0) displayText += ", ";
                    if (contactValues.getAsString(context.getString(R.string.dbf_contact_first_name)).length() > 0) {
                        displayText += contactValues.getAsString(context.getString(R.string.dbf_contact_first_name));
                        if (!contactValues.getAsString(context.getString(R.string.dbf_contact_last_name)).isEmpty())
                            displayText += " ";
                    }
                    displayText += contactValues.getAsString(context.getString(R.string.dbf_contact_last_name));
                }
            }
        } else if (alarmDefault != null) {
            displayText = alarmDefault.getAsString(context.getResources().getString(R.string.dbf_default_reminder_name));
            displayText += alarmDefault.getAsString(context.getResources().getString(R.string.dbf_default_sms_format));
        }

        // Blank name output falls back to the same default-name text when a defaults row exists.
        if (displayText.trim().length() == 0 && alarmDefault != null) {
            displayText = alarmDefault.getAsString(context.getResources().getString(R.string.dbf_default_reminder_name));
            displayText += alarmDefault.getAsString(context.getResources().getString(R.string.dbf_default_sms_format));
        }
        // Placeholder so a call that gets this far returns text that is not blank.
        if (displayText.trim().length() == 0) displayText = " ...";
        return displayText;
    }
    // endregion

    // region Private helpers — AlarmManager lifecycle
    // ---------------------------------------------------------------------------
    // AlarmManager helpers

    /**
     * Cancels the previously registered reminder alarm and periodic check.
     */
    private void cancelPendingAlarms(Context context) {
        // AlarmManager cancels an alarm whose PendingIntent matches this one by component, action,
        // data and request code; both intents built here use request code 0 and set no data URI.
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, ReminderReceiver2.class);
        intent.setAction("AT");
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pi != null) {
            // A failure is ignored so that the daily-check cancel below still runs.
            try { mgr.cancel(pi); } catch (Exception ignored) {}
        }
        // Same component and action that scheduleDailyCheck uses for the daily check.
        Intent daily = new Intent(context, BootCompleteReceiver.class);
        daily.setAction("hr2f938uk9fd5");
        PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, daily,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        if (pi2 != null) {
            try { mgr.cancel(pi2); } catch (Exception ignored) {}
        }
    }

    // endregion

    // ---------------------------------------------------------------------------
    // Notification display
    // ---------------------------------------------------------------------------

    private void showNotification(Context context, BackupDatabaseHelper db, long entryId,
                                  String timeLabel, int alarmType, int notificationId) {
        // The first switch only checks that the source row exists and returns without any
        // notification when it does not.
        ContentValues rowValues = null;
        switch (alarmType) {
            case RMD_TYPE_CALENDAR:
            case RMD_TYPE_ALARMCLOCK:
            case RMD_TYPE_SMS:
                rowValues = RecordLoader.getValues(entryId, context, db);
                if (rowValues == null || rowValues.size() == 0) return;
                break;
            case RMD_TYPE_ITEMS:
                rowValues = ReminderQueries.getRowValues(entryId, context, db);
                if (rowValues == null || rowValues.size() == 0) return;
                break;
        }

        String display;
        // Only calendar and item rows show a notification here; alarm-clock and SMS rows pass the
        // row check and then show nothing.
        switch (alarmType) {
            case RMD_TYPE_CALENDAR: {
                display = buildNotificationText(entryId, context, db);
                // The time label and the text are split by two spaces, for example "08:30  Ann
                // Lee".
                String alarmText = timeLabel + "  ";
                alarmText += (display.trim().length() != 0) ? display : " ...";
                NotificationHelper.showScheduledReminder(context, context.getString(R.string.app_name_short), context.getString(R.string.notification_reminder), notificationId, alarmText, R.drawable.ic_stat_notify);
                break;
            }
            case RMD_TYPE_ITEMS: {
                if (rowValues == null || rowValues.size() == 0) return;
                // Blank item notes are shown as " ..." so the notification body is never empty.
                String notes = rowValues.getAsString(context.getString(R.string.dbf_items_notes));
                display = (notes.trim().length() != 0) ? notes : " ...";
                String alarmText = timeLabel + "  " + display;
                NotificationHelper.showScheduledReminder(context, context.getString(R.string.app_name_short), context.getString(R.string.notification_reminder), notificationId, alarmText, R.drawable.ic_stat_notify_shopping);
                break;
            }
        }
    }

    /**
     * Alarm candidate ordered by fire time; it uses the raw Comparable, so compareTo casts its
     * argument.
     */
    class AlarmEntry implements Comparable {

        /**
         * Row id of the reminder table row.
         */
        long dbId;
        /**
         * Value of the trigger-ts column, which the callers also use as the row id of the entry or
         * item.
         */
        long itemId;
        /**
         * Epoch milliseconds at which the alarm is to fire; it is the only sort key.
         */
        long timestamp;
        int alarmType;

        public AlarmEntry(long id, long itemId, long timestamp, int alarmType) {
            this.dbId = id;
            this.itemId = itemId;
            this.timestamp = timestamp;
            this.alarmType = alarmType;
        }

        /**
         * Ascending by timestamp; equal times return 0, so their relative order depends only on
         * the sort used.
         */
        public int compareWith(AlarmEntry anotherInstance) {
            if (timestamp < anotherInstance.timestamp) return -1;
            if (timestamp > anotherInstance.timestamp) return 1;
            return 0;
        }

        public long getTimestamp() {
            return this.timestamp;
        }

        @Override
        public int compareTo(Object another) {
            // Passing anything other than an AlarmEntry throws ClassCastException.
            return compareWith((AlarmEntry) another);
        }

        public int getAlarmType() {
            return alarmType;
        }

        @Override
        public String toString() {
            return "rmd_ts: " + timestamp  + " rtcAlarmType: " + alarmType + "  dbID: " + dbId;
        }
    }

    // ---------------------------------------------------------------------------
    // Daily periodic check (next day, shortly after midnight)
    // ---------------------------------------------------------------------------

    private void scheduleDailyCheck(Context context, int requestCode)
    {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(context, BootCompleteReceiver.class);
        intent.setAction("hr2f938uk9fd5");
        // The data URI carries the request code, so the intent for each request code is distinct.
        intent.setData(Uri.parse("myalarms://" + requestCode));

        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Targets 00:00:12 local time of the next day: a call at 15:40 fires just after the coming
        // midnight, and so does a call at 00:00:05, which skips the same day's 00:00:12.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 12);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.add(Calendar.DAY_OF_YEAR, 1);

        // Inexact alarm that may still fire in Doze idle mode and wakes the device.
        AlarmManagerCompat.setAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pendingIntent);
    }

    // ---------------------------------------------------------------------------
    // AlarmManager registration
    // ---------------------------------------------------------------------------

    private void scheduleAlarm(Context context, AlarmEntry entry, int requestCode, boolean isRepeating)
    {
        Intent intent;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        int alarmType = entry.getAlarmType();

        // All four item types go to the same receiver with action "AT"; only the extra tells them
        // apart.
        switch (alarmType)
        {
            case RMD_TYPE_CALENDAR:
            case RMD_TYPE_ALARMCLOCK:
            case RMD_TYPE_SMS:
            case RMD_TYPE_ITEMS:
                intent = new Intent(context, ReminderReceiver2.class);
                intent.setAction("AT"); //alarm trigger
                break;
            default:
                intent = null;
        }
        // The data URI holds the request code, so entries with different codes give distinct
        // intents.
        intent.setData(Uri.parse("myalarms://" + requestCode));
        intent.putExtra(ALARM_TRIGGER_TYPE, entry.getAlarmType());

        // FLAG_UPDATE_CURRENT reuses a matching PendingIntent; two entries in the same minute
        // share a request code and URI, so the later registration replaces the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


        switch (alarmType)
        {
            case RMD_TYPE_CALENDAR:
            case RMD_TYPE_ALARMCLOCK:
            case RMD_TYPE_SMS:
            case RMD_TYPE_ITEMS:
                // Exact wake-up alarm allowed to fire while the device is idle.
                AlarmManagerCompat.setExactAndAllowWhileIdle(am, AlarmManager.RTC_WAKEUP, entry.getTimestamp(), pendingIntent);
                break;
        }
    }

    // region Audio service launcher
    // ---------------------------------------------------------------------------

    private void startAlarmService(Context context)
    {
        // commit writes the flag to disk before the service starts, so the flag is set by the time
        // the service runs.
        SharedPreferences.Editor ped = context.getSharedPreferences(context.getPackageName(), 0).edit();
        ped.putBoolean(ALARM_ENABLED, true);
        ped.commit();
        // The wake lock is taken before the service starts, so the device can stay awake until the
        // service runs.
        AlarmAudioService.acquireWakeLock(context);
        Intent intent = new Intent(context, AlarmAudioService.class);
        try
        {
            // On newer Android versions startService from the background can throw
            // IllegalStateException, which the catch below handles.
            context.startService(intent);
        }
        catch (Exception e)
        {
            // Fall back to a one-time WorkManager job that starts the service.
            Data.Builder data = new Data.Builder();
            // Input the worker receives with the job.
            data.putString("act", "BB");
            WorkRequest oneTimeRequest = new OneTimeWorkRequest.Builder(BgWorkerAudio.class)
                    .setInputData(data.build())
                    .build();
            WorkManager.getInstance(context).enqueue(oneTimeRequest);
        }
    }
    // endregion

    // ---------------------------------------------------------------------------
    // Main alarm processing
    // ---------------------------------------------------------------------------

    public void processReminders(Context context) {
        // Captured once, so every SMS row is measured against the same moment.
        long sysTime = System.currentTimeMillis();
        boolean smsUnavailable = false, missingPermission = false;
        Calendar cal = Calendar.getInstance();

        BackupDatabaseHelper db = new BackupDatabaseHelper(context);

        // Change tracking is off while the reminder table is rewritten and is set back to 1 near
        // the end of this method.
        ChangeTracker.setEnabled(context, db, 0);

        SharedPreferences shPrefs = context.getSharedPreferences(context.getPackageName(), 0);
        // Rolling notification id carried over from the last run, so new notifications keep
        // counting from where that run stopped.
        int notificationId = shPrefs.getInt(context.getString(R.string.pref_key_notif_id), INITIAL_NOTIF_ID);
        String alarmText;
        boolean foundRTC = false;

        ContentValues reminderValues = new ContentValues();
        ReminderTable.resetAll(context, db);

        /* check alarms and display notifications or send sms's */
        ArrayList<PendingRecord> reminderRecords =
                ReminderTable.listPending(context, db, 0);

        for (PendingRecord record : reminderRecords) {
            // The trigger-ts column is used below as the row id of the entry or item.
            long triggerTs = record.getValues().getAsLong(context.getString(R.string.dbf_rmd_trigger_ts));
            int itemType = record.getValues().getAsInteger(context.getString(R.string.dbf_rmd_item_type));
            long alarmId;
            alarmId = 0;
            alarmText = "";

            switch (itemType)
            {
                case RMD_TYPE_CALENDAR:
                case RMD_TYPE_ALARMCLOCK:
                case RMD_TYPE_SMS:
                    ContentValues rowValues = RecordLoader.getValues(triggerTs, context, db);
                    if (rowValues == null || rowValues.size() == 0) continue;
                    // Only entries whose end date type equals REPEAT_END_DATE go on; the rest are
                    // skipped and not stamped.
                    if (rowValues.getAsInteger(context.getString(R.string.dbf_entry_end_date_type)) != context.getResources().getInteger(R.integer.REPEAT_END_DATE)) continue;
                    cal.set(Calendar.MILLISECOND, 0);
                    cal.set(Calendar.SECOND, 0);
                    // Calendar.set takes a zero-based month, so the stored month value is passed
                    // as is; seconds and milliseconds were zeroed above because cal is reused for
                    // every row.
                    cal.set(rowValues.getAsInteger(context.getString(R.string.dbf_entry_end_date_yy)),
                            rowValues.getAsInteger(context.getString(R.string.dbf_entry_end_date_mm)) ,
                            rowValues.getAsInteger(context.getString(R.string.dbf_entry_end_date_dd)) ,
                            rowValues.getAsInteger(context.getString(R.string.dbf_entry_hh)),
                            rowValues.getAsInteger(context.getString(R.string.dbf_entry_mn)) );
                    alarmId = cal.getTimeInMillis();
                    alarmText = TimeFormat.formatDateTime(context, cal);
                    break;
                case RMD_TYPE_ITEMS:
                    rowValues = ReminderQueries.getRowValues(triggerTs, context, db);
                    if (rowValues == null || rowValues.size() == 0) continue;
                    // Only items whose repeating column is -1 are handled.
                    if (rowValues.getAsInteger(context.getString(R.string.dbf_items_repeating)) != -1) continue;
                    cal.setTimeInMillis(rowValues.getAsLong(context.getString(R.string.dbf_items_trigger_ts)));
                    alarmId = cal.getTimeInMillis(); //save next alarm time here
                    alarmText = TimeFormat.formatDateTime(context, cal);
                    break;
            }

            if (itemType == RMD_TYPE_SMS)
            {
                // SMS rows are sent only when their time is at least 60 s ahead: with alarmId =
                // sysTime + 30000 the gap is 30000, below 60000, so the row is skipped and not
                // stamped; past times give a negative gap and are skipped too.
                if (alarmId - sysTime < 60000)
                {
                    continue; //alarm too close to the edge. postpone to the next minute
                }
            }

            SmsHelper smsHelper = new SmsHelper();
            boolean didProcess = false;
            switch(itemType)
            {
                case RMD_TYPE_CALENDAR:
                case RMD_TYPE_ALARMCLOCK:
                    showNotification(context, db, triggerTs, alarmText, itemType, notificationId);
                    // The id advances for each notification shown and wraps from 201 back to 10.
                    notificationId++;
                    if (notificationId > MAX_NOTIFICATION_ID) notificationId = NOTIFICATION_REUSE_ID;
                    // The audio service starts at most once per run, however many calendar,
                    // alarm-clock or item rows fire.
                    if (!foundRTC)
                    {
                        startAlarmService(context);
                        foundRTC = true;
                    }
                    didProcess = true;
                    break;
                case RMD_TYPE_ITEMS:
                    showNotification(context, db, triggerTs, alarmText, itemType, notificationId);
                    notificationId ++;
                    if (notificationId > MAX_NOTIFICATION_ID) notificationId = NOTIFICATION_REUSE_ID;
                    if (!foundRTC)
                    {
                        startAlarmService(context);
                        foundRTC = true;
                    }
                    didProcess = true;
                    break;
                case RMD_TYPE_SMS:
                    // SMS problems only set flags; one summary notification follows the loop, and
                    // flagged rows keep no processed stamp.
                    if (!SmsHelper.isServiceAvailable(context))
                    {
                        smsUnavailable = true;
                    }
                    else if (!SmsHelper.hasRequiredPermissions(context))
                    {
                        missingPermission = true;
                    }
                    else
                    {
                        smsHelper.sendSmsBatch(context, db, triggerTs);
                        didProcess = true;
                    }
                    break;
            }
            // Only handled rows get a last-processed time; skipped rows are left unchanged.
            if (didProcess)
            {
                reminderValues.clear();
                reminderValues.put(
                    context.getString(R.string.dbf_rmd_last_processed_ts),
                    System.currentTimeMillis()
                );
                ReminderTable.updateValues(
                    record.getRowId(),
                    reminderValues,
                    context,
                    db
                );
            }
        }

        if  (smsUnavailable || missingPermission)
        {
            // When both flags are set the missing-permission text wins because it is assigned
            // last; the last argument is true only when permission is missing.
            int resId = R.string.notification_reminder; //dummy initialization
            if (smsUnavailable) resId = R.string.notification_sms_sent;
            boolean hasPermission = true;
            if (missingPermission)
            {
                resId = R.string.notification_sms_missing_permission;
                hasPermission = false;
            }
            // The summary uses the current id without advancing it.
            NotificationHelper.showItemsReminder(context, context.getString(R.string.app_name_short), context.getString(R.string.notification_reminder), notificationId, context.getString(resId), R.drawable.ic_stat_notify_sms, !hasPermission);
        }

        SharedPreferences.Editor ed = shPrefs.edit();
        // The id is saved synchronously so the next run continues the sequence.
        ed.putInt(context.getString(R.string.pref_key_notif_id), notificationId);
        ed.commit();

        // The table is rebuilt and alarms registered again while change tracking is still off.
        rescheduleAll(context, db);

        ChangeTracker.setEnabled(context, db, 1);

        // The BackupDatabaseHelper opened at the top is closed here; rescheduleAll and the helpers use it but
        // never close it.
        db.close();
    }

    /** Rebuilds ReminderTable from the stored entries and re-registers AlarmManager alarms. */
    public void rescheduleAll(Context context, BackupDatabaseHelper db) {
        // The table is emptied first, then refilled with entry times and then item alarms, so it
        // holds only freshly computed rows.
        ReminderTable.clearTable(context, db);

        // Add entries from the records
        for (ContentValues cv : RecordLoader.getUpcomingTimes(context, db)) {
            // Each ContentValues from getUpcomingTimes becomes one reminder table row.
            ReminderTable.insertValues(cv, context, db);
        }

        // Add pending item alarms
        for (ContentValues cv : ReminderQueries.getPendingAlarms(context, db)) {
            ReminderTable.insertValues(cv, context, db);
        }

        // Re-register the next alarms with AlarmManager
        scheduleNextAlarms(context, db);
    }

    // ---------------------------------------------------------------------------
    // Schedule next alarms
    // ---------------------------------------------------------------------------

    public void scheduleNextAlarms(Context context, BackupDatabaseHelper db)
    {
        long currentTS = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();

        int weekDay = cal.get(Calendar.DAY_OF_WEEK);

        ArrayList<AlarmEntry> scheduledAlarms = new ArrayList<>();

        SharedPreferences shPrefs = context.getSharedPreferences(context.getPackageName(), 0);
        // Earlier registrations are cancelled before new ones are added.
        cancelPendingAlarms(context);
        cal = Calendar.getInstance();

        ContentValues alarmValues = new ContentValues();
        // Rows whose source entry or item no longer loads are skipped and get no alarm.
        for (PendingRecord record : ReminderTable.listPending(context, db, 1)) {
            long triggerTs = record.getValues().getAsLong(context.getString(R.string.dbf_rmd_trigger_ts));
            int itemType = record.getValues().getAsInteger(context.getString(R.string.dbf_rmd_item_type));
            switch (itemType) {
                case RMD_TYPE_CALENDAR:
                case RMD_TYPE_ALARMCLOCK:
                case RMD_TYPE_SMS:
                    ContentValues eventValues = RecordLoader.getValues(triggerTs, context, db);
                    if (eventValues == null || eventValues.size() == 0) continue;
                    cal.setTimeInMillis(record.getValues().getAsLong(context.getString(R.string.dbf_rmd_next_fire_ts)));
                    break;
                case RMD_TYPE_ITEMS:
                    ContentValues itemValues = ReminderQueries.getRowValues(triggerTs, context, db);
                    if (itemValues == null || itemValues.size() == 0) continue;
                    break;
            }
            // Fire time comes from the next-fire column; the trigger-ts column value is kept as
            // itemId.
            scheduledAlarms.add(new AlarmEntry(
                    record.getRowId(),
                    triggerTs,
                    record.getValues().getAsLong(context.getString(R.string.dbf_rmd_next_fire_ts)),
                    itemType
            ));
        }

        if (scheduledAlarms.size() > 0)
        {
            // Ascending fire time, so the earliest alarms are registered first.
            scheduledAlarms.sort((Comparator<AlarmEntry>) (o1, o2) -> o1.compareWith(o2));

            /* add the earliest alarms to the system */

            int numAlarmsScheduled = 0;
            for (int i = 0; i < scheduledAlarms.size(); i++)
            {
                // fixed reference time for the request codes
                final long ref4 = 1672531201000L;
                // Request code is whole minutes since a fixed reference: a timestamp 3,600,000 ms
                // after ref4 gives 60, so alarms in the same minute share a code.
                int requestID = (int) ((scheduledAlarms.get(i).getTimestamp() - ref4) / 60000 /*minutes*/ % Integer.MAX_VALUE);
                scheduleAlarm(context, scheduledAlarms.get(i), requestID, false);
                // The counter is checked after each registration, so at most eleven alarms are
                // registered.
                if (++numAlarmsScheduled > 10) break;
            }
        }
        // The daily check always uses request code 2, so each run replaces the previous daily
        // check alarm.
        scheduleDailyCheck(context, 2);
    }
}
