/*
 * Keeps the app's key/value settings in an SQLite table and builds the rest of the app database on
 * first run. The static and instance readers and writers each open their own helper, run one query
 * or update, and close the helper again. createDatabase checks each table in turn, creates any
 * that are missing and fills the new ones with defaults or demo rows. Row ids from contacts,
 * locations and customers are kept in local variables so later demo rows can point at them.
 * relocateStorage and relocateStorageWith move the export folder when the external files directory
 * changes and then store the new path.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.core.content.ContextCompat;

import NetworkState.ExternalStorageChecker;
import app.db.DatabaseUpgrader;

import java.io.File;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;

/**
 This helper class wraps the configuration table. The table has a key (first column)
 and a value (second column). It also creates the other tables of the app database
 and fills them with default and demo content.
 */

public class ConfigStore {

    /**
     * Context for the instance methods; getValue, setValue and createDatabase take their resources
     * and database helper from it.
     */
    private Context context;

    private final boolean initialized = false;

    /**
     * The context is stored as given and used on every later call, so it must stay valid while
     * this object is in use.
     */
    public ConfigStore (Context c) {context = c;}

    /** This method checks whether the configuration data can be accessed (true) or not (false). */
    private static boolean tableExists (Context mc, BackupDatabaseHelper dh) {

        boolean rc;

        // Only the key column is asked for, because the probe only needs to know whether a row can
        // be read.
        String[] columns = new String[]{mc.getString(R.string.db_config_key)};
        String[] whereArgs = new String[]{};

        // The table name comes from a string resource, so the same name is used by every method
        // here.
        String tableName = mc.getResources().getString(R.string.db_table_configuration);

        try  {
            // The limit of 1 caps the result at one row. A missing table makes the query throw,
            // which the catch turns into false.
            Cursor c = dh.getWritableDatabase().query(tableName, columns, "", whereArgs, "", "", "", "1");

            // The result is true only when a row comes back. An existing but empty configuration
            // table also yields false, and createDatabase then tries to create it again.
            rc = c.getCount() == 1;

        } catch (Exception e) { rc = false; }

        // False covers both a missing or unreadable table and an empty one; callers cannot tell
        // them apart.
        return rc;

    } // tableExists

    /** This method returns the whole config data store as a content-values container. */
    public static ContentValues readAll (Context mc) {

        // Starts empty and stays empty when the table is missing or has no rows, so callers always
        // get a container, never null.
        ContentValues rc = new ContentValues();

        // Same resource-based table name as the other methods, so reads and writes go to one
        // table.
        String tableName = mc.getResources().getString(R.string.db_table_configuration);

        // A fresh helper is opened for this one read and closed before returning, so nothing stays
        // open between calls.
        SQLiteOpenHelper dh = new BackupDatabaseHelper(mc);

        // Two column names select the key and value columns for the full scan; no selection or
        // limit is passed, so every row is read.
        String[] columns = new String[]{ "cfg_param_name",
                                         "cfg_param_value" };

        // The flag and the null check below together keep the loop from running when the query
        // threw.
        Cursor c = null; boolean tableExists = false;

        try  {
            // Null for selection, grouping, order and limit returns all rows in the order the
            // database gives them.
            c = dh.getWritableDatabase()
                  .query(tableName, columns, null, null, null, null, null, null);
            // Only reached if the query did not throw; a missing table leaves the flag false and
            // the result empty.
            tableExists = true;

        } catch (Exception e) {
            // ignore
        }

        // moveToFirst returns false on an empty cursor, so an empty table gives an empty result
        // without entering the loop.
        if (tableExists && c != null && c.moveToFirst()) { do {
            // Keys and values are read as strings. Because the key is the primary key, each key
            // appears once and put never overwrites an earlier entry.
            String k = c.getString(c.getColumnIndex(mc.getResources().getString(R.string.db_config_key)));
            String v = c.getString(c.getColumnIndex(mc.getResources().getString(R.string.db_config_value)));
            rc.put(k, v);
        } while (c.moveToNext()); }

        // The cursor is closed before the helper so neither stays open after the read, even when
        // the query failed and c is null.
        if (c != null) c.close(); dh.close();

        // Holds one entry per stored setting, all as strings, such as the working days under their
        // configured key.
        return rc;

    } // readAll

    /** This method returns the value of the specified key. */
    public static String lookupValue (Context mc, String key) {

        // Stays null when the key is absent, the table is missing or the query throws, so null is
        // the only "not found" signal.
        String rc = null;

        // A new helper for each lookup; relocateStorage calls this while holding its own helper,
        // so two can be open at once.
        SQLiteOpenHelper dh = new BackupDatabaseHelper(mc);
        ContentValues cv = new ContentValues();

        // Both columns are selected even though only the value is read back.
        String[] columns = new String[]{ mc.getResources().getString(R.string.db_config_key),
                                         mc.getResources().getString(R.string.db_config_value)};
        // The key goes in as a bound argument, so any characters in it are passed as data and not
        // parsed as SQL.
        String[]     cva = new String[]{ key};
        // Selection "key-column = ?" matches at most one row because the key column is the primary
        // key.
        String       cvf = mc.getString(R.string.db_config_key) + " = ?";

        String tableName = mc.getResources().getString(R.string.db_table_configuration);

        Cursor c = null;

        // Any exception here, including a missing table, lands in the catch below and leaves rc
        // null.
        try  { c = dh.getWritableDatabase()
                     .query(tableName, columns, cvf, cva, null, null, null, null);

               // Only the first row is read; with a primary key there is never a second one.
               if (c != null && c.moveToFirst())
                   rc = c.getString(c.getColumnIndex(mc.getResources()
                                                       .getString(R.string.db_config_value)));
        } catch (Exception e) {
            // ignore this - a null return indicates negative result
        }

        // The cursor and helper are closed on every path, including after a failed query.
        if (c != null) c.close(); dh.close();

        return rc;

    } // lookupValue

