/*
 * Static helpers over one SQLite table of dated records. Query methods read rows by day, by date
 * window, by search filter or by id, and return them as ContentValues or record lists; write
 * methods insert, update, copy, move and delete rows. A text export and its matching import encode
 * each field with BackupManager2's Base64 helpers. Table and column names mostly come from string
 * resources through the passed Context, and every database method opens the database through the
 * passed BackupDatabaseHelper. Dates are kept as separate year, month, day, hour and minute
 * columns with a zero-based month, so the SQL filters rebuild a padded date text and add one to
 * the month, while Java code passes the stored month straight to Calendar. Methods that copy, move
 * or delete a whole day call SmsScheduler.sendSmsForDate around the write, and the reminder
 * helpers turn the two notify settings into alarm times.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import gmin.app.reservations.hr2.free.R;
import app.appointments.ui.EntryRecord;
import app.reminder.scheduler.SmsScheduler;
import model.ReservationRecord;
import common.SmsBatch;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Declared abstract and made only of static methods, so callers use it through the class name and
 * never need an instance; no state is kept between calls.
 */
public abstract class RecordLoader {

    /* Check if pending alarm */
    public static boolean hasPendingAlarm(Context ctx, BackupDatabaseHelper dbHelper) {

        // Returns true as soon as one row has a reminder time still ahead. A row qualifies when
        // its activity type is not note_entry, at least one of its two notify settings is not -1,
        // and its date is today or later. For each setting, PeriodHelper.periodStartMillis derives
        // a time from the setting and the row's event time, and that time must lie more than 15
        // seconds after the moment the method started. Returns false when no row qualifies or the
        // query yields no cursor.
        long current_time = System.currentTimeMillis();
        Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);

        /* Get user entries */
        String[] projection = new String[] {
                ctx.getString(R.string.db_record_id),
                ctx.getString(R.string.db_date_year),
                ctx.getString(R.string.db_date_month),
                ctx.getString(R.string.db_date_day),
                ctx.getString(R.string.db_time_hour),
                ctx.getString(R.string.db_time_minute),
                ctx.getString(R.string.db_activity_type),
                ctx.getString(R.string.db_notify_mode),
                ctx.getString(R.string.db_notify_setting1),
                ctx.getString(R.string.db_notify_setting2)
        };

        // Either first or second reminder time was set
        String selection =
                ctx.getString(R.string.db_activity_type) + " <> ?  AND " +
                "( " + ctx.getString(R.string.db_notify_setting1) + " <> ? OR " + ctx.getString(R.string.db_notify_setting2) + " <> ?  ) AND " + // Notification set
                "( strftime('%Y-%m-%d %H:%M:%S', " +
                //Event start date
                ctx.getResources().getString(R.string.db_date_year) +
                "||'-'||substr('0' || (" +
                ctx.getString(R.string.db_date_month) +
                "+1), -2)" +
                " ||'-'||substr('0' || (" +
                ctx.getString(R.string.db_date_day) +
                "), -2) " +
                " ||' '||substr('0' || (" +
                ctx.getString(R.string.db_time_hour) +
                "), -2) " +
                " ||':'||substr('0' || (" +
                ctx.getString(R.string.db_time_minute) +
                "), -2) " +
                " ||':'||'00'" +
                ", '-0 day' ) >= DATETIME('now', 'localtime', 'start of day') )";


