/*
 * Reads and writes rows of one table in the database opened through BackupDatabaseHelper, with the
 * table and column names taken from string resources. The static methods insert, update, delete
 * and load rows, and list them sorted by description. exportRecords turns each row into a tagged
 * text record whose six fields are numbered 0 to 5 and Base64-encoded. importRecord parses those
 * numbered lines back into a row, so both methods must keep the same number-to-column mapping: 0
 * description, 1 model, 2 mileage, 3 capacity, 4 type, 5 cost.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

/**
 * Record manager
 */
public abstract class RecordStore {

	/**
	 * Builds one row from the lines of an imported record and inserts it under the given
	 * recordCounter as its key. Each line is matched by its field number, so line order does not
	 * matter and unmatched lines are ignored. If a later line repeats a field number, its value
	 * replaces the earlier one.
	 */
	public static void importRecord(Activity activity, BackupDatabaseHelper dataStore, long recordCounter, String[] lines, boolean isTest) {

		ContentValues contentValues = new ContentValues();

		String fieldOpeningTag = activity.getResources().getString(R.string.fieldOpeningTag);
		String separatorTag = activity.getResources().getString(R.string.separatorTag);

		try {
			contentValues.clear();
			// The key is put before any field, so the inserted row always takes recordCounter as
			// its id rather than one chosen by the database.
			contentValues.put(activity.getResources().getString(R.string.keyIDColumn), recordCounter);

			for (String s : lines) {

				if (s.startsWith(fieldOpeningTag + 
								  "0" + 
								  separatorTag)) {
					// Keeps the text after the first '>' in the line. If the line has no '>',
					// indexOf returns -1 and the whole line, tag included, is passed to
					// decodeBase64.
					s = s.substring(s.indexOf(">") + 
							1, 
							s.length());
					contentValues.put(activity.getResources().getString(R.string.descriptionColumn), 
							BackupManager2.decodeBase64(s));
				} else if (s.startsWith(fieldOpeningTag + 
								  "1" + 
								  separatorTag)) {
					s = s.substring(s.indexOf(">") + 
							1, 
							s.length());
					contentValues.put(activity.getResources().getString(R.string.modelColumn), 
							BackupManager2.decodeBase64(s));
				} else if (s.startsWith(fieldOpeningTag +
								"2" +
								separatorTag)) {
					s = s.substring(s.indexOf(">") + 
							1, 
							s.length());
					// new Integer throws NumberFormatException when the decoded text is not a
					// whole number. The catch below then drops the whole record, not just this
					// field.
					contentValues.put(activity.getResources().getString(R.string.mileageColumn), 
								new Integer(BackupManager2.decodeBase64(s)));
				} else if (s.startsWith(fieldOpeningTag +
								"3" +
								separatorTag)) {
					s = s.substring(s.indexOf(">") + 
							1, 
							s.length());
					contentValues.put(activity.getResources().getString(R.string.capacityColumn), 
								new Integer(BackupManager2.decodeBase64(s)));
				} else if (s.startsWith(fieldOpeningTag +
								"4" +
								separatorTag)) {
					s = s.substring(s.indexOf(">") + 
							1, 
							s.length());
					contentValues.put(activity.getResources().getString(R.string.typeColumn), 
								new Integer(BackupManager2.decodeBase64(s)));
				} else if (s.startsWith(fieldOpeningTag +
								"5" +
								separatorTag)) {
					s = s.substring(s.indexOf(">") + 
							1, 
							s.length());
					contentValues.put(activity.getResources().getString(R.string.costColumn), 
								new Double(BackupManager2.decodeBase64(s)));
				}
			}
		} catch (Exception e) {
			// Any failure while parsing, even in the last field, discards every value collected so
			// far, so a record is inserted whole or not at all.
			contentValues = null;
		}

		if (contentValues != null) {
			// Runs outside the try block, so an SQLException from insertOrThrow, for example on a
			// duplicate id, reaches the caller instead of being swallowed.
			insertRecord(contentValues, activity, dataStore);
		}
	}

	/**
	 * Deletes the row whose _id equals rowId. The where clause names _id directly rather than the
	 * keyIDColumn resource. It returns true whether or not a row matched.
	 */
	public static boolean deleteById(long rowId, Activity activity, BackupDatabaseHelper dataStore) {
		String table;

		table = activity.getResources().getString(R.string.table);

		String[] whereArgs = new String[1];
		whereArgs[0] = rowId + "";	
		dataStore.getWritableDatabase().delete(table, "_id = ?", whereArgs);
		return true;
	}