    /** This method moves files from an old to the new file storage location,
     recursing into directories. Throws if a step fails. */
    private static void moveRecursively (File fSrc, File fDst) {
        // Directories are moved child by child and then removed; plain files are renamed in one
        // step. Example: moving a folder holding file x and sub-folder d with file y puts x and
        // d/y under the target, deletes d, then deletes the folder itself.
        if (fSrc.isDirectory()) {
            boolean rc = false;

            // Each child keeps its name under the matching target folder, so the tree shape is the
            // same at the destination.
            for (File f : fSrc.listFiles())
                moveRecursively(f, new File(fDst, f.getName()));

            // The source folder is deleted only after all its children were moved; delete fails on
            // a folder that still has content, and that throws here.
            rc = fSrc.delete(); if (!rc) throw new RuntimeException();

        } else {
            boolean rc = false;

            // The target's parent folders are created first because renameTo does not create
            // missing folders.
            if (!(fDst.getParentFile().exists())) {
                  rc = fDst.getParentFile().mkdirs(); if (!rc) throw new RuntimeException();
            }

            // renameTo returns false instead of throwing, for example across file systems, so the
            // boolean is turned into an exception here. Files moved before a failure stay at the
            // new place.
            rc = fSrc.renameTo(fDst); if (!rc) throw new RuntimeException();
        }
    } // moveRecursively

    /** Static method that updates the specified configuration entry with the provided value. */
    public static void updateValue (Context mc, String key, String val) {

        // A new helper per call; it is closed after the update, so no handle outlives the method.
        SQLiteOpenHelper dh = new BackupDatabaseHelper(mc);
        ContentValues cv = new ContentValues();

        // The key is bound as an argument of the "key = ?" selection, so the update touches at
        // most the one matching row.
        String[] cva = new String[]{ key};
        String   cvf = mc.getString(R.string.db_config_key) + " = ?";

        String tableName = mc.getResources().getString(R.string.db_table_configuration);

        // cv is new and already empty, so clear has no effect here; only the value column is set
        // below.
        cv.clear();
        // Concatenating with an empty string turns any value into text; a null val is stored as
        // the four letters "null".
        cv.put(mc.getString(R.string.db_config_value), "" + val);
        // Only existing rows change: when the key has no row, zero rows are updated and nothing is
        // inserted. Database errors are not caught and reach the caller.
        dh.getWritableDatabase().update(tableName, cv, cvf, cva);

        // Closing the helper ends the handle opened for this update.
        dh.close();

    } // updateValue

    /** This method amends DB data if export storage has changed. */
    public static void relocateStorage (Context mc) {
        // directory where files are to be stored
        File[] fileDirs = ContextCompat.getExternalFilesDirs(mc, null);
        // Without a first external files directory there is nothing to relocate to, so the method
        // stops before touching the database.
        if (fileDirs[0] == null) return;

        // If config table does not exist, then do nothing
        SQLiteOpenHelper dh = new BackupDatabaseHelper(mc);
        // These values are built once and used for the final update of the export-folder row.
        ContentValues cv = new ContentValues();
        String   cvf = mc.getString(R.string.db_config_key) + " = ?";
        String[] cva = new String[]{mc.getString(R.string.db_config_exportdir)};
        String tableName = mc.getResources().getString(R.string.db_table_configuration);

        // When the config table is missing or empty, the helper is closed before the early return
        // so it does not stay open.
        if (!tableExists(mc, (BackupDatabaseHelper) dh)) { dh.close(); return; }

        // Reads the stored export folder through its own helper; null means no such row.
        String curExpDir = lookupValue(mc, mc.getString(R.string.db_config_exportdir));
        // The new folder is the first external files directory plus the app's sub-path resource.
        String newExpDir = ContextCompat.getExternalFilesDirs(mc, null)[0] + File.separator + mc.getString(R.string.external_path);

        // Files are moved only when a folder was stored and differs from the new one; an equal
        // path or a missing row skips the move.
        if (curExpDir != null && !curExpDir.equals(newExpDir)) {
            try {
                File fSrc = new File(curExpDir);
                File fDst = new File(newExpDir);

                // A failed move is only logged; the code below still stores the new path, so the
                // setting may point at the new folder while some files remain in the old one.
                moveRecursively(fSrc, fDst);

            } catch (Exception e) { e.printStackTrace(); }
        }

        // Both columns are set, the key to the same export-folder key it already has, so only the
        // value really changes.
        cv.clear();
        cv.put(mc.getString(R.string.db_config_key),   mc.getString(R.string.db_config_exportdir));
        cv.put(mc.getString(R.string.db_config_value), newExpDir);

        // If no export-folder row exists, zero rows are updated and no row is added; errors are
        // swallowed.
        try  { dh.getWritableDatabase().update(tableName, cv, cvf, cva); }
        catch (Exception e) { }

        dh.close();

    } // relocateStorage

    /** This method amends DB data if export storage has changed, using an open database helper. */
    public static void relocateStorageWith (Context mc, BackupDatabaseHelper dh) {
        // directory where files are to be stored
        File[] fileDirs = ContextCompat.getExternalFilesDirs(mc, null);
        // Same early exit as relocateStorage; the caller's helper is untouched on this path.
        if (fileDirs[0] == null) return;

        // If config table does not exist, then do nothing
        ContentValues cv = new ContentValues();
        String   cvf = mc.getString(R.string.db_config_key) + " = ?";
        String[] cva = new String[]{mc.getString(R.string.db_config_exportdir)};
        String tableName = mc.getResources().getString(R.string.db_table_configuration);

        // Unlike relocateStorage, the caller's helper is not closed here, because the caller owns
        // it.
        if (!tableExists(mc, (BackupDatabaseHelper) dh)) {
            return;
        }
        // The lookup opens and closes a second helper of its own alongside the one passed in.
        String curExpDir = lookupValue(mc, mc.getString(R.string.db_config_exportdir));
        // Built the same way as in relocateStorage, so both methods store an identical path for
        // the same device state.
        String newExpDir = ContextCompat.getExternalFilesDirs(mc, null)[0] + File.separator + mc.getString(R.string.external_path);
        if (newExpDir == null) return;
        // A move only happens when the stored path differs; failures are printed and the new path
        // is still written below.
        if (curExpDir != null && !curExpDir.equals(newExpDir)) {
            try {
                File fSrc = new File(curExpDir);
                File fDst = new File(newExpDir);
                moveRecursively(fSrc, fDst);

            } catch (Exception e) { e.printStackTrace(); }
        }
        cv.clear();
        cv.put(mc.getString(R.string.db_config_key),   mc.getString(R.string.db_config_exportdir));
        cv.put(mc.getString(R.string.db_config_value), newExpDir);
        // The update runs on the caller's helper and is left open afterwards; closing it is the
        // caller's job.
        try  { dh.getWritableDatabase().update(tableName, cv, cvf, cva); }
        catch (Exception e) { }
    } // relocateStorageWith

