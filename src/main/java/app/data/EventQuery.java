/*
 * Reads, writes, serializes and restores rows of the entries table held by a BackupDatabaseHelper,
 * taking every table and column name from string resources. The single-row loaders loadRow and
 * loadPartialRow feed the flag, formatting and serialization methods, while the list methods walk
 * a cursor and wrap each row in a PendingRecord keyed by its row id. serializeEntries turns each
 * row into a tagged, base64-encoded record string. importRow parses such members back, corrects
 * the stored contact id through ContactsHelper and inserts the row under its old id.
 * resetEntryFlags and purgeUnused share the export flag column: the first sets -1 on all rows, the
 * second deletes rows still at -1.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Objects;

/**
 * All members shown are static and take the Context or Activity for resource lookups plus the
 * database helper on each call, so no state is kept between calls.
 */
public abstract class EventQuery {

    /**
     * Builds a bit mask from the row with the given id: bit 1 is set when the last-name column is
     * non-empty and bit 2 when the latitude column is non-empty. A negative id or an id with no
     * row gives 0. For example, a row with a last name and an empty latitude yields 1, and one
     * with both filled yields 3.
     */
    public static int fieldMask(long lookupId, Context ctx, BackupDatabaseHelper cardDir)
    {
        int mask = 0;

        if (lookupId >= 0)
        {
            ContentValues data = loadRow(lookupId, ctx, cardDir);

            // loadRow returns null for an unknown id, and the size check also treats a row that
            // produced no values as absent.
            if (data != null && data.size() != 0)
            {
                String lastName = data.getAsString((ctx.getResources().getString(R.string.ComboAKALName)));
                if (!lastName.isEmpty())
                {
                    mask |= 1;
                }
                String latitude = data.getAsString((ctx.getResources().getString(R.string.ComboLatitude)));
                if (!latitude.isEmpty())
                {
                    mask |= 2;
                }
            }
        }

        return mask;
    }

    /**
     * Sets the export flag to -1 on every entry row, because the update has no where clause.
     * purgeUnused later deletes rows whose flag is still -1, so after this call any row whose flag
     * is not changed before purgeUnused runs is removed.
     */
    public static void resetEntryFlags(Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TableEntries);
        ContentValues data = new ContentValues();
        data.put((act.getResources().getString(R.string.ComboExportFlag)), -1);

