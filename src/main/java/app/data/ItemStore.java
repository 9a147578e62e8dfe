/*
 * Reads, writes and serializes rows of the item table, whose name comes from a string resource.
 * listItemSummaries turns every row into one tagged text record holding three Base64-encoded
 * fields numbered 0 to 2. saveItemFields parses fields in that same numbering back into a new row.
 * Both rely on BackupManager2 for the encoding. Callers pass in the open BackupDatabaseHelper and
 * keep ownership of it.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public abstract class ItemStore {    
    public static boolean deleteAll(Context context, BackupDatabaseHelper dataStore) {
		String tableName = context.getString(R.string.item_name);
		// A null where clause removes every row and returns how many were removed.
		int numDeleted = dataStore.getWritableDatabase().delete(tableName, null, null); 
		// True only when exactly one row was removed; clearing three rows, or an already empty
		// table, returns false.
		boolean line = (numDeleted == 1);
		return line;
    }
	
    public static void deleteById(final long id, final Context context, BackupDatabaseHelper dataStore) {
		String tableName = context.getString(R.string.item_name);
    	// Matches on the base id column, not the row id, so every row sharing that base id is
    	// removed.
    	String whereClause = context.getString(R.string.field_base_id) + " = ?";
    	String[] whereArgs = { id + "" };
    	
    	dataStore.getWritableDatabase().delete(tableName, whereClause, whereArgs);	
    }
    
    public static ArrayList listItemSummaries(final Context context, BackupDatabaseHelper dataStore) {	
		ArrayList dataRows = new ArrayList(); 
		final String CR = context.getString(R.string.item_table_label);
		final String tableName = context.getString(R.string.item_name);   		
		String[] tableColumns = new String[] { context.getString(R.string.field_id) };
		
	    // Only the id column is fetched here; each row's values are then reloaded one at a time
	    // through loadItemValues.
	    Cursor cursor = dataStore.getWritableDatabase().query(tableName, tableColumns, null, null, null, null, null, null);
	    
		String fieldStartTag = context.getString(R.string.start_field);
		String fieldCloseTag = context.getString(R.string.close_field);
		String fieldEndTag = context.getString(R.string.end_field); 					
		String recStartTag = context.getString(R.string.start_record);
		String recEndTag = context.getString(R.string.end_record); 
		
		// The file header ends up in front of the first record only, because rowData is reset to
		// empty after each row.
		String rowData = context.getString(R.string.start_file) + CR + context.getString(R.string.end_file);
		// An empty table or a null cursor yields null rather than an empty list.
		if (cursor != null && cursor.moveToFirst()) {	   	 
		   Long id = new Long(0);
		   int arrayIndex = 0;
	       boolean canScan = true;
	       
	       while (canScan)
	       {              	
	          id = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.field_id)));
	          // Record layout: record start tag, id, end tag, then for each field its start tag,
	          // index, end tag, encoded value, close tag, index and end tag, then the record end
	          // tag.
	          rowData = rowData + recStartTag + id + fieldEndTag;
	          
	          ContentValues data = ItemStore.loadItemValues(id, context, dataStore);
	          PendingRecord record = new PendingRecord(id, data);	          
	          
	          // Each value is converted to text before encoding, so a missing value is encoded as
	          // the text "null".
	          rowData = rowData + fieldStartTag + "0" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsLong(context.getString(R.string.field_base_id)) + "") + fieldCloseTag + "0" + fieldEndTag;
	          rowData = rowData + fieldStartTag + "1" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsLong(context.getString(R.string.field_product_id))  + "") + fieldCloseTag + "1" + fieldEndTag;
	          rowData = rowData + fieldStartTag + "2" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsString(context.getString(R.string.field_quantity))  + "") + fieldCloseTag + "2" + fieldEndTag;
	          rowData = rowData + recEndTag;	          	        
	          
	          // One list entry per row, in cursor order.
	          dataRows.add(arrayIndex++, rowData); 
	          rowData = "";
	          
	          canScan = cursor.moveToNext();	          
	       } // end while
		} else dataRows = null;
		
		if (cursor != null)
	 	       cursor.close();	
		
		return dataRows;
	}

    public static ContentValues loadItemValues(final long rowId, final Context context, BackupDatabaseHelper dataStore) {
    	ContentValues data = new ContentValues();    	
    	String tableName = context.getString(R.string.item_name);
    	String[] tableColumns = new String[] { "*" };
    	String whereClause = context.getString(R.string.field_id) + " = ?";
        String[] whereArgs = { rowId + "" };
        
        Cursor cursor = dataStore.getWritableDatabase().query(tableName, tableColumns, whereClause, whereArgs, null, null, null, null);
	    // Only the first matching row is read; no match returns null rather than empty values.
	    if (cursor != null && cursor.moveToFirst()) {
	    	data.put(context.getString(R.string.field_base_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.field_base_id))));	
	    	data.put(context.getString(R.string.field_product_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.field_product_id))));
	    	data.put(context.getString(R.string.field_quantity), cursor.getString(cursor.getColumnIndex(context.getString(R.string.field_quantity))));
	    } else data = null;
	    
	    if (cursor != null)
	       cursor.close();
	    
	    return data;
    }
	
    public static long insertItem(final ContentValues data, final Context context, BackupDatabaseHelper dataStore) {
		String tableName = context.getString(R.string.item_name);
		// insertOrThrow returns the new row id and throws SQLException on failure instead of
		// returning -1.
		return dataStore.getWritableDatabase().insertOrThrow(tableName, null, data);
	}
   
    public static void saveItemFields(final Context context, BackupDatabaseHelper dataStore, final long id, final String[] fields) {
		ContentValues data = new ContentValues();		
		String fieldStartTag = context.getString(R.string.start_field);		 
		String fieldEndTag = context.getString(R.string.end_field); 
		
		// The row id passed in is written to the id column, so the restored row keeps its
		// serialized id.
		try {		
			// save value for the id field
		    data.put(context.getString(R.string.field_id), id);
			
		    // save the fields
		    for (String tag: fields) {
		    	// A field is recognised by its prefix of start tag, index and end tag. Its value
		    	// is everything after the first '>' up to the end of the string, Base64-decoded.
		    	// Strings matching no prefix are ignored, and a repeated index overwrites the
		    	// earlier value.
		    	if (tag.startsWith(fieldStartTag + "0" + fieldEndTag))
		    		data.put(context.getString(R.string.field_base_id), new Long(BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length()))));
		    	else if (tag.startsWith(fieldStartTag + "1" + fieldEndTag))
		    		data.put(context.getString(R.string.field_product_id), new Long(BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length()))));
		    	else if (tag.startsWith(fieldStartTag + "2" + fieldEndTag))
		    		data.put(context.getString(R.string.field_quantity), BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length())));
		    }
		} catch (Exception e) {
			// Any parse or decode failure drops the whole row, so nothing is inserted; errors from
			// the insert itself fall outside the try and propagate.
			data = null;
		}
		
		if (data != null)
			ItemStore.insertItem(data, context, dataStore);			
    }	
}
