/*
 * Reads and writes rows of one SQLite table through the writable database of a
 * BackupDatabaseHelper. The table name comes from a string resource, and each row holds an _id
 * plus six integer fields. Rows can be fetched by _id or by the value of the first field, listed
 * whole, inserted, updated or deleted. buildRecordList and saveFromStrings are the two ends of a
 * text format. The first turns each row into a tagged string with Base64-encoded field values
 * numbered 0 to 5, and the second parses such lines back into a row and inserts it.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * Holds only static methods, and being abstract it cannot be instantiated directly.
 */
public abstract class RecordTable2 {

    /**
     * Key column name: the selection column in getValuesById, the only column fetched by
     * buildRecordList, and the key written by saveFromStrings. It is neither final nor private, so
     * code in the package can change it for all of these methods.
     */
    static String idColumn = "_id";

	/**
	 * Deletes every row, because a null where clause matches all rows. It then returns true only
	 * when the delete count was exactly one, so an empty table or one with several rows gives
	 * false.
	 */
	public static boolean deleteAll( Activity activity, BackupDatabaseHelper dataStore ) {
		String tableName = activity.getResources().getString( R.string.db_table_hours );
		SQLiteDatabase db = dataStore.getWritableDatabase();
		int count = db.delete( tableName, null, null );
		if (count==1) return true;
		return false;
	}

	/**
	 * Builds one tagged string per row, in the order the query returns the ids. It returns null
	 * instead of an empty list when the table is empty or the cursor is null. Each row's values
	 * are read again through getValuesById, so there is one extra query per row.
	 */
	public static ArrayList buildRecordList( Context context, BackupDatabaseHelper dataStore ) {
        ArrayList result = new ArrayList();

        String tableName = context.getResources().getString( R.string.db_table_hours );
        String delim = context.getResources().getString( R.string.entry_delimiter );
		String[] columns = { idColumn };

        SQLiteDatabase db = dataStore.getWritableDatabase();
        Cursor cursor = db.query( tableName, columns, null, null, null, null, null, null );

		String openTag = context.getResources().getString( R.string.field_no_tag_start );
        String closeOpenTag = context.getResources().getString( R.string.field_no_tag_close_start );
        String closeTag = context.getResources().getString( R.string.field_no_tag_end );
        String CarriageRet = context.getResources().getString( R.string.record_start_tag );
        String CarriageRet2 = context.getResources().getString( R.string.record_end_tag );
        // The no-data text, the delimiter and the second no-data text start the accumulator, so
        // they prefix only the first row's string, since the accumulator is reset to empty after
        // each row.
        String returnString =  context.getResources().getString(R.string.eat_no_data) + delim +
        					   context.getResources().getString(R.string.no_data);

		if( cursor != null && cursor.moveToFirst() ) {
			int i = 0;
			while( true ) {
				Long id = cursor.getLong( cursor.getColumnIndex( idColumn ) );
				// Each record opens with the record start tag, then its _id, then the field close
				// tag.
				returnString = returnString + CarriageRet + id + closeTag;
				ContentValues cv = getValuesById( id, context, dataStore );
				PendingRecord record = new PendingRecord( id, cv );
				int j = 0;
				// Each field is written as openTag, index, closeTag, the Base64 of the value's
				// decimal text, closeOpenTag, index, closeTag. For example, field 0 holding 7
				// gives openTag+"0"+closeTag+encodeBase64("7")+closeOpenTag+"0"+closeTag. The
				// indexes 0 to 5 must match the prefixes saveFromStrings tests for. If
				// getAsInteger returns null, string concatenation encodes the text "null".
				returnString = returnString + openTag + j + closeTag +
					BackupManager2.encodeBase64( "" +
					record.getValues().getAsInteger(context.getResources().getString(R.string.field_cooccpancy) ) ) +
					closeOpenTag + j + closeTag;
				j++;
				returnString = returnString + openTag + j + closeTag +
					BackupManager2.encodeBase64( "" +
					record.getValues().getAsInteger(context.getResources().getString(R.string.field_deterrence) ) ) +
					closeOpenTag + j + closeTag;
				j++;
				returnString = returnString + openTag + j + closeTag +
					BackupManager2.encodeBase64( "" +
					record.getValues().getAsInteger(context.getResources().getString(R.string.field_sea_territoriality) ) ) +
					closeOpenTag + j + closeTag;
				j++;
				returnString = returnString + openTag + j + closeTag +
					BackupManager2.encodeBase64( "" +
					record.getValues().getAsInteger(context.getResources().getString(R.string.field_dispersal) ) ) +
					closeOpenTag + j + closeTag;
				j++;
				returnString = returnString + openTag + j + closeTag +
					BackupManager2.encodeBase64( "" +
					record.getValues().getAsInteger(context.getResources().getString(R.string.field_phys_size) ) ) +
					closeOpenTag + j + closeTag;
				j++;
				returnString = returnString + openTag + j + closeTag +
					BackupManager2.encodeBase64( "" +
					record.getValues().getAsInteger(context.getResources().getString(R.string.field_resource_richness) ) ) +
					closeOpenTag + j + closeTag;
				returnString = returnString + CarriageRet2;
				// i always equals the list size here, so add(i++, ...) appends at the end.
				result.add( i++, returnString );
				returnString = "";
				if( !cursor.moveToNext() ) {
					break;
				}
			}
		}
		else {
			// An empty or null cursor yields null, not an empty list, so callers must check for
			// null.
			result = null;
		}
		if( cursor != null ) {
			cursor.close();
		}
		return result;
	}

