package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import app.reminder.scheduler.AlarmScheduler;

import java.util.Calendar;

/**
 * Timer table helpers: insert, update, range queries and cleanup.
 */
public abstract class TimerDatabase {


    /**
     * inserts a record and calls rescheduleAll
     */
    public  static long insertRecord(Context context, BackupDatabaseHelper store, ContentValues values) {
        // After the insert, every alarm is rescheduled and the sync stamp is refreshed.
        // insertOrThrow throws instead of returning -1 on failure.
        Resources res = context.getResources();
            String tableName = res.getString(R.string.timer_db_table);

        SQLiteDatabase db = store.getWritableDatabase();
        long o = db.insertOrThrow(tableName, null, values);
        AlarmScheduler scheduler = new AlarmScheduler();

        scheduler.rescheduleAll(context, store);

            SyncPrefs syncPrefs = new SyncPrefs();
        syncPrefs.saveWebCalStamp(context, System.currentTimeMillis(), 2);

        return o;
    }



    /**
     * Returns the earliest start hour and the latest finish hour, rounded up, over the day's
     * records that are not on the waiting list; {-1, -1} when there are none. For example, 9:30 with 45
     * minutes gives 75 minutes, so the finish is 9+1, rounded up to 11.
     */
    private static int[] queryRange(Context context, BackupDatabaseHelper store, int year, int month, int day, int targetStatus) {
        long start = System.currentTimeMillis();
        int o[] = {-1, -1};
        Resources res = context.getResources();
        String tableName = res.getString(R.string.timer_db_table);
        String[] columns = new String[]{
                context.getString(R.string.ul_start_hour),
                context.getString(R.string.ul_start_minute),
                context.getString(R.string.uln_duration)
        };
        String clause = context.getString(R.string.uln_status) + " <> ? AND " + context.getString(R.string.uln_start_year) + " = ? AND "+ context.getString(R.string.uln_start_month) + " = ? AND "+ context.getString(R.string.uln_start_day) + " = ?";
        String[] clauseArgs = new String[]{
                "" + res.getInteger(R.integer.STATUS_DELETED),
                "" + year, "" + month, "" + day
        };
        SQLiteDatabase db = store.getWritableDatabase();
        Cursor c = db.query(tableName, columns, clause, clauseArgs, null, null, null, null);

        // The cursor is closed after the scan, or right away when it is empty.
        if(c != null && c.moveToFirst()) {
            while(true) {
                int timer_start_hour = c.getInt(c.getColumnIndex(context.getString(R.string.ul_start_hour)));
                int timer_duration_minutes = c.getInt(c.getColumnIndex(context.getString(R.string.ul_start_minute)));
                timer_duration_minutes += c.getInt(c.getColumnIndex(context.getString(R.string.uln_duration)));
                int timer_finish_hour = timer_start_hour + timer_duration_minutes / 60;
                if((timer_duration_minutes % 60) > 0) {
                    timer_finish_hour++;
                }

                if(o[0] == -1 || timer_start_hour < o[0]) {
                    o[0] = timer_start_hour;
                }
                if(o[1] == -1 || timer_finish_hour > o[1]) {
                    o[1] = timer_finish_hour;
                }

                if(c.moveToNext()) {
                } else {
                    c.close();
                    break;
                }
            }
        } else if(c != null) {
            c.close();
        }
        return o;
    }

