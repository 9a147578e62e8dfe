/*
 * Reads and writes one reminder table through the helper's writable database, resolving the table
 * and column names from string resources on every call. Methods fall into four groups: bulk and
 * targeted deletes, single-row and full-table reads, a list of pending alarm rows with computed
 * trigger times, and a backup round trip. In the backup round trip, exportRows turns each row into
 * an indexed, Base64-encoded line and importRow parses those entries back and inserts them through
 * insertRow. The database is the only shared state; a local version of -1 serves as a marker that
 * resetAllFlags writes and that deleteExpired and deleteUnsent delete on.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly and is used
 * through its static calls.
 */
public abstract class ReminderQueries {

    //figure out proper trigger time for alert
    //offset codes 1-6 move back by a fixed amount, 7-10 pick a fixed hour on the previous day
    private static long computeTriggerTime(Calendar g, int offset){
        if (offset == -1) return 0;

        long triggerTime = 0;

        // Seconds and milliseconds are cleared before the shift, so minute and hour arithmetic
        // starts from a whole minute.
        g.set(Calendar.SECOND, 0);
        g.set(Calendar.MILLISECOND, 0);

        switch(offset){
            case 1: g.add(Calendar.MINUTE, -5); break;
            case 2: g.add(Calendar.MINUTE, -15); break;
            case 3: g.add(Calendar.MINUTE, -30); break;
            case 4: g.add(Calendar.HOUR_OF_DAY, -1); break;
            case 5: g.add(Calendar.HOUR_OF_DAY, -2); break;
            case 6: g.add(Calendar.HOUR_OF_DAY, -4); break;
            // The day is moved back first and the minute and hour are set afterwards, so codes
            // 7-10 give the fixed hour on the preceding calendar day whatever the start time was.
            case 7: g.add(Calendar.DAY_OF_YEAR, -1); g.set(Calendar.MINUTE, 0); g.set(Calendar.HOUR_OF_DAY, 8); break;
            case 8: g.add(Calendar.DAY_OF_YEAR, -1); g.set(Calendar.MINUTE, 0); g.set(Calendar.HOUR_OF_DAY, 11); break;
            case 9: g.add(Calendar.DAY_OF_YEAR, -1); g.set(Calendar.MINUTE, 0); g.set(Calendar.HOUR_OF_DAY, 16); break;
            case 10: g.add(Calendar.DAY_OF_YEAR, -1); g.set(Calendar.MINUTE, 0); g.set(Calendar.HOUR_OF_DAY, 19); break;
        }

        g.set(Calendar.SECOND, 0);
        g.set(Calendar.MILLISECOND, 0);
        triggerTime = g.getTimeInMillis();

        return triggerTime;
    }

    //reset the local version of every reminder to -1
    public static void resetAllFlags(Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        ContentValues contentValues = new ContentValues();
        contentValues.put(activity.getResources().getString(R.string.reminder_local_version), -1);
        // With a null where clause the update hits every row, so any later deleteUnsent call
        // removes every row whose local version has not been changed since.
        dataStore.getWritableDatabase().update(table, contentValues, null, null);
    }

    public static boolean deleteAll(Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        // A null where clause deletes every row in the table.
        int numRowsDeleted = dataStore.getWritableDatabase().delete(table, null, null);
        // The result is true only when the delete count is exactly 1, so deleting 0 rows or 2 or
        // more rows returns false.
        if (numRowsDeleted != 1) return false;
        return true;
    }

    public static boolean deleteById(long rowid, Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        // The id is matched against the literal _id column as a string bind argument, and the
        // result is true whatever the delete count, including zero.
        int numRowsDeleted = dataStore.getWritableDatabase().delete(table, "_id = ?", new String[]{"" + rowid});
        return true;
    }