    /** Public method that reads a configuration data value from the config data store. */
    public String getValue (String key) {

        // Null means the key was not found or the read failed, as in lookupValue, which this
        // matches but with the stored context.
        String rc = null;

        SQLiteOpenHelper dh = new BackupDatabaseHelper(context);
        ContentValues cv = new ContentValues();

        String[] columns = new String[]{ context.getResources().getString(R.string.db_config_key),
                                         context.getResources().getString(R.string.db_config_value)};
        // Bound argument for the "key = ?" selection, so the key text is never parsed as SQL.
        String[]     cva = new String[]{ key};
        String       cvf = context.getString(R.string.db_config_key) + " = ?";

        String tableName = context.getResources().getString(R.string.db_table_configuration);

        Cursor c = null;

        // A missing table throws inside the try and leaves rc null.
        try  { c = dh.getWritableDatabase()
                     .query(tableName, columns, cvf, cva, null, null, null, null);

               // Returns the first and only matching row's value; the primary key rules out more
               // than one.
               if (c != null && c.moveToFirst())
                   rc = c.getString(c.getColumnIndex(context.getResources()
                                                    .getString(R.string.db_config_value)));
        } catch (Exception e) { }

        // Cursor and helper are closed even when the query failed.
        if (c != null) c.close(); dh.close();

        return rc;

    } // getValue

    /** Public method that writes a configuration data value to the config data store. */
    public void setValue (String key, String val) {

        // Opens a helper for this single write; it is closed before returning.
        SQLiteOpenHelper dh = new BackupDatabaseHelper(context);
        ContentValues cv = new ContentValues();

        String[] cva = new String[]{ key};
        String   cvf = context.getString(R.string.db_config_key) + " = ?";

        String tableName = context.getResources().getString(R.string.db_table_configuration);

        cv.clear();
        // A null val becomes the text "null" through the string concatenation.
        cv.put(context.getString(R.string.db_config_value), "" + val);
        // Only an existing row for the key is changed; an unknown key updates nothing and no row
        // is inserted. Errors propagate to the caller.
        dh.getWritableDatabase().update(tableName, cv, cvf, cva);

        dh.close();

    } // setValue

