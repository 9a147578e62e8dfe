package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Pending-reminder queue that AlarmScheduler rebuilds and reads: one row per reminder, holding the
 * source row id, the reminder type, the next fire time and the last processed time.
 */
public abstract class ReminderTable {

    /** Clears the processed time of every row, so each due row counts as not yet processed. */
    public static void resetAll(Context context, BackupDatabaseHelper db) {
        ContentValues values = new ContentValues();
        // 0 is below any fire time, so after this every due row passes the last < next test of
        // mode 0.
        values.put(context.getString(R.string.dbf_rmd_last_processed_ts), 0L);
        db.getWritableDatabase().update(context.getString(R.string.dbf_rmd_table), values, null, null);
    }

    public static void clearTable(Context context, BackupDatabaseHelper db) {
        // No where clause, so every row goes.
        db.getWritableDatabase().delete(context.getString(R.string.dbf_rmd_table), null, null);
    }

    public static long insertValues(ContentValues values, Context context, BackupDatabaseHelper db) {
        // Throws SQLException on failure instead of returning -1.
        return db.getWritableDatabase().insertOrThrow(context.getString(R.string.dbf_rmd_table), null, values);
    }

    public static void updateValues(long rowId, ContentValues values, Context context, BackupDatabaseHelper db) {
        db.getWritableDatabase().update(context.getString(R.string.dbf_rmd_table), values, "_id = ?", new String[]{"" + rowId});
    }

    /**
     * Mode 0 lists the rows due now that were not processed since they fell due; mode 1 lists the
     * rows still ahead, to be registered with AlarmManager. Rows come sorted by next fire time.
     */
    public static ArrayList<PendingRecord> listPending(Context context, BackupDatabaseHelper db, int mode) {
        ArrayList<PendingRecord> rows = new ArrayList<PendingRecord>();
        String trigger = context.getString(R.string.dbf_rmd_trigger_ts);
        String type = context.getString(R.string.dbf_rmd_item_type);
        String next = context.getString(R.string.dbf_rmd_next_fire_ts);
        String last = context.getString(R.string.dbf_rmd_last_processed_ts);
        // Any mode other than 0 acts as 1. Example: next 1000, last 0, now 1500 is due; once last
        // reaches 1000 the row drops out.
        String selection = (mode == 0) ? next + " <= ? AND " + last + " < " + next : next + " > ?";
        // One now serves the whole selection, so a row is either due or ahead, never both.
        String[] args = {"" + System.currentTimeMillis()};

        Cursor c = db.getWritableDatabase().query(context.getString(R.string.dbf_rmd_table),
                new String[]{"_id", trigger, type, next, last}, selection, args, null, null, next, null);
        if (c != null && c.moveToFirst()) {
            do {
                ContentValues values = new ContentValues();
                // Indexes follow the projection: 0 _id, 1 trigger, 2 type, 3 next, 4 last.
                values.put(trigger, c.getLong(1));
                values.put(type, c.getInt(2));
                values.put(next, c.getLong(3));
                values.put(last, c.getLong(4));
                rows.add(new PendingRecord(c.getLong(0), values));
            } while (c.moveToNext());
        }
        if (c != null) c.close();
        return rows;
    }
}
