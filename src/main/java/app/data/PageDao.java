/*
 * Reads and writes rows of the page table, whose table and column names all come from string
 * resources, using the database obtained from a BackupDatabaseHelper. Two list queries filter rows
 * by the debit and credit columns, where -1 marks the unused side of a row. The range query
 * returns PageSummary objects, and the recent-rows query returns PendingRecord objects that hold
 * 24 copied columns. exportAll turns every row into a line of numbered, Base64-encoded terms, and
 * importRow parses such terms back and inserts the row. The export order and the import prefixes
 * must keep the same index for each column. The synchronized methods lock on the class, so they
 * never run at the same time as each other.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.timeline.adapter.PageSummary;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Declared abstract and holding only static methods, so callers use it without creating instances.
 */
public abstract class PageDao {

   /**
    * Inserts one row built from the given values and returns the new row id that
    * SQLiteDatabase.insertOrThrow reports; a failed insert throws instead of returning -1.
    */
   public static synchronized long insert(ContentValues values, Context ctx, BackupDatabaseHelper dataStore) {

      String tableName = ctx.getResources().getString(R.string.page_table_name);

      return dataStore.getWritableDatabase()
            .insertOrThrow(tableName, null, values);
   }

   /**
    * Returns PageSummary entries for rows whose debit or credit value lies strictly between
    * startDate and endDate, so both bounds are excluded. With start 100 and end 200, a debit of
    * 150 matches but a debit of 200 does not. Entries are ordered newest first.
    */
   public static ArrayList queryRange(Context ctx, BackupDatabaseHelper dataStore, long startDate, long endDate) {

      ArrayList res = new ArrayList();
      String tableName = ctx.getString(R.string.page_table_name);

      String[] projection = {
            "_id",
            ctx.getString(R.string.account_page_id_fk_column_name),
            ctx.getString(R.string.page_breakout_column_name),
            ctx.getString(R.string.page_credit_column_name),
            ctx.getString(R.string.page_debit_column_name),
            ctx.getString(R.string.page_location_column_name)
      };
      // Each comparison group yields 0 or 1, and SQLite's bitwise | combines the two results, so a
      // row matches when either group holds.
      String selection = "  (" + ctx.getString(R.string.page_debit_column_name) + " > ?  AND " + ctx.getString(R.string.page_debit_column_name) + " < ?  ) | ( " + ctx.getString(R.string.page_credit_column_name) + " > ?  AND " + ctx.getString(R.string.page_credit_column_name) + " < ?  )";
      // The four arguments fill the placeholders in order: the debit bounds come first, then the
      // credit bounds.
      String[] selectionArgs = { startDate + "", endDate + "", startDate + "", endDate + "" };

      // Sorts by the sum of the two columns. When one of them holds -1, the sum is the other value
      // minus one, so the order follows that date, descending.
      String sortOrder = ctx.getString(R.string.page_debit_column_name) + " + " + ctx.getString(R.string.page_credit_column_name) + " DESC";

      Cursor cursor = dataStore.getWritableDatabase()
            .query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);

