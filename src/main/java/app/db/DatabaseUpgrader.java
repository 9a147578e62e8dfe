package app.db;

import data.DataStore;
import data.PreferenceStore;
import data.ReminderScheduler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class DatabaseUpgrader {

    /**
     * Inserts the key and value only when PreferenceStore has no value for the key; an existing
     * value is never overwritten. The method always returns true, and a failed insert throws
     * instead of returning.
     */
    private boolean insertRowIfMissing(Context context, DataStore databaseOpenHelper, String key, String value) {

        String text = PreferenceStore.lookupValue(context, key);

        if (text == null) {

            String tableName = context.getString(R.string.table_entry_information);

            ContentValues values = new ContentValues();

            values.clear();
            values.put(context.getString(R.string.column_settings_variable), key);
            values.put(context.getString(R.string.column_settings_variable_value), value);

            databaseOpenHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
        }

        return true;
    }

    /**
     * Probes the table with a one-row query; if the query throws, the table is taken as missing
     * and the given CREATE statement is run. Returns false only when that CREATE also fails, and
     * true when the table was already there.
     */
    private boolean createTableIfMissing(Context c, DataStore databaseOpenHelper, String tableName, String sqlCreateTable) {

        Cursor cursor = null;

        try {

            String[] columnToRetrieve = {"_id"};
            String[] selectionArgs = {};

            cursor = databaseOpenHelper.getWritableDatabase().query(tableName, columnToRetrieve, "", selectionArgs, "", "", "", "1");

        } catch (Exception e) {

            try {
                databaseOpenHelper.getWritableDatabase().execSQL(sqlCreateTable);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }

        // Closing is best effort; a failure here still counts as the table being present.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e2) {

            }
        }

        return true;
    }

    private boolean addColumnIfMissing(Context context, DataStore databaseOpenHelper, String tableName, String columnName, String columnType, String defaultValue) {

        String sqlAddColumn = "";
        Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    if (cursor.getString(1).equals(columnName)) {
                        cursor.close();
                        return true;
                    }


                } while (cursor.moveToNext());


                // add missing column
                sqlAddColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue;
                databaseOpenHelper.getWritableDatabase().execSQL(sqlAddColumn);
            }
        }

        if (cursor != null) {
            cursor.close();
        }

        return true;
    }

    /**
     * Folds the minute offset of each entry into a plain hour and minute, then sets the offset to
     * -1 so the row is skipped on the next run. Calendar rolls over boundaries: 23:50 with an
     * offset of 15 stores hour 0 and minute 5. The month column goes straight into Calendar.set,
     * which counts January as 0.
     */
    private void convertStoredTimes(Context context) {

        Long entryId;
        Calendar calendar = Calendar.getInstance();
        // Opens its own helper instead of using the one passed to createTables, and closes it at
        // the end of this method.
        SQLiteOpenHelper databaseOpenHelper = new DataStore(context);
        ContentValues values = new ContentValues();

        String whereClause = context.getString(R.string.column_entry_number) + " <> ?";
        String[] selectionArgs = {"-1"};

        String tableName = context.getResources().getString(R.string.table_entries);

        String[] columnToRetrieve = {
                context.getString(R.string.column_entry_id),
                context.getString(R.string.column_entry_year),
                context.getString(R.string.column_entry_month),
                context.getString(R.string.column_entry_date),
                context.getString(R.string.column_entry_hour),
                context.getString(R.string.column_entry_minute),
                context.getString(R.string.column_entry_number),
        };


        // Seconds are cleared once here; set(year, month, date, hour, minute) below leaves seconds
        // untouched, so they stay 0 for every row.
        calendar.set(Calendar.SECOND, 0);

        Cursor cursor = databaseOpenHelper.getWritableDatabase().query(tableName, columnToRetrieve, whereClause, selectionArgs, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    entryId = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.column_entry_id))));

                    calendar.set(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_year))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_month))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_date))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_hour))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_minute)))
                    );

                    int minuteNumber = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_number)));
                    calendar.add(Calendar.MINUTE, minuteNumber);

                    values.put(context.getString(R.string.column_entry_time_hour), calendar.get(Calendar.HOUR_OF_DAY));
                    values.put(context.getString(R.string.column_entry_time_minute), calendar.get(Calendar.MINUTE));
                    // Marks the row as converted; the where clause above selects only rows whose
                    // number is not -1.
                    values.put(context.getString(R.string.column_entry_number), -1);

                    String xx = "" + entryId;
                    String[] entryIdQuery = {xx};
                    String whereEntry = "_id = ?";

                    databaseOpenHelper.getWritableDatabase().update(tableName, values, whereEntry, entryIdQuery);

                } while (cursor.moveToNext());
            }
        }


        if (cursor != null) {
            cursor.close();
        }

        databaseOpenHelper.close();

    }

    /**
     * Replaces the escaped quote resource with the plain quote in the stored value of each of the
     * five question keys. Rows that are null, empty or hold no escaped quote are left as they are,
     * so running this again has no effect.
     */
    private void replaceStoredText(Context context, DataStore databaseOpenHelper) {

        String tableName = context.getString(R.string.table_entry_information);
        ContentValues values = new ContentValues();
        String whereEntry = context.getString(R.string.column_settings_variable) + " = ?";
        String[] entryIdQuery;
        String wellnessText;
        String newText;

        int[] ids = {
                R.string.question_str_1,
                R.string.question_str_2,
                R.string.question_str_3,
                R.string.question_str_4,
                R.string.question_str_5,
        };

        for (int i : ids) {

            wellnessText = context.getString(i);
            String currentValue = PreferenceStore.lookupValue(context, wellnessText);

            if (currentValue != null && !currentValue.isEmpty()) {

                String oldSubString = context.getString(R.string.QUOTE_ESCAPED);

                if (currentValue.contains(oldSubString)) {

                    String newSubString = context.getString(R.string.QUOTE);
                    newText = currentValue;
                    newText = newText.replace(oldSubString, newSubString);
                    entryIdQuery = new String[]{wellnessText};

                    // values is shared across the loop, so it is cleared before each update so it
                    // carries only the value column.
                    values.clear();
                    values.put(context.getString(R.string.column_settings_variable_value), newText);
                    databaseOpenHelper.getWritableDatabase().update(tableName, values, whereEntry, entryIdQuery);
                }
            }

        }

    }

    /**
     * Runs every schema step in a fixed order and is meant to be re-run: each step checks for its
     * table, column or row first, so a second run changes nothing already done. Reminders are
     * switched off with 0 before the first step and back on with 1 after the last, so nothing
     * scheduled touches the tables while they are being reshaped.
     */
    public void createTables(Context c, DataStore databaseOpenHelper) {

        ReminderScheduler.setEnabled(c, databaseOpenHelper, 0);

        String sqlCreateTable;
        String tableName;

        // create reminder table, if it does not exist yet
        tableName = c.getString(R.string.table_reminders);
        sqlCreateTable = "CREATE TABLE " + c.getString(R.string.table_reminders) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + c.getString(R.string.column_reminder_dayofyear) + " INTEGER DEFAULT -1," + c.getString(R.string.column_reminder_dayofweek) + " INTEGER DEFAULT -1," + c.getString(R.string.column_reminder_selected_time) + " DATE DEFAULT 0," + c.getString(R.string.column_reminder_creationtime) + " DATE DEFAULT 0 )";
        createTableIfMissing(c, databaseOpenHelper, tableName, sqlCreateTable);

        // Add missing column: active
        addColumnIfMissing(c, databaseOpenHelper, c.getString(R.string.table_reminder_settings), c.getString(R.string.column_reminder_active), "INTEGER", "-1");

        // create updates table, if it does not exist yet
        tableName = c.getString(R.string.table_updates);
        sqlCreateTable = "CREATE TABLE " + c.getString(R.string.table_updates) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + c.getString(R.string.column_update_version) + " INTEGER DEFAULT 0," + c.getString(R.string.column_update_timestamp) + "  DATE DEFAULT 0," + c.getString(R.string.column_update_url) + " TEXT DEFAULT ''," + c.getString(R.string.column_update_label) + " TEXT DEFAULT '' )";
        createTableIfMissing(c, databaseOpenHelper, tableName, sqlCreateTable);

        // Add missing column: info
        addColumnIfMissing(c, databaseOpenHelper, c.getString(R.string.table_friends), c.getString(R.string.column_friend_info), "INTEGER", "0");

        // create locations table, if it does not exist yet
        sqlCreateTable = "CREATE TABLE " + c.getString(R.string.table_locations) + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," + c.getString(R.string.column_location_timestamp) + " INTEGER DEFAULT 0," + c.getString(R.string.column_location_creationtime) + " INTEGER DEFAULT 0," + c.getString(R.string.column_location_location) + " TEXT DEFAULT ''," + c.getString(R.string.column_location_type) + " INTEGER DEFAULT 0," + c.getString(R.string.column_location_value) + " REAL DEFAULT 0.0 )";
        tableName = c.getString(R.string.table_locations);
        createTableIfMissing(c, databaseOpenHelper, tableName, sqlCreateTable);

        // create latest location table, if it does not exist yet
        sqlCreateTable = "CREATE TABLE " + c.getString(R.string.table_last_location) + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," + c.getString(R.string.column_last_location_creationtime) + " INTEGER DEFAULT 0," + c.getString(R.string.column_last_location_timestamp) + " INTEGER DEFAULT 0," + c.getString(R.string.column_last_location_location) + " TEXT DEFAULT '' )";
        tableName = c.getString(R.string.table_last_location);
        createTableIfMissing(c, databaseOpenHelper, tableName, sqlCreateTable);

        // store current version in repository variable
        insertRowIfMissing(c, databaseOpenHelper, c.getString(R.string.DATABASE_VERSION_VARIABLE), c.getString(R.string.prefs_mode_version));
        // replace quotes
        replaceStoredText(c, databaseOpenHelper);

        // store current time variables:
        addColumnIfMissing(c, databaseOpenHelper, c.getString(R.string.table_entries), c.getString(R.string.column_entry_time_hour), "INTEGER", "-1");
        addColumnIfMissing(c, databaseOpenHelper, c.getString(R.string.table_entries), c.getString(R.string.column_entry_time_minute), "INTEGER", "-1");
        // Must come after the two columns above are added, because the conversion writes into
        // them; run earlier, the update would name columns that do not exist yet.
        convertStoredTimes(c);
        // Runs after every table and column above exists.
        PreferenceStore.relocateStorageWith(c, databaseOpenHelper);

        ReminderScheduler.setEnabled(c, databaseOpenHelper, 1);
    }

}
