/*
 * Reads and writes one SQLite table of alarm rows through BackupDatabaseHelper, taking the table
 * name and most column names from string resources. The query methods turn cursor rows into
 * ContentValues, often wrapped in a PendingRecord together with the row id, and the map builders
 * key their results by that id. buildBackupList and importRow are the two halves of a text backup:
 * the first writes ten Base64 cells per row, numbered 0 to 9 in a fixed field order, and the
 * second reads cells back by that number. Calling resetFlags and then deleteUnusedRows removes
 * every row whose alarm id was not changed from -1 between the two calls.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Declared abstract and holds only static members, so it is used through the class name rather
 * than through instances.
 */
public abstract class AlarmDefaults 
{
	// index lookup table; the first slot holds -1
	public static int[] positionMap = {-1, 6, 0, 11, 8, 4, 14, 13, 7, 3, 9, 1, 2, 5, 12, 10};
	
	/**
	 * Sets the alarm id column of every row to -1.
	 * @param activity
	 */
	public static void resetFlags(Activity activity, BackupDatabaseHelper db)
	{
			String tableName = activity.getResources().getString(R.string.tableName);
			
			ContentValues values = new ContentValues(); 
			values.put(activity.getResources().getString(R.string.alarmId), -1);
	
			// A null where clause and null arguments make the update reach every row, and the
			// returned count of changed rows is ignored.
			db.getWritableDatabase().update(tableName, values, null, null);
	}
	

	/**
	 * Deletes all rows; returns true if exactly one row was deleted.
	 * @param activity
	 */
	public static boolean deleteOnlyRow(Activity activity, BackupDatabaseHelper db){
		String tableName = activity.getResources().getString(R.string.tableName);
		
		// A null where clause deletes every row. With two or more rows, all of them are removed
		// and the method still returns false. With an empty table it also returns false.
		int numberOfRowsDeleted = db.getWritableDatabase().delete(tableName, null, null);
		
		return (numberOfRowsDeleted == 1);			
	}