    /**
     * Merges the per-day ranges over consecutive days starting at the given date; startStatus is
     * used as the day count and passed through as the status. The hour is set to 1 so that adding
     * days stays on the intended date.
     */
    public static int[] computeRange(Context context, BackupDatabaseHelper store, int startYear, int startMonth, int startDay, int startStatus) {
        int[] o = new int[]{-1, -1};
        long start = System.currentTimeMillis();
        long finish = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, startYear);
        cal.set(Calendar.MONTH, startMonth);
        cal.set(Calendar.DAY_OF_MONTH, startDay);
        cal.set(Calendar.HOUR_OF_DAY, 1);
        for(int i = 0; i < startStatus; i++) {
            int[] current = queryRange(context, store, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), startStatus);
            if(o[0] != -1) {
                if(current[0] != -1 && current[0] < o[0]) {
                    o[0] = current[0];
                }
            } else {
                o[0] = current[0];
            }
            // The finish is taken from a day only when it has records and ends later, or when no
            // start has been found yet.
            if(o[0] == -1 || (current[0] != -1 && current[1] > o[1])) {
                o[1] = current[1];
            }
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        return o;
    }

    /**
     * True when the slot from hour:minute lasting duration minutes overlaps another active
     * appointment of the same servant on that day; the record itself is not counted.
     */
    public static boolean hasConflict(Context context, BackupDatabaseHelper store, int year, int month, int day, int hour, int minute, int duration, long servantId, long recordId, ContentValues values) {
        String[] columns = new String[]{
                context.getString(R.string.ul_start_hour), context.getString(R.string.ul_start_minute),
                context.getString(R.string.uln_finish_hour), context.getString(R.string.uln_finish_minute)
        };
        String clause = context.getString(R.string.uln_status) + " = ? AND " + context.getString(R.string.uln_start_year) + " = ? AND "
                + context.getString(R.string.uln_start_month) + " = ? AND " + context.getString(R.string.uln_start_day) + " = ? AND "
                + context.getString(R.string.appointment_servant) + " = ? AND " + BaseColumns._ID + " <> ?";
        String[] clauseArgs = new String[]{
                "" + context.getResources().getInteger(R.integer.active_state),
                "" + year, "" + month, "" + day, "" + servantId, "" + recordId
        };
        Cursor c = store.getWritableDatabase().query(context.getString(R.string.timer_db_table), columns, clause, clauseArgs, null, null, null, null);
        int start = hour * 60 + minute;
        boolean o = false;
        // Two slots overlap when each starts before the other ends; touching ends do not count.
        while (!o && c != null && c.moveToNext()) {
            o = c.getInt(0) * 60 + c.getInt(1) < start + duration && start < c.getInt(2) * 60 + c.getInt(3);
        }
        if (c != null) c.close();
        return o;
    }

    public static boolean checkConflict(Context context, BackupDatabaseHelper store, int status, int year, int month, int day, int startHour, int startMinute, long start, long finish, ContentValues values) {
        return false;
    }

    /**
     * Deletes records that are not on the waiting list and whose start date is dayAge or more days ago.
     * The month is stored 0-based, so +1 and zero padding build an ISO date for SQLite. Nothing
     * happens when dayAge is 0 or less.
     */
    public static void deleteOlderThan(Context context, BackupDatabaseHelper store, int dayAge) {
        if(dayAge <= 0) {
            return;
        }
        Resources res = context.getResources();
        Calendar.getInstance();
        String tableName = res.getString(R.string.timer_db_table);
        String whereClause = res.getString(R.string.uln_status) + " <> ?  AND ( strftime('%Y-%m-%d', "
                + res.getString(R.string.uln_start_year) + "||'-'||substr('0' || ("
                + res.getString(R.string.uln_start_month)+"+1), -2) ||'-'||substr('0' || ("
                + res.getString(R.string.uln_start_day)+"), -2),  '-0 day' ) <=  DATE('now', '-"+dayAge+" day')  )";
        String[] whereArgs = new String[]{"" + res.getInteger(R.integer.STATUS_DELETED)};

        SQLiteDatabase db = store.getWritableDatabase();
        db.delete(tableName, whereClause, whereArgs);
        // Closes the helper after the delete, so later callers reopen the database.
        store.close();
    }

    /**
     * Moves a record to a new start time and keeps its duration; returns false only when the
     * record cannot be loaded.
     */
    public static boolean updateRecord(Context context, BackupDatabaseHelper store, long recordId, Integer status, int startYear, int startMonth, int startDay, int startHour, int startMinute) {

        String tableName = context.getResources().getString(R.string.timer_db_table);
            String where = BaseColumns._ID + " = ?";
            String[] whereArgs = new String[]{
                    "" + recordId
            };

        ContentValues values = new ContentValues();

        // try to load the record
        ContentValues timerCv = RecordLoader.getValues(recordId, context, store);
        if(timerCv == null){
            return false;
        }

        // For records that are not moved to the waiting list, the finish is recomputed from the old duration.
        // For example, 10:00 to 11:30 moved to a 14:00 start gives 15:30. The date comes from the
        // stored record, not from the arguments.
        if (status != context.getResources().getInteger(R.integer.STATUS_DELETED)) {
            int totalMinutes = TimeFormat.minutesBetween(
                    // start hour
                    timerCv.getAsInteger(context.getString(R.string.ul_start_hour)),
                    // start min
                    timerCv.getAsInteger(context.getString(R.string.ul_start_minute)),
                    // finish hour
                    timerCv.getAsInteger(context.getString(R.string.uln_finish_hour)),
                    // finish min
                    timerCv.getAsInteger(context.getString(R.string.uln_finish_minute))
            );
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(
                    // start year
                    timerCv.getAsInteger(context.getString(R.string.uln_start_year)),
                    // start month
                    timerCv.getAsInteger(context.getString(R.string.uln_start_month)),
                    // start day
                    timerCv.getAsInteger(context.getString(R.string.uln_start_day)),
                    startHour,
                    startMinute
            );
            cal.add(Calendar.MINUTE, totalMinutes);

            values.put(context.getString(R.string.uln_finish_hour),
                    // finish hour
                    cal.get(Calendar.HOUR_OF_DAY)
            );
            values.put(context.getString(R.string.uln_finish_minute),
                    // finish min
                    cal.get(Calendar.MINUTE)
            );
        }

        values.put(context.getResources().getString(R.string.uln_status), status);
        // Negative date parts, a year or day of 0, and out-of-range times are left unchanged; the
        // month is 0-based, so month 0 is written. The hour limit allows 24.
        if (startYear > 0) {
            values.put(context.getResources().getString(R.string.uln_start_year), startYear);
        }
        if (startMonth >= 0) {
            values.put(context.getResources().getString(R.string.uln_start_month), startMonth);
        }
        if (startDay > 0) {
            values.put(context.getResources().getString(R.string.uln_start_day), startDay);
        }
        if (startHour >= 0 && startHour < 25) {
            values.put(context.getResources().getString(R.string.ul_start_hour), startHour);
        }
        if (startMinute >= 0 && startMinute < 60) {
            values.put(context.getResources().getString(R.string.ul_start_minute), startMinute);
        }

        SQLiteDatabase db = store.getWritableDatabase();
        db.update(tableName, values, where, whereArgs);
        {
            AlarmScheduler scheduler = new AlarmScheduler();

            scheduler.rescheduleAll(context, store);
        }
            SyncPrefs syncPrefs = new SyncPrefs();
        syncPrefs.saveWebCalStamp(context, System.currentTimeMillis(), 2);
        return true;
    }

}
