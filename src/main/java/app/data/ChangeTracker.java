/*
 * Keeps a one-row change log (the row with _id 0) in the change table, and installs SQLite
 * triggers that stamp it whenever a listed table is written. createTable must run before any
 * tracked table is written, because every trigger's WHEN clause reads the enabled column from that
 * table. createTable also seeds the row. createTriggers adds three triggers per table: after
 * delete, after update and after insert. The other methods read or set single columns of the same
 * row: they touch the modified or synced time, store a sync mark, read the modified time in
 * milliseconds, compare it with the mark, and switch the triggers on or off.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class ChangeTracker {

    /**
     * One entry per tracked table. The code becomes part of each trigger's name, so every code
     * must be unique; a repeated code would make the later CREATE TRIGGER IF NOT EXISTS do
     * nothing. A true flag adds the synced column to what the triggers stamp.
     */
    private static TriggerSpec[] triggerSpecs = {
            new TriggerSpec(R.string.table_pages,          301, true),
            new TriggerSpec(R.string.table_folders,        302, false),
            new TriggerSpec(R.string.table_style_tags,     303, false),
            new TriggerSpec(R.string.table_styles,         304, false),
            new TriggerSpec(R.string.table_shapes,         305, true),
            new TriggerSpec(R.string.table_shape_variants, 307, false),
            new TriggerSpec(R.string.table_strokes,        308, false),
            new TriggerSpec(R.string.table_force_values,   309, false),
            new TriggerSpec(R.string.table_stroke_points,  310, false),
            new TriggerSpec(R.string.table_notes,          311, true),
            new TriggerSpec(R.string.table_records,        313, false)
    };

    /**
     * Holds a table name resource id, the code used in its trigger names, and whether its triggers
     * also set the synced column.
     */
    static class TriggerSpec {
        public TriggerSpec(int t, int trigCode, boolean b2) {
            tableResId = t;
            triggerCode = trigCode;
            touchesTimestamp = b2;
        }
        int     tableResId;
        boolean touchesTimestamp;
        int     triggerCode;
    }


    /**
     * Builds three triggers for each spec, named agt_, agt2_ and agt3_ plus the code, for delete,
     * update and insert. Because of IF NOT EXISTS, a database that already has a trigger of that
     * name keeps the old definition, so changes to this SQL reach only new databases. Running it
     * twice is harmless.
     */
    public static void createTriggers(Context c) {
        String triggerName = "";
        String sql = "";

        SQLiteOpenHelper ds = new BackupDatabaseHelper(c);
        for (TriggerSpec ts : triggerSpecs) {
            triggerName = "agt_" + ts.triggerCode;
            // Each trigger fires only while the enabled column of the change table equals 1. It
            // then sets the modified column to the current UTC time at whole-second precision.
            sql = "CREATE TRIGGER IF NOT EXISTS " + triggerName
                    + " AFTER DELETE ON " + c.getString(ts.tableResId)
                    + " WHEN (SELECT "   + c.getString(R.string.col_enabled) + " FROM " + c.getString(R.string.table_dbchg) + ") = 1 "
                    + " BEGIN"
                    + "   UPDATE " + c.getString(R.string.table_dbchg)
                    + "     SET "  + c.getString(R.string.col_t_modified) + "=datetime('now')";

            if (ts.touchesTimestamp) {
                // Only for specs flagged true: the synced column gets the current time with
                // fractional seconds, in the form year-month-day hour:minute:seconds.fff.
                sql += "," + c.getString(R.string.col_t_synced) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            }

            // Every trigger, and every method below, addresses only the row with _id 0, so other
            // rows in the change table are never stamped.
            sql += "     WHERE _id = 0;  END";
            ds.getWritableDatabase().execSQL(sql);


            // Same body as the delete trigger, fired after an update.
            triggerName = "agt2_" + ts.triggerCode;
            sql = "CREATE TRIGGER IF NOT EXISTS " + triggerName
                    + " AFTER UPDATE ON " + c.getString(ts.tableResId)
                    + " WHEN (SELECT "   + c.getString(R.string.col_enabled) + " FROM " + c.getString(R.string.table_dbchg) + ") = 1 "
                    + " BEGIN"
                    + "   UPDATE " + c.getString(R.string.table_dbchg)
                    + "     SET "  + c.getString(R.string.col_t_modified) + "=datetime('now')";

            if (ts.touchesTimestamp) {
                sql += "," + c.getString(R.string.col_t_synced) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            }

            sql += "     WHERE _id = 0;  END";
            ds.getWritableDatabase().execSQL(sql);


            // Same body again, fired after an insert.
            triggerName = "agt3_" + ts.triggerCode;
            sql = "CREATE TRIGGER IF NOT EXISTS " + triggerName
                    + " AFTER INSERT ON " + c.getString(ts.tableResId)
                    + " WHEN (SELECT "   + c.getString(R.string.col_enabled) + " FROM " + c.getString(R.string.table_dbchg) + ") = 1 "
                    + " BEGIN"
                    + "   UPDATE " + c.getString(R.string.table_dbchg)
                    + "     SET "  + c.getString(R.string.col_t_modified) + "=datetime('now')";

            if (ts.touchesTimestamp) {
                sql += "," + c.getString(R.string.col_t_synced) + "=STRFTIME('%Y-%m-%d %H:%M:%f', 'NOW')";
            }

            sql += "     WHERE _id = 0;  END";
            ds.getWritableDatabase().execSQL(sql);
        }
        ds.close();
    }


    /**
     * Creates the change table if missing. It then inserts the _id 0 row only when getTimestamp
     * finds no such row, so repeated calls never add a second row.
     */
    public static void createTable(Context c) {
        BackupDatabaseHelper ds = new BackupDatabaseHelper(c);

        String sql = "CREATE TABLE IF NOT EXISTS " + c.getString(R.string.table_dbchg)
                + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                + c.getString(R.string.col_enabled) + " INTEGER DEFAULT 1,"
                + c.getString(R.string.col_t_modified) + " DATETIME DEFAULT 0,"
                + c.getString(R.string.col_t_oldsync) + " DATETIME DEFAULT 0,"
                + c.getString(R.string.col_t_synced) + " DATETIME DEFAULT 0,"
                + c.getString(R.string.col_t_oldmod) + " DATETIME DEFAULT 0)";
        ds.getWritableDatabase().execSQL(sql);

        // add initial row if empty
        if (-1 == getTimestamp(c, ds)) {
            // The _id of 0 is given explicitly even though the key autoincrements, because
            // everything else here looks the row up by _id 0. Tracking starts enabled (1), and
            // every time column starts at 0.
            sql = "INSERT INTO " + c.getString(R.string.table_dbchg)
                    + " VALUES (  0, 1, 0, 0, 0, 0)";
            ds.getWritableDatabase().execSQL(sql);
        }
        ds.close();
    }


    /**
     * Sets the modified time by hand, whether or not tracking is enabled. Any database error is
     * swallowed, so a failure here leaves no trace.
     */
    public static void touchModified(Context c, BackupDatabaseHelper ds) {
        String sql = "UPDATE " + c.getString(R.string.table_dbchg)
                + " SET " + c.getString(R.string.col_t_modified) + "=datetime('now') WHERE _id = 0;";
        try {
            ds.getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
        }
    }


    /**
     * Sets the synced time to whole-second UTC, whereas the triggers write fractional seconds.
     * Errors are swallowed, as in touchModified.
     */
    public static void touchSynced(Context c, BackupDatabaseHelper ds) {
        String sql = "UPDATE " + c.getString(R.string.table_dbchg)
                + " SET " + c.getString(R.string.col_t_synced) + "=datetime('now') WHERE _id = 0;";
        try {
            ds.getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
        }
    }


    /**
     * Stores the caller's number in the old-sync column. isStale subtracts this value from the
     * modified time in milliseconds, so it must be a milliseconds-since-epoch value to compare
     * sensibly. Errors are swallowed.
     */
    public static void setSyncMark(Context c, BackupDatabaseHelper ds, long timestamp) {
        String table = c.getResources().getString(R.string.table_dbchg);
        String selection = "_id = ?";
        String[] selectionArgs = {0 + ""};

        ContentValues values = new ContentValues();
        values.put(c.getString(R.string.col_t_oldsync), timestamp);

        try {
            ds.getWritableDatabase().update(table, values, selection, selectionArgs);
        } catch (Exception e) {
        }
    }


    /**
     * Returns the modified time of row 0 as milliseconds since the Unix epoch: STRFTIME %s gives
     * whole seconds, multiplied by 1000. For example, a time 5 seconds after the epoch gives 5000.
     * Any query failure or a missing row gives -1.
     */
    public static long getTimestamp(Context c, BackupDatabaseHelper ds) {
        String sql = "SELECT _id, 1000*STRFTIME('%s', "
                + c.getString(R.string.col_t_modified)
                + ") AS ts1 FROM " + c.getString(R.string.table_dbchg)
                + " WHERE _id = 0;";

        Cursor cursor = null;
        try {
            cursor = ds.getWritableDatabase().rawQuery(sql, null);
        }
        catch (Exception e) {
            return -1;
        }

        if (cursor != null && cursor.moveToFirst()) {
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            long ts    = cursor.getLong(cursor.getColumnIndex("ts1"));
            cursor.close();
            return ts;
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return -1;
        }
    }


    /**
     * True only when modified time in milliseconds minus the stored sync mark is positive. For
     * example, modified 5000 against mark 4000 gives 1000 and true; an equal mark gives 0 and
     * false. A failed query or missing row also yields false.
     */
    public static boolean isStale(Context c, BackupDatabaseHelper ds) {
        String sql = "SELECT ( 1000*STRFTIME('%s', "
                + c.getString(R.string.col_t_modified) + ")  - "
                + c.getString(R.string.col_t_oldsync)
                + ") AS ts1 FROM " + c.getString(R.string.table_dbchg)
                + " WHERE _id = 0;";

        Cursor cursor = null;
        try {
            cursor = ds.getWritableDatabase().rawQuery(sql, null);
        }
        catch (Exception e) {
            return false;
        }

        if (cursor != null && cursor.moveToFirst()) {
            long ts = cursor.getLong(cursor.getColumnIndex("ts1"));
            cursor.close();
            return (ts > 0);
        }
        else {
            if (cursor != null) {
                cursor.close();
            }
            return false;
        }
    }


    /**
     * The value is concatenated straight into the SQL. The triggers run only while it equals 1, so
     * any other value, such as 0, pauses automatic stamping; touchModified and touchSynced are not
     * affected.
     */
    public static void setEnabled(Context c, BackupDatabaseHelper ds, int enabled) {
        String sql = "UPDATE " + c.getString(R.string.table_dbchg)
                + " SET "
                + c.getString(R.string.col_enabled) + "=" + enabled
                + " WHERE _id = 0;";
        try {
            ds.getWritableDatabase().execSQL(sql);
        } catch (Exception e) {
        }
    }


}
