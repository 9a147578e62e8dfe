/*
 * Reads and writes rows of the records table and converts them to and from backup text entries.
 * The delete, insert and update methods are direct calls on the writable database. listEntries
 * reads each record id, then loads that record's page id, start, text and title through
 * readValues. It emits them as base64 fields 0 to 3 under the record's real id. saveFromStrings
 * reverses that format and inserts under the given id. search filters by page, by an optional
 * start-time window and by optional text, with results sorted by start time.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class RecordTable {

    public static boolean deleteById(long id, Activity q, BackupDatabaseHelper ds) {
        String table = q.getResources().getString(R.string.table_records);
        String whereClause = "_id = ?";
        ds.getWritableDatabase().delete(table, whereClause, new String[]{id + ""});
        return true;
    }

    /**
     * The result is true whenever delete returns, since it reports a row count that cannot be
     * negative.
     */
    public static boolean deleteAll(Activity q, BackupDatabaseHelper ds) {
        String table = q.getResources().getString(R.string.table_records);
        boolean success = (ds.getWritableDatabase().delete(table, null, null) >= 0);
        return success;
    }

    /**
     * insertOrThrow throws on failure, such as a clashing _id, instead of returning -1;
     * saveFromStrings relies on catching that.
     */
    public static long insert(ContentValues values, Activity q, BackupDatabaseHelper ds) {
        String table = q.getResources().getString(R.string.table_records);
        return ds.getWritableDatabase().insertOrThrow(table, null, values);
    }


    /**
     * Issues one extra query per record through readValues. Returns null, not an empty list, when
     * the table has no rows.
     */
    public static ArrayList listEntries(Context c, BackupDatabaseHelper ds) {
        ArrayList listRes = new ArrayList();
        String table = c.getResources().getString(R.string.table_records);
        String bodySep = c.getResources().getString(R.string.str_backup_separator_sizeline);
        String[] cols = {c.getResources().getString(R.string.col_id)};
        Cursor cursor = ds.getWritableDatabase().query(table, cols, null, null, null, null, null, null);

        String prefix1 = c.getResources().getString(R.string.str_backup_prefix_field);
        String postfix1 = c.getResources().getString(R.string.str_backup_postfix_field);
        String postfix2 = c.getResources().getString(R.string.str_backup_postfix_field_value);
        String postfix3 = c.getResources().getString(R.string.str_backup_postfix_after_line);
        String postfix4 = c.getResources().getString(R.string.str_backup_postfix_item);
        String lastSep = c.getResources().getString(R.string.str_backup_separator) + bodySep + c.getResources().getString(R.string.str_backup_separator_end);

        String row = "";
        Long docId;
        // only the first entry is preceded by the section header
        String lineSep = lastSep;

        if (cursor != null && (cursor.moveToFirst())) {
            int i = 0;
            do {
                row = lineSep;
                docId = new Long(cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.col_id))));

                // Unlike PageTable, the entry header carries the real record id, which a restore
                // passes back as docId.
                row = row + postfix3 + docId + postfix1;
                ContentValues cv = readValues(docId, c, ds);
                PendingRecord dp = new PendingRecord(docId, cv);

                // Field numbers 0 to 3 must stay in step with the prefixes that saveFromStrings
                // checks.
                row = row + prefix1 + "0" + postfix1 + BackupManager2.encodeBase64(dp.getValues().getAsLong(c.getResources().getString(R.string.col_p_id)) + "") + postfix2 + "0" + postfix1;
                row = row + prefix1 + "1" + postfix1 + BackupManager2.encodeBase64(dp.getValues().getAsLong(c.getResources().getString(R.string.col_r_start)) + "") + postfix2 + "1" + postfix1;
                row = row + prefix1 + "2" + postfix1 + BackupManager2.encodeBase64(dp.getValues().getAsString(c.getResources().getString(R.string.col_r_text)) + "") + postfix2 + "2" + postfix1;
                row = row + prefix1 + "3" + postfix1 + BackupManager2.encodeBase64(dp.getValues().getAsString(c.getResources().getString(R.string.col_r_title)) + "") + postfix2 + "3" + postfix1;

                row = row + postfix4; // final line separator

                listRes.add(i++, row);
                // Clearing the separator keeps the section header on the first entry only.
                lineSep = "";
            } while (cursor.moveToNext());
        } else {
            listRes = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return listRes;
    }


    // NOTE : we do not include the actual record id
    public static ContentValues readValues(long docId, Context c, BackupDatabaseHelper ds) {
        // Returns null when no row has the given id. Otherwise it returns the four columns page
        // id, start, text and title.
        ContentValues content = new ContentValues();
        String table = c.getResources().getString(R.string.table_records);
        String[] cols = {"*"};
        String whereClause = c.getResources().getString(R.string.col_id) + " = ?";
        String[] selectionArgs = {docId + ""};
        Cursor cursor = ds.getWritableDatabase().query(table, cols, whereClause, selectionArgs, null, null, null, null);

        if (cursor != null && (cursor.moveToFirst())) {
            content.put(c.getResources().getString(R.string.col_p_id), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.col_p_id))));
            content.put(c.getResources().getString(R.string.col_r_start), cursor.getLong(cursor.getColumnIndex(c.getResources().getString(R.string.col_r_start))));
            content.put(c.getResources().getString(R.string.col_r_text), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.col_r_text))));
            content.put(c.getResources().getString(R.string.col_r_title), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.col_r_title))));
        } else {
            content = null;
        }
        if (cursor != null) {
            cursor.close();
        }
        return content;
    }

    /**
     * Updates the row with this _id and returns true whether or not a row existed.
     */
    public static boolean update2(long docId, ContentValues values, Activity q, BackupDatabaseHelper ds) {
        String table = q.getResources().getString(R.string.table_records);
        String whereClause = "_id = ?";
        String[] whereArgs = {"" + docId};
        SQLiteDatabase db = ds.getWritableDatabase();
        db.update(table, values, whereClause, whereArgs);
        return true;
    }


    /**
     * The start-time window applies only when both bounds are positive, and it excludes both ends.
     * For example, start 100 and end 200 match a record starting at 150 but not one starting at
     * 100. If either bound is 0 or less, only the page filter is used. Returns an empty list when
     * nothing matches.
     */
    public static ArrayList search(Activity q, BackupDatabaseHelper ds, long pageId, long startDate, long endDate, String searchString) {
        ArrayList docsResult = new ArrayList();
        String table = q.getResources().getString(R.string.table_records);
        String[] projection = {"*"};

        String whereClause = "";
        String[] whereArgs = {""};
        if ((startDate > 0) && (endDate > 0)) {
            whereClause = q.getString(R.string.col_p_id) + " = ? AND " + q.getString(R.string.col_r_start) + " > ? AND " + q.getString(R.string.col_r_start) + " < ?";
            whereArgs = new String[]{pageId + "", startDate + "", endDate + ""};
        } else {
            whereClause = q.getString(R.string.col_p_id) + " = ?";
            whereArgs = new String[]{pageId + ""};
        }

        if (searchString != null && !searchString.isEmpty()) {
            // Text must appear in the text or the title column. The parentheses keep the OR from
            // escaping the page and date conditions.
            whereClause = whereClause + " AND ( " + q.getString(R.string.col_r_text);
            whereClause = whereClause + " LIKE ? ESCAPE '\\'";
            whereClause = whereClause + "  OR " + q.getString(R.string.col_r_title);
            whereClause = whereClause + " LIKE ? ESCAPE '\\' )";
            // the search text is bound as an argument for both LIKE clauses
            String pattern = "%" + searchString + "%";
            // Grows the argument array by two so the pattern fills both LIKE placeholders after
            // the page and date arguments. For example, three arguments become five.
            whereArgs = Arrays.copyOf(whereArgs, whereArgs.length + 2);
            whereArgs[whereArgs.length - 2] = pattern;
            whereArgs[whereArgs.length - 1] = pattern;
        }

        //note : we sort by ascending start date by default
        String sortOrder = q.getResources().getString(R.string.col_r_start) + " ASC";


        Cursor cursor = ds.getWritableDatabase().query(table, projection, whereClause, whereArgs, null, null, sortOrder, null);

        if (cursor != null && (cursor.moveToFirst())) {
            int i = 0;
            do {
                Long docId = new Long(cursor.getLong(cursor.getColumnIndex(q.getResources().getString(R.string.col_id))));
                // Result values hold start, text and title; the page id is not copied, since every
                // result shares the requested page.
                ContentValues datavals = new ContentValues();
                datavals.put(q.getResources().getString(R.string.col_r_start), cursor.getLong(cursor.getColumnIndex(q.getResources().getString(R.string.col_r_start))));
                datavals.put(q.getResources().getString(R.string.col_r_text), cursor.getString(cursor.getColumnIndex(q.getResources().getString(R.string.col_r_text))));
                datavals.put(q.getResources().getString(R.string.col_r_title), cursor.getString(cursor.getColumnIndex(q.getResources().getString(R.string.col_r_title))));
                PendingRecord dp = new PendingRecord(docId, datavals);

                docsResult.add(i++, dp);
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return docsResult;
    }

    /**
     * The given id is stored first, so the restored record keeps its backed-up id. Fields 0 and 1
     * must decode to decimal text because they are parsed as Long. If any field fails to parse, or
     * the insert clashes with an existing id, the whole record is skipped.
     */
    public static void saveFromStrings(Activity q, BackupDatabaseHelper ds, long docId, String[] values) {
        ContentValues dv = new ContentValues();

        String prefix1 = q.getResources().getString(R.string.str_backup_prefix_field);
        String postfix1 = q.getResources().getString(R.string.str_backup_postfix_field);

        try {
            dv.put(q.getResources().getString(R.string.col_id), docId);
            for (String val : values) {
                if (val.startsWith(prefix1 + "0" + postfix1)) {
                    dv.put(q.getResources().getString(R.string.col_p_id), new Long(BackupManager2.decodeBase64(val.substring(val.indexOf(">") + 1, val.length()))));
                } else if (val.startsWith(prefix1 + "1" + postfix1)) {
                    dv.put(q.getResources().getString(R.string.col_r_start), new Long(BackupManager2.decodeBase64(val.substring(val.indexOf(">") + 1, val.length()))));
                } else if (val.startsWith(prefix1 + "2" + postfix1)) {
                    dv.put(q.getResources().getString(R.string.col_r_text), BackupManager2.decodeBase64(val.substring(val.indexOf(">") + 1, val.length())));
                } else if (val.startsWith(prefix1 + "3" + postfix1)) {
                    dv.put(q.getResources().getString(R.string.col_r_title), BackupManager2.decodeBase64(val.substring(val.indexOf(">") + 1, val.length())));
                }
            }
            insert(dv, q, ds);
        } catch (Exception e) {
            // dont insert record on error
        }
    }


}