    /** Create the configuration table and all other missing tables, and fill them with default content. */
    public boolean createDatabase(String language) {

        // Application resources provide all table and column names, default values and demo texts
        // used below.
        Resources res = context.getApplicationContext().getResources();

        // One helper serves every table below; it is closed only near the end, before the upgrader
        // and change tracker run.
        SQLiteOpenHelper dh = new BackupDatabaseHelper(context);

        // The existence probes below select only _id, which every non-config table here defines,
        // with empty selection and no arguments.
        String[]     columns = new String[]{ "_id"};
        String       where = "";
        String[]     whereArgs = new String[]{};

        // The first table handled is the configuration table; tableName is reassigned for each
        // later table.
        String tableName = context.getResources().getString(R.string.db_table_configuration);

        // An empty config table counts as missing, so the CREATE below then fails because the
        // table exists, and the defaults are skipped.
        boolean configExists = tableExists(context, (BackupDatabaseHelper)dh);

        // The label lets the catch below leave this block with break, skipping all default
        // settings but still going on to the other tables.
        configTable:
        if (!configExists) {

            // CREATE the configuration table

            String statement = "CREATE TABLE " + tableName + "(" + res.getString(R.string.db_config_key  )  + " TEXT PRIMARY KEY," +
                                                                   res.getString(R.string.db_config_value) + " TEXT )";
            // If CREATE fails, no default is inserted; an existing config table is therefore never
            // refilled here.
            try {
                dh.getWritableDatabase().execSQL(statement);
            }
            catch (Exception e) {
                // skip the default entries, but go on with the other tables
                break configTable;
            }

            // Sets the stored schema version to 1, the database locale to the device default, and
            // turns on locking; the other table blocks repeat these calls.
            dh.getWritableDatabase().setVersion(1);
            dh.getWritableDatabase().setLocale(Locale.getDefault());
            dh.getWritableDatabase().setLockingEnabled(true);


            // One ContentValues object is reused; each insert starts with clear so no column from
            // the previous row leaks into the next.
            ContentValues cv = new ContentValues();

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_normaldays));
            // Default working days are stored as a comma list; the opening-hours block later
            // parses this list, with 1 to 6 giving weekdays 2 to 7.
            cv.put(res.getString(R.string.db_config_value), "1,2,3,4,5,6");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_slotwidth));
            // Each key is inserted with insertOrThrow, so a duplicate key or any other insert
            // failure throws out of createDatabase.
            cv.put(res.getString(R.string.db_config_value), "15");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_alarm));
            cv.put(res.getString(R.string.db_config_value), "ALWAYS");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key),   res.getString(R.string.db_config_normstart));
            cv.put(res.getString(R.string.db_config_value), "10:00");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key),   res.getString(R.string.db_config_normbreak));
            cv.put(res.getString(R.string.db_config_value), "19:00");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_lastsave));
            // The integer resource is put as a number into a TEXT column; TEXT affinity in SQLite
            // stores it as text.
            cv.put(res.getString(R.string.db_config_value), res.getInteger(R.integer.cfg_lastsave_default));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            // A language code shorter than two characters, including the empty string, is replaced
            // by "en"; a null language throws here.
            if (language.length() < 2) language = "en";
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_language));
            cv.put(res.getString(R.string.db_config_value), language);
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_welcome));
            cv.put(res.getString(R.string.db_config_value), "Android Application");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_version));
            // Prefixing with an empty string stores the version number as text.
            cv.put(res.getString(R.string.db_config_value), "" + res.getInteger(R.integer.cfg_version));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_weeks));
            cv.put(res.getString(R.string.db_config_value), "7");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_lastbase));
            cv.put(res.getString(R.string.db_config_value), "-1");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_email));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_phone));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.sms_footer_pref_name));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_phoneok));
            // "Y" is stored if the device can send SMS or make voice calls, otherwise "N".
            cv.put(res.getString(R.string.db_config_value), (PhoneActions.isSmsCapable(context) ||
                                                             PhoneActions.isVoiceCapable(context)) ? "Y" : "N");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            // External storage directory

            new ExternalStorageChecker();

            // The export folder is the first external files directory plus the app's sub-path
            // resource, the same rule relocateStorage uses.
            String expDir = ContextCompat.getExternalFilesDirs(context, null)[0] + File.separator + context.getString(R.string.external_path);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_exportdir));
            cv.put(res.getString(R.string.db_config_value), "" + expDir);
            // The folder path is saved before it is created, so the setting is stored even if the
            // folder cannot be made.
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            // If the export directory does not exist, then make it

            File fx = new File(expDir);

            // mkdirs reports failure by returning false, which is ignored, so a folder that cannot
            // be made does not stop setup.
            if (!fx.isDirectory()) {
                try { fx.mkdirs(); } catch (Exception e) { }
            }

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_btaddr));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_btname));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_btusage));
            cv.put(res.getString(R.string.db_config_value), "5");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smcelem));
            cv.put(res.getString(R.string.db_config_value), "15000");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smcoutr));
            cv.put(res.getString(R.string.db_config_value), res.getString(R.string.default_smcoutr_c));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smczip));
            cv.put(res.getString(R.string.db_config_value), res.getString(R.string.default_smczip_c));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smcofvz));
            cv.put(res.getString(R.string.db_config_value), res.getString(R.string.default_smcofvz_c));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_slmsrid));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_slmstan));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_lmstan));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_othbeg));
            cv.put(res.getString(R.string.db_config_value), "-1");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_othend));
            cv.put(res.getString(R.string.db_config_value), "-1");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            // The symbol follows the configured locale; a locale without a country makes
            // Currency.getInstance throw, and then the symbol is left empty.
            String     cs;
            // getSymbol gives the symbol in the default locale's format for the currency of the
            // configured locale.
            try  { cs = Currency.getInstance(context.getResources().getConfiguration().locale).getSymbol(); }
            catch (IllegalArgumentException e) { cs = ""; }
            // An empty symbol, from the catch or from the library, falls back to a default
            // currency string resource.
            if (cs.isEmpty()) cs = res.getString(R.string.default_currency_def);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_currency));
            cv.put(res.getString(R.string.db_config_value), cs);
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smtpser));
            cv.put(res.getString(R.string.db_config_value), res.getString(R.string.default_smtpser_c));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smtpsnd));
            cv.put(res.getString(R.string.db_config_value), res.getString(R.string.default_smtpsnd_c));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_pop3ato));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_pop3crr));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftpbmrk));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftpusag));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftpstyl));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftpuser));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftpack));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftpautim));
            cv.put(res.getString(R.string.db_config_value), "0");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftppass));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_ftptpas));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smtpuser));
            cv.put(res.getString(R.string.db_config_value), "");
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_config_key  ), res.getString(R.string.db_config_smtppass));
            cv.put(res.getString(R.string.db_config_value), res.getString(R.string.default_smtppass_c));
            dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            // Defaults the settings screen reads and saves by UPDATE: reminder and length minutes,
            // view mode, alarm volume, ringtone title, uri and file name; e-mail and SMS templates.
            String[][] defaults = { {res.getString(R.string.default_minutes), "15"},
                    {res.getString(R.string.default_period), "60"},
                    {res.getString(R.string.default_view_mode), "" + res.getInteger(R.integer.view_mode_list3)},
                    {res.getString(R.string.default_volume), "5"}, {res.getString(R.string.default_alarm_title), ""},
                    {res.getString(R.string.default_alarm_uri), ""}, {res.getString(R.string.def_tone_file_name), ""},
                    {res.getString(R.string.email_template_type), ""}, {res.getString(R.string.sms_template_type), ""},
                    {res.getString(R.string.prefs_cal_billing_data_source_key), "" + res.getInteger(R.integer.prefs_client_inserted_billing_data_info_full)} };
            // Each pair is key then value; keys must differ from each other and from the keys
            // above or insertOrThrow throws.
            for (String[] d : defaults) {
                cv.clear();
                cv.put(res.getString(R.string.db_config_key  ), d[0]);
                cv.put(res.getString(R.string.db_config_value), d[1]);
                // Inserts one config row per pair, ten in total from the array.
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);
            }

        }


        // Set by each table probe below; true means the probe query ran without throwing, even if
        // the table is empty.
        boolean tableExists;

        // Holds the new contact row ids; entries 0 to 14 are filled only when the contacts table
        // is created here, and stay 0 otherwise.
        long[] slotIDs = new long[20];

        // Table definition "Contacts"

        tableName = res.getString(R.string.db_table_contacts);

        Cursor c = null;

        // The probe only checks that the query runs, so an empty contacts table counts as existing
        // and gets no demo rows.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        // Demo contacts are only inserted into a table created in this call, never added to an
        // existing one.
        if (!tableExists) {

            // Every column has a default except the colour index, so an insert only needs to set
            // what differs from the defaults.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_contact_code)       + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_contact_basicdata)  + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_contact_phone2)     + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_contact_email)      + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_contact_phone)      + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_contact_relbasic)   + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_contact_inactive)   + " INTEGER DEFAULT 0," +
                    res.getString(R.string.db_contact_sincehours) + " INTEGER DEFAULT 1," +
                    res.getString(R.string.db_contact_colindex)   + " INTEGER," +
                    res.getString(R.string.db_contact_picindex)   + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_generic_user)       + " INTEGER DEFAULT -1 )";

            // A failed CREATE is ignored; the demo inserts below then throw if the table cannot be
            // written.
            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            // Same version, locale and locking calls as the config table block.
            dh.getWritableDatabase().setVersion(1);
            dh.getWritableDatabase().setLocale(Locale.getDefault());
            dh.getWritableDatabase().setLockingEnabled(true);
            ContentValues cv = new ContentValues();

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name0));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name0));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour0));
            // Picture indexes are read from AlarmDefaults.positionMap, slot n using entry n+1.
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 1]);
            // The returned row id is kept so customers and bookings can refer to this contact
            // later.
            slotIDs[0] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name1));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name1));
            // This second demo contact is inserted as inactive; all other demo contacts use the
            // column default of 0.
            cv.put(res.getString(R.string.db_contact_inactive),  1);
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour1));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 2]);
            slotIDs[1] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name2));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name2));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour2));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 3]);
            slotIDs[2] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name3));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name3));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour3));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 4]);
            slotIDs[3] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name4));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name4));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour4));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 5]);
            slotIDs[4] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name5));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name5));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour5));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 6]);
            slotIDs[5] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name6));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name6));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour6));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 7]);
            slotIDs[6] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name7));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name7));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour7));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 8]);
            slotIDs[7] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name8));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name8));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour8));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[ 9]);
            slotIDs[8] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name9));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name9));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour9));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[10]);
            slotIDs[9] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name10));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name10));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour10));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[11]);
            slotIDs[10] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name11));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name11));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour11));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[12]);
            slotIDs[11] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name12));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name12));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour12));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[13]);
            slotIDs[12] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name13));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name13));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour13));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[14]);
            slotIDs[13] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            cv.clear();
            cv.put(res.getString(R.string.db_contact_basicdata), res.getString(R.string.dummy_regular_name14));
            cv.put(res.getString(R.string.db_contact_relbasic),  res.getString(R.string.dummy_regular_name14));
            cv.put(res.getString(R.string.db_contact_colindex),  res.getInteger(R.integer.dummy_regular_colour14));
            cv.put(res.getString(R.string.db_contact_picindex),  AlarmDefaults.positionMap[15]);
            // The fifteenth and last demo contact fills slotIDs[14]; slots 15 to 19 stay 0.
            slotIDs[14] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

        }

        // Table definition "Locations"

        long[] loca = new long[17];

        // Locations follow contacts; their ids go into loca, which keeps zeros when the table
        // already existed.
        tableName = res.getString(R.string.db_table_locations);

        // c is reassigned at each probe, so only the cursor from the last probe is closed at the
        // end.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {

            // Area is a REAL column and room an INTEGER one; the demo loop parses its string
            // resources to match these types.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_loc_location)  + " TEXT    DEFAULT ''," +
                    res.getString(R.string.db_loc_pattern)   + " TEXT    DEFAULT ''," +
                    res.getString(R.string.db_loc_sort)      + " INTEGER DEFAULT  0," +
                    res.getString(R.string.db_loc_division)  + " INTEGER DEFAULT  1," +
                    res.getString(R.string.db_loc_room)      + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_loc_area)      + " REAL DEFAULT 0.0)";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            dh.getWritableDatabase().setVersion(1);
            dh.getWritableDatabase().setLocale(Locale.getDefault());

            ContentValues cv = new ContentValues();

            int[] resLocation;
            int[] resPattern;
            int[] resArea;
            int[] resRoom;

            // Four parallel arrays of string resources: index i in each gives one demo location's
            // name, pattern, area and room.
            resLocation = new int[] { R.string.location_demo1,
                                      R.string.location_demo2,
                                      R.string.location_demo3,
                                      R.string.location_demo4};

            resPattern  = new int[] { R.string.location_pat1,
                                      R.string.location_pat2,
                                      R.string.location_pat3,
                                      R.string.location_pat4};

            resArea     = new int[] { R.string.location_area1,
                                      R.string.location_area2,
                                      R.string.location_area3,
                                      R.string.location_area4};

            resRoom     = new int[] { R.string.location_room1,
                                      R.string.location_room2,
                                      R.string.location_room3,
                                      R.string.location_room4};

            // Exactly four demo locations, one per array entry.
            for (int i = 0; i < 4; i++) {

                cv.clear();
                cv.put(res.getString(R.string.db_loc_location), res.getString(resLocation[i]));
                cv.put(res.getString(R.string.db_loc_pattern ), res.getString(resPattern [i]));
                // Only the first demo location gets sort value 1; the other three get 0.
                if (i == 0) cv.put(res.getString(R.string.db_loc_sort), 1);
                else        cv.put(res.getString(R.string.db_loc_sort), 0);
                // The area and room resources must parse as a double and an int; a malformed value
                // throws out of createDatabase.
                cv.put(res.getString(R.string.db_loc_area    ), Double.parseDouble(res.getString(resArea[i])));
                cv.put(res.getString(R.string.db_loc_room    ), Integer.parseInt(res.getString(resRoom[i])));
                // The new row id is saved so the bookings below can list it in their location
                // strings.
                loca[i] = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            }
        }

        // Table definition "Customers"

        long custID1 = 0, custID2 = 0, custID3 = 0;

        // Customer ids start as 0 and keep that value when the customers table already exists.
        tableName = res.getString(R.string.db_table_customers);

        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {

            // Contact and link columns are plain integers with no default; the demo loop sets
            // both.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_cust_contact)   + " INTEGER," +
                    res.getString(R.string.db_cust_link)      + " INTEGER," +
                    res.getString(R.string.db_cust_name)      + " TEXT," +
                    res.getString(R.string.db_cust_company)   + " TEXT, " +
                    res.getString(R.string.db_cust_phone)     + " TEXT, " +
                    res.getString(R.string.db_cust_email)     + " TEXT," +
                    res.getString(R.string.db_cust_reference) + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_cust_address)   + " TEXT," +
                    res.getString(R.string.db_generic_user)   + " INTEGER DEFAULT -1 )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            dh.getWritableDatabase().setVersion(1);
            dh.getWritableDatabase().setLocale(Locale.getDefault());
            dh.getWritableDatabase().setLockingEnabled(true);
            ContentValues cv = new ContentValues();

            // Seven entries in each array, one per demo customer, read by the same index i.
            int[] resName    = { R.string.demo_cust_name1, R.string.demo_cust_name2, R.string.demo_cust_name3,
                                 R.string.demo_cust_name4, R.string.demo_cust_name5, R.string.demo_cust_name6,
                                 R.string.demo_cust_name7};
            int[] resCompany = { R.string.demo_cust_company1, R.string.demo_cust_company2, R.string.demo_cust_company3,
                                 R.string.demo_cust_company4, R.string.demo_cust_company5, R.string.demo_cust_company6,
                                 R.string.demo_cust_company7};
            int[] resAddress = { R.string.demo_cust_address1, R.string.demo_cust_address2, R.string.demo_cust_address3,
                                 R.string.demo_cust_address4, R.string.demo_cust_address5, R.string.demo_cust_address6,
                                 R.string.demo_cust_address7};
            String[] phones  = { "+15550100001", "+15550100002", "+15550100003", "+15550100004",
                                 "+15550100005", "+15550100006", "+15550100007"};
            String[] emails  = { "user@mail1.example", "user@mail2.example", "user@mail3.example", "user@mail4.example",
                                 "user@mail5.example", "user@mail6.example", "user@mail7.example"};

            // Seven demo customers, each tied to the demo contact with the same index, slotIDs[0]
            // to slotIDs[6].
            for (int i = 0; i < 7; i++) {

                cv.clear();
                // When contacts already existed, these slot ids are 0, so the customer is tied to
                // contact id 0.
                cv.put(res.getString(R.string.db_cust_contact  ), slotIDs[i]);
                cv.put(res.getString(R.string.db_cust_link     ), -1);
                cv.put(res.getString(R.string.db_cust_name     ), res.getString(resName[i]));
                cv.put(res.getString(R.string.db_cust_company  ), res.getString(resCompany[i]));
                cv.put(res.getString(R.string.db_cust_phone    ), phones[i]);
                cv.put(res.getString(R.string.db_cust_email    ), emails[i]);
                // The reference is the demo reference text plus an underscore and a number from 1
                // to 7.
                cv.put(res.getString(R.string.db_cust_reference), res.getString(R.string.demo_cust_ref) + "_" + (i + 1));
                cv.put(res.getString(R.string.db_cust_address  ), res.getString(resAddress[i]));
                // insertOrThrow returns the new row id, which the lines below keep for the first
                // three customers.
                long custID = dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                // the first three customers are referenced by the demo bookings
                if (i == 0) custID1 = custID;
                // custID1 to custID3 are used by the demo bookings and custID1 also by the demo
                // cards.
                if (i == 1) custID2 = custID;
                if (i == 2) custID3 = custID;

            }
        }

        // Table definition "Documents"

        tableName = res.getString(R.string.db_table_documents);

        // Documents get only a table, no demo rows.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {

            // All columns have defaults, so an empty insert is enough to make a document row.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_doc_owner)    + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_doc_title)    + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_doc_text)     + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_doc_kind)     + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_generic_user) + " INTEGER DEFAULT -1 )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }
        }

        // Table definition "Bookings"

        tableName = res.getString(R.string.db_table_bookings);

        // Bookings are probed the same way; an existing table, even an empty one, gets no demo
        // bookings.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {

            // Kind and comm defaults are read from integer resources when the statement is built,
            // so they are fixed into the schema.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_bkg_kind)      + " INTEGER DEFAULT " + res.getInteger(R.integer.default_bkg_kind) + "," +
                    res.getString(R.string.db_bkg_cloned)    + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_bkg_date)      + " DATE DEFAULT 'NULL'," +
                    res.getString(R.string.db_bkg_year)      + " INTEGER," +
                    res.getString(R.string.db_bkg_month)     + " INTEGER," +
                    res.getString(R.string.db_bkg_day)       + " INTEGER," +
                    res.getString(R.string.db_bkg_hour)      + " INTEGER," +
                    res.getString(R.string.db_bkg_minute)    + " INTEGER," +
                    res.getString(R.string.db_bkg_endhour)   + " INTEGER," +
                    res.getString(R.string.db_bkg_endmin)    + " INTEGER," +
                    res.getString(R.string.db_bkg_length)    + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_bkg_time)      + " INTEGER," +
                    res.getString(R.string.db_bkg_comm)      + " INTEGER DEFAULT " + res.getInteger(R.integer.default_bkg_comm) + "," +
                    res.getString(R.string.db_bkg_shortext)  + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_bkg_info)      + " TEXT," +
                    res.getString(R.string.db_bkg_contact)   + " INTEGER," +
                    res.getString(R.string.db_generic_user)  + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_bkg_fuvuser)   + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_bkg_chkuser)   + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_bkg_finished)  + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_bkg_customers) + " TEXT DEFAULT '', " +
                    res.getString(R.string.db_bkg_remarks)   + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_bkg_locations) + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_bkg_ft_begin)  + " DATE DEFAULT 0," +
                    res.getString(R.string.db_bkg_ft_final)  + " DATE DEFAULT 0)";

            // A failed CREATE is ignored; the demo inserts below then throw if the table is
            // missing.
            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            ContentValues cv = new ContentValues();

            // Default dates are based on today
            Calendar cal = Calendar.getInstance();
            // slot numbers the demo texts: 0, 8 and 16 start the three days, so the suffixes run
            // from 0 to 23.
            int slot = 0;

            // Three demo days, today and the next two, each with eight bookings.
            for (int i = 0; i < 3; i++) {

                // These calls run on every pass of the loop, so they are set three times.
                dh.getWritableDatabase().setVersion(1);
                dh.getWritableDatabase().setLocale(Locale.getDefault());
                dh.getWritableDatabase().setLockingEnabled(true);

                // Location strings are id:number pairs joined by commas; with loca[0] = 5 the
                // first booking gets "5:0".
                String locationIDs = loca[0] + ":0";

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_kind      ), res.getInteger(R.integer.default_bkg_kind));
                // Only the first booking of each day sets the date text and the kind; the other
                // seven use the column defaults.
                cv.put(res.getString(R.string.db_bkg_date      ), "2013-07-01");
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                // Calendar.MONTH is zero-based, so January is stored as 0 and months run from 0 to
                // 11.
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                // Start hours move one hour per day: 10:15 on the first day, 11:15 on the second
                // and 12:15 on the third.
                cv.put(res.getString(R.string.db_bkg_hour      ), 10+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 15);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                // Customers are stored as a comma list of ids; custID1 = 1 and custID3 = 3 give
                // "1,3".
                cv.put(res.getString(R.string.db_bkg_customers ), custID1 + "," + custID3);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + slot);
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info1));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[8]);
                cv.put(res.getString(R.string.db_bkg_locations ), locationIDs);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                // This string starts with a comma; with loca[1] = 6 and loca[2] = 7 it is
                // ",6:0,7:3".
                locationIDs = "," + loca[1] + ":0," + loca[2] + ":3";

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 10+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 30);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                cv.put(res.getString(R.string.db_bkg_customers ), "" + custID2);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+1));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info2));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[0]);
                cv.put(res.getString(R.string.db_bkg_locations ), locationIDs);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                // Only the first three bookings of a day get location strings; the later five keep
                // the empty default.
                locationIDs = "," + loca[2] + ":3," + loca[3] + ":0";

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 10+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 45);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                cv.put(res.getString(R.string.db_bkg_customers ), custID1 + "," + custID3);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+2));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info3));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[3]);
                cv.put(res.getString(R.string.db_bkg_locations ), locationIDs);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                // From the fourth booking on, each day's times step to 11:00, 11:30, 11:45, 12:00
                // and 12:15, shifted one hour per day.
                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 11+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 0);
                cv.put(res.getString(R.string.db_bkg_length    ), 30);
                cv.put(res.getString(R.string.db_bkg_customers ), "" + custID2);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+3));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info4));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[2]);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 11+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 30);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                cv.put(res.getString(R.string.db_bkg_customers ), "" + custID1);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+4));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info5));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[6]);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 11+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 45);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                // The last three bookings of each day set no customers, so they keep the empty
                // default.
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+5));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info6));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[1]);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 12+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 0);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+6));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info7));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[10]);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                cv.clear();
                cv.put(res.getString(R.string.db_bkg_year      ), cal.get(Calendar.YEAR));
                cv.put(res.getString(R.string.db_bkg_month     ), cal.get(Calendar.MONTH));
                cv.put(res.getString(R.string.db_bkg_day       ), cal.get(Calendar.DAY_OF_MONTH));
                cv.put(res.getString(R.string.db_bkg_hour      ), 12+i);
                cv.put(res.getString(R.string.db_bkg_minute    ), 15);
                cv.put(res.getString(R.string.db_bkg_length    ), 15);
                cv.put(res.getString(R.string.db_bkg_comm      ), res.getInteger(R.integer.default_bkg_comm));
                cv.put(res.getString(R.string.db_bkg_shortext  ), res.getString(R.string.demo_servtext) + (slot+7));
                cv.put(res.getString(R.string.db_bkg_info      ), res.getString(R.string.demo_bkg_info8));
                cv.put(res.getString(R.string.db_bkg_contact   ), slotIDs[12]);
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

                // Adding 8 moves to the next day's block of eight text suffixes.
                slot += 8;
                // Moves the date fields one day ahead; Calendar rolls months and years over as
                // needed.
                cal.add(Calendar.DAY_OF_MONTH, 1);

            }
        }

        // Table definition "SalesDataHeader"

        tableName = res.getString(R.string.db_table_saleshead);

        // Sales headers get five demo rows only when the table is created here.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {
            // Date-like columns default to -1 and counts to 0, so rows set only the few columns
            // the demo needs.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_sal_serial)  + " DATE DEFAULT -1," +
                    res.getString(R.string.db_sal_customer) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_sal_vendor) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_sal_delivery) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_sal_number) + " INTEGER DEFAULT 0," +
                    res.getString(R.string.db_sal_deadline) + " DATE DEFAULT -1," +
                    res.getString(R.string.db_sal_comment1) + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_sal_comment2) + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_sal_comment3) + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_generic_inserted) + " DATE DEFAULT -1," +
                    res.getString(R.string.db_generic_user) + " INTEGER DEFAULT -1, " +
                    res.getString(R.string.db_sal_original) + " INTEGER DEFAULT -1 )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            // The time is set to 07:00:00 today; milliseconds keep their current value.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.HOUR_OF_DAY, 7);
            cal.set(Calendar.MINUTE, 0);
            // Five headers, 15 minutes apart: 07:00, 07:15, 07:30, 07:45 and 08:00 today.
            for (int i=0; i<5; i++) {
                ContentValues cv = new ContentValues();
                cv.clear();
                // The serial column holds epoch milliseconds from the calendar.
                cv.put(res.getString(R.string.db_sal_serial), cal.getTimeInMillis());
                // Only the fourth header, i == 3, gets number 1; the others get 0.
                if (i == 3) cv.put(res.getString(R.string.db_sal_number), 1);
                else        cv.put(res.getString(R.string.db_sal_number), 0);
                // The comment is the demo status text plus a number from -1 to -5, as in "text-1".
                cv.put(res.getString(R.string.db_sal_comment1), res.getString(R.string.delivery_status_demo) + "-" + (i + 1));
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);
                // Moves the next header 15 minutes later; at 07:45 this gives 08:00.
                cal.add(Calendar.MINUTE, 15);
            }
        } // not table exists

        // Table definition "Transactions"

        tableName = res.getString(R.string.db_table_transactions);

        // Transactions get only a table, no demo rows.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {
            // Money columns are REAL with 0.0 defaults; latitude and longitude default to -1.0.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_trn_created)    + " DATE DEFAULT -1," +
                    res.getString(R.string.db_trn_title)      + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_updated)    + " DATE DEFAULT -1," +
                    res.getString(R.string.db_trn_reference)  + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_issued)     + " DATE DEFAULT -1," +
                    res.getString(R.string.db_trn_due)        + " DATE DEFAULT -1," +
                    res.getString(R.string.db_trn_currency)   + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_debtor)     + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_creditor)   + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_account)    + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_purpose)    + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_status)     + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_net)        + "  REAL DEFAULT 0.0," +
                    res.getString(R.string.db_trn_gross)      + "  REAL DEFAULT 0.0," +
                    res.getString(R.string.db_trn_tax)        + "  REAL DEFAULT 0.0," +
                    res.getString(R.string.db_trn_discount)   + "  REAL DEFAULT 0.0," +
                    res.getString(R.string.db_trn_note)       + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_category)   + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_tags)       + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_trn_booked)     + " INTEGER DEFAULT 0," +
                    res.getString(R.string.db_trn_cleared)    + " INTEGER DEFAULT 0," +
                    res.getString(R.string.db_trn_latitude)   + " REAL DEFAULT -1.0," +
                    res.getString(R.string.db_trn_longitude)  + " REAL DEFAULT -1.0," +
                    res.getString(R.string.db_trn_flags)      + " INTEGER DEFAULT 0 )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { e.toString(); }

            new ContentValues();
            Calendar.getInstance();
        }

        // Table definition "TransactionItems"

        tableName = res.getString(R.string.db_table_transitems);

        // Transaction items get only a table.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {
            // Each item row refers to a parent id and a position, both defaulting to 0.
            String statement = "CREATE TABLE " + tableName + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_item_parent)   + "  INTEGER DEFAULT 0," +
                    res.getString(R.string.db_item_position) + "  INTEGER DEFAULT 0," +
                    res.getString(R.string.db_item_text)     + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_item_quantity) + " INTEGER DEFAULT 0," +
                    res.getString(R.string.db_item_amount)   + " REAL DEFAULT 0.0 )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { e.toString(); }
        }

        // Table definition "Tags"

        tableName = res.getString(R.string.db_table_tags);

        // Tags get only a table.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {
            // Each tag row has a parent, a kind number and a text value.
            String statement = "CREATE TABLE " + tableName + "( _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_tag_parent) + "  INTEGER DEFAULT 0," +
                    res.getString(R.string.db_tag_kind)   + "  INTEGER DEFAULT 0," +
                    res.getString(R.string.db_tag_value)  + " TEXT DEFAULT '' )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { e.toString(); }
        }

        // Table definition "Opening hours" - one row per weekday

        tableName = res.getString(R.string.db_table_hours);

        // Opening hours are built from the stored config values, so they reflect settings already
        // saved.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {
            // Column defaults are 10 to 18, but the demo rows below set the hours from config.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_hours_weekday)  + " INTEGER DEFAULT  0," +
                    res.getString(R.string.db_hours_active)   + " INTEGER DEFAULT  1," +
                    res.getString(R.string.db_hours_fromhour) + " INTEGER DEFAULT  10," +
                    res.getString(R.string.db_hours_frommin)  + " INTEGER DEFAULT  0," +
                    res.getString(R.string.db_hours_tohour)   + " INTEGER DEFAULT  18," +
                    res.getString(R.string.db_hours_tomin)    + " INTEGER DEFAULT  0 )";

            // The whole create-and-fill step shares one try, so any failure in it, including a
            // missing config value, leaves the remaining rows out.
            try {
                dh.getWritableDatabase().execSQL(statement);
                dh.getWritableDatabase().setVersion(1);
                dh.getWritableDatabase().setLocale(Locale.getDefault());

                int startHour;
                // Takes the hour before the colon: "10:00" gives 10. A missing or malformed value
                // gives 0.
                try  { startHour = Integer.parseInt(getValue(res.getString(R.string.db_config_normstart)).split(":")[0].trim()); }
                catch (Exception e) { startHour = 0; }

                int endHour;
                // Same parsing for the end time: "19:00" gives 19.
                try  { endHour = Integer.parseInt(getValue(res.getString(R.string.db_config_normbreak)).split(":")[0].trim()); }
                catch (Exception e) { endHour = 0; }

                // With the default "1,2,3,4,5,6", weekdays 2 to 7 become active and weekday 1
                // stays inactive. A null value throws and no row is inserted.
                String[] normalDays = getValue(res.getString(R.string.db_config_normaldays)).split(",");
                // Size 8 so weekdays 1 to 7 can be used as indexes directly; index 0 is never set.
                boolean[] dayActive = new boolean[8];
                for (String normalDay : normalDays) {
                    // A non-numeric entry throws and ends the whole step without inserting rows;
                    // values outside 1 to 7 are skipped.
                    int day = Integer.parseInt(normalDay);
                    // configured day n is stored as weekday n+1, day 7 wraps around to weekday 1
                    if (day >= 1 && day <= 7) dayActive[day % 7 + 1] = true;
                }

                ContentValues cv = new ContentValues();

                // Exactly seven rows, one per weekday 1 to 7, each with the same start and end
                // hour and zero minutes.
                for (int day = 1; day <= 7; day++) {
                    cv.clear();
                    cv.put(res.getString(R.string.db_hours_weekday ), day);
                    cv.put(res.getString(R.string.db_hours_fromhour), startHour);
                    cv.put(res.getString(R.string.db_hours_frommin ), 0);
                    cv.put(res.getString(R.string.db_hours_tohour  ), endHour);
                    cv.put(res.getString(R.string.db_hours_tomin   ), 0);
                    // Active is stored as 1 or 0 from the parsed working days.
                    cv.put(res.getString(R.string.db_hours_active  ), dayActive[day] ? 1 : 0);
                    // The table name is read again from resources; it is the same one tableName
                    // holds here.
                    dh.getWritableDatabase().insertOrThrow(res.getString(R.string.db_table_hours), null, cv);
                }
            } catch (Exception e) { }
        }

        // Table definition "Absences"

        tableName = res.getString(R.string.db_table_absences);

        // Absences get a table only.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {
            // Contact and kind default to -1, the from and until dates to 0.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_abs_contact) + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_abs_kind)    + " INTEGER DEFAULT -1," +
                    res.getString(R.string.db_abs_from)    + " DATE DEFAULT 0," +
                    res.getString(R.string.db_abs_until)   + " DATE DEFAULT 0 )";

            // A failed CREATE is ignored, as in the other blocks.
            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            Calendar.getInstance().set(Calendar.SECOND, 0);
        }

        // Table definition "SmartManagerCards"

        tableName = res.getString(R.string.db_table_smartman);

        // Cards get eleven demo rows when the table is created here.
        try  { c = dh.getWritableDatabase().query(tableName, columns, where, whereArgs, "", "", "", "1");
               tableExists = true;
        }
        catch (Exception e) { tableExists = false; }

        if (!tableExists) {

            // Each card has a serv id, a date, an advice text and notes text.
            String statement = "CREATE TABLE " + tableName + "(_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    res.getString(R.string.db_smc_serv)    + " INTEGER DEFAULT 0," +
                    res.getString(R.string.db_smc_date)    + " DATE DEFAULT 0," +
                    res.getString(R.string.db_smc_advice)  + " TEXT DEFAULT ''," +
                    res.getString(R.string.db_smc_notes)   + " TEXT DEFAULT '' )";

            try  { dh.getWritableDatabase().execSQL(statement); } catch (Exception e) { }

            // Starts from now with zero milliseconds; each loop pass moves the time back.
            Calendar cal = Calendar.getInstance();
            cal.set(Calendar.MILLISECOND, 0);

            ContentValues cv = new ContentValues();

            // Eleven cards, i from 0 to 10.
            for (int i=0; i<11; i++) {

                // Going back a day and then forward 12 hours moves each card 12 hours earlier.
                // Example: 14:40 becomes 02:15 the same day, then 14:15 the day before.
                cal.add(Calendar.DAY_OF_YEAR, -1);
                cal.set(Calendar.SECOND, 0);
                cal.set(Calendar.MINUTE, 15);
                // HOUR_OF_DAY is added after the minute is set to 15, so every card falls on the
                // quarter past the hour.
                cal.add(Calendar.HOUR_OF_DAY, 12);
                cal.set(Calendar.MILLISECOND, 0);

                cv.clear();
                // Every demo card points at the first demo customer, or at 0 when customers
                // already existed.
                cv.put(context.getString(R.string.db_smc_serv), custID1);
                cv.put(context.getString(R.string.db_smc_date), cal.getTimeInMillis());
                cv.put(context.getString(R.string.db_smc_advice), context.getString(R.string.demo_servtext) + "-" + i);
                // Notes grow by one line per card: card 0 has one line and card 9 has ten.
                String runner = "";

                // Lines are numbered 0 to i, separated by newlines.
                for (int j=0; j<=i; j++) {
                    // Stops at ten lines, so card 10 gets the same ten lines, 0 to 9, as card 9.
                    if (j == 10) break;
                    if (j>0) runner += "\n";
                    runner += context.getString(R.string.dummy_final_text) + " text " + j;
                }

                // The finished multi-line text goes into the notes column.
                cv.put(context.getString(R.string.db_smc_notes), runner);

                // Each card is inserted with insertOrThrow, so an insert failure throws out of
                // createDatabase.
                dh.getWritableDatabase().insertOrThrow(tableName, null, cv);

            }
        }

        // Close DB handle
        if (c != null) { c.close(); } dh.close();

        // Runs after the tables above are created and the helper has been closed; it receives that
        // same helper.
        new DatabaseUpgrader().createDataTables(context, (BackupDatabaseHelper) dh);
        // The change tracker's table is created before its triggers are set up.
        ChangeTracker.createTable(context);
        ChangeTracker.createTriggers(context);


        // True is returned whenever the method finishes; failures in the insert steps come out as
        // exceptions instead.
        return (true);

    } // createDatabase

} // ConfigStore