	/**
	 * Writes values over the row with the given _id. Columns missing from values are left
	 * unchanged. It returns true even when no row matched.
	 */
	public static boolean updateById(long rowId, ContentValues values, Activity activity, BackupDatabaseHelper dataStore) {
		String table;

		table = activity.getResources().getString(R.string.table);

		String[] whereArgs = new String[1];
		whereArgs[0] = rowId + "";
		dataStore.getWritableDatabase().update(table, values, "_id = ?", whereArgs);
		return true;
	}  

	public static long insertRecord(ContentValues contentValues, Activity activity,
			BackupDatabaseHelper dataStore) {
		long id;
		String table;

		table = activity.getResources().getString(R.string.table);
		// insertOrThrow returns the new row id and throws on failure, where a plain insert would
		// return -1.
		id = dataStore.getWritableDatabase().insertOrThrow(table, null, contentValues);
		return id;
	}

	public static boolean deleteAll(Activity activity, BackupDatabaseHelper dataStore) {
		String table = activity.getResources().getString(R.string.table);
		if (dataStore.getWritableDatabase().delete(table, null, null) == 1) {
			return true;
		} 
		return false;
	}  

	/**
	 * Returns every row as a PendingRecord, ordered by description ignoring letter case. With
	 * COLLATE NOCASE, "apple" sorts before "Banana" instead of after it. The key goes into
	 * PendingRecord's rowId, not into its values.
	 */
	public static ArrayList loadAllSorted(Activity activity, BackupDatabaseHelper dataStore) {
		Cursor cur = null;
		ArrayList orderedRecords = new ArrayList();

		String table = activity.getResources().getString(R.string.table);
		String[] columns = new String[] { activity.getResources().getString(R.string.keyIDColumn), 
				activity.getResources().getString(R.string.descriptionColumn),
				activity.getResources().getString(R.string.mileageColumn),
				activity.getResources().getString(R.string.capacityColumn),
				activity.getResources().getString(R.string.costColumn),
				activity.getResources().getString(R.string.typeColumn)
		};

		String orderBy = activity.getResources().getString(R.string.descriptionColumn) + " COLLATE NOCASE";

		cur = dataStore.getWritableDatabase().query(table, columns, null, null, null, 
				null, orderBy, null);

		int counter = 0;
		
		// moveToFirst is false on an empty table, so an empty list is returned rather than null,
		// unlike exportRecords.
		if (cur != null && cur.moveToFirst()) { 
			do {
				ContentValues values = new ContentValues();
				long rowId = new Long(cur.getLong(
						cur.getColumnIndex(
						activity.getResources().getString(
								R.string.keyIDColumn))));

				values.put(activity.getResources().getString(R.string.descriptionColumn), 
						cur.getString(cur.getColumnIndex(
								activity.getResources().getString(
										R.string.descriptionColumn))));


				values.put(activity.getResources().getString(R.string.mileageColumn), 
						new Integer(cur.getInt(
								cur.getColumnIndex(
										activity.getResources().getString(
												R.string.mileageColumn)))));
				
				values.put(activity.getResources().getString(R.string.capacityColumn), 
						new Integer(cur.getInt(
								cur.getColumnIndex(
										activity.getResources().getString(
												R.string.capacityColumn)))));
				
				values.put(activity.getResources().getString(R.string.costColumn), 
						new Double(cur.getDouble(
								cur.getColumnIndex(
										activity.getResources().getString(
												R.string.costColumn)))));
				
				values.put(activity.getResources().getString(R.string.typeColumn), 
						new Integer(cur.getInt(
								cur.getColumnIndex(
										activity.getResources().getString(
												R.string.typeColumn)))));

				PendingRecord pendingRecord = new PendingRecord(rowId, values); 
				// counter always equals the list size here, so each record is appended in cursor
				// order.
				orderedRecords.add(counter++, pendingRecord);

			} while (cur.moveToNext());
		}

		if (cur != null) {
			cur.close();
		}
		return orderedRecords;
	}

