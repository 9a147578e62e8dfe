package app.db;

import gmin.app.reservations.hr2.free.R;
import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.ChangeTracker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Calendar;
import java.util.LinkedHashMap;

/**
 * Has no instance state: its only field is a static list, and each method receives the Context it
 * reads resource names from and the open helper it writes through, except convertStoredTimes,
 * which opens its own helper.
 */
public class DatabaseUpgrader {

    /**
     * Inserts the key and value only when ConfigStore has no value for the key; an existing
     * value is never overwritten. The method always returns true, and a failed insert throws
     * instead of returning.
     */
    private boolean insertRowIfMissing(Context context, BackupDatabaseHelper databaseOpenHelper, String key, String value) {

        String text = ConfigStore.lookupValue(context, key);

        // Only a null lookup counts as missing; a key stored with an empty value is kept as it is.
        if (text == null) {

            String tableName = context.getString(R.string.table_entry_information);

            ContentValues values = new ContentValues();

            values.clear();
            values.put(context.getString(R.string.column_settings_variable), key);
            values.put(context.getString(R.string.column_settings_variable_value), value);

            // insertOrThrow raises an SQLException on failure instead of returning -1, so no
            // result check is needed here.
            databaseOpenHelper.getWritableDatabase().insertOrThrow(tableName, null, values);
        }

        return true;
    }

