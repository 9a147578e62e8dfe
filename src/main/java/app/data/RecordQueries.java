/*
 * Two read queries over the record table. loadRecordValues opens and closes its own database
 * helper to fetch one row by _id. listRecordNames uses the caller's helper to build a sorted,
 * pipe-delimited summary string for every row.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public abstract class RecordQueries {
    public static ContentValues loadRecordValues(Context context, long rowId) {
    	ContentValues recordData = new ContentValues();

    	// A fresh helper is created on each call; closing it at the end also closes the database
    	// it opened.
    	SQLiteOpenHelper openHelper = new BackupDatabaseHelper(context);    	
    	SQLiteDatabase db = openHelper.getReadableDatabase();
    	String tableName = context.getResources().getString(R.string.record_name);
    	String[] tableColumns = new String[] {
    			"_id",
    			context.getResources().getString(R.string.field_type),
    			context.getResources().getString(R.string.field_time),
    			context.getResources().getString(R.string.field_name),
    			context.getResources().getString(R.string.field_acronym),
    			context.getResources().getString(R.string.field_format),
    			context.getResources().getString(R.string.field_width),
    			context.getResources().getString(R.string.field_icon),
    			context.getResources().getString(R.string.field_location),    		    				
    	} ;
    	// _id is selected and used to match the row, but it is not copied into the result; only
    	// the eight named fields are.
    	String whereClause = "_id = ?";
        String[] whereArgs = { rowId + "" };

        Cursor cursor = db.query(tableName, tableColumns, whereClause, whereArgs, null, null, null, null);
  		// No matching row returns null instead of empty values.
  		if (cursor != null && cursor.moveToFirst()) {
  			// Type and time are read as ints; the other six fields are read as strings.
  			recordData.put(context.getResources().getString(R.string.field_type), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_type))));
  			recordData.put(context.getResources().getString(R.string.field_time), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_time))));
  			recordData.put(context.getResources().getString(R.string.field_name), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_name))));
  			recordData.put(context.getResources().getString(R.string.field_acronym), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_acronym))));
  			recordData.put(context.getResources().getString(R.string.field_format), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_format))));
  			recordData.put(context.getResources().getString(R.string.field_width), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_width))));
  			recordData.put(context.getResources().getString(R.string.field_icon), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_icon))));
  			recordData.put(context.getResources().getString(R.string.field_location), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_location))));
  		} else recordData = null;
  		
  		if (cursor != null)
  	       cursor.close();	
  		
  		// The helper is closed after the cursor, since the cursor reads through the database this
  		// helper opened.
  		openHelper.close();
  		
  		return recordData;
    }
    
    public static String[] listRecordNames(Context context, BackupDatabaseHelper dataStore) {  
		String tableName = context.getResources().getString(R.string.record_name);	    		
		String field_type = context.getResources().getString(R.string.field_type);
		String field_name = context.getResources().getString(R.string.field_name);
		String field_acronym = context.getResources().getString(R.string.field_acronym);
		String field_format = context.getResources().getString(R.string.field_format);
		
		// name_s is the acronym followed directly by the name, so rows sort by that joined text.
		// In SQLite, a NULL in either column makes name_s NULL, and NULLs sort first in ascending
		// order.
		String sql = "select  _id,"+field_type+","+field_name+","+field_acronym+","+field_format+",("+field_acronym+"||"+field_name+") as name_s from " + tableName + " order by name_s";

		// query table
		Cursor cursor = dataStore.getReadableDatabase().rawQuery(sql, null);		    		
		
		String[] data = null;
		// No rows, or a null cursor, returns null rather than an empty array.
		if (cursor != null && cursor.moveToFirst()) {	   	 
 		       Long id = 0L;		 		
		       int arrayIndex = 0;		       
		       // The array is sized from the row count, so each row fills one slot in sort order.
		       data = new String[cursor.getCount()];
		       boolean canScan = true;
 		       while (canScan)
 		       {  

 		    	  id = cursor.getLong(cursor.getColumnIndex("_id"));
 		          String acronym =  cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_acronym)));
 		          String name =  cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_name)));
 		          String format =  cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_format)));
 		          // Type is read as text here, while loadRecordValues reads it as an int; SQLite
 		          // returns a stored number in its text form.
 		          String type =  cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.field_type)));
 		         		          
 		          // For example, id 7, acronym "AB", name "Hall", format "x" and type 2 give
 		          // "7|AB|Hall|x|2 " with a trailing space; a null column prints as "null".
 		          data[arrayIndex++] = id + "|" + acronym + "|" + name + "|" + format + "|" + type + " ";
  
 		          canScan = cursor.moveToNext();
 		       } 		       
		}
		
		// Only the cursor is closed; dataStore stays open for the caller.
		if (cursor != null)
	 	       cursor.close();	
		
		return data;
	}
}
