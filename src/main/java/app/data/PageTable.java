/*
 * Exports rows of the pages table to backup text entries and writes restored entries back.
 * listPages scans every row and keeps those whose size column equals one of a fixed set of
 * resource strings. For each kept row it builds one entry holding two base64 fields, the
 * size-column value as field 0 and the name as field 1, framed by the backup prefix and postfix
 * strings. savePages parses such fields and hands them to updatePage. updatePage changes existing
 * rows that have the same size-column value, so a restore updates rows rather than inserting them.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public abstract class PageTable {

    /**
     * Returns an empty list when the table has no rows, unlike RecordTable.listEntries, which
     * returns null.
     */
    public static ArrayList listPages(Context c, BackupDatabaseHelper ds) {
        ArrayList listRes = new ArrayList();
        String table = c.getResources().getString(R.string.table_pages);
        String bodySep = c.getResources().getString(R.string.str_backup_separator_sizetextline);
        String[] cols = {"*"};
        Cursor cursor = ds.getWritableDatabase().query(table, cols, null, null, null, null, null, null);

        String prefix1 = c.getResources().getString(R.string.str_backup_prefix_field);
        String postfix1 = c.getResources().getString(R.string.str_backup_postfix_field);
        String postfix2 = c.getResources().getString(R.string.str_backup_postfix_field_value);
        String postfix3 = c.getResources().getString(R.string.str_backup_postfix_after_line);
        String postfix4 = c.getResources().getString(R.string.str_backup_postfix_item);
        // Section header placed before the first entry only; it is built from the separator, this
        // table's size-line separator and the end separator.
        String lastSep = c.getResources().getString(R.string.str_backup_separator) + bodySep + c.getResources().getString(R.string.str_backup_separator_end);

        String row = "";
        // only the first entry is preceded by the section header
        String lineSep = lastSep;
        String[] colids = new String[]{
                c.getResources().getString(2131689638), c.getResources().getString(2131689635),
                c.getResources().getString(2131689636), c.getResources().getString(2131689637),
                c.getResources().getString(2131689576), c.getResources().getString(2131689574),
                c.getResources().getString(2131689575), c.getResources().getString(2131689573),
                c.getResources().getString(2131689572), c.getResources().getString(2131689568),
                c.getResources().getString(2131689567), c.getResources().getString(2131689569),
                c.getResources().getString(2131689570), c.getResources().getString(2131689571),
                c.getResources().getString(2131689577), c.getResources().getString(2131689585),
                c.getResources().getString(2131689581), c.getResources().getString(2131689586),
                c.getResources().getString(2131689582), c.getResources().getString(2131689583),
                c.getResources().getString(2131689584), c.getResources().getString(2131689590),
                c.getResources().getString(2131689589), c.getResources().getString(2131689588),
                c.getResources().getString(2131689587), c.getResources().getString(2131689628),
                c.getResources().getString(2131689641), c.getResources().getString(2131689634),
                c.getResources().getString(2131689631), c.getResources().getString(2131689640),
                c.getResources().getString(2131689639), c.getResources().getString(2131689566)
        };

        if (cursor != null && (cursor.moveToFirst())) {
            int i = 0;
            // Numbers exported entries 0, 1, 2 in output order rather than using the database row
            // id.
            long p_id = 0;
            do {
                // only rows whose size column holds one of the known values are exported
                for (int colid = 0; colid < colids.length; colid ++) {
                    String szCol = colids[colid];
                    // The break below stops after the first match, so each row produces at most
                    // one entry even if the same string occurs twice in the set.
                    if (cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.col_p_szcol))).equals(szCol)) {
                        row = lineSep;
                        row = row + postfix3 + p_id + postfix1;

                        row = row + prefix1 + "0" + postfix1 + BackupManager.encodeBase64(cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.col_p_szcol))) + "") + postfix2 + "0" + postfix1;
                        row = row + prefix1 + "1" + postfix1 + BackupManager.encodeBase64(cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.col_p_name))) + "") + postfix2 + "1" + postfix1;

                        row = row + postfix4; // final line separator

                        listRes.add(i++, row);
                        // Clearing the separator after the first emitted entry keeps the header
                        // from repeating.
                        lineSep = "";
                        p_id = p_id + 1;
                        break;
                    }
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return listRes;
    }


    /**
     * Updates every row whose size column equals the value in values, so that value both selects
     * the rows and is written back unchanged. It returns true whether or not any row matched.
     */
    public static boolean updatePage(ContentValues values, Activity q, BackupDatabaseHelper ds) {
        String table = q.getResources().getString(R.string.table_pages);
        String whereClause = q.getResources().getString(R.string.col_p_szcol) + " = ?";
        String[] whereArgs = {"" + values.getAsString(q.getResources().getString(R.string.col_p_szcol))};

        SQLiteDatabase db = ds.getWritableDatabase();

        db.update(table, values, whereClause, whereArgs);
        return true;
    }

    /**
     * Only fields numbered 0 and 1 are read; other strings are ignored. Each payload is the text
     * after the first '>' in the string, decoded from base64.
     */
    public static void savePages(Activity q, BackupDatabaseHelper ds, String[] pageData) {
        ContentValues dv = new ContentValues();

        String prefix1 = q.getResources().getString(R.string.str_backup_prefix_field);
        String postfix1 = q.getResources().getString(R.string.str_backup_postfix_field);

        try {
            for (String val : pageData) {
                if (val.startsWith(prefix1 + "0" + postfix1)) {
                    dv.put(q.getResources().getString(R.string.col_p_szcol), BackupManager.decodeBase64(val.substring(val.indexOf(">") + 1, val.length())));
                } else if (val.startsWith(prefix1 + "1" + postfix1)) {
                    dv.put(q.getResources().getString(R.string.col_p_name), BackupManager.decodeBase64(val.substring(val.indexOf(">") + 1, val.length())));
                }
            }
        } catch (Exception e) {
            // Any exception while decoding discards all collected values, so a page is never
            // updated with partial data.
            dv = null;
        }
        if (dv != null) { // don't insert page record on error
            updatePage(dv, q, ds);
        }
    }

}