    /**
     * Probes the table with a query for _id limited to one row; SQLite raises an error for an
     * unknown table, and the catch then runs sqlCreateTable. Returns false only when that create
     * statement fails too, otherwise true, whether the table was found or just created. Because of
     * the probe, callers pass a plain CREATE TABLE without IF NOT EXISTS.
     */
    private boolean createTableIfMissing(Context c, BackupDatabaseHelper databaseOpenHelper, String tableName, String sqlCreateTable) {

        Cursor cursor = null;

        try {

            String[] columnToRetrieve = {"_id"};
            String[] selectionArgs = {};

            // Only whether the query succeeds matters; its rows are never read.
            cursor = databaseOpenHelper.getWritableDatabase().query(tableName, columnToRetrieve, "", selectionArgs, "", "", "", "1");

        } catch (Exception e) {

            // Any exception from the probe leads here: a table that exists but has no _id column
            // also fails the probe, the CREATE then fails as well, and the result is false.
            try {
                databaseOpenHelper.getWritableDatabase().execSQL(sqlCreateTable);
                return true;
            } catch (Exception e2) {
                return false;
            }
        }

        // A failure while closing is swallowed, so a probe that succeeded still reports true.
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e2) {

            }
        }

        return true;
    }

    private boolean addColumnIfMissing(Context context, BackupDatabaseHelper databaseOpenHelper, String tableName, String columnName, String columnType, String defaultValue) {

        String sqlAddColumn = "";
        Cursor cursor = databaseOpenHelper.getReadableDatabase().rawQuery("PRAGMA table_info(" + tableName + ")", null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                do {
                    // equals is case-sensitive, so a stored name that differs only in letter case
                    // does not count as a match.
                    if (cursor.getString(1).equals(columnName)) {
                        cursor.close();
                        return true;
                    }


                } while (cursor.moveToNext());


                // add missing column
                sqlAddColumn = "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType + " DEFAULT " + defaultValue;
                // Example: table t, column c, type INTEGER and default -1 give ALTER TABLE t ADD
                // COLUMN c INTEGER DEFAULT -1, and rows already in t read -1 for c.
                databaseOpenHelper.getWritableDatabase().execSQL(sqlAddColumn);
            }
        }

        // The early return closes the cursor itself; this close covers the no-match path and the
        // empty result.
        if (cursor != null) {
            cursor.close();
        }

        return true;
    }

    /** Integer columns that the readers take as "none" when they hold -1: a task's linked entry, the dates of a history entry. */
    private static final java.util.List<Integer> UNSET_MINUS_ONE = java.util.Arrays.asList(R.string.reminder_sent_id,
            R.string.page_debit_column_name, R.string.page_credit_column_name, R.string.page_breakout_column_name);

    /**
     * Runs CREATE TABLE IF NOT EXISTS with _id as primary key and one column per string resource
     * name. Names that resolve to the same text (alias strings, or _id itself) give one column.
     */
    private void createTable(Context c, BackupDatabaseHelper databaseOpenHelper, int table, int[] integers, int[] texts, int[] reals) {

        // Keys are lower-cased column names and values are full column definitions; insertion
        // order is kept, so _id comes first and the rest follow in array order.
        LinkedHashMap<String, String> columns = new LinkedHashMap<String, String>();
        columns.put("_id", "_id INTEGER PRIMARY KEY");
        // names and types are paired by index. Since the arrays are walked integers, texts, reals
        // and the first entry for a name wins, a name listed both as integer and as text becomes
        // an INTEGER column.
        int[][] names = {integers, texts, reals};
        String[] types = {" INTEGER", " TEXT", " REAL"};
        for (int t = 0; t < names.length; t++) {
            // Example: an integers id whose text is Price adds key price with Price INTEGER, and a
            // later texts id whose text is PRICE is skipped. Ids in UNSET_MINUS_ONE get DEFAULT
            // -1, db_activity_type gets the note_event integer resource as default, and every
            // other column gets no default.
            for (int id : names[t]) {
                // SQLite column names ignore case, so the key is lower-cased.
                if (!columns.containsKey(c.getString(id).toLowerCase())) {
                    // No screen writes an appointment's entry type; RecordLoader reads saved appointments as events (note_event).
                    columns.put(c.getString(id).toLowerCase(), c.getString(id) + types[t] + (UNSET_MINUS_ONE.contains(id) ? " DEFAULT -1"
                            : id == R.string.db_activity_type ? " DEFAULT " + c.getResources().getInteger(R.integer.note_event) : ""));
                }
            }
        }

        // IF NOT EXISTS leaves an existing table as it is, so a name added to these arrays later
        // does not reach a table already present; only an ALTER TABLE such as the one in
        // addColumnIfMissing adds it there.
        databaseOpenHelper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + c.getString(table)
                + " (" + TextUtils.join(", ", columns.values()) + ")");
    }

    /**
     * For every entries row whose number column is not -1, builds a Calendar from the stored year,
     * month, date, hour and minute, adds the number as minutes, writes the resulting hour and
     * minute to the time_hour and time_minute columns, and sets number to -1. That -1 takes the
     * row out of the query, so a second run finds nothing and adds no offset twice. The two time
     * columns must exist before this runs.
     */
    private void convertStoredTimes(Context context) {

        Long entryId;
        Calendar calendar = Calendar.getInstance();
        // Uses its own helper rather than the caller's and closes it at the end; the caller's
        // helper stays open.
        SQLiteOpenHelper databaseOpenHelper = new BackupDatabaseHelper(context);
        ContentValues values = new ContentValues();

        // A comparison with NULL is never true in SQL, so rows whose number is NULL are not
        // selected either; createDataTables gives this column no default.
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


        // Seconds are zeroed once; the per-row set below replaces only year through minute, and
        // seconds never change the hour and minute read back.
        calendar.set(Calendar.SECOND, 0);

        Cursor cursor = databaseOpenHelper.getWritableDatabase().query(tableName, columnToRetrieve, whereClause, selectionArgs, null, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {

                    entryId = new Long(cursor.getLong(cursor.getColumnIndex(context.getString(R.string.column_entry_id))));

                    // Values are passed to Calendar.set as stored, so the month column is taken as
                    // Calendar's zero-based month.
                    calendar.set(
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_year))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_month))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_date))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_hour))),
                            cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_minute)))
                    );

                    int minuteNumber = cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.column_entry_number)));
                    // Calendar carries overflow into hour and day: hour 23, minute 50 and number
                    // 20 give 00:10 on the next day. Only hour and minute are written back, so the
                    // stored date columns keep their values.
                    calendar.add(Calendar.MINUTE, minuteNumber);

                    // values is reused for every row, but all three keys are put again each time,
                    // so nothing carries over from the previous row.
                    values.put(context.getString(R.string.column_entry_time_hour), calendar.get(Calendar.HOUR_OF_DAY));
                    values.put(context.getString(R.string.column_entry_time_minute), calendar.get(Calendar.MINUTE));
                    values.put(context.getString(R.string.column_entry_number), -1);

                    String xx = "" + entryId;
                    String[] entryIdQuery = {xx};
                    String whereEntry = "_id = ?";

                    // The row is matched by _id, with the id passed as a bound string argument.
                    databaseOpenHelper.getWritableDatabase().update(tableName, values, whereEntry, entryIdQuery);

                } while (cursor.moveToNext());
            }
        }


        if (cursor != null) {
            cursor.close();
        }

        // Closes the helper this method opened, after the cursor has been closed.
        databaseOpenHelper.close();

    }

    /**
     * For each of five settings, keyed by the text of a question string resource, replaces every
     * occurrence of the QUOTE_ESCAPED text in the stored value with the QUOTE text and writes the
     * result back to the row with that key. Settings that are missing, empty or free of the
     * escaped text are not updated.
     */
    private void replaceStoredText(Context context, BackupDatabaseHelper databaseOpenHelper) {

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

            // The resource text, not its id, is the settings key, so changing that string's text
            // makes the lookup and the update use a different row.
            wellnessText = context.getString(i);
            String currentValue = ConfigStore.lookupValue(context, wellnessText);

            if (currentValue != null && !currentValue.isEmpty()) {

                String oldSubString = context.getString(R.string.QUOTE_ESCAPED);

                if (currentValue.contains(oldSubString)) {

                    String newSubString = context.getString(R.string.QUOTE);
                    newText = currentValue;
                    // String.replace changes every non-overlapping occurrence, not just the first.
                    newText = newText.replace(oldSubString, newSubString);
                    entryIdQuery = new String[]{wellnessText};

                    values.clear();
                    values.put(context.getString(R.string.column_settings_variable_value), newText);
                    // Only rows whose key equals this question text are updated.
                    databaseOpenHelper.getWritableDatabase().update(tableName, values, whereEntry, entryIdQuery);
                }
            }

        }

    }

    /**
     * Creates the tables the data classes use, if they do not exist yet. ConfigStore.createDatabase
     * runs it before the change-tracking triggers are attached to them.
     */
    public void createDataTables(Context c, BackupDatabaseHelper databaseOpenHelper) {
        // No id in this list is in UNSET_MINUS_ONE; db_activity_type is the one column created
        // with a default.
        createTable(c, databaseOpenHelper, R.string.db_table, new int[]{
                R.string.db_record_id, R.string.db_date_year, R.string.db_date_month, R.string.db_date_day,
                R.string.db_time_hour, R.string.db_time_minute, R.string.appointment_eh, R.string.appointment_em,
                R.string.db_duration, R.string.uln_duration, R.string.duration, R.string.db_activity_type,
                R.string.db_notify_mode, R.string.db_notify_setting1, R.string.db_notify_setting2, R.string.db_temperature,
                R.string.db_users, R.string.db_button_selection, R.string.db_inspector, R.string.db_group_id,
                R.string.db_stamp, R.string.db_lock_stamp, R.string.appointment_state, R.string.uln_status,
                R.string.appointment_servant, R.string.appointment_servent_id, R.string.appointment_type,
                R.string.appointment_id, R.string.appointment_user, R.string.appointment_photo, R.string.appointment_invoice,
                R.string.isbusy, R.string.itemid, R.string.staffid, R.string.modified, R.string.synced,
                R.string.ul_close_at, R.string.ul_elapsed,
                R.string.uln_start_year, R.string.uln_start_month, R.string.uln_start_day, R.string.ul_start_hour,
                R.string.ul_start_minute, R.string.uln_finish_hour, R.string.uln_finish_minute,
                R.string.appointment_y, R.string.appointment_m, R.string.appointment_d, R.string.appointment_sh,
                R.string.appointment_sm}, new int[]{
                R.string.db_comment, R.string.db_current_doc, R.string.db_notes, R.string.db_lock_ref,
                R.string.db_groups_id, R.string.db_project, R.string.appointment_title, R.string.appointment_notes,
                R.string.appointment_custtext, R.string.column_ap_summary_content, R.string.appointment_col_a,
                R.string.appointment_col_b, R.string.appointment_price}, new int[]{});

        // ComboExportFlag is also listed for TablePages; each createTable call builds its own
        // column map, so both tables get the column.
        createTable(c, databaseOpenHelper, R.string.TableEntries, new int[]{
                R.string.ComboRowId, R.string.ComboDate, R.string.ComboType, R.string.ComboExportFlag,
                R.string.namesDescrAlarmTime}, new int[]{
                R.string.ComboAKAOrg, R.string.ComboAKAFName, R.string.ComboAKALName, R.string.ComboLatitude,
                R.string.ComboLongitude, R.string.ComboEvent}, new int[]{});

        // reminder_sent_id is in UNSET_MINUS_ONE, so it is the one column in this table that
        // defaults to -1.
        createTable(c, databaseOpenHelper, R.string.reminder_table, new int[]{
                R.string.reminder_server_id, R.string.reminder_local_version, R.string.reminder_sent_id,
                R.string.reminder_start, R.string.reminder_scheduled_flag, R.string.reminder_alarm,
                R.string.reminder_recurring_flag, R.string.reminder_alarm_offset, R.string.reminder_version_id,
                R.string.reminder_alarm_type, R.string.reminder_col_state, R.string.reminder_done,
                R.string.reminder_alarm_n, R.string.reminder_start_n, R.string.reminder_sent_id_n,
                R.string.reminder_field_created, R.string.reminder_field_is_repeater, R.string.reminder_field_recur_id,
                R.string.reminder_field_dueon, R.string.reminder_field_priority, R.string.column_ar_TaskFinished,
                R.string.column_ar_TdFinished}, new int[]{
                R.string.reminder_subject, R.string.reminder_details, R.string.reminder_location,
                R.string.reminder_field_subject, R.string.reminder_field_descr, R.string.reminder_field_note}, new int[]{});

        createTable(c, databaseOpenHelper, R.string.TablePages, new int[]{
                R.string.ComboEntryId, R.string.ComboExportFlag, R.string.ph_contentvalues_key_rowid}, new int[]{
                R.string.ComboThumb, R.string.ComboPage, R.string.ComboCaption, R.string.ph_fifi}, new int[]{});

        // The breakout, credit and debit columns default to -1 through UNSET_MINUS_ONE; the six
        // ids in the last array become REAL columns.
        createTable(c, databaseOpenHelper, R.string.page_table_name, new int[]{
                R.string.account_page_id_fk_column_name, R.string.page_breakout_column_name,
                R.string.page_credit_column_name, R.string.page_debit_column_name, R.string.page_date_column_name,
                R.string.page_status_column_name, R.string.page_source_column_name, R.string.column_hi_ApD,
                R.string.column_hi_DateMod, R.string.column_hi_DateScheduled, R.string.column_hi_TaskDate,
                R.string.dbc_EVENT_TIME}, new int[]{
                R.string.page_location_column_name, R.string.page_currency_column_name, R.string.page_contact_column_name,
                R.string.page_remark_column_name, R.string.page_paynum_column_name, R.string.page_asset_column_name,
                R.string.page_product_column_name, R.string.page_outputL_column_name, R.string.page_startVQ_column_name,
                R.string.page_endIQ_column_name, R.string.page_endVQ_column_name, R.string.column_hi_Description,
                R.string.column_hi_Location, R.string.column_hi_P_names, R.string.column_hi_Products_TXT,
                R.string.column_hi_ScheduleText, R.string.column_hi_Subject, R.string.Hist_ColWhyClosed,
                R.string.contact_entry_ids, R.string.dbc_ENTRY_TEXT}, new int[]{
                R.string.page_inputL_column_name, R.string.page_endW_column_name, R.string.page_startW_column_name,
                R.string.page_startIQ_column_name, R.string.page_workgroup_column_name, R.string.page_workunits_column_name});

        createTable(c, databaseOpenHelper, R.string.table_records, new int[]{
                R.string.col_id, R.string.col_p_id, R.string.col_r_start}, new int[]{
                R.string.col_r_text, R.string.col_r_title}, new int[]{});

        createTable(c, databaseOpenHelper, R.string.table, new int[]{
                R.string.keyIDColumn, R.string.mileageColumn, R.string.capacityColumn, R.string.typeColumn,
                R.string.db_TB_services_duration_minutes}, new int[]{
                R.string.descriptionColumn, R.string.modelColumn, R.string.db_TB_services_info,
                R.string.db_TB_services_name}, new int[]{
                R.string.costColumn, R.string.db_TB_services_price});

        createTable(c, databaseOpenHelper, R.string.product_name, new int[]{
                R.string.field_id, R.string.field_recid, R.string.field_group_id, R.string.field_property_id,
                R.string.column_prod_PrdID, R.string.column_prod_hid, R.string.column_prod_Ctu}, new int[]{
                R.string.field_product_acronym, R.string.column_prod_NaName}, new int[]{
                R.string.field_unit, R.string.column_prod_Amount});

        // field_id is listed here and for product_name, and each of the two tables gets its own
        // column.
        createTable(c, databaseOpenHelper, R.string.item_name, new int[]{
                R.string.field_id, R.string.field_base_id, R.string.field_product_id, R.string.column_pers_PId, R.string.column_pers_hi}, new int[]{
                R.string.field_quantity, R.string.column_pers_Name}, new int[]{});

        createTable(c, databaseOpenHelper, R.string.record_name, new int[]{
                R.string.field_type, R.string.field_time}, new int[]{
                R.string.field_name, R.string.field_acronym, R.string.field_format, R.string.field_width,
                R.string.field_icon, R.string.field_location}, new int[]{});

        createTable(c, databaseOpenHelper, R.string.dbf_rmd_table, new int[]{
                R.string.dbf_rmd_trigger_ts, R.string.dbf_rmd_item_type, R.string.dbf_rmd_next_fire_ts,
                R.string.dbf_rmd_last_processed_ts}, new int[]{}, new int[]{});

        // These are the seven columns convertStoredTimes reads; time_hour and time_minute are not
        // listed here and are added by createTables.
        createTable(c, databaseOpenHelper, R.string.table_entries, new int[]{
                R.string.column_entry_id, R.string.column_entry_year, R.string.column_entry_month,
                R.string.column_entry_date, R.string.column_entry_hour, R.string.column_entry_minute,
                R.string.column_entry_number}, new int[]{}, new int[]{});
    }

    /**
     * Brings a database up to the current schema and stored formats. Every step runs between
     * ChangeTracker.setEnabled with 0 and with 1. The order is table creation, column additions,
     * the version setting, quote replacement, then the two time columns, the time conversion that
     * fills them and ConfigStore.relocateStorageWith.
     */
    public void createTables(Context c, BackupDatabaseHelper databaseOpenHelper) {

        ChangeTracker.setEnabled(c, databaseOpenHelper, 0);

        String sqlCreateTable;
        String tableName;

        // create reminder table, if it does not exist yet
        tableName = c.getString(R.string.table_reminders);
        // A plain CREATE TABLE works because createTableIfMissing runs it only after its probe
        // query has failed. Day of year and day of week default to -1, and both DATE columns
        // default to 0.
        sqlCreateTable = "CREATE TABLE " + c.getString(R.string.table_reminders) + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," + c.getString(R.string.column_reminder_dayofyear) + " INTEGER DEFAULT -1," + c.getString(R.string.column_reminder_dayofweek) + " INTEGER DEFAULT -1," + c.getString(R.string.column_reminder_selected_time) + " DATE DEFAULT 0," + c.getString(R.string.column_reminder_creationtime) + " DATE DEFAULT 0 )";
        // The boolean result is not checked, here or for the tables below, so a failed create does
        // not stop the later steps.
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
        // The SQL is built before tableName is set; both are read only at the call below.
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
        // Existing rows read -1 in both new time columns, and the columns must exist before
        // convertStoredTimes writes to them.
        addColumnIfMissing(c, databaseOpenHelper, c.getString(R.string.table_entries), c.getString(R.string.column_entry_time_minute), "INTEGER", "-1");
        // convertStoredTimes opens and closes its own helper, while databaseOpenHelper stays open
        // for the calls after it.
        convertStoredTimes(c);
        // Runs after the time conversion and before ChangeTracker.setEnabled is called with 1.
        ConfigStore.relocateStorageWith(c, databaseOpenHelper);

        // Reached only when every step above returned normally; an exception from insertOrThrow or
        // from an ALTER TABLE ends the method before this call.
        ChangeTracker.setEnabled(c, databaseOpenHelper, 1);
    }

}