    //delete scheduled reminders without a sent id that started 2+ years ago, and rows with a sent id whose local version is -1
    public static boolean deleteExpired(Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        Calendar now = Calendar.getInstance();
        // The cutoff is today's local midnight with the seconds set to 5, moved back two years;
        // milliseconds keep the value they had when the Calendar was created. Run at 15:20, for
        // example, it gives 00:00:05 on the same calendar date two years earlier.
        now.set(Calendar.HOUR_OF_DAY, 0);
        now.set(Calendar.MINUTE, 0);
        now.set(Calendar.SECOND, 5);
        now.add(Calendar.YEAR, -2);
        String where = "( " + activity.getResources().getString(R.string.reminder_sent_id) + " == ? AND " +
                activity.getResources().getString(R.string.reminder_start) + " < ? AND " +
                activity.getResources().getString(R.string.reminder_scheduled_flag) + " = ? ) OR " +
                "( " +
                activity.getResources().getString(R.string.reminder_sent_id) + " <> ? AND " +
                activity.getResources().getString(R.string.reminder_local_version) + " = ? )";

        // The bind arguments fill the placeholders in order: sent id -1, the cutoff in
        // milliseconds, scheduled flag 1, then sent id not -1 and local version -1.
        int numRowsDeleted = dataStore.getWritableDatabase().delete(table,
                where,
                new String[]{"-1", "" + now.getTimeInMillis(), "1", "-1", "-1" }
        );
        // As in deleteAll, only a delete count of exactly 1 returns true.
        if (numRowsDeleted != 1) return false;
        return true;

    }

