/*
 * Reads, writes and serializes rows of the product table, using the same tagged text layout as the
 * item table but with five fields numbered 0 to 4. The record id and group id are longs, the
 * acronym is text, the property id is an int and the unit is a double. listProductSummaries turns
 * each value into text and Base64-encodes it. saveProductFields decodes each field by its index,
 * parses it back to its type and inserts a new row. The BackupDatabaseHelper stays owned and open
 * by the caller throughout.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public abstract class ProductStore {
    public static boolean deleteAll(Context context, BackupDatabaseHelper dataStore) {
		String tableName = context.getString(R.string.product_name);
		// With no where clause every product row is removed, and the number removed comes back.
		int numDeleted = dataStore.getWritableDatabase().delete(tableName, null, null); 
		// True only for exactly one removed row; removing two rows, or none, gives false.
		boolean line = (numDeleted == 1);
		return line;
    }
	
    public static void deleteById(final long id, final Context context, BackupDatabaseHelper dataStore) {
		String tableName = context.getString(R.string.product_name);
    	// Deletes by the record id column, not by the row id, so all rows carrying that record id
    	// go.
    	String whereClause = context.getString(R.string.field_recid) + " = ?";
    	String[] whereArgs = { id + "" };
    	
    	dataStore.getWritableDatabase().delete(tableName, whereClause, whereArgs);	
    }
    
    public static ArrayList listProductSummaries(final Context context, BackupDatabaseHelper dataStore) {	
		ArrayList dataRows = new ArrayList(); 
		final String CR = context.getString(R.string.product_table_label);
		final String tableName = context.getString(R.string.product_name);   		
		String[] tableColumns = new String[] { context.getString(R.string.field_id) };
		
	    // The first pass fetches ids only; full values come from loadProductValues, which runs one
	    // query per row.
	    Cursor cursor = dataStore.getWritableDatabase().query(tableName, tableColumns, null, null, null, null, null, null);
	    
		String fieldStartTag = context.getString(R.string.start_field);
		String fieldCloseTag = context.getString(R.string.close_field);
		String fieldEndTag = context.getString(R.string.end_field); 					
		String recStartTag = context.getString(R.string.start_record);
		String recEndTag = context.getString(R.string.end_record); 
		
		// The file header is joined onto the first record only; later records start from an empty
		// string.
		String rowData = context.getString(R.string.start_file) + CR + context.getString(R.string.end_file);
		// A null cursor or an empty table returns null instead of an empty list.
		if (cursor != null && cursor.moveToFirst()) {	   	 
		   Long id = new Long(0);
		   int arrayIndex = 0;
	       boolean canScan = true;
	       
	       while (canScan)
	       {              	
	          id = cursor.getLong(cursor.getColumnIndex(context.getString(R.string.field_id)));
	          
	          // Each record opens with its row id between the record start tag and the end tag.
	          rowData = rowData + recStartTag + id + fieldEndTag;	          
	          
	          ContentValues data = ProductStore.loadProductValues(id, context, dataStore);
	          PendingRecord record = new PendingRecord(id, data);	          
	          
	          // Each field is written as start tag, index, end tag, encoded value, close tag,
	          // index, end tag; a missing value becomes the text "null" before encoding.
	          rowData = rowData + fieldStartTag + "0" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsLong(context.getString(R.string.field_recid)) + "") + fieldCloseTag + "0" + fieldEndTag;
	          rowData = rowData + fieldStartTag + "1" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsLong(context.getString(R.string.field_group_id))  + "") + fieldCloseTag + "1" + fieldEndTag;
	          rowData = rowData + fieldStartTag + "2" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsString(context.getString(R.string.field_product_acronym))  + "") + fieldCloseTag + "2" + fieldEndTag;
	          // The property id is written as its decimal text, so 3 becomes "3" before encoding.
	          rowData = rowData + fieldStartTag + "3" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsInteger(context.getString(R.string.field_property_id))  + "") + fieldCloseTag + "3" + fieldEndTag;
	          // The unit goes through Java's double-to-text form, so 2.5 becomes "2.5", and 2
	          // becomes "2.0".
	          rowData = rowData + fieldStartTag + "4" + fieldEndTag + BackupManager2.encodeBase64(record.getValues().getAsDouble(context.getString(R.string.field_unit)) + "") + fieldCloseTag + "4" + fieldEndTag;
	          rowData = rowData + recEndTag;	          	        
	          
	          // Entries follow cursor order, one per product row.
	          dataRows.add(arrayIndex++, rowData); 
	          rowData = "";
	          
	          canScan = cursor.moveToNext();	          
	       } // end while
		} else dataRows = null;
		
		if (cursor != null)
	 	       cursor.close();	
		
		return dataRows;
	}

    public static ContentValues loadProductValues(final long rowId, final Context context, BackupDatabaseHelper dataStore) {
    	ContentValues data = new ContentValues();    	
    	String tableName = context.getString(R.string.product_name);
    	String[] tableColumns = new String[] { "*" };
    	String whereClause = context.getString(R.string.field_id) + " = ?";
        String[] whereArgs = { rowId + "" };
        
        Cursor cursor = dataStore.getWritableDatabase().query(tableName, tableColumns, whereClause, whereArgs, null, null, null, null);
	    // Only the first matching row is used; no match gives null.
	    if (cursor != null && cursor.moveToFirst()) {
	    	data.put(context.getString(R.string.field_recid), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.field_recid))));	
	    	data.put(context.getString(R.string.field_group_id), cursor.getLong(cursor.getColumnIndex(context.getString(R.string.field_group_id))));
	    	data.put(context.getString(R.string.field_product_acronym), cursor.getString(cursor.getColumnIndex(context.getString(R.string.field_product_acronym))));
	    	// getInt and getDouble here match the Integer and Double parsing done in
	    	// saveProductFields.
	    	data.put(context.getString(R.string.field_property_id), cursor.getInt(cursor.getColumnIndex(context.getString(R.string.field_property_id))));
	    	data.put(context.getString(R.string.field_unit), cursor.getDouble(cursor.getColumnIndex(context.getString(R.string.field_unit))));	    		    	
	    } else data = null;
	    
	    if (cursor != null)
	       cursor.close();
	    
	    return data;
    }
	
    public static long insertProduct(final ContentValues data, final Context context, BackupDatabaseHelper dataStore) {
		String tableName = context.getString(R.string.product_name);
		// Returns the new row id; a failed insert throws SQLException rather than returning -1.
		return dataStore.getWritableDatabase().insertOrThrow(tableName, null, data);
	}
   
    public static void saveProductFields(final Context context, BackupDatabaseHelper dataStore, final long id, final String[] fields) {
		ContentValues data = new ContentValues();		
		String fieldStartTag = context.getString(R.string.start_field);		 
		String fieldEndTag = context.getString(R.string.end_field); 
		
		// The caller's row id is put in the id column, so the inserted row keeps the id it was
		// serialized with.
		try {		
			// save value for the id field
		    data.put(context.getString(R.string.field_id), id);
			
		    // save the fields
		    for (String tag: fields) {
		    	// The prefix of start tag, index and end tag picks the column. The value is the
		    	// text after the first '>', decoded, e.g. field 4 decoding to "2.5" is stored as
		    	// the double 2.5. Unknown prefixes are skipped, and a later duplicate index
		    	// replaces the earlier one.
		    	if (tag.startsWith(fieldStartTag + "0" + fieldEndTag))
		    		data.put(context.getString(R.string.field_recid), new Long(BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length()))));
		    	else if (tag.startsWith(fieldStartTag + "1" + fieldEndTag))
		    		data.put(context.getString(R.string.field_group_id), new Long(BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length()))));
		    	else if (tag.startsWith(fieldStartTag + "2" + fieldEndTag))
		    		data.put(context.getString(R.string.field_product_acronym), BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length())));
		    	else if (tag.startsWith(fieldStartTag + "3" + fieldEndTag))
		    		data.put(context.getString(R.string.field_property_id), new Integer(BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length()))));
		    	else if (tag.startsWith(fieldStartTag + "4" + fieldEndTag))
		    		data.put(context.getString(R.string.field_unit), new Double(BackupManager2.decodeBase64(tag.substring(tag.indexOf(">") + 1, tag.length()))));
		    }
		} catch (Exception e) {
			// A bad number, such as property text "3.0" that Integer cannot parse, or a decode
			// failure, leaves no row inserted. Insert failures happen outside the try and still
			// propagate.
			data = null;
		}
		
		if (data != null)
			ProductStore.insertProduct(data, context, dataStore);			
    }	
}