        // The order must match the three placeholders in the selection. The note_entry value fills
        // the activity-type test, and the two "-1" strings fill the notify-setting tests, so a row
        // passes when either setting differs from -1.
        String[] values = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry)), "-1", "-1"} ;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The selection builds a text timestamp from the split date columns and compares it with
        // the start of the local day. substr('0' || x, -2) keeps the last two characters, so month
        // 2 becomes '03' after the +1, day 7 becomes '07' and day 12 stays '12'. Text of this
        // fixed-width form sorts in time order, which makes the >= comparison valid. The '-0 day'
        // modifier leaves the value unchanged.
        Cursor curSelect = db.query (ctx.getString(R.string.db_table),
                projection, selection, values, null, null, null, null);


        // moveToFirst returns false on an empty result, so the do/while body runs only when at
        // least one row exists.
        if (curSelect!= null  && curSelect.moveToFirst()) {
            do {
                // This repeats the SQL notify filter in Java. A row with both settings at -1
                // cannot reach this point through the query, but the check keeps the loop correct
                // if the selection is changed.
                if (curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting1))) != -1 ||
                        curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting2))) != -1) {

                    // Calendar.set takes a zero-based month, so the stored month goes in
                    // unchanged, unlike the SQL text, which adds one.
                    time.set(
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_year))),
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_month))),
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_day))),
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_hour))),
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_minute)))
                    );

                    time.set(Calendar.SECOND, 0);
                    long entry_time = time.getTimeInMillis();

                    // The first setting is tried first; the second is tested only when the first
                    // does not give a time far enough ahead.
                    long notify_1 = PeriodHelper.periodStartMillis(
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting1))), entry_time);

                    // The 15000 ms margin means an alarm due within the next 15 seconds does not
                    // count as pending. With start time T, a first reminder at T+10000 fails this
                    // test and the second setting is then tried.
                    if (notify_1 > current_time + 15000) //Pending alarm event
                        return true;

                    else if (PeriodHelper.periodStartMillis(
                            curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting2))), entry_time) > current_time + 15000) //Pending alarm event
                        return true;
                }

            }while (curSelect.moveToNext());
        }

        if (curSelect != null) {curSelect.close();}
        // Reached only after every row was checked without finding a reminder more than 15 seconds
        // ahead, or when the query gave no rows.
        return false;
    }

    /**
     * Turns a notify setting code into an absolute alarm time by changing the passed Calendar in
     * place, so the caller must reset the Calendar to the event time before reusing it. Codes 1 to
     * 6 subtract 5, 15 or 30 minutes, or 1, 2 or 4 hours. Codes 7 to 10 move to the previous day
     * at 8:00, 11:00, 16:00 or 19:00. For an event at 10:20, code 3 gives 09:50 that day and code
     * 9 gives 16:00 the day before. Any other code except -1 returns the event time itself.
     */
    private static long setNotifyTime(Calendar time, int notify_setting) {
        // Returning 0 instead of a time lets the caller's "later than now" test reject the
        // reminder with no special case.
        if (notify_setting == -1) //No notification
            return 0;

        // Seconds and milliseconds are cleared before the arithmetic so every result falls on a
        // whole minute.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        switch (notify_setting) {
            case 1 : //5min before
                time.add(Calendar.MINUTE, -5);
                break;
            case 2 : //15min before
                time.add(Calendar.MINUTE, -15);
                break;
            case 3 : //30min before
                time.add(Calendar.MINUTE, -30);
                break;
            case 4 : //1 hour before
                time.add(Calendar.HOUR_OF_DAY, -1);
                break;
            case 5 : //2 hours before
                time.add(Calendar.HOUR_OF_DAY, -2);
                break;
            case 6 : //4 hours before
                time.add(Calendar.HOUR_OF_DAY, -4);
                break;
            case 7 : //The morning before at 8:00 am
                // Adding -1 to DAY_OF_YEAR lets Calendar carry across month and year boundaries.
                // The minute and hour are then overwritten, so the event's own time of day does
                // not affect these four codes.
                time.add(Calendar.DAY_OF_YEAR, -1);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.HOUR_OF_DAY, 8);
                break;
            case 8 : //The morning before at 11:00 am
                time.add(Calendar.DAY_OF_YEAR, -1);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.HOUR_OF_DAY, 11);
                break;
            case 9 : //The day before at 4:00 pm
                time.add(Calendar.DAY_OF_YEAR, -1);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.HOUR_OF_DAY, 16);
                break;
            case 10 : //The evening before at 7:00 pm
                time.add(Calendar.DAY_OF_YEAR, -1);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.HOUR_OF_DAY, 19);
                break;
            // Codes 0 and anything above 10 leave the Calendar at the event time, so the reminder
            // fires at the event itself.
            default:
                break;
        }
        // Cleared a second time so that the returned millis stay on a whole minute whichever
        // branch ran.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTimeInMillis();
    }

    /**
     * Builds a small mask from a comma-separated list of group ids. Each id is looked up through
     * EventQuery.loadRow, and the video and audio alarm columns of the loaded group are tested for
     * non-empty text. Returns 1 when only video is set in some group, 2 when only audio is set, 3
     * when both are set across the groups, and 0 when neither is set or the input is null.
     */
    public static int getNotifyMask(String groups_id, Context ctx, BackupDatabaseHelper dbHelper) {

        boolean video_alarm_active = false;
        boolean audio_alarm_active = false;

        // Tested before trim() so that a null list cannot throw and simply means no alarm.
        if (groups_id == null)
            return 0; //No alarm

        // A blank or whitespace-only list skips the loop and ends in mask 0.
        if (groups_id.trim().length() > 0) {
            final String[] tokens = groups_id.trim().split(",");

            for (String nb_token : tokens) {
                final String str_token = nb_token;
                try {
                    // Tokens are not trimmed, so " 5" fails Long.parseLong and is skipped by the
                    // catch below. A -1 token is skipped on purpose. With "4,-1,x", only group 4
                    // is loaded.
                    if (-1 != Long.parseLong(str_token)) {
                        ContentValues event = EventQuery.loadRow(Long.parseLong(str_token), ctx, dbHelper);

                        if (event != null && event.size() != 0) {
                            // The |= operators accumulate across groups, so one group with a video
                            // key is enough to set the video flag for the whole list.
                            video_alarm_active |= !event.getAsString(ctx.getResources().getString(R.string.db_group_alarm_video)).isEmpty();
                            audio_alarm_active |= !event.getAsString(ctx.getResources().getString(R.string.db_group_alarm_audio)).isEmpty();
                        }
                    }
                }catch (Exception e) {
                    // Any exception while parsing the token, loading the group or reading its
                    // columns skips just that token; the flags gathered from the other tokens are
                    // kept.
                    continue;
                }
            }
        }

        // Video counts as 1 and audio as 2, so both together give 3.
        if (video_alarm_active && audio_alarm_active)
            return 3;
        else if (!video_alarm_active && audio_alarm_active)
            return 2;
        else if (video_alarm_active && !audio_alarm_active)
            return 1;
        else
            return 0;
    }

    /**
     * Deletes every note_event row on the given day. The month must be passed in the stored
     * zero-based form, because it is compared directly with the month column.
     */
    public static void deleteByDate(Context ctx, BackupDatabaseHelper dbHelper, int year, int month, int day) {

        String db_table = ctx.getResources().getString(R.string.db_table);
        String where = ctx.getResources().getString(R.string.db_activity_type) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_year) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_month) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_day) + " = ? "
                ;
        // The values are bound as strings in the same order as the four placeholders; SQLite
        // compares them with the integer columns by type affinity.
        String[] where_values = {
                "" + ctx.getResources().getInteger(R.integer.note_event),
                "" + year,
                "" + month,
                "" + day
        };

        // Called with mode 2 before the delete, while the day's rows still exist. copyRows and
        // updateDate call the same scheduler with mode 1 after rows arrive on a day.
        SmsScheduler.sendSmsForDate(year, month, day, 2,
                ctx, dbHelper);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The number of deleted rows is not returned, so callers cannot tell an empty day from a
        // successful delete.
        db.delete(db_table, where, where_values);
    }

    /**
     * Removes every row of the table, since no where clause is given. The result is true only when
     * at least one row was removed, so an already empty table gives false even though nothing
     * failed.
     */
    public static boolean deleteAll(Activity ctx, BackupDatabaseHelper dbHelper) {

        boolean bSuccess = false;

        String db_table = ctx.getResources().getString(R.string.db_table);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        long nb_rows_deleted = db.delete(db_table, null, null);

        // True when at least one row was removed.
        if (nb_rows_deleted > 0) //Successfully deleted
            bSuccess = true;

        return bSuccess;
    }

    /**
     * Duplicates each note_event row of the source day onto the target day as new rows. The date
     * columns take the target values and the listed columns are copied from the source. No id is
     * copied, and neither stamp nor lock_stamp is copied, so the new rows do not carry those
     * values over. After the loop, the scheduler is notified for the target day.
     */
    public static void copyRows(Context ctx, BackupDatabaseHelper dbHelper, int from_year, int from_month, int from_day, int to_year, int to_month, int to_day) {
        String db_table = ctx.getResources().getString(R.string.db_table);
        String where = ctx.getResources().getString(R.string.db_activity_type) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_year) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_month) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_day) + " = ? "
                ;
        String[] where_values = {
                "" + ctx.getResources().getInteger(R.integer.note_event),
                "" + from_year,
                "" + from_month,
                "" + from_day
        };
        String[] projection = {"*"};
        // One ContentValues object serves every row and is cleared at the top of each pass, so no
        // value from an earlier row can leak into the next insert.
        ContentValues data = new ContentValues();

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // The projection "*" returns every column, so all the getColumnIndex lookups below find
        // their column.
        Cursor fromField = db.query (db_table, projection, where, where_values, null, null, null, null);

        // insertOrThrow raises an SQLException instead of returning -1. A failing insert therefore
        // leaves the loop after earlier rows were already written.
        if (fromField != null  && fromField.moveToFirst()) {
            do { //Rows found
                data.clear();

                // The target date is written first. The source date columns are never read, so
                // only the time of day moves over from the source row.
                data.put(ctx.getResources().getString(R.string.db_date_year), to_year);
                data.put(ctx.getResources().getString(R.string.db_date_month), to_month);
                data.put(ctx.getResources().getString(R.string.db_date_day), to_day);
                data.put(ctx.getResources().getString(R.string.db_temperature),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_temperature))));
                data.put(ctx.getResources().getString(R.string.db_users),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_users))));
                data.put(ctx.getResources().getString(R.string.db_comment),
                        fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_comment))));
                data.put(ctx.getResources().getString(R.string.db_time_hour),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_time_hour))));
                data.put(ctx.getResources().getString(R.string.db_time_minute),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_time_minute))));
                data.put(ctx.getResources().getString(R.string.db_duration),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_duration))));
                data.put(ctx.getResources().getString(R.string.db_button_selection),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_button_selection))));
                data.put(ctx.getResources().getString(R.string.db_inspector),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_inspector))));
                // The activity type is copied from the source row, which the where clause already
                // fixed to note_event, so the copies keep that type.
                data.put(ctx.getResources().getString(R.string.db_activity_type),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_activity_type))));

                data.put(ctx.getResources().getString(R.string.db_current_doc),
                        fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_current_doc))));
                data.put(ctx.getResources().getString(R.string.db_notes),
                        fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_notes))));
                data.put(ctx.getResources().getString(R.string.db_group_id),
                        fromField.getLong(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_group_id))));

                data.put(ctx.getResources().getString(R.string.db_notify_mode),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_notify_mode))));
                data.put(ctx.getResources().getString(R.string.db_notify_setting1),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_notify_setting1))));
                data.put(ctx.getResources().getString(R.string.db_notify_setting2),
                        fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_notify_setting2))));
                data.put(ctx.getResources().getString(R.string.db_lock_ref),
                        fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_lock_ref))));
                data.put(ctx.getResources().getString(R.string.db_groups_id),
                        fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_groups_id))));
                data.put(ctx.getResources().getString(R.string.db_project),
                        fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_project))));

                //Insert new row
                db.insertOrThrow(db_table, null, data);

            }while (fromField.moveToNext());
        }

        if (fromField != null) {fromField.close();}

        // Mode 1 is sent for the target day after all copies exist, matching the order used for
        // the new day in updateDate.
        SmsScheduler.sendSmsForDate(to_year, to_month, to_day, 1,
                ctx, dbHelper);
    }


    /**
     * Deletes the row whose _id matches and then records the current time as a sync stamp through
     * SyncPrefs.saveWebCalStamp with the value 2. It returns true whenever the delete returns
     * without throwing, even when no row had that id.
     */
    public static boolean deleteById(long id, Activity ctx, BackupDatabaseHelper dbHelper) {
        boolean bSuccess = false;

        String db_table = ctx.getResources().getString(R.string.db_table);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String where = "_id = ?";
        String[] where_values = {"" + id};

        // The count of affected rows is ignored, which is why the result cannot report a missing
        // id.
        db.delete(db_table, where, where_values);

        SyncPrefs sync_now = new SyncPrefs();
        // The stamp is saved after the delete, so it is written even when nothing was removed.
        sync_now.saveWebCalStamp(ctx, System.currentTimeMillis(), 2);

        bSuccess = true;

        return bSuccess;
    }

    /**
     * Serializes every row into one string per row and returns them in cursor order, or null when
     * the table is empty, so callers must check for null rather than an empty list. Each row
     * starts with the record-id marker and its id, then lists 23 fields. Each field appears as the
     * select marker with its index and the end-of-line marker, followed by the Base64 of the
     * value, the value marker with the same index and the end-of-line marker. The table header
     * comes only before the first row.
     */
    public static ArrayList exportAll(Context ctx, BackupDatabaseHelper dbHelper) {

        ArrayList<String> data = new ArrayList<String>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String table_name = ctx.getResources().getString(R.string.backup_table_name);
        String[] projection = {
                ctx.getResources().getString(R.string.db_record_id)
        };

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // This cursor reads only ids; the full row is fetched afterwards through getValues, one
        // extra query per row.
        Cursor curTravel = db.query (db_table, projection, null, null, null, null, null, null);

        int row_cntr = 0;
        String slct = ctx.getResources().getString(R.string.xml_select);
        String val = ctx.getResources().getString(R.string.xml_value);
        String eol = ctx.getResources().getString(R.string.xml_end_of_line);
        String rid = ctx.getResources().getString(R.string.xml_record_id);
        String eor = ctx.getResources().getString(R.string.xml_end_of_record);
        // The header is the table-start marker, the backup table name and the table-end marker. It
        // is cleared after the first row, so it appears once in the whole export.
        String header = ctx.getResources().getString(R.string.xml_table_start) + table_name
                + ctx.getResources().getString(R.string.xml_table_end);

        String new_row = "";

        if (curTravel != null  && curTravel.moveToFirst()) {
            do { //Rows found
                // The stored id is written unencoded right after the record-id marker, unlike the
                // field values, which are Base64 encoded.
                Long current_id = new Long(curTravel.getLong(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_record_id))));
                new_row = header + rid + current_id + eol;

                // getValues returns null for an id it cannot find. Here the id comes from the same
                // table just read, so the row is expected to exist.
                ContentValues page = getValues(current_id, ctx, dbHelper);

                PendingRecord row_field = new PendingRecord(current_id, page);

                // The field indices here must stay in step with the prefixes checked in
                // importValues. For example, index 3 is the year, 14 the first notify setting, 15
                // lock_ref and 16 the second notify setting. Each value goes through string
                // concatenation first, so a null column is encoded as the text null.
                new_row += slct + "0" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_temperature))) + val + "0" + eol;

                new_row += slct + "1" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_users))) + val + "1" + eol;

                new_row += slct + "2" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsString(ctx.getResources().getString(R.string.db_comment))) + val + "2" + eol;

                new_row += slct + "3" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_date_year))) + val + "3" + eol;

                new_row += slct + "4" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_date_month))) + val + "4" + eol;

                new_row += slct + "5" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_date_day))) + val + "5" + eol;

                new_row += slct + "6" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_time_hour))) + val + "6" + eol;

                new_row += slct + "7" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_time_minute))) + val + "7" + eol;

                new_row += slct + "8" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_inspector))) + val + "8" + eol;

                new_row += slct + "9" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_activity_type))) + val + "9" + eol;

                new_row += slct + "10" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsString(ctx.getResources().getString(R.string.db_current_doc))) + val + "10" + eol;

                new_row += slct + "11" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsString(ctx.getResources().getString(R.string.db_notes))) + val + "11" + eol;

                new_row += slct + "12" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsLong(ctx.getResources().getString(R.string.db_group_id))) + val + "12" + eol;

                new_row += slct + "13" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_notify_mode))) + val + "13" + eol;

                new_row += slct + "14" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_notify_setting1))) + val + "14" + eol;

                new_row += slct + "15" + eol;
                // Index 15 sits between the two notify settings; the order is not the column order
                // of getValues, so any new field needs a fresh index on both sides.
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsString(ctx.getResources().getString(R.string.db_lock_ref))) + val + "15" + eol;

                new_row += slct + "16" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_notify_setting2))) + val + "16" + eol;

                new_row += slct + "17" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsString(ctx.getResources().getString(R.string.db_groups_id))) + val + "17" + eol;

                new_row += slct + "18" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsString(ctx.getResources().getString(R.string.db_project))) + val + "18" + eol;

                new_row += slct + "19" + eol;
                // Indices 19 and 20 carry the stamp and lock_stamp longs, which copyRows does not
                // copy but the export keeps.
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsLong(ctx.getResources().getString(R.string.db_stamp))) + val + "19" + eol;

                new_row += slct + "20" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsLong(ctx.getResources().getString(R.string.db_lock_stamp))) + val + "20" + eol;

                new_row += slct + "21" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_duration))) + val + "21" + eol;

                new_row += slct + "22" + eol;
                new_row += BackupManager2.encodeBase64("" + row_field.getValues().getAsInteger(ctx.getResources().getString(R.string.db_button_selection))) + val + "22" + eol;

                // The end-of-record marker closes the row's text so an importer can split the
                // stream into records.
                new_row += eor;
                // row_cntr always equals the list size at this point, so add at that index
                // appends.
                data.add(row_cntr, new_row);

                row_cntr++;

                //Table header only precedes the first row
                header = "";

            }while (curTravel.moveToNext());
        }
        else { //No rows found
            // null rather than an empty list marks an empty table, which also covers a query that
            // returned no cursor.
            data = null;
        }

        if (curTravel != null) {curTravel.close();}

        return data;
    }

    /**
     * Loads one row by record id into a ContentValues holding 23 named columns, or returns null
     * when no row matches. Only the first cursor row is read, which is enough because ids are
     * matched one to one.
     */
    public static ContentValues getValues(long record_id, Context ctx, BackupDatabaseHelper dbHelper) {
        ContentValues data = new ContentValues();
        String db_table = ctx.getResources().getString(R.string.db_table);
        String[] projection = {"*"};
        String selection = ctx.getResources().getString(R.string.db_record_id) + " = ?";
        String[] values = {"" + record_id};

        // A writable handle is requested although the method only reads; the same pattern recurs
        // in most queries here.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor curTravel = db.query (db_table,
                projection, selection, values, null, null, null, null);

        // Integer columns go in with getInt, the two stamps and group_id with getLong, and the
        // text columns with getString, so readers must use the matching getAs call.
        if (curTravel!= null  && curTravel.moveToFirst()) {
            //Record found --> must handle only one record
            data.put(ctx.getResources().getString(R.string.db_temperature), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_temperature))));
            data.put(ctx.getResources().getString(R.string.db_users), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_users))));
            data.put(ctx.getResources().getString(R.string.db_comment), curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_comment))));
            data.put(ctx.getResources().getString(R.string.db_date_year), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_date_year))));
            data.put(ctx.getResources().getString(R.string.db_date_month), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_date_month))));
            data.put(ctx.getResources().getString(R.string.db_date_day), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_date_day))));
            data.put(ctx.getResources().getString(R.string.db_time_hour), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_time_hour))));
            data.put(ctx.getResources().getString(R.string.db_time_minute), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_time_minute))));
            data.put(ctx.getResources().getString(R.string.db_duration), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_duration))));
            data.put(ctx.getResources().getString(R.string.db_button_selection), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_button_selection))));
            data.put(ctx.getResources().getString(R.string.db_inspector), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_inspector))));
            data.put(ctx.getResources().getString(R.string.db_activity_type), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_activity_type))));
            data.put(ctx.getResources().getString(R.string.db_current_doc), curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_current_doc))));
            data.put(ctx.getResources().getString(R.string.db_notes), curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_notes))));
            data.put(ctx.getResources().getString(R.string.db_group_id), curTravel.getLong(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_group_id))));
            data.put(ctx.getResources().getString(R.string.db_notify_mode), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_notify_mode))));
            data.put(ctx.getResources().getString(R.string.db_notify_setting1), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_notify_setting1))));
            data.put(ctx.getResources().getString(R.string.db_notify_setting2), curTravel.getInt(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_notify_setting2))));
            data.put(ctx.getResources().getString(R.string.db_lock_ref), curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_lock_ref))));
            data.put(ctx.getResources().getString(R.string.db_groups_id), curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_groups_id))));
            data.put(ctx.getResources().getString(R.string.db_project), curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_project))));
            data.put(ctx.getResources().getString(R.string.db_stamp), curTravel.getLong(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_stamp))));
            data.put(ctx.getResources().getString(R.string.db_lock_stamp), curTravel.getLong(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_lock_stamp))));
        }
        else { //id not found
            // null, not an empty ContentValues, signals that the id was not found.
            data = null;
        }

        if (curTravel != null) {curTravel.close();}

        return data;
    }

    /**
     * Builds the list of future reminders. Each row whose type is not note_entry, that has a
     * notify setting and that is dated after the start of today gives up to two entries: pageId 0
     * for the first setting and pageId 1 for the second, each holding the record id and the
     * absolute notify time. Entries follow the query's date order, not notify-time order. An event
     * at 10:00 with settings 2 and 4 gives 09:45 with pageId 0, then 09:00 with pageId 1.
     */
    public static ArrayList<ContentValues> getUpcomingTimes(Context ctx, BackupDatabaseHelper dbHelper) {

        ArrayList<ContentValues> data = new ArrayList<ContentValues>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String[] projection = {
                ctx.getString(R.string.db_record_id),
                ctx.getString(R.string.db_date_year),
                ctx.getString(R.string.db_date_month),
                ctx.getString(R.string.db_date_day),
                ctx.getString(R.string.db_time_hour),
                ctx.getString(R.string.db_time_minute),
                ctx.getString(R.string.db_activity_type),
                ctx.getString(R.string.db_notify_setting1),
                ctx.getString(R.string.db_notify_setting2)
        };

        //Record id, page id, notify time, event time
        String selection =
                ctx.getResources().getString(R.string.db_activity_type) + " <> ?  AND ( " +
                        ctx.getResources().getString(R.string.db_notify_setting1) + " <> ? OR " + ctx.getResources().getString(R.string.db_notify_setting2) + " <> ?  ) AND ( strftime('%Y-%m-%d %H:%M:%S', " +
                        ctx.getResources().getString(R.string.db_date_year) +
                        "||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_month) +
                        "+1), -2)" +
                        " ||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_day) +
                        "), -2) " +
                        " ||' '||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_time_hour) +
                        "), -2) " +
                        " ||':'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_time_minute) +
                        "), -2) " +
                        " ||':'||'00'" +
                        ", '-0 day' ) > DATETIME('now', 'localtime', 'start of day') )";


        // Same bindings as in hasPendingAlarm. The date test differs: here it uses a strict >, so
        // an event timed exactly at 00:00 today is left out, while hasPendingAlarm's >= keeps it.
        String[] values = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry)), "-1", "-1"} ;

        // Sorting on the split date columns as numbers gives chronological order because each
        // column is compared in turn, from year down to minute.
        String sort_order = ctx.getResources().getString(R.string.db_date_year) + "," +
                ctx.getResources().getString(R.string.db_date_month) + "," +
                ctx.getResources().getString(R.string.db_date_day) + "," +
                ctx.getResources().getString(R.string.db_time_hour) + "," +
                ctx.getResources().getString(R.string.db_time_minute);


        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Get upcoming events
        Cursor curSelect = db.query (db_table,
                projection, selection, values, null, null, sort_order, null);

        // One Calendar is reused for every row; seconds and milliseconds are cleared once here and
        // again after each set so that event times fall on whole minutes.
        final Calendar time = Calendar.getInstance();
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        long current_time = System.currentTimeMillis();

        long entry_time = 0;

        int row_cntr = 0;

        if (curSelect != null  && curSelect.moveToFirst()) {
            do { //Rows found
                // The id is boxed once and put into both possible entries for this row.
                final Long record_id = new Long(curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_record_id))));

                // The month goes in zero-based, matching how the SQL adds one to it.
                time.set(
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_year))),
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_month))),
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_day))),
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_hour))),
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_minute)))
                );

                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);

                entry_time = time.getTimeInMillis();

                // setNotifyTime changes time in place, which is why the Calendar is reset from
                // entry_time before the second setting is handled.
                long notify_time_1 = setNotifyTime(time, curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting1))));

                // A one-second margin drops reminders that are due now or already past; a setting
                // of -1 returns 0 and is dropped the same way.
                if (notify_time_1 > current_time + 1000) {

                    ContentValues entry = new ContentValues();
                    entry.put(ctx.getString(R.string.db_series_notify_id), record_id);
                    // The pageId tells the receiver which of the two settings produced this
                    // reminder.
                    entry.put(ctx.getString(R.string.db_series_pageId), 0);
                    entry.put(ctx.getString(R.string.db_series_notify_time), notify_time_1);
                    entry.put(ctx.getString(R.string.db_series_event_time), 0L); //Not used
                    data.add(row_cntr, entry);

                    row_cntr++;
                }

                //Handle second notification
                time.setTimeInMillis(entry_time);

                // After the reset, time again holds the event moment, so the second offset is
                // measured from the event and not from the first reminder.
                long notify_time_2 = setNotifyTime(time, curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting2))));

                // The second reminder is judged on its own, so it is added even when the first was
                // already past or unset.
                if (notify_time_2 > current_time + 1000) {

                    ContentValues entry = new ContentValues();
                    entry.put(ctx.getString(R.string.db_series_notify_id), record_id);
                    entry.put(ctx.getString(R.string.db_series_pageId), 1);
                    entry.put(ctx.getString(R.string.db_series_notify_time), notify_time_2);
                    entry.put(ctx.getString(R.string.db_series_event_time), 0L); //Not used
                    data.add(row_cntr, entry);

                    row_cntr++;
                }

            }while (curSelect.moveToNext());
        }

        if (curSelect != null) {curSelect.close();}

        return data;
    }

    /**
     * Returns every row whose type is not note_entry and whose date lies between the local days of
     * min_date and max_date, both ends included, sorted by date and time, with all main columns
     * plus appointment_state. Only the date part counts: a min_date at 23:00 still includes that
     * whole day. Pass -1 for either bound to leave it open.
     */
    public static ArrayList getEntriesBetween(Context ctx, BackupDatabaseHelper dbHelper, long min_date, long max_date) {

        // Get all entries written between min_date and max_date
        ArrayList<PendingRecord> data = new ArrayList<PendingRecord>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String[] projection = {"*"};
        int row_cntr = 0;

        // -1 becomes 0, so DATE(0/1000, 'unixepoch', 'localtime') gives the epoch day as the lower
        // bound.
        if (min_date == -1)
            min_date = 0;

        // -1 is replaced by this fixed large value, which becomes the upper bound in place of an
        // open end.
        if (max_date == -1)
            max_date = 67092816972922L;

        // min_date and max_date are longs placed into the SQL as numeric text. SQLite divides the
        // integers by 1000 to get seconds, then 'localtime' turns them into the device's local
        // date for comparison with the rebuilt row date.
        String selection =
                ctx.getResources().getString(R.string.db_activity_type) + " <> ?  AND " +
                        "strftime('%Y-%m-%d', " +
                        ctx.getResources().getString(R.string.db_date_year) +
                        "||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_month) +
                        "+1), -2)" +
                        " ||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_day) +
                        "), -2),  '-0 day' ) " +
                        " >= DATE( " + min_date + "/1000,'unixepoch','localtime') " +
                        " AND strftime('%Y-%m-%d', " +
                        ctx.getResources().getString(R.string.db_date_year) +
                        "||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_month) +
                        "+1), -2)" +
                        " ||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_day) +
                        "), -2),  '-0 day' ) " +
                        " <= DATE( " + max_date + "/1000,'unixepoch','localtime') ";

        // Only the activity-type placeholder is bound; both date bounds are already inside the
        // selection text.
        String[] values = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry))} ;

        String sort_order = ctx.getResources().getString(R.string.db_date_year) + "," +
                ctx.getResources().getString(R.string.db_date_month) + "," +
                ctx.getResources().getString(R.string.db_date_day) + "," +
                ctx.getResources().getString(R.string.db_time_hour) + "," +
                ctx.getResources().getString(R.string.db_time_minute) ;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor curSelect = db.query (db_table,
                projection, selection, values, null, null, sort_order, null);

        if (curSelect != null  && curSelect.moveToFirst()) {
            do { //Rows found
                //Read data from db
                Long record_id = new Long(curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_record_id))));

                ContentValues entry = new ContentValues();
                entry.clear();
                entry.put(ctx.getString(R.string.db_date_year), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_year))));
                entry.put(ctx.getString(R.string.db_date_month), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_month))));
                entry.put(ctx.getString(R.string.db_date_day), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_day))));
                entry.put(ctx.getString(R.string.db_time_hour), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_hour))));
                entry.put(ctx.getString(R.string.db_time_minute), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_minute))));
                entry.put(ctx.getString(R.string.db_duration), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_duration))));
                entry.put(ctx.getString(R.string.db_button_selection), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_button_selection))));
                entry.put(ctx.getString(R.string.db_activity_type), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_activity_type))));
                entry.put(ctx.getString(R.string.db_inspector), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_inspector))));
                entry.put(ctx.getString(R.string.db_current_doc), curSelect.getString(curSelect.getColumnIndex(ctx.getString(R.string.db_current_doc))));
                entry.put(ctx.getString(R.string.db_notes), curSelect.getString(curSelect.getColumnIndex(ctx.getString(R.string.db_notes))));
                entry.put(ctx.getString(R.string.db_group_id), curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_group_id))));
                entry.put(ctx.getString(R.string.db_notify_mode), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_mode))));
                entry.put(ctx.getString(R.string.db_notify_setting1), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting1))));
                entry.put(ctx.getString(R.string.db_notify_setting2), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_notify_setting2))));
                entry.put(ctx.getString(R.string.db_lock_ref), curSelect.getString(curSelect.getColumnIndex(ctx.getString(R.string.db_lock_ref))));
                entry.put(ctx.getString(R.string.db_groups_id), curSelect.getString(curSelect.getColumnIndex(ctx.getString(R.string.db_groups_id))));
                entry.put(ctx.getString(R.string.db_stamp), curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_stamp))));
                entry.put(ctx.getString(R.string.db_lock_stamp), curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_lock_stamp))));
                entry.put(ctx.getString(R.string.db_temperature), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_temperature))));
                entry.put(ctx.getString(R.string.db_users), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_users))));
                entry.put(ctx.getString(R.string.db_comment), curSelect.getString(curSelect.getColumnIndex(ctx.getString(R.string.db_comment))));
                // appointment_state is read only by this method, so the column must exist in the
                // table or getColumnIndex fails here.
                entry.put(ctx.getString(R.string.appointment_state), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.appointment_state))));

                //Copy data to return array
                PendingRecord array_field = new PendingRecord(record_id, entry);
                data.add(row_cntr, array_field);
                row_cntr++;

            }while (curSelect.moveToNext());
        }

        if (curSelect != null) {curSelect.close();}

        return data;
    }

    /**
     * The same date window as getEntriesBetween but with the opposite type test: only note_event
     * rows pass. Each entry carries just the date and time columns, keyed by record id and sorted
     * chronologically. Pass -1 for either bound to leave it open.
     */
    public static ArrayList getEntriesInRange(Context ctx, BackupDatabaseHelper dbHelper, long min_date, long max_date) {

        // Get year, month, day of entries in range
        ArrayList<PendingRecord> data = new ArrayList<PendingRecord>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String[] projection = {ctx.getString(R.string.db_record_id),
                ctx.getString(R.string.db_activity_type),
                ctx.getString(R.string.db_date_year),
                ctx.getString(R.string.db_date_month),
                ctx.getString(R.string.db_date_day),
                ctx.getString(R.string.db_time_hour),
                ctx.getString(R.string.db_time_minute)};
        int row_cntr = 0;

        if (min_date == -1)
            min_date = 0;

        if (max_date == -1)
            max_date = 67092816972922L;

        // The selection matches getEntriesBetween except for "= ?" on the activity type.
        String selection =
                ctx.getResources().getString(R.string.db_activity_type) + " = ?  AND " +
                        "strftime('%Y-%m-%d', " +
                        ctx.getResources().getString(R.string.db_date_year) +
                        "||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_month) +
                        "+1), -2)" +
                        " ||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_day) +
                        "), -2),  '-0 day' ) " +
                        " >= DATE( " + min_date + "/1000,'unixepoch','localtime') " +
                        " AND strftime('%Y-%m-%d', " +
                        ctx.getResources().getString(R.string.db_date_year) +
                        "||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_month) +
                        "+1), -2)" +
                        " ||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_day) +
                        "), -2),  '-0 day' ) " +
                        " <= DATE( " + max_date + "/1000,'unixepoch','localtime') ";

        // Binding note_event here pairs with the "=" test, which is the same type that the
        // day-level copy, move and delete methods act on.
        String[] values = {Integer.toString(ctx.getResources().getInteger(R.integer.note_event))} ;

        String sort_order = ctx.getResources().getString(R.string.db_date_year) + "," +
                ctx.getResources().getString(R.string.db_date_month) + "," +
                ctx.getResources().getString(R.string.db_date_day) + "," +
                ctx.getResources().getString(R.string.db_time_hour) + "," +
                ctx.getResources().getString(R.string.db_time_minute) ;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor curSelect = db.query (db_table,
                projection, selection, values, null, null, sort_order, null);

        if (curSelect != null  && curSelect.moveToFirst()) {
            do { //Rows found
                //Read data from db
                Long record_id = new Long(curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_record_id))));

                ContentValues entry = new ContentValues();
                entry.clear();
                entry.put(ctx.getString(R.string.db_date_year), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_year))));
                entry.put(ctx.getString(R.string.db_date_month), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_month))));
                entry.put(ctx.getString(R.string.db_date_day), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_day))));
                entry.put(ctx.getString(R.string.db_time_hour), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_hour))));
                entry.put(ctx.getString(R.string.db_time_minute), curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_minute))));

                //Copy data to return array
                PendingRecord array_field = new PendingRecord(record_id, entry);
                data.add(row_cntr, array_field);
                row_cntr++;

            }while (curSelect.moveToNext());
        }

        if (curSelect != null) {curSelect.close();}

        return data;
    }

    /**
     * Returns rows whose type is not note_entry and that are dated today or later, with their
     * time, duration, button, inspector, group and document columns. The SQL keeps rows from one
     * day before the current date onward, and a Java check then removes any row dated before
     * today.
     */
    public static ArrayList getRecentEntries(Context ctx, BackupDatabaseHelper dbHelper) {

        // Get year, month, day
        ArrayList<PendingRecord> data = new ArrayList<PendingRecord>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String[] projection = {ctx.getResources().getString(R.string.db_record_id),
                ctx.getResources().getString(R.string.db_date_year),
                ctx.getResources().getString(R.string.db_date_month),
                ctx.getResources().getString(R.string.db_date_day),
                ctx.getResources().getString(R.string.db_time_hour),
                ctx.getResources().getString(R.string.db_time_minute),
                ctx.getResources().getString(R.string.db_duration),
                ctx.getResources().getString(R.string.db_button_selection),
                ctx.getResources().getString(R.string.db_activity_type),
                ctx.getResources().getString(R.string.db_inspector),
                ctx.getResources().getString(R.string.db_group_id),
                ctx.getResources().getString(R.string.db_current_doc),
                ctx.getResources().getString(R.string.db_groups_id)
        };

        // DATE('now', '-1 day') has no 'localtime' modifier, so SQLite computes it in UTC; the
        // wider SQL window leaves the exact cut to the Java check below.
        String selection =
                ctx.getResources().getString(R.string.db_activity_type) + " <> ?  AND ( " +
                        "strftime('%Y-%m-%d', " +
                        ctx.getResources().getString(R.string.db_date_year) +
                        "||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_month) +
                        "+1), -2)" +
                        " ||'-'||substr('0' || (" +
                        ctx.getResources().getString(R.string.db_date_day) +
                        "), -2),  '-0 day' )" +
                        " >=  DATE('now', '-1 day') )";

        // Only the activity-type placeholder is bound; the date bound is computed by SQLite.
        String[] values = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry))} ;

        // The inspector column breaks ties between entries at the same minute.
        String sort_order = ctx.getResources().getString(R.string.db_date_year) + "," +
                ctx.getResources().getString(R.string.db_date_month) + "," +
                ctx.getResources().getString(R.string.db_date_day) + "," +
                ctx.getResources().getString(R.string.db_time_hour) + "," +
                ctx.getResources().getString(R.string.db_time_minute) + "," +
                ctx.getResources().getString(R.string.db_inspector);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor curSelect = db.query (db_table,
                projection, selection, values, null, null, sort_order, null);

        int row_cntr = 0;

        // The reference moment is today at 00:01 with zero seconds. The milliseconds keep the
        // current value, and every row check below shares that same value, so it cancels out.
        Calendar current_date = Calendar.getInstance();
        current_date.set(Calendar.SECOND, 0);
        current_date.set(Calendar.MINUTE, 1);
        current_date.set(Calendar.HOUR_OF_DAY, 0);
        long min_date = current_date.getTimeInMillis();

        if (curSelect != null  && curSelect.moveToFirst()) {
            do { //Rows found
                //Read data from db
                Long record_id = new Long(curSelect.getLong(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_record_id))));

                // Setting only year, month and day keeps the 00:01 time of day, so a row dated
                // today gives exactly min_date and passes, while yesterday's date gives a value
                // one day smaller and is dropped.
                current_date.set(
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_year))),
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_month))),
                        curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_day)))
                );

                // Rows before today are skipped here rather than in SQL, so they do not appear in
                // the result even though the query returned them.
                if (current_date.getTimeInMillis() >= min_date) {
                    ContentValues entry = new ContentValues();
                    entry.clear();
                    entry.put(ctx.getResources().getString(R.string.db_date_year), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_year))));
                    entry.put(ctx.getResources().getString(R.string.db_date_month), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_month))));
                    entry.put(ctx.getResources().getString(R.string.db_date_day), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_day))));
                    entry.put(ctx.getResources().getString(R.string.db_time_hour), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_time_hour))));
                    entry.put(ctx.getResources().getString(R.string.db_time_minute), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_time_minute))));
                    entry.put(ctx.getResources().getString(R.string.db_duration), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_duration))));
                    entry.put(ctx.getResources().getString(R.string.db_button_selection), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_button_selection))));
                    entry.put(ctx.getResources().getString(R.string.db_inspector), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_inspector))));
                    entry.put(ctx.getResources().getString(R.string.db_group_id), curSelect.getLong(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_group_id))));
                    // Unlike the other list methods, the record id is also stored inside the
                    // values, so callers can read it from either place.
                    entry.put(ctx.getResources().getString(R.string.db_record_id), curSelect.getLong(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_record_id))));
                    entry.put(ctx.getResources().getString(R.string.db_current_doc), curSelect.getString(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_current_doc))));
                    entry.put(ctx.getResources().getString(R.string.db_groups_id), curSelect.getString(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_groups_id))));

                    //Copy data to return array
                    PendingRecord array_field = new PendingRecord(record_id.longValue(), entry);
                    data.add(row_cntr, array_field);
                    row_cntr++;
                }

            }while (curSelect.moveToNext());
        }

        if (curSelect != null) {curSelect.close();}

        return data;
    }

    /**
     * Returns rows whose type is not note_entry on one exact day, ordered by hour, minute and then
     * inspector. Each entry carries the time, duration, button, inspector, group, both notify
     * settings, the document column and groups_id, keyed by record id. The month must be passed in
     * the stored zero-based form.
     */
    public static ArrayList getEntriesForTime(Context ctx, BackupDatabaseHelper dbHelper, int year, int month, int day) {

        // Get entries for year, month, day
        ArrayList<PendingRecord> data = new ArrayList<PendingRecord>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String[] projection = {(ctx.getResources().getString(R.string.db_record_id)),
            ctx.getResources().getString(R.string.db_current_doc),
                ctx.getResources().getString(R.string.db_date_year),
                (ctx.getResources().getString(R.string.db_date_month)),
                (ctx.getResources().getString(R.string.db_date_day)),
                (ctx.getResources().getString(R.string.db_time_hour)),
                (ctx.getResources().getString(R.string.db_time_minute)),
                (ctx.getResources().getString(R.string.db_duration)),
                (ctx.getResources().getString(R.string.db_button_selection)),
                ctx.getResources().getString(R.string.db_activity_type),
                ctx.getResources().getString(R.string.db_inspector),
                ctx.getResources().getString(R.string.db_group_id),
                ctx.getResources().getString(R.string.db_notify_setting1),
                ctx.getResources().getString(R.string.db_notify_setting2),
                ctx.getResources().getString(R.string.db_groups_id)
        };

//Filterbedingungen
        String selection =
                ctx.getResources().getString(R.string.db_activity_type) + " <> ?  AND ( " +
                        ctx.getResources().getString(R.string.db_date_year) + " = ? AND " +
                        ctx.getResources().getString(R.string.db_date_month) + " = ? AND " +
                        ctx.getResources().getString(R.string.db_date_day) + " = ? )"
                        ;
        // Four bindings in placeholder order: the excluded type, then year, month and day as
        // compared with the columns directly.
        String[] values = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry)), "" + year, "" + month, "" + day} ;