	/**
	 * Finds the row whose _id equals id, passed as a bound argument, and copies its six integer
	 * columns into a new ContentValues keyed by the same column names. It returns null when no row
	 * matches.
	 */
	public static ContentValues getValuesById( long id, Context context, BackupDatabaseHelper dataStore ) {
		ContentValues result = new ContentValues();

		String tableName = context.getResources().getString( R.string.db_table_hours );
		String[] columns = { "*" };
		String qie = idColumn + " = ?";
		String[] qia = new String[1];
		qia[0] = id + "";

		SQLiteDatabase db = dataStore.getWritableDatabase();
		Cursor cursor = db.query(tableName,columns,qie,qia,null,null,null,null);
		
		if (cursor != null && cursor.moveToFirst()) {
        	result.put(context.getResources().getString(R.string.field_cooccpancy), 
        			cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_cooccpancy))));
        	result.put(context.getResources().getString(R.string.field_deterrence), 
        			cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_deterrence))));
        	result.put(context.getResources().getString(R.string.field_sea_territoriality), 
        			cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_sea_territoriality))));
        	result.put(context.getResources().getString(R.string.field_dispersal), 
        			cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_dispersal))));
        	result.put(context.getResources().getString(R.string.field_phys_size), 
        			cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_phys_size))));
        	result.put(context.getResources().getString(R.string.field_resource_richness), 
        			cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_resource_richness))));
			}
		else {
				result = null;
		}
		if( cursor != null ) {
			cursor.close();
		}
		return result;
	}

    /**
     * Works like getValuesById, but the selection is the first field (field_cooccpancy) equal to
     * index, not the _id. If several rows share that value, only the first one the query returns
     * is used. Null comes back when none match.
     */
    public static ContentValues getValuesByIndex( int index, Context context, BackupDatabaseHelper dataStore ) {
        ContentValues result = new ContentValues();

        String tableName = context.getResources().getString(R.string.db_table_hours);
        String[] columns = { "*" };
		String qie = context.getResources().getString(R.string.field_cooccpancy) + " = ?";
		String[] qia = new String[1];
		qia[0] = index + "";

        SQLiteDatabase db = dataStore.getWritableDatabase();
        Cursor cursor = db.query( tableName, columns, qie, qia, null, null, null, null );

	if( cursor != null && cursor.moveToFirst() ) {
	        result.put(context.getResources().getString(R.string.field_cooccpancy), 
        		cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_cooccpancy))));
        	result.put(context.getResources().getString(R.string.field_deterrence), 
        		cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_deterrence))));
        	result.put(context.getResources().getString(R.string.field_sea_territoriality), 
        		cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_sea_territoriality))));
        	result.put(context.getResources().getString(R.string.field_dispersal), 
        		cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_dispersal))));
        	result.put(context.getResources().getString(R.string.field_phys_size), 
        		cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_phys_size))));
        	result.put(context.getResources().getString(R.string.field_resource_richness), 
        		cursor.getInt(cursor.getColumnIndex(
        			  context.getResources().getString(R.string.field_resource_richness))));
		}
        else {
            result = null;
        }
        if( cursor != null ) {
            cursor.close();
        }
        return result;
    }

	/**
	 * Returns every row's six fields, sorted by the first field in SQLite's default ascending
	 * order. The list is empty, not null, when the table has no rows. Values come straight from
	 * this one cursor, and the ContentValues hold no _id.
	 */
	public static ArrayList getAllValues(Context context, BackupDatabaseHelper dataStore) {
		ArrayList result = new ArrayList();

		String tableName = context.getResources().getString(R.string.db_table_hours);
		String[] columns = {"*"};
		String qie = null;
		String[] qia = null;
		String orderBy = context.getResources().getString(R.string.field_cooccpancy);
		
		SQLiteDatabase db = dataStore.getWritableDatabase();
		Cursor cursor = db.query(tableName,columns,qie,qia,null,null,orderBy,null);
		
		int i = 0;
		if (cursor != null && cursor.moveToFirst()) {
			while (true) {
				Long id = cursor.getLong(cursor.getColumnIndex(idColumn));
				ContentValues cv = new ContentValues();
                cv.put(context.getResources().getString(R.string.field_cooccpancy), 
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_cooccpancy))));
                cv.put(context.getResources().getString(R.string.field_deterrence), 
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_deterrence))));
                cv.put(context.getResources().getString(R.string.field_sea_territoriality), 
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_sea_territoriality))));
                cv.put(context.getResources().getString(R.string.field_dispersal), 
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_dispersal))));
                cv.put(context.getResources().getString(R.string.field_phys_size), 
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_phys_size))));
                cv.put(context.getResources().getString(R.string.field_resource_richness), 
                        cursor.getInt(cursor.getColumnIndex(context.getResources().getString(R.string.field_resource_richness))));
				// add(i++, ...) appends, since i tracks the list size.
				result.add( i++, cv );
				if (!cursor.moveToNext()) break;
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return result;
	}

	/**
	 * insertOrThrow returns the new row id and throws an SQLException on failure, such as a
	 * constraint violation, so callers never receive the -1 start value.
	 */
	public static long insertValues( ContentValues values, Context context, BackupDatabaseHelper dataStore ) {
		long result = -1;

		String tableName = context.getResources().getString( R.string.db_table_hours );
		SQLiteDatabase db = dataStore.getWritableDatabase();
		result = db.insertOrThrow( tableName, null, values );

		return result;
	}

	/**
	 * Rebuilds one row with _id set to id from a record's lines and inserts it. Each line is
	 * matched by its prefix openTag+digit+closeTag to one of the six fields, and lines with no
	 * known prefix are skipped. The value is everything after the first '>' in the line,
	 * Base64-decoded and parsed as an Integer.
	 */
	public static void saveFromStrings( Activity activity, BackupDatabaseHelper dataStore, long id, String[] rec_in, boolean idAssigned ) {
		ContentValues cv = new ContentValues();
		cv.clear();
        int j = 0;
		String openTag = activity.getResources().getString( R.string.field_no_tag_start );
        String closeTag = activity.getResources().getString( R.string.field_no_tag_end );
		String line;
		try {
			cv.put( idColumn, id );
			// j advances in every branch, including the fallback, and that is what ends the loop.
			while( rec_in.length > j ) {
                line = rec_in[j] ;
				// For example, a field-0 line whose tail decodes to "12" sets the first field to
				// 12. A later line with the same prefix overwrites the earlier value.
				if( line.startsWith(openTag + "0" + closeTag) ) {
                    j++;
					cv.put(activity.getResources().getString(R.string.field_cooccpancy), 
                        new Integer( BackupManager2.decodeBase64( 
                            line.substring( line.indexOf(">") + 1, line.length() ) ) ) );
				}
				else if( line.startsWith(openTag + "1" + closeTag) ) {
                    j++;
					cv.put(activity.getResources().getString(R.string.field_deterrence), 
                        new Integer( BackupManager2.decodeBase64( 
                            line.substring( line.indexOf(">") + 1, line.length() ) ) ) );
				}
				else if( line.startsWith(openTag + "2" + closeTag) ) {
                    j++;
					cv.put(activity.getResources().getString(R.string.field_sea_territoriality), 
                        new Integer( BackupManager2.decodeBase64( 
                            line.substring( line.indexOf(">") + 1, line.length() ) ) ) );
				}
				else if( line.startsWith(openTag + "3" + closeTag) ) {
                    j++;
					cv.put(activity.getResources().getString(R.string.field_dispersal), 
                        new Integer( BackupManager2.decodeBase64( 
                            line.substring( line.indexOf(">") + 1, line.length() ) ) ) );
				}
				else if( line.startsWith(openTag + "4" + closeTag) ) {
                    j++;
					cv.put(activity.getResources().getString(R.string.field_phys_size), 
                        new Integer( BackupManager2.decodeBase64( 
                            line.substring( line.indexOf(">") + 1, line.length() ) ) ) );
				}
				else if( line.startsWith(openTag + "5" + closeTag) ) {
                    j++;
					cv.put(activity.getResources().getString(R.string.field_resource_richness), 
                        new Integer( BackupManager2.decodeBase64( 
                            line.substring( line.indexOf(">") + 1, line.length() ) ) ) );
				}
                else {
                    j++;
                }
			}
		}
		catch( Exception e ) {
			// Any failure while decoding, parsing the number or reading a null line drops the
			// whole record, so nothing is inserted.
			cv = null; // error
		}
		if( cv != null ) {
			// The insert runs outside the try, so an insert failure, such as a duplicate _id,
			// reaches the caller as an SQLException.
			insertValues( cv, activity, dataStore );
		}
	}

    /**
     * Applies the columns in values to every row whose first field equals index, which may be
     * zero, one or several rows.
     */
    public static boolean updateValuesByIndex( int index, ContentValues values, Context context, BackupDatabaseHelper dataStore ) {
        String tableName = context.getResources().getString(R.string.db_table_hours);
        String qie = context.getResources().getString(R.string.field_cooccpancy) + " = ?";
        String[] qia = new String[1];
        qia[0] = index + "";

        SQLiteDatabase db = dataStore.getWritableDatabase();
        int rows = db.update(tableName,values,qie,qia);
        boolean result = true;

        return result;
    }
}