    //return a list of all rows in encoded line format, or null when there are none
    public static ArrayList exportRows(Context context, BackupDatabaseHelper dataStore){
        ArrayList records = new ArrayList();

        String table = context.getResources().getString(R.string.reminder_table);
        String primaryColumn = context.getResources().getString(R.string.primary_column);
        // This cursor reads only the server id column, and the full row is fetched per id through
        // getRowValues, so each exported reminder costs one more query.
        String[] selectColumns = new String[]{context.getResources().getString(R.string.reminder_server_id) };

        SQLiteDatabase db = dataStore.getWritableDatabase();
        Cursor cursor = db.query(table, selectColumns, null, null, null, null, null, null);

        ContentValues values = null;

        String tab = context.getResources().getString(R.string.tab);
        String colon = context.getResources().getString(R.string.colon);
        String limit = context.getResources().getString(R.string.lt);
        String caret = context.getResources().getString(R.string.caret);
        String gt = context.getResources().getString(R.string.gt);
        // The identifier joins two resource strings around the primary column name; it forms the
        // head of the first record only.
        String identifier = context.getResources().getString(R.string.server_id_identifier) + primaryColumn + context.getResources().getString(R.string.server_id_postfix);
        // An empty table returns null rather than an empty list, so callers must check for null
        // before iterating.
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;
            do{
                Long reminderId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_server_id))));

                //line for the reminder id we are saving; the identifier prefix is only written before the first record
                String reminderIdLine = identifier + gt + reminderId + caret;

                // Row values are looked up by server id (_id). If no row matches, values is
                // null and the next line throws.
                values = ReminderQueries.getRowValues(reminderId, context, dataStore);
                Long triggerTime = values.getAsLong(context.getResources().getString(R.string.reminder_start));
                Long sentTime = values.getAsLong(context.getResources().getString(R.string.reminder_alarm));
                boolean updatedViaSave = (triggerTime == -1 && sentTime != -1);
                PendingRecord pendingRecord = new PendingRecord(reminderId, values);

                //one encoded entry per column, keyed by its index
                reminderIdLine = reminderIdLine + tab + "0" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsLong(context.getResources().getString(R.string.reminder_start))) + colon + "0" + caret;
                // Indexes 0-10 always appear in this fixed order, and importRow maps the same
                // indexes back to the same columns, so both methods must change together.
                reminderIdLine = reminderIdLine + tab + "1" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsLong(context.getResources().getString(R.string.reminder_sent_id))) + colon + "1" + caret;
                reminderIdLine = reminderIdLine + tab + "2" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsLong(context.getResources().getString(R.string.reminder_alarm))) + colon + "2" + caret;
                reminderIdLine = reminderIdLine + tab + "3" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsInteger(context.getResources().getString(R.string.reminder_recurring_flag))) + colon + "3" + caret;
                reminderIdLine = reminderIdLine + tab + "4" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsInteger(context.getResources().getString(R.string.reminder_scheduled_flag))) + colon + "4" + caret;
                reminderIdLine = reminderIdLine + tab + "5" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsLong(context.getResources().getString(R.string.reminder_alarm_offset))) + colon + "5" + caret;
                // Numbers are written as decimal text; a null text column is concatenated as the
                // four letters null and encoded that way.
                reminderIdLine = reminderIdLine + tab + "6" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsString(context.getResources().getString(R.string.reminder_subject))) + colon + "6" + caret;
                reminderIdLine = reminderIdLine + tab + "7" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsString(context.getResources().getString(R.string.reminder_details))) + colon + "7" + caret;
                reminderIdLine = reminderIdLine + tab + "8" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsString(context.getResources().getString(R.string.reminder_location))) + colon + "8" + caret;
                reminderIdLine = reminderIdLine + tab + "9" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsLong(context.getResources().getString(R.string.reminder_version_id))) + colon + "9" + caret;
                reminderIdLine = reminderIdLine + tab + "10" + caret + BackupManager2.encodeBase64("" + pendingRecord.getValues().getAsInteger(context.getResources().getString(R.string.reminder_alarm_type))) + colon + "10" + caret;
                // Every record ends with the lt resource string. Because the query has no ORDER
                // BY, records follow whatever order SQLite returns.
                reminderIdLine = reminderIdLine + limit;
                // i always equals the list size here, so each line is appended at the end.
                records.add(i++, reminderIdLine);
                identifier = "";
            }while(cursor.moveToNext());
        }
        else{
            records = null;
        }

        if (cursor != null) cursor.close();
        return records;
    }

    /**
     * Selects every column of the row whose server id matches and copies eleven of them, leaving
     * out the server id and local version. If several rows match, only the first is read; if none
     * match, the method returns null.
     */
    public static ContentValues getRowValues(long rowid, Context context, BackupDatabaseHelper dataStore){
        ContentValues record = new ContentValues();
        String table = context.getResources().getString(R.string.reminder_table);
        String[] selectColumns = new String[]{
                "*"
        };
        String whereClause = context.getResources().getString(R.string.reminder_server_id) + " = ?";
        String[] whereArgs = new String[]{
                "" + rowid
        };
        String groupBy = null;
        String having = null;
        String orderBy = null;
        SQLiteDatabase db = dataStore.getWritableDatabase();
        Cursor cursor = db.query(table, selectColumns, whereClause, whereArgs, groupBy, having, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            record.put(context.getResources().getString(R.string.reminder_start), (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_start)))));
            record.put(context.getResources().getString(R.string.reminder_alarm_type), (cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_alarm_type)))));
            record.put(context.getResources().getString(R.string.reminder_sent_id), (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_sent_id)))));
            record.put(context.getResources().getString(R.string.reminder_alarm), (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_alarm)))));
            record.put(context.getResources().getString(R.string.reminder_recurring_flag), (cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_recurring_flag)))));
            record.put(context.getResources().getString(R.string.reminder_scheduled_flag), (cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_scheduled_flag)))));
            record.put(context.getResources().getString(R.string.reminder_alarm_offset), (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_alarm_offset)))));
            record.put(context.getResources().getString(R.string.reminder_subject), (cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_subject)))));
            record.put(context.getResources().getString(R.string.reminder_details), (cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_details)))));
            record.put(context.getResources().getString(R.string.reminder_location), (cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_location)))));
            record.put(context.getResources().getString(R.string.reminder_version_id), (cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_version_id)))));
        }
        else{
            // No matching row gives null rather than an empty ContentValues.
            record = null;
        }

        if (cursor != null) cursor.close();
        return record;
    }

    //build pending alarm rows for reminders starting today or later whose trigger time is still ahead
    public static ArrayList<ContentValues> getPendingAlarms(Context context, BackupDatabaseHelper dataStore){
        ArrayList records = new ArrayList();

        String table = context.getResources().getString(R.string.reminder_table);
        String[] selectColumns = new String[]{context.getResources().getString(R.string.reminder_server_id),
                context.getResources().getString(R.string.reminder_start),
                context.getResources().getString(R.string.reminder_alarm_offset),
                context.getResources().getString(R.string.reminder_alarm_type)
        };
        // A row qualifies when its alarm offset column equals -1, its alarm type is not -1, and
        // its start falls on or after local midnight today; start is stored in milliseconds, so it
        // is divided by 1000 before the unixepoch conversion.
        String whereClause = context.getResources().getString(R.string.reminder_alarm_offset) + " == ?  AND ( " +
                context.getResources().getString(R.string.reminder_alarm_type) + " <> ?  ) AND " +
                "(   DATETIME(" + context.getResources().getString(R.string.reminder_start) + "/1000,'unixepoch','localtime')  >= DATETIME('now', 'localtime', 'start of day') )";
        String[] whereArgs = new String[]{
                "-1",
                "-1"
        };
        String groupBy = null;
        String having = null;
        // Rows come back ordered by start time, so the result is sorted by start, not by the
        // computed trigger time.
        String orderBy = context.getResources().getString(R.string.reminder_start);
        SQLiteDatabase db = dataStore.getWritableDatabase();
        Cursor cursor = db.query(table, selectColumns, whereClause, whereArgs, groupBy, having, orderBy, null);
        int i = 0;
        if (cursor != null && cursor.moveToFirst()) {

            Calendar g = Calendar.getInstance();
            g.set(Calendar.SECOND, 0);
            g.set(Calendar.MILLISECOND, 0);
            // The current time is captured once, so every row is compared against the same
            // instant.
            long now = System.currentTimeMillis();
            do{
                Long reminderId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_server_id))));
                long startTime = cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_start)));
                // g is reused for each row, and setTimeInMillis resets it, so the mutation made by
                // computeTriggerTime does not carry over to the next row.
                g.setTimeInMillis(startTime);
                g.set(Calendar.SECOND, 0);
                g.set(Calendar.MILLISECOND, 0);
                startTime = g.getTimeInMillis();
                // The alarm type column value is what gets passed to computeTriggerTime as the
                // offset code.
                int offsetAlarmOption = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.reminder_alarm_type)));

                long triggerTime = computeTriggerTime(g, offsetAlarmOption);

                // Only triggers more than one second in the future are kept; code -1 yields 0 and
                // never passes. For example, a start of 09:00 today with code 4 triggers at 08:00,
                // which is dropped if the time is already 08:30.
                if (triggerTime > now + 1000L){
                    ContentValues row = new ContentValues();
                    row.put(context.getString(R.string.pending_reminder_id_col), reminderId);
                    // Each pending row starts with 3 retries and a sending value of 0.
                    row.put(context.getString(R.string.pending_reminder_retries_col), 3);
                    row.put(context.getString(R.string.pending_reminder_schedule_col), triggerTime);
                    row.put(context.getString(R.string.pending_reminder_sending_col), 0L);
                    records.add(i++, row);
                }

            }while(cursor.moveToNext());
        }

        if (cursor != null) cursor.close();
        // When no row qualifies, the result is an empty list, not null.
        return records;
    }

    //load every reminder, ordered by start time, as a record wrapping its column values
    public static ArrayList getAllReminders(Activity activity, BackupDatabaseHelper dataStore){
        ArrayList records = new ArrayList();

        String table = activity.getResources().getString(R.string.reminder_table);
        String columns[] = new String[]{"*"};
        String selection = null;
        String[] selectionArgs = null;
        String groupBy = null;
        String having = null;
        // Backticks quote the column name inside the ORDER BY clause.
        String orderBy = "`" + activity.getResources().getString(R.string.reminder_start) + "` ASC";

        SQLiteDatabase db = dataStore.getWritableDatabase();
        Cursor cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);

        ContentValues values = null;

        // An empty table leaves records as an empty list, unlike exportRows, which returns null.
        if (cursor != null && cursor.moveToFirst()) {
            int i = 0;

            do{
                Long reminderId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_server_id))));
                values = new ContentValues();

                // These are the same eleven columns that getRowValues copies; server id and local
                // version are kept out of values.
                values.put(activity.getResources().getString(R.string.reminder_start), (cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_start)))));
                values.put(activity.getResources().getString(R.string.reminder_alarm_type), (cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_alarm_type)))));
                values.put(activity.getResources().getString(R.string.reminder_sent_id), (cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_sent_id)))));
                values.put(activity.getResources().getString(R.string.reminder_alarm), (cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_alarm)))));
                values.put(activity.getResources().getString(R.string.reminder_recurring_flag), (cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_recurring_flag)))));
                values.put(activity.getResources().getString(R.string.reminder_scheduled_flag), (cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_scheduled_flag)))));
                values.put(activity.getResources().getString(R.string.reminder_alarm_offset), (cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_alarm_offset)))));
                values.put(activity.getResources().getString(R.string.reminder_subject), (cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_subject)))));
                values.put(activity.getResources().getString(R.string.reminder_details), (cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_details)))));
                values.put(activity.getResources().getString(R.string.reminder_location), (cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_location)))));
                values.put(activity.getResources().getString(R.string.reminder_version_id), (cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.reminder_version_id)))));

                // Records are keyed by server id, which is _id.
                PendingRecord pendingRecord = new PendingRecord(reminderId, values);

                // Entries are appended in ascending start order.
                records.add(i++, pendingRecord);

            }while(cursor.moveToNext());

        }

        if (cursor != null) cursor.close();
        return records;
    }

    //map each set sent id (on rows whose alarm is -1) to the row id and start time
    public static HashMap getIdPairs(Context context, BackupDatabaseHelper dataStore){
        HashMap map = new HashMap();

        String table = context.getString(R.string.reminder_table);
        String[] selectColumns = new String[]{context.getString(R.string.reminder_server_id),
                context.getString(R.string.reminder_start),
                context.getString(R.string.reminder_sent_id),
                context.getString(R.string.reminder_alarm),
                context.getString(R.string.reminder_start)
        };
        // Only rows with a sent id other than -1 and an alarm value of -1 are read.
        String where = context.getString(R.string.reminder_sent_id) + " != ? AND " + context.getString(R.string.reminder_alarm) + " = ?";
        String[] whereargs = new String[]{"-1", "-1"};
        String groupBy = null;
        String having = null;
        String orderBy = null;
        Cursor cursor = dataStore.getWritableDatabase().query(table, selectColumns, where, whereargs, groupBy, having, orderBy, null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                // The key is the boxed sent id and the value is {server id, start}; when two rows
                // share a sent id, the later row overwrites the earlier one. If nothing matches,
                // the map is empty.
                map.put(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.reminder_sent_id))),
                        new long[]{
                                cursor.getLong(cursor.getColumnIndex(context.getString(R.string.reminder_server_id))),
                                cursor.getLong(cursor.getColumnIndex(context.getString(R.string.reminder_start)))
                        });

            }while(cursor.moveToNext());
        }

        if (cursor != null) cursor.close();
        return map;
    }

    public static long insertRow(ContentValues record, Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        // insertOrThrow raises an SQLException on failure instead of returning -1; on success it
        // returns the new row id.
        long rowid = dataStore.getWritableDatabase().insertOrThrow(table, null, record);
        return rowid;
    }

    //import the data assembled from the restored line into database
    public static void importRow(Activity activity, BackupDatabaseHelper dataStore, long reminderId, String[] lines, boolean firstTimeImport){
        ContentValues values = new ContentValues();
        String tab = activity.getResources().getString(R.string.tab);
        String caret = activity.getResources().getString(R.string.caret);

        try {
            // The restored row takes its server id from reminderId, so it keeps the id carried in
            // the backup line.
            values.put(activity.getResources().getString(R.string.reminder_server_id), new Long(reminderId));

            // Each entry is recognised by its tab, index and caret prefix; entries with no
            // matching prefix are ignored, and an index that never appears leaves its column out
            // of the insert.
            for (String line : lines){

                if (line.startsWith(tab + "0" + caret)){
                    // The payload is everything after the first > in the entry, decoded from
                    // Base64; numeric columns are then parsed, and non-numeric text throws
                    // NumberFormatException.
                    values.put(activity.getResources().getString(R.string.reminder_start), new Long(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "1" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_sent_id), new Long(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "2" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_alarm), new Long(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "3" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_recurring_flag), new Integer(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "4" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_scheduled_flag), new Integer(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "5" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_alarm_offset), new Long(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "6" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_subject), BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                }
                else if (line.startsWith(tab + "7" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_details), BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                }
                else if (line.startsWith(tab + "8" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_location), BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length())));
                }
                else if (line.startsWith(tab + "9" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_version_id), new Long(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }
                else if (line.startsWith(tab + "10" + caret)){
                    values.put(activity.getResources().getString(R.string.reminder_alarm_type), new Integer(BackupManager2.decodeBase64(line.substring(line.indexOf(">") + 1, line.length()))));
                }

            }

        } catch (Exception e){
            // Any exception while building values discards the whole row, so a bad entry silently
            // skips that reminder.
            values = null;
        }

        // The insert sits outside the try, so an insertOrThrow failure propagates to the caller.
        if (values != null) ReminderQueries.insertRow(values, activity, dataStore);
    }

    public static void deleteUnsent(Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        String whereClause = activity.getResources().getString(R.string.reminder_local_version) + " = ?";
        String[] whereArgs = new String[]{"-1"};
        // Removes every row whose local version is still -1, which after resetAllFlags means every
        // row not updated in between.
        int rowDeleted = dataStore.getWritableDatabase().delete(table, whereClause, whereArgs);
    }

    //update the row with the given id using the supplied values
    public static boolean updateRow(long rowid, ContentValues contentValues, Activity activity, BackupDatabaseHelper dataStore){
        String table = activity.getResources().getString(R.string.reminder_table);
        // Only the columns present in contentValues change; the row's other columns keep their
        // values.
        String[] whereClauseArgs = new String[] {"" + rowid};
        // Matches on _id, the server id column getRowValues matches on. Returns true whatever
        // the update count.
        int numRowsUpdated = dataStore.getWritableDatabase().update(table, contentValues, "_id = ?", whereClauseArgs);
        return true;
    }

}