//Sortierbedingung
        String sort_order = ctx.getResources().getString(R.string.db_time_hour) + "," +
                ctx.getResources().getString(R.string.db_time_minute) + "," +
                ctx.getResources().getString(R.string.db_inspector);
//Ausführen
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor curSelect = db.query (db_table,
                projection, selection, values, null, null, sort_order, null);

        int row_cntr = 0;

        // An empty day returns an empty list, not null, unlike exportAll and getValues.
        if (curSelect != null  && curSelect.moveToFirst()) {
            do { //Rows found
                //Read data from db
                Long new_event_id = new Long(curSelect.getLong(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_record_id))));
                ContentValues foreground_data = new ContentValues();
                foreground_data.clear();

                foreground_data.put(ctx.getResources().getString(R.string.db_date_year), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_year))));
                foreground_data.put(ctx.getResources().getString(R.string.db_date_month), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_month))));
                foreground_data.put(ctx.getResources().getString(R.string.db_date_day), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_date_day))));

                foreground_data.put(ctx.getResources().getString(R.string.db_time_hour), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_time_hour))));
                foreground_data.put(ctx.getResources().getString(R.string.db_time_minute), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_time_minute))));
                foreground_data.put(ctx.getResources().getString(R.string.db_duration), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_duration))));
                foreground_data.put(ctx.getResources().getString(R.string.db_button_selection), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_button_selection))));
                foreground_data.put(ctx.getResources().getString(R.string.db_inspector), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_inspector))));

                foreground_data.put(ctx.getResources().getString(R.string.db_group_id), curSelect.getLong(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_group_id))));
                foreground_data.put(ctx.getResources().getString(R.string.db_notify_setting1), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_notify_setting1))));
                foreground_data.put(ctx.getResources().getString(R.string.db_notify_setting2), curSelect.getInt(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_notify_setting2))));

                foreground_data.put(ctx.getResources().getString(R.string.db_current_doc), curSelect.getString(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_current_doc))));
                foreground_data.put(ctx.getResources().getString(R.string.db_groups_id), curSelect.getString(curSelect.getColumnIndex(ctx.getResources().getString(R.string.db_groups_id))));

                PendingRecord array_field = new PendingRecord(new_event_id, foreground_data);
                data.add(row_cntr, array_field);
                row_cntr++;

            }while (curSelect.moveToNext());
        }

        if (curSelect != null) {curSelect.close();}

        return data;
    }

    /**
     * Returns EntryRecord items for rows whose type is not note_entry and whose date lies between
     * the days of min_date and max_date, both included. BY_GROUP matches the row's group_id in
     * SQL. BY_USER keeps rows whose groups_id list holds the id. BY_TEXT searches one or both text
     * columns, depending on two shared preferences. Any other search type returns an empty list.
     * Each item carries the record id, the event time in millis and an object type looked up by
     * group id.
     */
    public static ArrayList getEntriesForFilter(Context ctx, BackupDatabaseHelper dbHelper, RecordSourceType search_type, String search_string, long id, long min_date, long max_date) {

        // Get entries matching the filter between min_date and max_date
        ArrayList<EntryRecord> data = new ArrayList<EntryRecord>();

        final Calendar min_day = Calendar.getInstance();
        final Calendar max_day = Calendar.getInstance();

        // Only the year, month and day of these calendars go into the SQL, so the times of day in
        // min_date and max_date do not matter.
        min_day.setTimeInMillis(min_date);
        min_day.set(Calendar.SECOND, 0);
        max_day.setTimeInMillis(max_date);
        max_day.set(Calendar.SECOND, 0);

        // The map is read later with each row's group_id as key; its values are cast to Integer.
        HashMap icon_map = AlarmDefaults.mapIconIds(ctx, dbHelper);

        //Get settings from shared preferences
        SharedPreferences default_prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
        // Both flags default to true. A true flag adds its column to the text search, and when
        // both are false a text search returns nothing.
        Boolean hide_field_1 = default_prefs.getBoolean(ctx.getString(R.string.shared_pref_hide_first_search_field), true);
        Boolean hide_field_2 = default_prefs.getBoolean(ctx.getString(R.string.shared_pref_hide_second_search_field), true);

        String db_table = ctx.getString(R.string.db_table);
        String[] projection = {
                "_id",
                ctx.getString(R.string.db_date_year),
                ctx.getString(R.string.db_date_month),
                ctx.getString(R.string.db_date_day),
                ctx.getString(R.string.db_time_hour),
                ctx.getString(R.string.db_time_minute),
                ctx.getString(R.string.db_duration),
                ctx.getString(R.string.db_button_selection),
                ctx.getString(R.string.db_group_id),
                ctx.getString(R.string.db_activity_type),
                ctx.getString(R.string.db_current_doc),
                ctx.getString(R.string.db_notes),
                ctx.getString(R.string.db_inspector),
                ctx.getString(R.string.db_groups_id)
        };

        // The two bounds are built from Java ints in the same padded form as the row date, so
        // BETWEEN compares equal-width date texts. A min_day month of 11 becomes '12' through
        // (11+1) and substr.
        String selection = ctx.getString(R.string.db_activity_type) + " <> ?  AND ( strftime('%Y-%m-%d', " +
                ctx.getString(R.string.db_date_year) +
                "||'-'||substr('0' || (" +
                ctx.getString(R.string.db_date_month) +
                "+1), -2)" +
                " ||'-'||substr('0' || (" +
                ctx.getString(R.string.db_date_day) +
                "), -2),  '-0 day' )" +
                " BETWEEN strftime('%Y-%m-%d', " +
                min_day.get(Calendar.YEAR) +
                "||'-'||substr('0' || (" +
                min_day.get(Calendar.MONTH) +
                "+1), -2)" +
                " ||'-'||substr('0' || (" +
                min_day.get(Calendar.DAY_OF_MONTH) +
                "), -2),  '-0 day' )" +
                " AND strftime('%Y-%m-%d', " +
                max_day.get(Calendar.YEAR) +
                "||'-'||substr('0' || (" +
                max_day.get(Calendar.MONTH) +
                "+1), -2)" +
                " ||'-'||substr('0' || (" +
                max_day.get(Calendar.DAY_OF_MONTH) +
                "), -2),  '-0 day' ) )";
        // values stays null unless one of the three search types sets it, and a null here later
        // ends the method with an empty list.
        String[] values = null;

        // group_id is compared in SQL, so the second bound value is the id itself.
        if (search_type == RecordSourceType.BY_GROUP) { //Search by group
            selection = selection + " AND " + ctx.getString(R.string.db_group_id) + " = ?" ;
            String[] searchValues = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry)), "" + id};
            values = searchValues;
        }
        else if (search_type == RecordSourceType.BY_USER) { //Search by user
            // For a user search the SQL only applies the type and date window; membership in
            // groups_id is tested per row in the loop below.
            String[] searchValues = {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry))};
            values = searchValues;
        }
        else if (search_type == RecordSourceType.BY_TEXT) { //Search string
            // Returning before the query avoids a selection that ends with a dangling AND.
            if (!hide_field_1 && !hide_field_2) { //No search configured --> Return empty array
                return data;
            }

            selection = selection + " AND ";
            boolean bAlreadyAdded = false;

            // The first enabled column is written straight after the AND; the flag bAlreadyAdded
            // records that one column is in place.
            if (hide_field_1) {
                selection = selection + ctx.getString(R.string.db_current_doc);
                bAlreadyAdded = true;
            }

            if (hide_field_2) {

                if (bAlreadyAdded){
                    // With both columns enabled, the SQL joins them with ||, so the pattern is
                    // matched against the combined text. If either column is NULL the joined text
                    // is NULL in SQLite and the row does not match.
                    selection = selection + "||";
                }
                selection = selection + ctx.getString(R.string.db_notes);
                bAlreadyAdded = true;
            }

            String[] searchValues;
            if (bAlreadyAdded) {
                //Search text is passed as a bound argument
                selection = selection + " LIKE ? ESCAPE '\\'" ;
                // The search text is bound as a parameter and wrapped in % on both sides, so it
                // matches anywhere in the text. SQLite's LIKE ignores case for ASCII letters by
                // default.
                searchValues = new String[] {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry)), "%" + search_string + "%"};
            }
            else {
                searchValues = new String[] {Integer.toString(ctx.getResources().getInteger(R.integer.note_entry))};
            }
            values = searchValues;
        }

        // Reached with null only for a search type none of the branches handles.
        if (values == null) //No search configured
            return data;

        String sort_order = ctx.getString(R.string.db_date_year) + "," +
                ctx.getString(R.string.db_date_month) + "," +
                ctx.getString(R.string.db_date_day) + "," +
                ctx.getString(R.string.db_time_hour) + "," +
                ctx.getString(R.string.db_time_minute);

        // This is the only method here that asks for a readable handle.
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor curSelect = db.query (db_table,
                projection, selection, values, null, null, sort_order, null);

        long record_id = -1;
        int date_year = 0;
        int date_month = 0;
        int date_day = 0;
        int time_hour = 0;
        int time_minute = 0;

        if (curSelect != null && curSelect.moveToFirst()) {

            do { //Rows found
                record_id = curSelect.getLong(curSelect.getColumnIndex("_id"));

                //Filter for groups or user

                boolean bMatchSearch = true;

                // parseIds never returns null; it gives an empty list for a missing groups_id, so
                // a user search drops such rows.
                ArrayList<Long> group_ids = parseIds(curSelect.getString(curSelect.getColumnIndex(ctx.getString(R.string.db_groups_id))));

                if (search_type == RecordSourceType.BY_USER) { //Search by users

                    // id is boxed to Long for contains, and Long.equals compares values, so a
                    // matching id in the list keeps the row.
                    if (!group_ids.contains(id))
                        bMatchSearch = false;

                }

                if (bMatchSearch) {


                    date_year = curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_year)));
                    date_month = curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_month)));
                    date_day = curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_date_day)));
                    time_hour = curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_hour)));
                    time_minute = curSelect.getInt(curSelect.getColumnIndex(ctx.getString(R.string.db_time_minute)));

                    // max_day is reused here as a scratch calendar. That is safe only because the
                    // selection text built from it is already finished.
                    max_day.set(date_year, date_month, date_day, time_hour, time_minute);
                    max_day.set(Calendar.SECOND, 0);
                    long event_time = max_day.getTimeInMillis();

                    //Object type
                    final long object_id = curSelect.getLong(curSelect.getColumnIndex(ctx.getString(R.string.db_group_id)));
                    // The cast unboxes the map value, so the map must hold an Integer for every
                    // group_id met here.
                    int object_type = (Integer) icon_map.get(object_id);

                    // The two text arguments are passed empty.
                    EntryRecord evnt_rec = new EntryRecord(record_id, event_time, object_type, "", "");

                    data.add(evnt_rec);
                }

            }while (curSelect.moveToNext());

        }

        if (curSelect != null) {curSelect.close();}

        return data;
    }

    /**
     * Collects display names for the note_event rows of one day. Each row's groups_id list is
     * parsed, and each group is loaded through EventQuery.loadRow. Every group with a non-empty
     * video alarm key that has not been seen yet adds one entry: its project and label as the
     * name, the key as the internal name and an empty number. Two rows that both list the same
     * group therefore yield one entry. The three parallel lists are returned together in an
     * SmsBatch.
     */
    public static SmsBatch getNamesForDate(Context ctx, BackupDatabaseHelper dbHelper, int year, int month, int day) {

//SQL-Abfrage vorbereiten
        String db_table = ctx.getResources().getString(R.string.db_table);
        String where = ctx.getResources().getString(R.string.db_activity_type) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_year) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_month) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_day) + " = ? "
                ;
        String[] where_values = {
                "" + ctx.getResources().getInteger(R.integer.note_event),
                "" + year,
                "" + month,
                "" + day
        };
        // Only groups_id is needed, because names and keys come from the loaded groups, not from
        // this table.
        String[] projection = {ctx.getResources().getString(R.string.db_groups_id)
        };

        ArrayList<String> names = new ArrayList<String>();
        ArrayList<String> internalNames = new ArrayList<String>();
        // numbers receives an empty string for each name so that all three lists keep the same
        // length and index.
        ArrayList<String> numbers = new ArrayList<>();

        int row_cntr = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();