	/**
	 * Returns one string per table row in cursor order, with no sort order given, or null when the
	 * cursor is null or the table is empty. Each row opens with its id and then holds cells 0 to 9
	 * in this order: hr, min, desc, sec, image, sound, active, multiType, type, displayOrder.
	 * These numbers match the ones importRow reads. Only the first element carries the table
	 * header text ahead of its row.
	 */
	public static ArrayList buildBackupList(Context context, BackupDatabaseHelper db) 
	{
		ArrayList backupList = new ArrayList();
		
		String tableName = context.getResources().getString(R.string.tableName);
		String idName = context.getResources().getString(R.string.backupTableName);
		// Set to true once moveToNext fails, which ends the loop after the last row has been
		// appended.
		boolean isFinishedSelectRows = false;
		String openRowTagNamePrefix = context.getResources().getString(R.string.openCellTag);
		String openTagNameEnd = context.getResources().getString(R.string.openCellTagClose);
		String closeRowTagName = context.getResources().getString(R.string.closeRowTag);
		String openRowTagName = context.getResources().getString(R.string.openRowTag);
		String closeRowTagBracket = context.getResources().getString(R.string.closeRowTagBracket);
		
		// first row
		String backupData = context.getResources().getString(R.string.tableTag) + idName + context.getResources().getString(R.string.openBracketGreaterThan);

		// Only the id column is selected here, and the full row is then fetched by getRowValues,
		// so each row costs one extra query.
		String[] projection = {context.getResources().getString(R.string.rowId)};
		
		Cursor cursor = db.getWritableDatabase().query(tableName, projection, null, null, null, null, null, null);
		
		int cellNum;
		Long rowId;
		int rowCount = 0;
		
		if (cursor != null && cursor.moveToFirst())
		{
			while (!isFinishedSelectRows){ // for each row in database create corresponding row in backup list
				rowId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.rowId))));
				
				// Each row opens with a row tag that carries its id, for example id 42 gives the
				// open row tag, then 42, then the tag closer.
				backupData += (openRowTagName + rowId + openTagNameEnd);
				
				// The cell values come from this second lookup by id, not from the cursor, which
				// holds only the id.
				ContentValues values = getRowValues(rowId, context, db);
				
				PendingRecord pendingRow = new PendingRecord(rowId, values);
				
				// The cell counter restarts at 0 for each row. Each cell is written as its
				// numbered open tag, the Base64 text, and a close tag with the same number.
				cellNum = 0;
				// Prepending the empty string turns the value into text before encoding, so an
				// Integer 7 is encoded as the text 7 and a null field as the text null.
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.hrFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsString(context.getResources().getString(R.string.minFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsString(context.getResources().getString(R.string.descFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsString(context.getResources().getString(R.string.secFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsString(context.getResources().getString(R.string.imageFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsString(context.getResources().getString(R.string.soundFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				// Cells 6 to 9 hold integers that importRow parses with new Integer, so their
				// decoded text must stay a plain number for a row to be restored.
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.activeFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.multiTypeFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.typeFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);
				cellNum++;
				backupData += (openRowTagNamePrefix + cellNum + openTagNameEnd + BackupManager2.encodeBase64("" + pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.displayOrderFieldName))));
				backupData += (closeRowTagName + cellNum + openTagNameEnd);

				// Closes the row after cell 9. Nothing between rows is added, so each list element
				// is a complete row.
				backupData += closeRowTagBracket;
				
				// rowCount always equals the current list size, so add at that index appends to
				// the end.
				backupList.add(rowCount, backupData);
				// Clearing the buffer after the first add is what keeps the table header in the
				// first element only. Later rows start from an empty string.
				backupData = "";
				rowCount++;
				
				if(!cursor.moveToNext())
				{
					isFinishedSelectRows = true;
				}
			}
		}
		else
		{
			// An empty table yields null rather than an empty list, and the header text built
			// above is discarded.
			backupList = null;
		}
		
		// The cursor is closed on both paths, including when it had no rows.
		if (cursor != null){	
			cursor.close();
		}	

		return backupList;
	}
	
	/**
	 * Returns the first row whose active column equals 1, holding only id, min, desc, active,
	 * multiType and type. When no row matches, the result is an empty ContentValues, never null.
	 * If several rows are active, the one returned is whichever the database yields first, since
	 * no sort order is passed.
	 */
	public static ContentValues getSelectedValues(Context context, BackupDatabaseHelper db){
		ContentValues values = new ContentValues();
		
		String tableName = context.getResources().getString(R.string.tableName);
		
		String[] projection = new String[] {
				"*"
		};
		
		String selection = context.getResources().getString(R.string.activeFieldName) + " = ?";
		String[]selectionArgs = {"1"};

			
		Cursor cursor = db.getWritableDatabase().query(tableName, projection, selection, selectionArgs, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst())
		{
			// Only the first matching row is read, because the cursor is never advanced past it.
			values.put(context.getResources().getString(R.string.rowId), cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.rowId))));
			values.put(context.getResources().getString(R.string.minFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.minFieldName))));
			values.put(context.getResources().getString(R.string.descFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.descFieldName))));
			values.put(context.getResources().getString(R.string.activeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.activeFieldName))));
			values.put(context.getResources().getString(R.string.multiTypeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.multiTypeFieldName))));
			values.put(context.getResources().getString(R.string.typeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.typeFieldName))));
		}
		
		if (cursor != null){	
			cursor.close();
		}	
		
		return values;
	}
	
	/**
	 * Compares the id against integer resources in the order 07 to 15 and then 01 to 06, and
	 * returns the drawable of the first match. If two of those resource integers hold the same
	 * value, the earlier branch wins.
	 */
	public static int getIconResId(Context context, int isSubtypeId)
	{
		int iconResId;

		
		if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType07))
		{
			iconResId = R.drawable.alarm_type_07;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType08))
		{
			iconResId = R.drawable.alarm_type_08;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType09))
		{
			iconResId = R.drawable.alarm_type_09;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType10))
		{
			iconResId = R.drawable.alarm_type_10;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType11))
		{
			iconResId = R.drawable.alarm_type_11;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType12))
		{
			iconResId = R.drawable.alarm_type_12;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType13))
		{
			iconResId = R.drawable.alarm_type_13;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType14))
		{
			iconResId = R.drawable.alarm_type_14;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType15))
		{
			iconResId = R.drawable.alarm_type_15;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType01))
		{
			iconResId = R.drawable.alarm_type_01;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType02))
		{
			iconResId = R.drawable.alarm_type_02;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType03))
		{
			iconResId = R.drawable.alarm_type_03;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType04))
		{
			iconResId = R.drawable.alarm_type_04;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType05))
		{
			iconResId = R.drawable.alarm_type_05;
		}
		else if (isSubtypeId == context.getResources().getInteger(R.integer.alarmType06))
		{
			iconResId = R.drawable.alarm_type_06;
		}	
		else {// for any other value of case	
			// Any value that matches none of the fifteen resource integers falls back to the same
			// drawable as type 07, so the method never returns an unset id.
			iconResId = R.drawable.alarm_type_07;		
		}
		
		return iconResId;
	}

	/**
	 * Builds a map from row id (Long) to drawable id (Integer) by running each summary row's type
	 * value through getIconResId. loadSummaryRows never returns null, so an empty table gives an
	 * empty map.
	 */
	public static HashMap mapIconIds(Context context, BackupDatabaseHelper db)
	{
		ArrayList<PendingRecord> pendingRows = loadSummaryRows(context, db);
		
		HashMap iconIds = new HashMap();

		for (PendingRecord pendingRow: pendingRows)
		{
			// The HashMap drops the sorted order of loadSummaryRows, so callers must look entries
			// up by id. A duplicate id would overwrite the earlier entry.
			iconIds.put(pendingRow.getRowId(), new Integer(getIconResId(context, pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.typeFieldName)))));
		}
		 
		return iconIds;
	}
	
	/**
	 * Works like mapIconIds but stores the raw type value for each row id instead of its drawable.
	 */
	public static HashMap mapIntValues(Context context, BackupDatabaseHelper db)
	{
		ArrayList<PendingRecord> pendingRows = loadSummaryRows(context, db);
		
		HashMap intValues = new HashMap();

		for (PendingRecord pendingRow: pendingRows)
		{
			intValues.put(pendingRow.getRowId(), new Integer(pendingRow.getValues().getAsInteger(context.getResources().getString(R.string.typeFieldName))));
		}
		 
		return intValues;
	}
	
	public static HashMap mapLabels(Context context, BackupDatabaseHelper db)
	{
		ArrayList<PendingRecord> pendingRows = loadSummaryRows(context, db);
		
		HashMap labels = new HashMap();

		for (PendingRecord pendingRow: pendingRows)
		{
			// The label is min followed directly by desc with no separator. For example, min "07"
			// and desc "Gym" give "07Gym". A null string column appears as the text null through
			// concatenation.
			labels.put(pendingRow.getRowId(), pendingRow.getValues().getAsString(context.getResources().getString(R.string.minFieldName))+ pendingRow.getValues().getAsString(context.getResources().getString(R.string.descFieldName)));
		}
		 
		return labels;
	}
	
	/**
	 * Returns PendingRecords whose values hold only min, desc, type, multiType and displayOrder,
	 * with the id kept in the record itself. The list is empty, never null, when there are no
	 * rows; loadAllRows behaves differently here.
	 */
	public static ArrayList loadSummaryRows(Context context, BackupDatabaseHelper db)
	{
		// Create an empty ArrayList that we can start adding pendingRows to
		ArrayList pendingRows = new ArrayList();
		
		String tableName = context.getResources().getString(R.string.tableName);
		
		String[] projection = new String[] {
				context.getResources().getString(R.string.rowId),
				context.getResources().getString(R.string.minFieldName),
				context.getResources().getString(R.string.descFieldName),
				context.getResources().getString(R.string.typeFieldName),
				context.getResources().getString(R.string.multiTypeFieldName),
				context.getResources().getString(R.string.displayOrderFieldName)
		};
		
		// COLLATE NOCASE binds only to the last ordering term, so only desc is compared
		// case-insensitively. displayOrder, type and min use the column's default collation.
		String sortOrder = context.getResources().getString(R.string.displayOrderFieldName) + "," + context.getResources().getString(R.string.typeFieldName) + "," + context.getResources().getString(R.string.minFieldName) + "," + context.getResources().getString(R.string.descFieldName) + " COLLATE NOCASE"; // order by first display order field value, then type (ID) value, then subject (min) value, then name (desc) value

			
		Cursor cursor = db.getWritableDatabase().query(tableName, projection, null, null, null, null, sortOrder, null);
		
		if (cursor != null && cursor.moveToFirst())
		{		
			// Tracks the list size, so each add at this index appends in cursor order and keeps
			// the sort.
			int pendingRowCount = 0;
		
			boolean isAdded = false;
			
			while (!isAdded)
			{
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(context.getResources().getString(R.string.rowId))));
				
				ContentValues values = new ContentValues();
				
				values.put(context.getResources().getString(R.string.minFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.minFieldName))));
				values.put(context.getResources().getString(R.string.descFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.descFieldName))));
				values.put(context.getResources().getString(R.string.typeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.typeFieldName))));
				values.put(context.getResources().getString(R.string.multiTypeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.multiTypeFieldName))));
				values.put(context.getResources().getString(R.string.displayOrderFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.displayOrderFieldName))));
				
				PendingRecord pendingRow = new PendingRecord(rowId, values);
				
				pendingRows.add(pendingRowCount, pendingRow);
				
				// The flag is set only after the current row has been added, so the last row is
				// kept before the loop ends.
				if(!cursor.moveToNext())
				{
					isAdded = true;
				}
				
				pendingRowCount ++;
			}
		}
		
		if (cursor != null){	
			cursor.close();
		}	
		
		return pendingRows;
	}
	
	/**
	 * @param rowId
	 * @param context
	 * @return the row's values, or null if no row has the given id
	 */
	public static ContentValues getRowValues(long rowId, Context context, BackupDatabaseHelper db) 
	{
		// Stays null unless the lookup finds a row, which is how callers tell a missing id apart
		// from an empty row.
		ContentValues values = null;
		
		String tableName = context.getResources().getString(R.string.tableName);
		
		String[] projection = new String[] {
			"*"
		};
		
		String selection = context.getResources().getString(R.string.rowId) + " = ?";
		// The id is bound as a string argument. For example, 42 becomes "42".
		String[] selectionArgs = {"" + rowId};
			
		Cursor cursor = db.getWritableDatabase().query(tableName, projection, selection, selectionArgs, null, null, null, null);
		
		if (cursor != null && cursor.moveToFirst())
		{
			values = new ContentValues();
			
			// The returned values hold the ten data fields but not the id, so callers must keep
			// the id separately, as buildBackupList does with PendingRecord.
			values.put(context.getResources().getString(R.string.hrFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.hrFieldName))));	
			values.put(context.getResources().getString(R.string.minFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.minFieldName))));
			values.put(context.getResources().getString(R.string.descFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.descFieldName))));
			values.put(context.getResources().getString(R.string.secFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.secFieldName))));
			values.put(context.getResources().getString(R.string.imageFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.imageFieldName))));
			values.put(context.getResources().getString(R.string.soundFieldName), cursor.getString(cursor.getColumnIndex(context.getResources().getString(R.string.soundFieldName))));
			values.put(context.getResources().getString(R.string.activeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.activeFieldName))));
			values.put(context.getResources().getString(R.string.multiTypeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.multiTypeFieldName))));
			values.put(context.getResources().getString(R.string.typeFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.typeFieldName))));
			values.put(context.getResources().getString(R.string.displayOrderFieldName), cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.displayOrderFieldName))));
		}
		
		if (cursor != null){		
			cursor.close();
		}	
		
		return values;
	}
	
	/**
	 * Unlike loadSummaryRows, this returns null, not an empty list, when the cursor is null or the
	 * table has no rows, so callers must check for null.
	 */
	public static ArrayList loadAllRows(Activity activity, BackupDatabaseHelper db)
	{
		// Create an empty ArrayList that we can start adding pendingRows to
		ArrayList pendingRows = new ArrayList();
		
		// Reads every column of every row, sorted by the same four keys as loadSummaryRows, and
		// keeps all ten data fields in each PendingRecord.
		String tableName = activity.getResources().getString(R.string.tableName);
		
		String[] projection = new String[] {
			"*"
		};
		
		// how you want the results sorted in the resulting Cursor
		String sortOrder =
		    activity.getResources().getString(R.string.displayOrderFieldName) + "," + 
			activity.getResources().getString(R.string.typeFieldName) + "," + 
			activity.getResources().getString(R.string.minFieldName) + "," +
			activity.getResources().getString(R.string.descFieldName) + " COLLATE NOCASE";

			
		Cursor cursor = db.getWritableDatabase().query(tableName, projection, null, null, null, null, sortOrder, null);
		
		if (cursor != null && cursor.moveToFirst())
		{
			int pendingRowCount = 0;
		
			boolean isFinishedSelectRows = false;
			
			while (!isFinishedSelectRows)
			{
				Long rowId = new Long(cursor.getLong(cursor.getColumnIndex(activity.getResources().getString(R.string.rowId))));
				
				ContentValues values = new ContentValues();
				
				values.put(activity.getResources().getString(R.string.hrFieldName), cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.hrFieldName))));	
				values.put(activity.getResources().getString(R.string.minFieldName), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.minFieldName))));
				values.put(activity.getResources().getString(R.string.descFieldName), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.descFieldName))));
				values.put(activity.getResources().getString(R.string.secFieldName), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.secFieldName))));
				values.put(activity.getResources().getString(R.string.imageFieldName), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.imageFieldName))));
				values.put(activity.getResources().getString(R.string.soundFieldName), cursor.getString(cursor.getColumnIndex(activity.getResources().getString(R.string.soundFieldName))));
				values.put(activity.getResources().getString(R.string.activeFieldName), cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.activeFieldName))));
				values.put(activity.getResources().getString(R.string.multiTypeFieldName), cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.multiTypeFieldName))));
				values.put(activity.getResources().getString(R.string.typeFieldName), cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.typeFieldName))));
				values.put(activity.getResources().getString(R.string.displayOrderFieldName), cursor.getInt(cursor.getColumnIndex(activity.getResources().getString(R.string.displayOrderFieldName))));
				
				PendingRecord pendingRow = new PendingRecord(rowId, values);
				
				// The index starts at 0 and is incremented after each add, so rows are appended in
				// sorted order.
				pendingRows.add(pendingRowCount, pendingRow);
				pendingRowCount ++;
				if(!cursor.moveToNext()){
					isFinishedSelectRows = true;
				}
			}
		}	
			else
		{
			// Replaces the empty list so an empty table is reported as null. The cursor is still
			// closed below.
			pendingRows = null;
		}
		
		if (cursor != null){	
			cursor.close();
		}	
		 
		return pendingRows;
	}

	/**
	 * @param pendingRowVals
	 * @param activity
	 * @return
	 */
	public static long insertRow(ContentValues pendingRowVals, Activity activity, BackupDatabaseHelper db) 
	{
		String tableName = activity.getResources().getString(R.string.tableName);

		// Insert the new row, returning the primary key value of the new row
		long rowId = db.getWritableDatabase().insertOrThrow(tableName, null, pendingRowVals);
		
		return rowId;
	}
	
	/**
	 * Decodes the backup cells of one row and inserts them; the row is skipped if any cell fails to decode.
	 * @param activity
	 */
	public static void importRow(Activity activity, BackupDatabaseHelper db, long rowId, String[] rowElements, boolean doInsertActive) 
	{
		// A fresh ContentValues is filled cell by cell. Fields whose cell is absent are left out
		// of the insert and get the column default.
		ContentValues values = new ContentValues();
		values.clear();
		
		String openCellTagName = activity.getResources().getString(R.string.openCellTag);

		String openCellCharClose = activity.getResources().getString(R.string.openCellTagClose);
		
		try {
			// The id from the backup is inserted with the values, so the restored row keeps its
			// old id.
			values.put(activity.getResources().getString(R.string.rowId), rowId);

			// Cells are matched by their numbered open tag, so their order in the array does not
			// matter. Any element whose start matches none of the ten tags is ignored. A repeated
			// number overwrites the earlier value.
			for (String cell: rowElements)
			{
				if (cell.startsWith(openCellTagName + "0" + openCellCharClose))
				{
					// The Base64 text is taken from just after the first > character in the cell.
					// new Integer throws NumberFormatException on non-numeric text, such as the
					// text null, and the catch turns that into a skipped row.
					values.put(activity.getResources().getString(R.string.hrFieldName), new Integer(BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length()))));	
				}
				else if (cell.startsWith(openCellTagName + "1" + openCellCharClose))
				{
					values.put(activity.getResources().getString(R.string.minFieldName), BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length())));
				}
				else if (cell.startsWith(openCellTagName + "2" + openCellCharClose))
				{
					values.put(activity.getResources().getString(R.string.descFieldName), BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length())));
				}
				else if (cell.startsWith(openCellTagName + "3" + openCellCharClose))
				{
					values.put(activity.getResources().getString(R.string.secFieldName), BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length())));
				}
				else if (cell.startsWith(openCellTagName + "4" + openCellCharClose))
				{	
					values.put(activity.getResources().getString(R.string.imageFieldName), BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length())));
				}
				else if (cell.startsWith(openCellTagName + "5" + openCellCharClose))
				{
					values.put(activity.getResources().getString(R.string.soundFieldName), BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length())));
				}
				else if (cell.startsWith(openCellTagName + "6" + openCellCharClose))
				{
					// Cells 6 to 9 are parsed as integers in the same way as cell 0, while cells 1
					// to 5 are stored as decoded strings.
					values.put(activity.getResources().getString(R.string.activeFieldName), new Integer(BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length()))));		
				}
				else if (cell.startsWith(openCellTagName + "7" + openCellCharClose))
				{	
					values.put(activity.getResources().getString(R.string.multiTypeFieldName), new Integer(BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length()))));		
				}
				else if (cell.startsWith(openCellTagName + "8" + openCellCharClose))
				{	
					values.put(activity.getResources().getString(R.string.typeFieldName), new Integer(BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length()))));		
				}
				else if (cell.startsWith(openCellTagName + "9" + openCellCharClose))
				{	
					values.put(activity.getResources().getString(R.string.displayOrderFieldName), new Integer(BackupManager2.decodeBase64(cell.substring(cell.indexOf(">") + 1, cell.length()))));		
				}
			}

		} catch (Exception e) {
			
			// Setting values to null discards every field gathered so far, so a partly decoded row
			// is never inserted.
			values = null;	
		}
		
		if (values != null)
		{
			// insertRow sits outside the try, so an SQLException from insertOrThrow, such as a
			// constraint failure, reaches the caller instead of being swallowed.
			insertRow(values, activity, db);
		}
	}

	/**
	 * Deletes rows whose alarm id is -1.
	 * @param activity
	 */
	public static void deleteUnusedRows(Activity activity, BackupDatabaseHelper db) {
		
		String tableName = activity.getResources().getString(R.string.tableName);
		
		String deleteIndParam = activity.getResources().getString(R.string.alarmId);
		
		// The -1 is bound as a string. This removes every row that resetFlags set to -1 and that
		// no later update gave another id.
		String selection = activity.getResources().getString(R.string.alarmId) + " = ?";
		String[] selectionArgs = { "-1" };
			
		// The number of deleted rows is not returned. An empty match deletes nothing and raises no
		// error.
		db.getWritableDatabase().delete(tableName, selection, selectionArgs);
	}

	/**
	 * Clears the active flag on all rows, then sets it on the given row.
	 * @param context
	 */
	public static void setActiveRow(Context context, BackupDatabaseHelper db, long activeRowId) {
		
		String tableName = context.getResources().getString(R.string.tableName);
		
		// Uses the literal column name _id, whereas most other methods take the id column name
		// from R.string.rowId.
		String selection = "_id = ?";
		
		String[] selectionArgs = {"" + activeRowId};

		ContentValues valuesForUnselect = new ContentValues();
		valuesForUnselect.put(context.getResources().getString(R.string.activeFieldName), 0);

		// The first update clears active on every row, and the second sets active and multiType to
		// 1 on the chosen row. No transaction is opened here. If no row has the given id, every
		// row ends up inactive.
		db.getWritableDatabase().update(tableName, valuesForUnselect, null, null);
		
		// The same ContentValues object is reused for the second update, so it is emptied before
		// the new pair is put in.
		valuesForUnselect.clear();
		
		valuesForUnselect.put(context.getResources().getString(R.string.activeFieldName), 1);
		// multiType is also forced to 1 on the chosen row, in addition to active.
		valuesForUnselect.put(context.getResources().getString(R.string.multiTypeFieldName), 1);

		db.getWritableDatabase().update(tableName, valuesForUnselect, selection, selectionArgs);
	}
	
	/**
	 * @param activeRowId
	 * @param pendingRowValues
	 * @param activity
	 */
	public static boolean updateRow(long activeRowId, ContentValues pendingRowValues, Activity activity, BackupDatabaseHelper db) {
		
		boolean isSuccess = true;
		
		String tableName = activity.getResources().getString(R.string.tableName);
		
		String selection = "_id = ?";
		
		String[] selectionArgs = {"" + activeRowId};
		
		
		// Only the columns present in pendingRowValues change, and the others keep their stored
		// values. The number of updated rows that update returns is not used.
		db.getWritableDatabase().update(tableName, pendingRowValues, selection, selectionArgs);
		
		return isSuccess;
	}

}