      if (cursor != null && cursor.moveToFirst()) {
         int i = 0;
         do {
            // The projection names the id column by the literal _id, but it is read back through
            // the R.string._id resource, so that resource must name the same column for
            // getColumnIndex to find it.
            Long id = new Long(cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string._id))));
            // isCredit is true whenever the debit column is not -1, and then the debit value
            // becomes the date. Otherwise the credit value is used. For example, debit 1700 with
            // credit -1 gives isCredit true and date 1700.
            boolean isCredit = cursor
                  .getLong(cursor.getColumnIndex(ctx.getString(R.string.page_debit_column_name))) != -1;
            long date = isCredit
                  ? cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.page_debit_column_name)))
                  : cursor.getLong(cursor.getColumnIndex(ctx.getString(R.string.page_credit_column_name)));

            // Because i always equals the list size here, add(i, ...) appends.
            res.add(i, new PageSummary(id, date, isCredit));

            i++;
         } while (cursor.moveToNext());
      }

      // The cursor is closed even when it had no rows; only a null cursor skips this step.
      if(cursor != null)
         cursor.close();

      return res;
   }

   /**
    * Returns PendingRecord entries for rows whose debit or credit value is later than a cutoff
    * chosen by range, newest first. type 1 keeps only rows whose debit is not -1, type 2 keeps
    * only rows whose debit is -1, and any other type keeps both.
    */
   public static synchronized ArrayList queryRecent(Context ctx, BackupDatabaseHelper dataStore, int range, int type) {

      ArrayList res = new ArrayList();
      String tableName = ctx.getResources().getString(R.string.page_table_name);

      // All columns are fetched because each kept row copies 24 of them into its values.
      String[] projection = { "*" };
      String selection =
            "(" + ctx.getResources().getString(R.string.page_debit_column_name) + " > ? ) |  ( " + ctx.getResources().getString(R.string.page_credit_column_name) + " > ? )";

      // The cutoff starts at 23:59:00 today in the default time zone, and the chosen range then
      // moves it back.
      Calendar date = Calendar.getInstance();
      date.set(Calendar.SECOND, 0);
      date.set(Calendar.HOUR_OF_DAY, 23);
      date.set(Calendar.MINUTE, 59);

      // Range 1, 2, 3 and 4 move the cutoff back by 1, 3, 7 and 31 days. For example, range 3
      // keeps rows later than 23:59:00 seven days ago. Any other value leaves the cutoff at the
      // end of today, so only later rows match.
      switch (range) {
         case 1:
            date.add(Calendar.DAY_OF_YEAR, -1);
            break;
         case 2:
            date.add(Calendar.DAY_OF_YEAR, -3);
            break;
         case 3:
            date.add(Calendar.DAY_OF_YEAR, -7);
            break;
         case 4:
            date.add(Calendar.DAY_OF_YEAR, -31);
            break;
         case 5:
            // Calendar months count from 0, so this sets the cutoff to 1 February 1970 at 23:59:00
            // while keeping the time of day.
            date.set(1970, 1, 1);
            break;
      }

      // The same cutoff fills both placeholders, so the debit and credit sides are each compared
      // against it with a strict greater-than.
      String[] selectionArgs = { date.getTimeInMillis() + "", date.getTimeInMillis() + "" };

      String sortOrder = ctx.getResources().getString(R.string.page_debit_column_name) + " + " + ctx.getResources().getString(R.string.page_credit_column_name) + " DESC";

      Cursor cursor = dataStore.getWritableDatabase()
            .query(tableName, projection, selection, selectionArgs, null, null, sortOrder, null);

      if (cursor != null && cursor.moveToFirst()) {
         int i = 0;
         do {
            long currColId = cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_debit_column_name)));
            // Inside a do-while, continue jumps to the moveToNext() condition, so a skipped row
            // still advances the cursor and does not advance i.
            if(type == 1 && currColId == -1){
               continue;
            }

            if(type == 2 && currColId != -1){
               continue;
            }

            Long id = new Long(cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string._id))));

            // Copies the same 24 columns, with the same getter types, as loadValues. A column
            // added to the table has to be added in both places and to the export and import
            // terms. The _id value is kept out of the values and passed separately.
            ContentValues values = new ContentValues();
            values.put(ctx.getResources().getString(R.string.account_page_id_fk_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.account_page_id_fk_column_name))));
            values.put(ctx.getResources().getString(R.string.page_currency_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_currency_column_name))));
            values.put(ctx.getResources().getString(R.string.page_credit_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_credit_column_name))));
            values.put(ctx.getResources().getString(R.string.page_contact_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_contact_column_name))));
            values.put(ctx.getResources().getString(R.string.page_debit_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_debit_column_name))));
            values.put(ctx.getResources().getString(R.string.page_date_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_date_column_name))));
            values.put(ctx.getResources().getString(R.string.page_remark_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_remark_column_name))));
            values.put(ctx.getResources().getString(R.string.page_paynum_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_paynum_column_name))));
            values.put(ctx.getResources().getString(R.string.page_asset_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_asset_column_name))));
            values.put(ctx.getResources().getString(R.string.page_location_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_location_column_name))));
            values.put(ctx.getResources().getString(R.string.page_product_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_product_column_name))));
            values.put(ctx.getResources().getString(R.string.page_outputL_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_outputL_column_name))));
            values.put(ctx.getResources().getString(R.string.page_inputL_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_inputL_column_name))));
            values.put(ctx.getResources().getString(R.string.page_endW_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_endW_column_name))));
            values.put(ctx.getResources().getString(R.string.page_startW_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_startW_column_name))));
            values.put(ctx.getResources().getString(R.string.page_startIQ_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_startIQ_column_name))));
            values.put(ctx.getResources().getString(R.string.page_startVQ_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_startVQ_column_name))));
            values.put(ctx.getResources().getString(R.string.page_endIQ_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_endIQ_column_name))));
            values.put(ctx.getResources().getString(R.string.page_endVQ_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_endVQ_column_name))));
            values.put(ctx.getResources().getString(R.string.page_status_column_name), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_status_column_name))));
            values.put(ctx.getResources().getString(R.string.page_source_column_name), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_source_column_name))));
            values.put(ctx.getResources().getString(R.string.page_workgroup_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_workgroup_column_name))));
            values.put(ctx.getResources().getString(R.string.page_workunits_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_workunits_column_name))));
            values.put(ctx.getResources().getString(R.string.page_breakout_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_breakout_column_name))));

            // Since i counts only the rows that were kept, this index is always the current list
            // size, so the call appends.
            res.add(i, new PendingRecord(id, values));

            i++;
         } while (cursor.moveToNext());
      }

      if(cursor != null)
         cursor.close();

      return res;
   }

   /**
    * Overwrites only the columns present in res on the row whose _id equals id. It returns true no
    * matter how many rows the update changed.
    */
   public static synchronized boolean update3(long id, ContentValues res, Activity ctx, BackupDatabaseHelper dataStore) {
      String tableName = ctx.getResources().getString(R.string.page_table_name);
      String whereClause = "_id = ?";
      String[] whereArgs = { id + "" };

      dataStore.getWritableDatabase().update(tableName, res, whereClause, whereArgs);

      return true;
   }

   /**
    * Loads the 24 data columns of the row with the given id, without _id itself. It returns null
    * when no row matches.
    */
   public static synchronized ContentValues loadValues(long id, Context ctx, BackupDatabaseHelper dataStore) {
      ContentValues temp = null;
      String tableName = ctx.getResources().getString(R.string.page_table_name);

      String[] projection = { "*" };
      String selection = ctx.getResources().getString(R.string._id) + " = ?";
      String[] selectionArgs = { id + "" };

      Cursor cursor = dataStore.getWritableDatabase()
            .query(tableName, projection, selection, selectionArgs, null, null, null, null);

      // Only the first matching row is read; any later rows are ignored.
      if (cursor != null && cursor.moveToFirst()) {
         temp = new ContentValues();
         temp.put(ctx.getResources().getString(R.string.account_page_id_fk_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.account_page_id_fk_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_currency_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_currency_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_credit_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_credit_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_contact_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_contact_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_debit_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_debit_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_date_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_date_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_remark_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_remark_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_paynum_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_paynum_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_asset_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_asset_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_location_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_location_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_product_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_product_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_outputL_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_outputL_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_inputL_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_inputL_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_endW_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_endW_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_startW_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_startW_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_startIQ_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_startIQ_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_startVQ_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_startVQ_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_endIQ_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_endIQ_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_endVQ_column_name), cursor.getString(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_endVQ_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_status_column_name), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_status_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_source_column_name), cursor.getInt(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_source_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_workgroup_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_workgroup_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_workunits_column_name), cursor.getDouble(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_workunits_column_name))));
         temp.put(ctx.getResources().getString(R.string.page_breakout_column_name), cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string.page_breakout_column_name))));
      }

      if(cursor != null)
         cursor.close();

      return temp;
   }

   /**
    * Builds one text line per table row, using readable access. It returns null, not an empty
    * list, when the table has no rows or the query gives no cursor.
    */
   public static ArrayList exportAll(Context ctx, BackupDatabaseHelper dataStore) {

      ArrayList res = new ArrayList();

      String tableName = ctx.getResources().getString(R.string.page_table_name);
      String lineSeparator = ctx.getResources().getString(R.string.line_separator);
      String fd = ctx.getResources().getString(R.string._id);

      // Only ids are queried here; each full row is then loaded by a separate loadValues call.
      String[] projection = { fd };

      Cursor cursor = dataStore.getReadableDatabase()
            .query(tableName, projection, null, null, null, null, null, null);

      String openTerm = ctx.getResources().getString(R.string.open_term);
      String closeTerm = ctx.getResources().getString(R.string.close_term);

      String saparatorToken = ctx.getResources().getString(R.string.saparator_token);
      String lineStartToken = ctx.getResources().getString(R.string.line_start_token);
      String lineEndToken = ctx.getResources().getString(R.string.line_end_token);

      String header = "";
      // The header is the dump start token and a line separator, followed by the dump header
      // token.
      header += ctx.getResources().getString(R.string.dump_start_token) + lineSeparator + ctx.getResources().getString(R.string.dump_header_token);

      if (cursor != null && cursor.moveToFirst()) {
         int i = 0;
         do {
            // the dump header only precedes the first row
            String contents = header;
            long id = cursor.getLong(cursor.getColumnIndex(ctx.getResources().getString(R.string._id)));

            // Each line starts with the line start token, then the row id in plain text, then the
            // separator.
            contents += lineStartToken + id + saparatorToken;
            ContentValues values = loadValues(id, ctx, dataStore);
            PendingRecord pr = new PendingRecord(id, values);

            // Every term has the form openTerm, index, separator, Base64 of the value, closeTerm,
            // the same index again, and separator. For index 0 it reads openTerm 0 sep base64
            // closeTerm 0 sep. A missing value is turned into the four-letter text null before it
            // is encoded.
            contents += openTerm + "0" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsLong(ctx.getResources().getString(R.string.account_page_id_fk_column_name)) + "") + closeTerm + "0" + saparatorToken;
            contents += openTerm + "1" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_currency_column_name)) + "") + closeTerm + "1" + saparatorToken;
            contents += openTerm + "2" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsLong(ctx.getResources().getString(R.string.page_credit_column_name)) + "") + closeTerm + "2" + saparatorToken;
            contents += openTerm + "3" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_contact_column_name)) + "") + closeTerm + "3" + saparatorToken;
            contents += openTerm + "4" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsLong(ctx.getResources().getString(R.string.page_debit_column_name)) + "") + closeTerm + "4" + saparatorToken;
            contents += openTerm + "5" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsLong(ctx.getResources().getString(R.string.page_date_column_name)) + "") + closeTerm + "5" + saparatorToken;
            contents += openTerm + "6" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_remark_column_name)) + "") + closeTerm + "6" + saparatorToken;
            contents += openTerm + "7" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_paynum_column_name)) + "") + closeTerm + "7" + saparatorToken;
            contents += openTerm + "8" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_asset_column_name)) + "") + closeTerm + "8" + saparatorToken;
            contents += openTerm + "9" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_location_column_name)) + "") + closeTerm + "9" + saparatorToken;
            contents += openTerm + "10" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_product_column_name)) + "") + closeTerm + "10" + saparatorToken;
            contents += openTerm + "11" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_outputL_column_name)) + "") + closeTerm + "11" + saparatorToken;
            // Terms 12 to 15 hold doubles but are read with getAsString, which gives the value's
            // toString form, for example 2.5 becomes "2.5". importRow parses these back with
            // Double.valueOf.
            contents += openTerm + "12" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_inputL_column_name)) + "") + closeTerm + "12" + saparatorToken;
            contents += openTerm + "13" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_endW_column_name)) + "") + closeTerm + "13" + saparatorToken;
            contents += openTerm + "14" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_startW_column_name)) + "") + closeTerm + "14" + saparatorToken;
            contents += openTerm + "15" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_startIQ_column_name)) + "") + closeTerm + "15" + saparatorToken;
            contents += openTerm + "16" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_startVQ_column_name)) + "") + closeTerm + "16" + saparatorToken;
            contents += openTerm + "17" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_endIQ_column_name)) + "") + closeTerm + "17" + saparatorToken;
            contents += openTerm + "18" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsString(ctx.getResources().getString(R.string.page_endVQ_column_name)) + "") + closeTerm + "18" + saparatorToken;
            // Terms 19 and 20 are integers and term 23 is a long; importRow parses each back with
            // the matching valueOf.
            contents += openTerm + "19" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsInteger(ctx.getResources().getString(R.string.page_status_column_name)) + "") + closeTerm + "19" + saparatorToken;
            contents += openTerm + "20" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsInteger(ctx.getResources().getString(R.string.page_source_column_name)) + "") + closeTerm + "20" + saparatorToken;
            contents += openTerm + "21" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsDouble(ctx.getResources().getString(R.string.page_workgroup_column_name)) + "") + closeTerm + "21" + saparatorToken;
            contents += openTerm + "22" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsDouble(ctx.getResources().getString(R.string.page_workunits_column_name)) + "") + closeTerm + "22" + saparatorToken;
            contents += openTerm + "23" + saparatorToken + BackupManager.encodeBase64(pr.getValues()
                  .getAsLong(ctx.getResources().getString(R.string.page_breakout_column_name)) + "") + closeTerm + "23" + saparatorToken;

            // Each line ends with the line end token after the last separator.
            contents += lineEndToken;

            res.add(i, contents);

            i++;
            // Clearing the header after the first row means every later line starts directly with
            // the line start token.
            header = "";
         } while (cursor.moveToNext());
      } else {
         res = null;
      }

      if(cursor != null)
         cursor.close();

      return res;
   }

   /**
    * Before deleting the page row with this _id, it calls ProductStore.deleteById and then
    * ItemStore.deleteById with the same id. It returns true without checking how many rows were
    * deleted.
    */
   public static synchronized boolean deleteById(long id, Activity ctx, BackupDatabaseHelper dataStore) {
      String tableName = ctx.getResources().getString(R.string.page_table_name);

      String whereClause = "_id = ?";
      String[] whereArgs = { id + "" };

      ProductStore.deleteById(id, ctx, dataStore);
      ItemStore.deleteById(id, ctx, dataStore);
      dataStore.getWritableDatabase().delete(tableName, whereClause, whereArgs);

      return true;
   }

   /**
    * Deletes every row of the page table. The result is true only when exactly one row was
    * removed, so deleting five rows, or none from an empty table, returns false.
    */
   public static boolean deleteAll(Activity ctx, BackupDatabaseHelper dataStore) {

      String tableName = ctx.getResources().getString(R.string.page_table_name);

      int deletedRows = dataStore.getWritableDatabase().delete(tableName, null, null);

      return deletedRows == 1;
   }

   /**
    * Rebuilds one page row from serialized term strings and inserts it with the given id as _id.
    * Segments that match no known prefix are ignored. When two segments share an index, the later
    * one overwrites the earlier value. If any parse or decode step throws, the whole row is
    * dropped without an insert.
    */
   public static void importRow(Activity ctx, BackupDatabaseHelper dataStore, long id, String[] serialized) {

      ContentValues values = new ContentValues();

      String openTerm = ctx.getResources().getString(R.string.open_term);
      String saparatorToken = ctx.getResources().getString(R.string.saparator_token);

      try{
         // Putting _id explicitly keeps the exported id instead of letting the database assign a
         // new one.
         values.put(ctx.getResources().getString(R.string._id), id);

         // A null array makes the for-each throw inside the try, which drops the row in the same
         // way a bad term does.
         for (String s : serialized) {

            // The separator after the index is part of the prefix, so the index must be followed
            // directly by it. This tells a term numbered 1 apart from one numbered 10 to 19, as
            // long as the separator does not begin with a digit.
            if (s.startsWith(openTerm + "0" + saparatorToken)) {
               // The payload is everything after the first '>' up to the end of the segment. If
               // the segment has no '>', indexOf returns -1 and the whole segment is decoded. The
               // decoded text is parsed as a long, so the text null throws.
               values.put(ctx.getResources().getString(R.string.account_page_id_fk_column_name), Long.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 1 */ if (s.startsWith(openTerm + "1" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_currency_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 2 */ if (s.startsWith(openTerm + "2" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_credit_column_name), Long.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 3 */ if (s.startsWith(openTerm + "3" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_contact_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 4 */ if (s.startsWith(openTerm + "4" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_debit_column_name), Long.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 5 */ if (s.startsWith(openTerm + "5" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_date_column_name), Long.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 6 */ if (s.startsWith(openTerm + "6" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_remark_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 7 */ if (s.startsWith(openTerm + "7" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_paynum_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 8 */ if (s.startsWith(openTerm + "8" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_asset_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 9 */ if (s.startsWith(openTerm + "9" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_location_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 10 */ if (s.startsWith(openTerm + "10" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_product_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 11 */ if (s.startsWith(openTerm + "11" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_outputL_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 12 */ if (s.startsWith(openTerm + "12" + saparatorToken)) {
               // Terms 12 to 15 parse to Double, which matches how queryRecent and loadValues read
               // these columns with getDouble.
               values.put(ctx.getResources().getString(R.string.page_inputL_column_name), Double.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 13 */ if (s.startsWith(openTerm + "13" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_endW_column_name), Double.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 14 */ if (s.startsWith(openTerm + "14" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_startW_column_name), Double.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 15 */ if (s.startsWith(openTerm + "15" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_startIQ_column_name), Double.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 16 */ if (s.startsWith(openTerm + "16" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_startVQ_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 17 */ if (s.startsWith(openTerm + "17" + saparatorToken)) {
               // Terms 16 to 18 stay as decoded text, with no parsing.
               values.put(ctx.getResources().getString(R.string.page_endIQ_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 18 */ if (s.startsWith(openTerm + "18" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_endVQ_column_name), BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length())));
            } else
            /* field position 19 */ if (s.startsWith(openTerm + "19" + saparatorToken)) {
               // Terms 19 and 20 parse to Integer, which matches the getInt reads of these
               // columns.
               values.put(ctx.getResources().getString(R.string.page_status_column_name), Integer.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 20 */ if (s.startsWith(openTerm + "20" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_source_column_name), Integer.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 21 */ if (s.startsWith(openTerm + "21" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_workgroup_column_name), Double.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 22 */ if (s.startsWith(openTerm + "22" + saparatorToken)) {
               values.put(ctx.getResources().getString(R.string.page_workunits_column_name), Double.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            } else
            /* field position 23 */ if (s.startsWith(openTerm + "23" + saparatorToken)) {
               // Term 23 parses to Long, which matches the getLong read of this column.
               values.put(ctx.getResources().getString(R.string.page_breakout_column_name), Long.valueOf(BackupManager.decodeBase64(s.substring(s.indexOf(">") + 1, s.length()))));
            }
         }
      }catch (Exception ex){
         // Any exception from resources, decoding or number parsing marks the row as unusable.
         values = null;
      }

      if (values != null) {
         // The insert is outside the try, so a SQLException thrown by insertOrThrow is passed on
         // to the caller instead of being swallowed.
         insert(values, ctx, dataStore);
      }
   }
}