//Abfrage ausführen
        Cursor curTravel = db.query (db_table,
                projection, where, where_values, null, null, null, null);

//Ergebnis verarbeiten
        if (curTravel != null  && curTravel.moveToFirst()) {
            do { //Rows found
                String entry_title = curTravel.getString(curTravel.getColumnIndex(ctx.getResources().getString(R.string.db_groups_id)));

                // Rows with no group list are skipped before parsing.
                if (entry_title!= null && !entry_title.isEmpty()) {
                    final ArrayList<Long> group_ids = parseIds(entry_title);

                    // parseIds has already dropped -1 and unparsable tokens, so only real group
                    // ids are loaded.
                    for (long group_id : group_ids) {
                        ContentValues event = EventQuery.loadRow(group_id, ctx, dbHelper);

                        if (event != null && event.size() != 0) {
                            //Key not empty
                            if (!event.getAsString(ctx.getResources().getString(R.string.db_group_alarm_video)).isEmpty()) {
                                //Not yet added
                                if (!internalNames.contains(event.getAsString(ctx.getResources().getString(R.string.db_group_alarm_video)))) {
                                    // Deduplication is by the alarm key, not by name, so two
                                    // groups with the same label but different keys both appear.
                                    String full_entry_name = event.getAsString(ctx.getResources().getString(R.string.g_project));

                                    // The separating space is added only when a project text
                                    // exists, so a group without a project shows just its label.
                                    if (full_entry_name != null && !full_entry_name.isEmpty()) {
                                        full_entry_name = full_entry_name + " ";
                                    }
                                    full_entry_name = full_entry_name + event.getAsString(ctx.getResources().getString(R.string.g_group_label));

                                    // row_cntr equals each list's size here, so all three adds
                                    // append at the same index.
                                    names.add(row_cntr, full_entry_name);
                                    internalNames.add(row_cntr, event.getAsString(ctx.getResources().getString(R.string.db_group_alarm_video)));
                                    numbers.add(row_cntr, "");

                                    row_cntr++;
                                }
                            }
                        }
                    }
                }
            }while (curTravel.moveToNext());
        }
        if (curTravel != null) {curTravel.close();}

        // The lists are returned even when empty, so an empty day gives an SmsBatch with no
        // entries rather than null.
        return new SmsBatch(names, internalNames, numbers);
    }


    /**
     * Returns the note_event rows of one day with their time, duration, button, inspector and
     * groups_id columns, keyed by record id. No sort order is passed, so rows arrive in the order
     * SQLite yields them; callers that need time order must sort.
     */
    public static ArrayList getEntriesForDay(Context ctx, BackupDatabaseHelper dbHelper, int year, int month, int day) {

        // Get entries for year, month, day
        ArrayList<PendingRecord> data = new ArrayList<PendingRecord>();

        String db_table = ctx.getResources().getString(R.string.db_table);
        String where = ctx.getResources().getString(R.string.db_activity_type) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_year) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_month) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_day) + " = ? "
                ;
        String[] where_values = {
                "" + ctx.getResources().getInteger(R.integer.note_event),
                "" + year,
                "" + month,
                "" + day
        };
        String[] projection = {(ctx.getResources().getString(R.string.db_record_id)),
                (ctx.getResources().getString(R.string.db_date_year)),
                (ctx.getResources().getString(R.string.db_date_month)),
                (ctx.getResources().getString(R.string.db_date_day)),
                (ctx.getResources().getString(R.string.db_time_hour)),
                (ctx.getResources().getString(R.string.db_time_minute)),
                (ctx.getResources().getString(R.string.db_duration)),
                (ctx.getResources().getString(R.string.db_button_selection)),
                (ctx.getResources().getString(R.string.db_inspector)),
                ctx.getResources().getString(R.string.db_groups_id)
        };

        int row_cntr = 0;

        SQLiteDatabase db_obj = dbHelper.getWritableDatabase();
        // The where clause and bindings match deleteByDate and isDayEmpty, so this list holds
        // exactly the rows those methods count or remove.
        Cursor fromField = db_obj.query (db_table,
                projection, where, where_values, null, null, null, null);

        if (fromField != null  && fromField.moveToFirst()) {
            do { //Rows found
                //Read data from db
                Long new_event_id = new Long(fromField.getLong(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_record_id))));
                ContentValues foreground_data = new ContentValues();
                foreground_data.clear();

                foreground_data.put(ctx.getResources().getString(R.string.db_date_year), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_date_year))));
                foreground_data.put(ctx.getResources().getString(R.string.db_date_month), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_date_month))));
                foreground_data.put(ctx.getResources().getString(R.string.db_date_day), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_date_day))));

                foreground_data.put(ctx.getResources().getString(R.string.db_time_hour), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_time_hour))));
                foreground_data.put(ctx.getResources().getString(R.string.db_time_minute), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_time_minute))));
                foreground_data.put(ctx.getResources().getString(R.string.db_duration), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_duration))));
                foreground_data.put(ctx.getResources().getString(R.string.db_button_selection), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_button_selection))));
                foreground_data.put(ctx.getResources().getString(R.string.db_inspector), fromField.getInt(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_inspector))));
                foreground_data.put(ctx.getResources().getString(R.string.db_groups_id), fromField.getString(fromField.getColumnIndex(ctx.getResources().getString(R.string.db_groups_id))));

                PendingRecord array_field = new PendingRecord(new_event_id, foreground_data);
                data.add(row_cntr, array_field);

                row_cntr++;

            }while (fromField.moveToNext());
        }

        if (fromField != null) {fromField.close();}

        return data;
    }


    /**
     * Inserts one row and returns its new row id, or -1 when the insert throws for any reason,
     * such as a constraint violation on a supplied id.
     */
    public static long insertValues(ContentValues data, Activity ctx, BackupDatabaseHelper dbHelper) {

        String db_table = ctx.getResources().getString(R.string.db_table);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        try {
            // insertOrThrow reports failure by exception, which the catch below turns into the -1
            // result.
            return db.insertOrThrow(db_table, null, data);
        }
        catch (Exception e) {
            return -1; //Error
        }
    }

    /**
     * Rebuilds one record from the lines of an exported row and inserts it under current_id. Each
     * line is matched by its select marker, index and end-of-line prefix. The value is taken from
     * everything after the first '>' in the line, then Base64-decoded and parsed to the column's
     * type. Any failure in parsing or decoding drops the whole record, so the table sees all of a
     * record's fields or none of them.
     */
    public static void importValues(Activity ctx, BackupDatabaseHelper dbHelper, long current_id, String[] rows, boolean bCorrectId) {

        ContentValues import_settings = new ContentValues();
        import_settings.clear();
        String slct = ctx.getResources().getString(R.string.xml_select);
        String eol = ctx.getResources().getString(R.string.xml_end_of_line);

        try { //Save Data to DB
            // The id is put first and comes from the caller, not from the lines, so the imported
            // row keeps the id it is given.
            import_settings.put(ctx.getResources().getString(R.string.db_record_id), current_id);

            for (String current_field : rows) {

                // The end-of-line marker after the index keeps the test for 1 from matching the
                // lines for 10 to 19, as long as that marker does not begin with a digit.
                if (current_field.startsWith(slct + "0" + eol)) {
                    // new Integer throws NumberFormatException for text that is not a whole
                    // number, such as an exported null, which sends control to the catch and drops
                    // the record.
                    import_settings.put(ctx.getResources().getString(R.string.db_temperature),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "1" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_users),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "2" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_comment), BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length())));
                } else if (current_field.startsWith(slct + "3" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_date_year),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "4" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_date_month),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "5" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_date_day),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "6" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_time_hour),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "7" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_time_minute),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "8" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_inspector),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "9" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_activity_type),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "10" + eol)) { //Text fields
                    import_settings.put(ctx.getResources().getString(R.string.db_current_doc), BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length())));
                } else if (current_field.startsWith(slct + "11" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_notes), BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length())));
                } else if (current_field.startsWith(slct + "12" + eol)) {
                    // Fields 12, 19 and 20 are parsed as Long to match the long columns written by
                    // exportAll.
                    import_settings.put(ctx.getResources().getString(R.string.db_group_id), new Long(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "13" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_notify_mode),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "14" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_notify_setting1),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "15" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_lock_ref), BackupManager2.decodeBase64(
                            current_field.substring(current_field.indexOf(">") + 1, current_field.length())));
                } else if (current_field.startsWith(slct + "16" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_notify_setting2),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "17" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_groups_id), BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length())));
                } else if (current_field.startsWith(slct + "18" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_project), BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length())));
                } else if (current_field.startsWith(slct + "19" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_stamp), new Long(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "20" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_lock_stamp), new Long(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "21" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_duration),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                } else if (current_field.startsWith(slct + "22" + eol)) {
                    import_settings.put(ctx.getResources().getString(R.string.db_button_selection),
                            new Integer(BackupManager2.decodeBase64(current_field.substring(current_field.indexOf(">") + 1, current_field.length()))));
                }
            }
        }
        catch (Exception e) {
            //Malformed results --> Import abend
            import_settings = null;
        }

        // A record whose lines held no known field still inserts a row carrying only its id.
        if (import_settings != null) {//Insert into database
            // The inserted id is ignored; a failed insert, for example a duplicate id, returns -1
            // inside insertValues and is not reported here.
            insertValues(import_settings, ctx, dbHelper);
        }
    }

    /**
     * True when the given day has no note_event row, using the same where clause as the day-level
     * copy, move and delete methods. The month is the stored zero-based value.
     */
    public static boolean isDayEmpty(Context ctx, BackupDatabaseHelper dbHelper, int year, int month, int day) {
        String db_table = ctx.getResources().getString(R.string.db_table);
        String selection = ctx.getResources().getString(R.string.db_activity_type) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_year) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_month) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_day) + " = ? "
                ;
        String[] values = {
                "" + ctx.getResources().getInteger(R.integer.note_event),
                "" + year,
                "" + month,
                "" + day
        };
        String[] projection = {ctx.getResources().getString(R.string.db_record_id)};

        int number_of_rows = 0;

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        //Calculate number of rows
        Cursor curTravel = db.query (db_table,
                projection, selection, values, null, null, null, null);

        // Rows are counted by stepping the cursor; only the test against zero matters for the
        // result.
        if (curTravel!= null  && curTravel.moveToFirst()) {
            do { //Rows found

                number_of_rows++;

            }while (curTravel.moveToNext());
        }

        if (curTravel != null) {curTravel.close();}

        return (number_of_rows == 0);
    }



    /**
     * Moves every note_event row from one day to another by rewriting only the three date columns,
     * so ids and all other columns stay as they are. The scheduler is called with mode 2 for the
     * old day before the update and with mode 1 for the new day after it, the same order
     * deleteByDate and copyRows use.
     */
    public static void updateDate(Context ctx, BackupDatabaseHelper dbHelper, int old_year, int old_month, int old_day, int new_year, int new_month, int new_day) {
        String db_table = ctx.getResources().getString(R.string.db_table);
        String where = ctx.getResources().getString(R.string.db_activity_type) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_year) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_month) + " = ? AND "
                + ctx.getResources().getString(R.string.db_date_day) + " = ? "
                ;
        String[] values = {
                "" + ctx.getResources().getInteger(R.integer.note_event),
                "" + old_year,
                "" + old_month,
                "" + old_day
        };
        ContentValues data = new ContentValues();
        data.put(ctx.getResources().getString(R.string.db_date_year), new_year);
        data.put(ctx.getResources().getString(R.string.db_date_month), new_month);
        data.put(ctx.getResources().getString(R.string.db_date_day), new_day);

        // Called while the rows are still on the old day.
        SmsScheduler.sendSmsForDate(old_year, old_month, old_day, 2,
                ctx, dbHelper);

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.update(db_table, data, where, values);

        // Called after the update, when the rows already carry the new date.
        SmsScheduler.sendSmsForDate(new_year, new_month, new_day, 1,
                ctx, dbHelper);
    }

    /**
     * Parses a comma-separated id list into Longs. null or blank input gives an empty list, -1
     * tokens are skipped, and tokens that fail Long.parseLong are dropped. Tokens are not trimmed,
     * so "3,-1,7" gives [3, 7] while "3, 7" gives only [3].
     */
    public static ArrayList<Long> parseIds(String raw_ids) {
        ArrayList<Long> ids = new ArrayList<Long>();

        ids.clear();

        if (raw_ids == null)
            return ids;

        if (raw_ids.trim().length() > 0) {
            // The trim here removes only outer whitespace; spaces next to inner commas stay inside
            // the tokens.
            final String[] tokens = raw_ids.trim().split(",");

            for (String nb_token : tokens) {

                final String str_token = nb_token;

                try {
                    // Each token is parsed twice, once for the -1 test and once for the add; a
                    // failure in either goes to the catch and skips the token.
                    if (-1 != Long.parseLong(str_token)) {
                        ids.add(Long.parseLong(str_token));
                    }
                } catch (Exception e) {
                    continue;
                }
            }
        }
        return ids;
    }

    /**
     * Builds a text summary and a total from an "id:duration[:total]" list. Each parsed record is
     * loaded through RecordStore.loadValues; its group text becomes one line, its own total (or
     * the group availability when the total is -1) is added to the sum, and its group duration is
     * added to the duration. When at least one record loaded, a line "( duration / total currency
     * )" is appended. Returns a ContentValues with "txt" and "tot".
     */
    public static ContentValues buildSummary(String entry_details, Context ctx, BackupDatabaseHelper dbHelper) {
        ContentValues summary = new ContentValues();

        //Building summary
        String summaryText = "";
        summary.put("txt", summaryText);

        //Building Total
        double total = 0.0;
        int total_duration = 0;

        summary.put("tot", 0.0);

        boolean at_least_one_row = false;

        // The duration parsed from each item is not used here; the summed duration comes from the
        // loaded group row.
        ArrayList<ReservationRecord> records = parseEntries(entry_details);

        for (int i = 0; i < records.size(); i++) {
            // Records whose row is missing or empty add neither text nor totals.
            ContentValues entry = RecordStore.loadValues(records.get(i).getId(), ctx, dbHelper);

            if (entry != null && entry.size() != 0) {

                if (!summaryText.isEmpty()) {
                    summaryText += "\n";
                }
                summaryText += entry.getAsString(ctx.getResources().getString(R.string.db_group_text));

                // A parsed total of -1 means the item gave none, so the group's availability is
                // used instead. Items 12.5 and 10 give 22.5.
                total += (records.get(i).getTotal() != -1) ? records.get(i).getTotal() : entry.getAsDouble(ctx.getResources().getString(R.string.db_group_availability));
                // getAsInteger returns an Integer that is unboxed here, so the group duration
                // column must hold a value for every loaded row.
                total_duration += entry.getAsInteger(ctx.getResources().getString(R.string.db_group_duration));

                at_least_one_row = true;
            }
        }

        // With no loaded record, the text stays empty and "tot" stays 0.0.
        if (at_least_one_row == true) {
            summaryText += "\n ( ";

            summaryText += TimeFormat.formatDuration(ctx, total_duration);

            summaryText += " / ";

            // Whole totals print with no decimals and others with two, so 20.0 prints as 20 and
            // 22.5 as 22.50. String.format uses the default locale, so the decimal separator
            // follows the device settings.
            String format = "%.0f";
            if ((total % 1) != 0)
                format = "%.2f";

            summaryText += String.format(format, total);

            //Get resource currency
            String currency = ConfigStore.lookupValue(ctx, ctx.getResources().getString(R.string.default_project_preference).toString());
            // The stored text is split on commas or spaces, and only its first token is appended
            // after a space.
            String[] tokens = currency.trim().split("[,\\ ]");
            String prefix = " ";

            summaryText += prefix + tokens[0];

            summaryText += " )";
        }

        // Both keys are written again so the final text and total replace the placeholders put at
        // the start.
        summary.put("txt", summaryText);
        summary.put("tot", total);

        return summary;
    }


    /**
     * Splits a comma-separated list of "id:duration[:total]" items into ReservationRecord objects.
     * Items with fewer than two parts, or whose id does not parse to a number above 0, are
     * dropped. A bad duration becomes 0, and a missing or bad total becomes -1.
     * "5:30:12.5,8:45,x:1" gives (5, 30, 12.5) and (8, 45, -1), and drops x. The input must not be
     * null, because split is called on it directly.
     */
    public static ArrayList<ReservationRecord> parseEntries(String serialized_data) {
        ArrayList<ReservationRecord> entries = new ArrayList<ReservationRecord>();

        // An empty string splits into one empty item, which has one part and is dropped, so the
        // result is an empty list.
        final String[] items = serialized_data.split(",");
        int entry_index = 0;

        for (String full_item : items) {

            final String[] values = full_item.split(":");

            // Requiring two parts drops bare ids, such as "5" with no colon.
            if (values.length >= 2) {
                long event_id = -1;
                try {
                    event_id = Long.parseLong(values[0]);
                } catch (Exception e) {
                }

                int event_duration = 0;
                try {
                    event_duration = Integer.parseInt(values[1]);
                } catch (Exception e) {
                }

                double event_total = -1;
                try {
                    // When the item has only two parts, values[2] throws an index exception. The
                    // catch absorbs it and the total stays -1, which buildSummary reads as "use
                    // the group availability".
                    event_total = Double.parseDouble(values[2]);
                } catch (Exception e) {
                }

                // Ids of 0, negative ids and failed parses, which leave -1, are all excluded here.
                if (event_id > 0) {
                    entries.add(entry_index, new ReservationRecord(event_id, event_duration, event_total));
                    entry_index++;
                }
            }
        }
        return entries;
    }

    /**
     * Writes the given values to the row whose _id equals createId and returns true whenever
     * update returns without throwing, even when no row had that id.
     */
    public static boolean updateById(long createId, ContentValues data, Context ctx, BackupDatabaseHelper dbHelper) {
        boolean bSuccess = false;

        String db_table = ctx.getResources().getString(R.string.db_table);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String selection = "_id = ?";
        String[] values = {"" + createId};
        // Only the columns present in data are changed; the count of updated rows is not checked.
        db.update(db_table, data, selection, values);

        bSuccess = true;

        return  bSuccess;
    }
}