        cardDir.getWritableDatabase().update(ttable, data, null, null);
    }

    /**
     * Deletes every entry row and returns true only when exactly one row was removed. An empty
     * table and a table of several rows both give false, although in both cases all rows are gone.
     */
    public static boolean clearIfSingle(Activity act, BackupDatabaseHelper cardDir)
    {
        boolean rtn = false;

        String ttable = act.getResources().getString(R.string.TableEntries);

        long totalNum = cardDir.getWritableDatabase().delete(ttable, null, null);
        if (totalNum == 1)
        {
            rtn = true;
        }

        return rtn;
    }

    /**
     * Serializes every entry into one string per row, or returns null rather than an empty list
     * when the cursor is null or has no rows. The first query fetches only row ids; each row is
     * then re-read in full through loadRow, so n rows cost n+1 queries.
     */
    public static ArrayList<String> serializeEntries(Context act, BackupDatabaseHelper cardDir)
    {
        ArrayList<String> list = new ArrayList<String>();

        String ttable = act.getResources().getString(R.string.TableEntries);
        String sTag = act.getResources().getString(R.string.tagEntryDataKey);

        String[] cols = {act.getResources().getString(R.string.ComboRowId)};

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, null, null, null, null, null, null);

        // tags for XML markup
        String sKeyOpen = act.getResources().getString(R.string.xmlItemOpen);
        String sKeyClose = act.getResources().getString(R.string.xmlItemClose);

        String sListDelim = act.getResources().getString(R.string.xmlDelimiter);
        String sKey = act.getResources().getString(R.string.xmlKeyOpen);
        String sRecEnd = act.getResources().getString(R.string.xmlRecordClose);

        // build Xml tag
        String sTag2 = act.getResources().getString(R.string.xmlTagOpenStart) + sTag + act.getResources().getString(R.string.xmlTagStartClose);

        // do we have any rows?
        if (rs != null && rs.moveToFirst())
        {
            int count = 0;

            do
            {
                // Each record is laid out as key tag + row id + delimiter, then items 0 to 7, each
                // as item-open + index + delimiter + base64 value + item-close + index, followed
                // by a delimiter, and finally the record-end tag.
                Long recId = new Long(rs.getLong(rs.getColumnIndex(act.getResources().getString(R.string.ComboRowId))));
                sTag2 = sTag2 + sKey + recId.toString() + sListDelim;

                // The index order written below (date, type, org, first name, last name, latitude,
                // longitude, event) is the same order importRow uses to map items back to columns,
                // so the two must change together.
                PendingRecord rec = new PendingRecord(recId, loadRow(recId, act, cardDir));

                // Numbers go through string concatenation before encoding, so a NULL number
                // column is written as the text "null". On import, fields 0 and 1 are parsed back
                // as numbers and would fail on that text. NULL text columns are written as "".
                sTag2 = sTag2 + (sKeyOpen + "0" + sListDelim + BackupManager2.encodeBase64("" + rec.getValues().getAsLong(act.getResources().getString(R.string.ComboDate))) + sKeyClose + "0") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "1" + sListDelim + BackupManager2.encodeBase64("" + rec.getValues().getAsInteger(act.getResources().getString(R.string.ComboType))) + sKeyClose + "1") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "2" + sListDelim + BackupManager2.encodeBase64(Objects.toString(rec.getValues().getAsString(act.getResources().getString(R.string.ComboAKAOrg)), "")) + sKeyClose + "2") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "3" + sListDelim + BackupManager2.encodeBase64(Objects.toString(rec.getValues().getAsString(act.getResources().getString(R.string.ComboAKAFName)), "")) + sKeyClose + "3") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "4" + sListDelim + BackupManager2.encodeBase64(Objects.toString(rec.getValues().getAsString(act.getResources().getString(R.string.ComboAKALName)), "")) + sKeyClose + "4") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "5" + sListDelim + BackupManager2.encodeBase64(Objects.toString(rec.getValues().getAsString(act.getResources().getString(R.string.ComboLatitude)), "")) + sKeyClose + "5") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "6" + sListDelim + BackupManager2.encodeBase64(Objects.toString(rec.getValues().getAsString(act.getResources().getString(R.string.ComboLongitude)), "")) + sKeyClose + "6") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "7" + sListDelim + BackupManager2.encodeBase64(Objects.toString(rec.getValues().getAsString(act.getResources().getString(R.string.ComboEvent)), "")) + sKeyClose + "7") + sListDelim;

                sTag2 = sTag2 + sRecEnd;

                // count always equals the current list size, so add(count, ...) appends at the
                // end.
                list.add(count, sTag2);

                // do we need to continue ?
                if (!rs.moveToNext())
                {
                    break; // exit do while
                }

                // Resetting here means only list element 0 begins with the table header tag; every
                // later element starts directly with its key tag.
                sTag2 = "";
                count++;
            } while (true);
        }
        else
        {
            // no records
            list = null;
        }

        if (rs != null)
        {
            rs.close();
        }

        return list;
    }

    /**
     * Returns the type column of every row whose type is greater than 0, in the order the cursor
     * yields them. For rows with types 0, 4 and 7 the result is {4, 7}, and with no match the
     * array has length 0.
     */
    public static int[] getPositiveValues(Activity act, BackupDatabaseHelper cardDir)
    {
        ArrayList<PendingRecord> list = new ArrayList<PendingRecord>();

        String ttable = act.getResources().getString(R.string.TableEntries);

        String[] cols = {act.getResources().getString(R.string.ComboRowId), act.getResources().getString(R.string.ComboType)};

        String scond = act.getResources().getString(R.string.ComboType);
        scond = scond + " > ?";

        String[] args = {"0"};

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, scond, args, null, null, null, null);

        // do we have any rows?
        int[] values = {};

        if (rs != null && rs.moveToFirst())
        {
            int count = 0;
            // The array is sized only after moveToFirst succeeded, so it has at least one slot and
            // each matched row fills exactly one.
            values = new int[rs.getCount()];

            do
            {
                Long recId = new Long(rs.getLong(rs.getColumnIndex(act.getResources().getString(R.string.ComboRowId))));
                values[count] = rs.getInt(rs.getColumnIndex(act.getResources().getString(R.string.ComboType)));

                // do we need to continue ?
                if (!rs.moveToNext())
                {
                    break; // exit do while
                }

                count++;
            } while (true);
        }

        if (rs != null)
        {
            rs.close();
        }

        return values;
    }

    /**
     * Formats one entry from loadPartialRow according to depth. Depth 0 gives the org column only,
     * 1 the first-name column only, 2 org and first name joined by a space, and any other depth
     * the two run together. For org "Club" and first name "Ana", depth 2 gives "Club Ana" and
     * depth 3 "ClubAna". With depth 2 and an empty org, no leading space is added. An unknown id
     * gives "".
     */
    public static String formatEntry(Context ctx, BackupDatabaseHelper cardDir, long id, int depth)
    {
        String rtn = "";

        ContentValues rec = loadPartialRow(id, ctx, cardDir);

        if (rec != null)
        {
            if (depth != 1)
            {
                rtn = rec.getAsString(ctx.getResources().getString(R.string.ComboAKAOrg));

                if (depth == 0)
                {
                    return rtn;
                }
            }

            if (depth == 2 && !rtn.isEmpty())
            {
                rtn = rtn + " ";
            }

            rtn = rtn + rec.getAsString((ctx.getResources().getString(R.string.ComboAKAFName)));
        }

        return rtn;
    }

    /**
     * Builds a newline-separated list of depth-2 labels for the ids that RecordLoader.parseIds
     * extracts from idList. An id whose label is empty adds no line, so for two ids labelled "Club
     * Ana" and "" the result is just "Club Ana". A null or empty idList returns "" without any
     * query.
     */
    public static String formatEntries(Context ctx, BackupDatabaseHelper cardDir, String idList)
    {
        String rtn = "";

        if (idList == null || idList.isEmpty())
        {
            return rtn;
        }

        ArrayList<Long> ids = RecordLoader.parseIds(idList);

        for (Long id : ids)
        {
            String val = formatEntry(ctx, cardDir, id, 2);

            if (val != null && !val.isEmpty())
            {
                if (!rtn.isEmpty())
                {
                    rtn = rtn + "\n";
                }

                rtn = rtn + val;
            }
        }

        return rtn;
    }

    /**
     * Loads every entry row with all eight data columns into PendingRecords keyed by row id, or
     * returns null instead of an empty list when the table is empty.
     */
    public static ArrayList<PendingRecord> listAllRows(int mode, Activity act, BackupDatabaseHelper cardDir)
    {
        ArrayList<PendingRecord> list = new ArrayList<PendingRecord>();

        String ttable = act.getResources().getString(R.string.TableEntries);

        String[] cols = {"*"};
        // In SQLite a COLLATE clause in ORDER BY binds to the term it follows, so the
        // case-insensitive rule applies to the first-name term only, while org sorts by that
        // column's own collation.
        String order = (act.getResources().getString(R.string.ComboAKAOrg)) + "," + (act.getResources().getString(R.string.ComboAKAFName)) + " COLLATE NOCASE";

        String scond = null;
        String[] args = null;

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, scond, args, null, null, order, null);

        if (rs != null && rs.moveToFirst())
        {
            int count = 0;

            do
            {
                Long recId = new Long(rs.getLong(rs.getColumnIndex(act.getResources().getString(R.string.ComboRowId))));
                ContentValues data = new ContentValues();

                data.put((act.getResources().getString(R.string.ComboDate)), rs.getLong(rs.getColumnIndex(act.getResources().getString(R.string.ComboDate))));
                data.put((act.getResources().getString(R.string.ComboType)), rs.getInt(rs.getColumnIndex(act.getResources().getString(R.string.ComboType))));
                data.put((act.getResources().getString(R.string.ComboAKAOrg)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboAKAOrg))));
                data.put((act.getResources().getString(R.string.ComboAKAFName)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboAKAFName))));
                data.put((act.getResources().getString(R.string.ComboAKALName)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboAKALName))));
                data.put((act.getResources().getString(R.string.ComboLatitude)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboLatitude))));
                data.put((act.getResources().getString(R.string.ComboLongitude)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboLongitude))));
                data.put((act.getResources().getString(R.string.ComboEvent)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboEvent))));

                PendingRecord item = new PendingRecord(recId, data);

                list.add(count, item);

                // do we need to continue ?
                if (!rs.moveToNext())
                {
                    break; // exit do while
                }

                count++;
            } while (true);
        }
        else
        {
            list = null;
        }

        if (rs != null)
        {
            rs.close();
        }

        return list;
    }

    /**
     * Reads one entry by row id into ContentValues keyed by the same resource column names that
     * insertRow and the serializers use, or returns null when no row has that id. Date is read as
     * a long and type as an int; the other six columns are read as strings.
     */
    public static ContentValues loadRow(long recNo, Context ctx, BackupDatabaseHelper cardDir)
    {
        ContentValues rtn = new ContentValues();

        String ttable = ctx.getResources().getString(R.string.TableEntries);

        String[] cols = {"*"};
        String scond = ctx.getResources().getString(R.string.ComboRowId);
        scond = scond + " = ?";

        String[] args = {"" + recNo};

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, scond, args, null, null, null, null);

        if (rs != null && rs.moveToFirst())
        {
            rtn.put((ctx.getResources().getString(R.string.ComboDate)), rs.getLong(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboDate))));
            rtn.put((ctx.getResources().getString(R.string.ComboType)), rs.getInt(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboType))));
            rtn.put((ctx.getResources().getString(R.string.ComboAKAOrg)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboAKAOrg))));
            rtn.put((ctx.getResources().getString(R.string.ComboAKAFName)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboAKAFName))));
            rtn.put((ctx.getResources().getString(R.string.ComboAKALName)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboAKALName))));
            rtn.put((ctx.getResources().getString(R.string.ComboLatitude)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboLatitude))));
            rtn.put((ctx.getResources().getString(R.string.ComboLongitude)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboLongitude))));
            rtn.put((ctx.getResources().getString(R.string.ComboEvent)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboEvent))));
        }
        else
        {
            rtn = null;
        }

        if (rs != null)
        {
            rs.close();
        }

        return rtn;
    }

    /**
     * Fetches only date, org and first name for one row, which is all formatEntry needs, and
     * returns null for an unknown id.
     */
    public static ContentValues loadPartialRow(long recNo, Context ctx, BackupDatabaseHelper cardDir)
    {
        ContentValues rtn = new ContentValues();

        String ttable = ctx.getResources().getString(R.string.TableEntries);

        String[] cols = {(ctx.getResources().getString(R.string.ComboDate)), (ctx.getResources().getString(R.string.ComboAKAOrg)), (ctx.getResources().getString(R.string.ComboAKAFName))};
        String scond = ctx.getResources().getString(R.string.ComboRowId);
        scond = scond + " = ?";

        String[] args = {"" + recNo};

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, scond, args, null, null, null, null);

        if (rs != null && rs.moveToFirst())
        {
            rtn.put((ctx.getResources().getString(R.string.ComboDate)), rs.getLong(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboDate))));
            rtn.put((ctx.getResources().getString(R.string.ComboAKAOrg)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboAKAOrg))));
            rtn.put((ctx.getResources().getString(R.string.ComboAKAFName)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboAKAFName))));
        }
        else
        {
            rtn = null;
        }

        if (rs != null)
        {
            rs.close();
        }

        return rtn;
    }

    /**
     * Lists org, first name, date and last name for every entry, sorted the same way as
     * listAllRows. The selected row id becomes the PendingRecord id, not a value. Returns null
     * when the table is empty.
     */
    public static ArrayList<PendingRecord> listSummaries(Activity act, BackupDatabaseHelper cardDir)
    {
        ArrayList<PendingRecord> list = new ArrayList<PendingRecord>();

        String ttable = act.getResources().getString(R.string.TableEntries);

        String[] cols = {act.getResources().getString(R.string.ComboRowId), act.getResources().getString(R.string.ComboDate), (act.getResources().getString(R.string.ComboAKAOrg)), (act.getResources().getString(R.string.ComboAKAFName)), (act.getResources().getString(R.string.ComboAKALName))};
        String order = (act.getResources().getString(R.string.ComboAKAOrg)) + "," + (act.getResources().getString(R.string.ComboAKAFName)) + " COLLATE NOCASE";

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, null, null, null, null, order, null);

        if (rs != null && rs.moveToFirst())
        {
            int count = 0;

            do
            {
                Long recId = new Long(rs.getLong(rs.getColumnIndex(act.getResources().getString(R.string.ComboRowId))));
                ContentValues data = new ContentValues();

                data.put((act.getResources().getString(R.string.ComboAKAOrg)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboAKAOrg))));
                data.put((act.getResources().getString(R.string.ComboAKAFName)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboAKAFName))));
                data.put((act.getResources().getString(R.string.ComboDate)), rs.getLong(rs.getColumnIndex(act.getResources().getString(R.string.ComboDate))));
                data.put((act.getResources().getString(R.string.ComboAKALName)), rs.getString(rs.getColumnIndex(act.getResources().getString(R.string.ComboAKALName))));

                PendingRecord item = new PendingRecord(recId, data);

                list.add(count, item);

                // do we need to continue ?
                if (!rs.moveToNext())
                {
                    break; // exit do while
                }

                count++;
            } while (true);
        }
        else
        {
            list = null;
        }

        if (rs != null)
        {
            rs.close();
        }

        return list;
    }

    /**
     * Uses insertOrThrow, so a failed insert, such as one with an existing row id, throws
     * android.database.SQLException instead of returning -1. On success the new row id is
     * returned.
     */
    public static long insertRow(ContentValues data, Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TableEntries);
        return cardDir.getWritableDatabase().insertOrThrow(ttable, null, data);
    }

    /**
     * Rebuilds one entry from serialized members and inserts it. Each member is matched by its
     * prefix (item-open tag, field index 0 to 7, delimiter), and the text after the first '>' is
     * base64-decoded into the matching column. Members with any other prefix are ignored, and a
     * field absent from members is never put.
     */
    public static void importRow(Activity act, BackupDatabaseHelper cardDir, long recNo, String[] members, boolean buildCache)
    {
        ContentValues values = new ContentValues();

        // XML tags
        String deliminator = act.getResources().getString(R.string.xmlDelimiter);
        String sFieldKeyTag = act.getResources().getString(R.string.xmlItemOpen);

        try
        {
            // Setting the row id explicitly makes the restored row keep the id from the serialized
            // record rather than receive a new one from the database.
            values.put((act.getResources().getString(R.string.ComboRowId)), recNo);

            for (String entry : members)
            {
                if (entry.startsWith(sFieldKeyTag + "0" + deliminator))
                {
                    // Fields 0 and 1 are parsed as numbers. Text that does not parse, such as the
                    // "null" written for a NULL column, throws NumberFormatException, and the
                    // catch below then drops the whole record.
                    Long value2 = new Long(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                    values.put((act.getResources().getString(R.string.ComboDate)), value2);
                }
                else if (entry.startsWith(sFieldKeyTag + "1" + deliminator))
                {
                    Integer value = new Integer(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                    values.put((act.getResources().getString(R.string.ComboType)), value);
                }
                else if (entry.startsWith(sFieldKeyTag + "2" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboAKAOrg)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "3" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboAKAFName)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "4" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboAKALName)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "5" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboLatitude)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "6" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboLongitude)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "7" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboEvent)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
            }
        }
        catch (Exception e)
        {
            // A decoding or parsing failure discards the whole record, so nothing is inserted and
            // no error reaches the caller. The insert runs outside the try, so an insertOrThrow
            // failure does propagate.
            values = null;
        }

        if (values != null)
        {
            // The contact check runs before the insert so that the stored type column already
            // holds the corrected id.
            recomputeField(act, values);

            // add the record to the table
            insertRow(values, act, cardDir);
        }
    }

    /**
     * Looks up a contact by org, first and last name and compares the result with the stored type
     * value. A different id found by the lookup replaces the stored one. When the lookup returns
     * -1, a contact is created from the names plus latitude and longitude and its new id is
     * stored. For example, stored 12 with lookup 30 becomes 30; stored 12 with lookup -1 becomes
     * the created contact's id; a matching id leaves values unchanged.
     */
    private static void recomputeField(Activity act, ContentValues values)
    {
        // only rows that already carry a contact id are checked
        if (values.getAsInteger(act.getResources().getString(R.string.ComboType)) > 0)
        {
            int contactId = values.getAsInteger(act.getResources().getString(R.string.ComboType));

            // look for a matching contact
            int wantId = ContactsHelper.findContactId(values.getAsString(act.getResources().getString(R.string.ComboAKAOrg)), values.getAsString(act.getResources().getString(R.string.ComboAKAFName)), values.getAsString(act.getResources().getString(R.string.ComboAKALName)), act);

            if (contactId != wantId)
            {
                if (wantId != -1)
                {
                    values.remove((act.getResources().getString(R.string.ComboType)));
                    values.put((act.getResources().getString(R.string.ComboType)), wantId);
                }
                else
                {
                    // create a contact
                    wantId = ContactsHelper.insertContact(act, values.getAsString(act.getResources().getString(R.string.ComboAKAOrg)), values.getAsString(act.getResources().getString(R.string.ComboAKAFName)), values.getAsString(act.getResources().getString(R.string.ComboAKALName)), values.getAsString(act.getResources().getString(R.string.ComboLatitude)), values.getAsString(act.getResources().getString(R.string.ComboLongitude)));

                    values.put((act.getResources().getString(R.string.ComboType)), new Integer(wantId));
                }
            }
        }
    }

    public static void reserve(Activity act, BackupDatabaseHelper cardDir)
    {
    }

    /**
     * Deletes every entry whose export flag equals -1, the value resetEntryFlags writes to all
     * rows. Only rows whose flag was changed after that reset survive.
     */
    public static void purgeUnused(Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TableEntries);
        String sReset = act.getResources().getString(R.string.ComboExportFlag);

        String scond = act.getResources().getString(R.string.ComboExportFlag) + " = ?";
        String[] args = {"-1"};

        cardDir.getWritableDatabase().delete(ttable, scond, args);
    }

}