	/**
	 * Returns one string per row, or null when the table is empty or the query gives no cursor.
	 * Only the ids are queried here; each row's fields are then read by a separate loadValues
	 * call.
	 */
	public static ArrayList exportRecords(Context context, BackupDatabaseHelper dataStore) {
		int counter = 0;
		ArrayList records;

		records = new ArrayList();   
		String table = context.getResources().getString(R.string.table);
		String utf8 = context.getResources().getString(R.string.utf8Xml);
		String[] columns1 = new String[] { context.getResources().getString(R.string.keyIDColumn) };

		Cursor cur = dataStore.getWritableDatabase().query(table, columns1, null, null, null, 
				null, null, null);

		String fieldOpeningTag = context.getResources().getString(R.string.fieldOpeningTag);
		String fieldClosingTag = context.getResources().getString(R.string.fieldClosingTag);
		String separatorTag = context.getResources().getString(R.string.separatorTag);
		String recordOpeningTag = context.getResources().getString(R.string.recordOpeningTag);
		String recordClosingTag = context.getResources().getString(R.string.recordClosingTag);
		String header = context.getResources().getString(R.string.headTag) +
		utf8+
		context.getResources().getString(R.string.headTag2);

		if (cur != null && cur.moveToFirst()) { 
			do { 
				String record = "";
				long rowId = new Long(cur.getLong(
						cur.getColumnIndex(
								context.getResources().getString(R.string.keyIDColumn))));

				record += header;
				// The row id is written into the record opening tag. importRecord does not read it
				// back; its caller supplies the id as recordCounter.
				record += recordOpeningTag + rowId + separatorTag;

				ContentValues values = loadValues(rowId, context, dataStore);
				PendingRecord p = new PendingRecord(rowId, values);

				// "" + value turns a missing value into the text "null" before encoding. A row
				// with no description, for example, exports field 0 as the encoding of "null".
				record += fieldOpeningTag + "0" + 
				separatorTag +			
				BackupManager2.encodeBase64("" + 
						p.getValues().getAsString(
								context.getResources().getString(R.string.descriptionColumn))) +
								fieldClosingTag + "0" + 
								separatorTag;

				record += fieldOpeningTag + "1" + 
				separatorTag +			
				BackupManager2.encodeBase64("" + 
						p.getValues().getAsString(
								context.getResources().getString(R.string.modelColumn))) +
								fieldClosingTag + "1" +
								separatorTag;

				record += fieldOpeningTag + "2" + 
				separatorTag +			
				BackupManager2.encodeBase64("" + 
						p.getValues().getAsInteger(
								context.getResources().getString(R.string.mileageColumn))) +
								fieldClosingTag + "2" + 
								separatorTag;

				record += fieldOpeningTag + "3" + 
				separatorTag +			
				BackupManager2.encodeBase64("" + 
						p.getValues().getAsInteger(
								context.getResources().getString(R.string.capacityColumn))) +
								fieldClosingTag + "3" + 
								separatorTag;

				record += fieldOpeningTag + "4" + 
				separatorTag +			
				BackupManager2.encodeBase64("" + 
						p.getValues().getAsInteger(
								context.getResources().getString(R.string.typeColumn))) +
								fieldClosingTag + "4" + 
								separatorTag;

				record += fieldOpeningTag + "5" + 
				separatorTag +			
				BackupManager2.encodeBase64("" + 
						p.getValues().getAsDouble(
								context.getResources().getString(R.string.costColumn))) +
								fieldClosingTag + "5" +
								separatorTag;

				record += recordClosingTag;
				records.add(counter++, record);

				// only the first record carries the XML header
				header = "";

			} while (cur.moveToNext());
		} else {
			records = null;
		}

		if (cur != null) {
			cur.close();
		}
		return records;
	}


	/**
	 * Reads the six data columns of the row with the given id into a new ContentValues, leaving
	 * out the key. If no row matches, the returned ContentValues is empty, and each getAsString or
	 * getAsInteger on it in exportRecords yields null.
	 */
	public static ContentValues loadValues(long rowId, Context context, BackupDatabaseHelper dataStore) {
		Cursor cur = null;
		ContentValues v = new ContentValues();

		String table = context.getResources().getString(R.string.table);
		// Selects all columns, so a lookup by column name works for every column copied below.
		String[] columns = new String[] { "*" };

		String[] whereArgs = new String[1];
		whereArgs[0] = rowId + "";
		String whereClause = context.getResources().getString(R.string.keyIDColumn) + " = ?";

		cur = dataStore.getWritableDatabase().query(table, columns, whereClause, whereArgs, null, null, null, null);

		if (cur != null && cur.moveToFirst()) {

			v.put(context.getResources().getString(R.string.descriptionColumn), 
					cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.descriptionColumn))));


			v.put(context.getResources().getString(R.string.modelColumn), 
					cur.getString(cur.getColumnIndex(context.getResources().getString(R.string.modelColumn))));

			v.put(context.getResources().getString(R.string.mileageColumn), 
					cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.mileageColumn))));

			v.put(context.getResources().getString(R.string.capacityColumn), 
					cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.capacityColumn))));

			v.put(context.getResources().getString(R.string.typeColumn), 
					cur.getInt(cur.getColumnIndex(context.getResources().getString(R.string.typeColumn))));

			v.put(context.getResources().getString(R.string.costColumn), 
					cur.getDouble(cur.getColumnIndex(context.getResources().getString(R.string.costColumn))));

		}
		if (cur != null) {
			cur.close();
		}
		return v;
	}
}
