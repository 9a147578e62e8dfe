/*
 * Reads servant rows from a table whose name comes from string resources. Each call opens its own
 * BackupDatabaseHelper and closes its cursor and helper before returning. One method finds the id
 * of the default servant, and the other loads one servant's columns into a ContentValues keyed by
 * the same column names.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public abstract class ServantDao
{

    /**
     * Returns the _id of the first row whose servant_is_default is 1, or -1 when no row matches;
     * the color and name columns are queried but not read.
     */
    public static long findDefaultServantId(Context context)
    {
        BackupDatabaseHelper dbHelper = new BackupDatabaseHelper(context);
        String servantTable = context.getResources().getString(R.string.servant_table);
        String servantColorCol = context.getResources().getString(R.string.servant_color_col);
        String[] columns = new String[]{
                "_id",
                context.getResources().getString(R.string.servant_color_col),
                context.getResources().getString(R.string.servant_name_col)
        };
        String where = "servant_is_default = ?";
        String[] whereArgs = {"1"};
        Cursor cursor = dbHelper.getReadableDatabase().query(servantTable, columns, where, whereArgs,
                null, null,
                null, null
        );
        long result = -1;
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                // getInt narrows _id to an int before it widens back to long.
                result = cursor.getInt(cursor.getColumnIndex("_id"));

            }
        }
        if (cursor != null)
        {
            cursor.close();
        }
        if (dbHelper != null)
        {
            dbHelper.close();
        }
        return result;
    }

    /**
     * When no row has this id the result is an empty ContentValues, never null.
     */
    public static ContentValues loadServant(Context c, long id)
    {
        ContentValues returnVal = new ContentValues();
        String servantTable = c.getResources().getString(R.string.servant_table);
        String[] columns = {
                "_id",
                c.getResources().getString(R.string.servant_name_col),
                c.getResources().getString(R.string.servant_individual_col),
                c.getResources().getString(R.string.servant_reminderkey_col),
                c.getResources().getString(R.string.servant_color_col),
                c.getResources().getString(R.string.servant_updatedtime_col)
        };
        String where = "_id = ?";
        // The id goes in as a bound string argument; for example, 42 becomes "42".
        String[] whereArgs = new String[]{"" + id};
        BackupDatabaseHelper dbHelper = new BackupDatabaseHelper(c);
        Cursor cursor = dbHelper.getReadableDatabase().query(servantTable, columns, where, whereArgs,
                null, null,
                null, null
        );
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                returnVal.put("_id", cursor.getInt(cursor.getColumnIndex("_id")));
                // Every column except _id is read with getString, so these values come back as
                // strings.
                returnVal.put(c.getResources().getString(R.string.servant_name_col), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.servant_name_col))));
                returnVal.put(c.getResources().getString(R.string.servant_individual_col), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.servant_individual_col))));

                returnVal.put(c.getResources().getString(R.string.servant_reminderkey_col), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.servant_reminderkey_col))));
                returnVal.put(c.getResources().getString(R.string.servant_color_col), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.servant_color_col))));
                returnVal.put(c.getResources().getString(R.string.servant_updatedtime_col), cursor.getString(cursor.getColumnIndex(c.getResources().getString(R.string.servant_updatedtime_col))));
            }
        }
        // The cursor is closed before the helper whose database produced it.
        if (cursor != null)
        {
            cursor.close();
        }
        if (dbHelper != null)
        {
            dbHelper.close();
        }
        return returnVal;
    }

}
