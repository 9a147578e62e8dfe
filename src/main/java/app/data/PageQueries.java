/*
 * Reads, writes, serializes and restores rows of the pages table, each tied to an entry through
 * the entry-id column and carrying thumbnail, page and caption text. Pages are addressed either by
 * their own "_id" or by entry id, and listPagesFor and serializePages find ids with one query and
 * re-read each row through loadPage. serializePages and importPage use the same tagged base64
 * record layout as the entry methods, with items 0 to 3. resetPageFlags and purgeUnusedPages share
 * the export flag in the same reset-then-delete way, and the delete methods remove picture files
 * through PhotoThumbnails before removing rows.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

public abstract class PageQueries {

    /**
     * Primary key column name used for page id reads and import. Several queries here also write
     * "_id" literally, so changing this value alone does not change them all.
     */
    static String idColumn = "_id";

    /**
     * Sets the export flag to -1 on every page; purgeUnusedPages later deletes pages whose flag is
     * still -1.
     */
    public static void resetPageFlags(Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TablePages);
        ContentValues data = new ContentValues();
        data.put((act.getResources().getString(R.string.ComboExportFlag)), -1);

        cardDir.getWritableDatabase().update(ttable, data, null, null);
    }

    /**
     * Deletes every page and returns true only when exactly one row was removed; zero or several
     * rows give false, although all rows are removed either way.
     */
    public static boolean clearPagesIfSingle(Activity act, BackupDatabaseHelper cardDir)
    {
        boolean rtn = false;

        String ttable = act.getResources().getString(R.string.TablePages);

        long totalNum = cardDir.getWritableDatabase().delete(ttable, null, null);
        if (totalNum == 1)
        {
            rtn = true;
        }

        return rtn;
    }

    /**
     * recId here is an entry id: every page whose entry-id column equals it is deleted. The
     * picture files are removed first, while the page rows still exist.
     */
    public static void deletePage(long recId, Activity act, BackupDatabaseHelper cardDir)
    {
        // remove any picture files
        PhotoThumbnails.deletePhotoFiles(recId, act, cardDir);

        String ttable = act.getResources().getString(R.string.TablePages);
        String scond = (act.getResources().getString(R.string.ComboEntryId));
        scond = scond + " = ?";
        String[] args = {"" + recId};

        cardDir.getWritableDatabase().delete(ttable, scond, args);
    }

    /**
     * recId here is a page _id: one page is deleted after its picture file is removed. The result
     * is true whether or not a row matched.
     */
    public static boolean removePage(long recId, Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TablePages);
        String[] args = {"" + recId};
        boolean rtn = false;

        // remove any picture files
        PhotoThumbnails.deletePhotoFile(recId, act, cardDir);

        cardDir.getWritableDatabase().delete(ttable, "_id = ?", args);
        rtn = true;

        return rtn;
    }

    /**
     * Serializes each page as key tag + _id + delimiter followed by items 0 to 3 (entry id,
     * thumbnail, page, caption), each base64-encoded and wrapped as in serializeEntries. Only
     * element 0 carries the header tag, and an empty table gives null. Every value passes through
     * "" + ..., so a NULL column becomes the text "null". importPage stores that text back for
     * items 1 to 3, but for item 0 the Long parse fails and the page is dropped.
     */
    public static ArrayList<String> serializePages(Context act, BackupDatabaseHelper cardDir)
    {
        ArrayList<String> list = new ArrayList<String>();

        String ttable = act.getResources().getString(R.string.TablePages);
        String sTag = act.getResources().getString(R.string.tagPageDataKey);

        String[] cols = {"_id"};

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
                Long recId = new Long(rs.getLong(rs.getColumnIndex(idColumn)));

                sTag2 = sTag2 + sKey + recId.toString() + sListDelim;

                PendingRecord rec = new PendingRecord(recId, loadPage(recId, act, cardDir));

                sTag2 = sTag2 + (sKeyOpen + "0" + sListDelim + BackupManager2.encodeBase64("" + rec.getValues().getAsLong(act.getResources().getString(R.string.ComboEntryId))) + sKeyClose + "0") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "1" + sListDelim + BackupManager2.encodeBase64("" + rec.getValues().getAsString(act.getResources().getString(R.string.ComboThumb))) + sKeyClose + "1") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "2" + sListDelim + BackupManager2.encodeBase64("" + rec.getValues().getAsString(act.getResources().getString(R.string.ComboPage))) + sKeyClose + "2") + sListDelim;
                sTag2 = sTag2 + (sKeyOpen + "3" + sListDelim + BackupManager2.encodeBase64("" + rec.getValues().getAsString(act.getResources().getString(R.string.ComboCaption))) + sKeyClose + "3") + sListDelim;

                sTag2 = sTag2 + sRecEnd;

                list.add(count, sTag2);

                // do we need to continue ?
                if (!rs.moveToNext())
                {
                    break; // exit do while
                }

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
     * Loads one page by _id with its four data columns. The _id itself is not put into the result,
     * and an unknown id gives null.
     */
    public static ContentValues loadPage(long recNo, Context ctx, BackupDatabaseHelper cardDir)
    {
        ContentValues rtn = new ContentValues();

        String ttable = (ctx.getResources().getString(R.string.TablePages));

        String[] cols = {"*"};
        String[] args = {"" + recNo};

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, "_id = ?", args, null, null, null, null);

        if (rs != null && rs.moveToFirst())
        {
            rtn.put((ctx.getResources().getString(R.string.ComboEntryId)), rs.getLong(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboEntryId))));
            rtn.put((ctx.getResources().getString(R.string.ComboThumb)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboThumb))));
            rtn.put((ctx.getResources().getString(R.string.ComboPage)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboPage))));
            rtn.put((ctx.getResources().getString(R.string.ComboCaption)), rs.getString(rs.getColumnIndex(ctx.getResources().getString(R.string.ComboCaption))));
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
     * Lists the pages of one entry, or all pages when recId is -9999. Each page is re-read through
     * loadPage and wrapped with its _id, and null is returned when none match. For entry 5 with
     * pages 11 and 12, the list holds two records with ids 11 and 12.
     */
    public static ArrayList<PendingRecord> listPagesFor(long recId, Activity act, BackupDatabaseHelper cardDir)
    {
        ArrayList<PendingRecord> list = new ArrayList<PendingRecord>();

        String ttable = act.getResources().getString(R.string.TablePages);

        String[] cols = {"_id", act.getResources().getString(R.string.ComboEntryId)};
        String scond = (act.getResources().getString(R.string.ComboEntryId));
        scond = scond + " = ?";

        String[] args = {recId + ""};

        // -9999 selects every page
        if (recId == -9999)
        {
            scond = null;
            args = null;
        }

        Cursor rs = cardDir.getWritableDatabase().query(ttable, cols, scond, args, null, null, null, null);

        if (rs != null && rs.moveToFirst())
        {
            int count = 0;

            do
            {
                Long rowId = new Long(rs.getLong(rs.getColumnIndex(idColumn)));

                ContentValues data = loadPage(rowId, act, cardDir);
                PendingRecord item = new PendingRecord(rowId, data);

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
     * Uses insertOrThrow, so a failure such as a duplicate _id throws instead of returning -1. On
     * success the new row id is returned.
     */
    public static long insertPage(ContentValues data, Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TablePages);

        return cardDir.getWritableDatabase().insertOrThrow(ttable, null, data);
    }

    /**
     * Rebuilds a page from members and inserts it with recNo as its _id. Each member is matched by
     * prefix (item-open + index 0 to 3 + delimiter), and the text after the first '>' is
     * base64-decoded. A decode or parse failure drops the page silently, while an insert failure
     * propagates.
     */
    public static void importPage(Activity act, BackupDatabaseHelper cardDir, long recNo, String[] members, boolean buildCache)
    {
        ContentValues values = new ContentValues();

        // XML tags
        String deliminator = act.getResources().getString(R.string.xmlDelimiter);
        String sFieldKeyTag = act.getResources().getString(R.string.xmlItemOpen);

        try
        {
            values.put(idColumn, recNo);

            for (String entry : members)
            {
                if (entry.startsWith(sFieldKeyTag + "0" + deliminator))
                {
                    Long value2 = new Long(BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                    values.put((act.getResources().getString(R.string.ComboEntryId)), value2);
                }
                else if (entry.startsWith(sFieldKeyTag + "1" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboThumb)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "2" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboPage)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
                else if (entry.startsWith(sFieldKeyTag + "3" + deliminator))
                {
                    values.put((act.getResources().getString(R.string.ComboCaption)), BackupManager2.decodeBase64(entry.substring(entry.indexOf(">") + 1, entry.length())));
                }
            }
        }
        catch (Exception e)
        {
            values = null;
        }

        if (values != null)
        {
            // add the record to the table
            insertPage(values, act, cardDir);
        }
    }

    /**
     * Deletes pages whose export flag is still -1 after resetPageFlags, so only pages flagged
     * differently since then are kept.
     */
    public static void purgeUnusedPages(Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TablePages);
        String sReset = act.getResources().getString(R.string.ComboExportFlag);

        String scond = act.getResources().getString(R.string.ComboExportFlag) + " = ?";
        String[] args = {"-1"};

        cardDir.getWritableDatabase().delete(ttable, scond, args);
    }

    /**
     * Writes only the keys present in data to the page with _id recNo. The result is true whether
     * or not a row matched.
     */
    public static boolean updatePage(long recNo, ContentValues data, Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TablePages);
        boolean rtn = false;
        String[] args = {"" + recNo};

        cardDir.getWritableDatabase().update(ttable, data, "_id = ?", args);
        rtn = true;

        return rtn;
    }

    /**
     * Only pages whose entry id is exactly -1 change, so pages already linked keep their link. A
     * second call with another recId affects nothing unless new pages were stored with -1 in
     * between, since the first call leaves no page at -1.
     */
    public static void adoptOrphans(long recId, Activity act, BackupDatabaseHelper cardDir)
    {
        String ttable = act.getResources().getString(R.string.TablePages);

        // pages whose entry id is -1 are moved to the given entry
        String condOfparentId = act.getResources().getString(R.string.ComboEntryId) + " = ?";
        String[] args = {"-1"};
        ContentValues row = new ContentValues();
        row.clear();
        row.put(act.getResources().getString(R.string.ComboEntryId), recId);

        cardDir.getWritableDatabase().update(ttable, row, condOfparentId, args);
    }
}
