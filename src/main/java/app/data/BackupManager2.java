/*
 * Writes an encrypted, line-oriented backup of many database tables to a timestamped .hrb file,
 * and restores the database from such a file. Both directions get their cipher from createCipher,
 * which builds AES in CFB8 mode from a key seeded by a stored device UUID and a fixed IV, so a
 * file only decrypts where the same UUID preference is present. createBackup writes a base64
 * header line, then one line per serialized row from each table helper, and finally deletes other
 * .hrb files in the folder. restoreFromFile opens one database transaction, clears the tables,
 * checks the header, parses each line into a type, an id and fields, and hands them to
 * dispatchRestore. The transaction is committed only if the whole file was read. The static
 * writeFailed flag is shared by every backup call and is reset at the start of each one.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Base64;

import app.reminder.scheduler.AlarmScheduler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Only static members are declared, so the class is used without instances.
 */
public abstract class BackupManager2 {


    public static int modeBackup = 1;
    /**
     * restoreFromFile writes rows to the database only when its mode argument equals modeRestore;
     * any other mode parses the lines without dispatching them.
     */
    public static int modeRestore = 2;
    private static int defaultMode = modeBackup;
    /**
     * Set by writeLines when a write throws, cleared at the start of createBackup and checked
     * after the stream is closed.
     */
    private static boolean writeFailed = false;

    /*
     * Initialization vector (IV)
     */
    private static final byte[] iv = {41, -117, 83, 63, -109, 84, 96, 76, -3, -29, 112, 104, 58, 39, -37, 67};


    /**
     * Returns the path of the new backup file, or null if the cipher or file could not be opened,
     * the close failed, or any row write failed.
     */
    public static String createBackup(String selectedDirectory, Activity callingActivity, BackupDatabaseHelper dbHelper) {

        Resources r = callingActivity.getResources();
        String filePath = "";

        Calendar cal;
        // The format gives zero-padded year, month, day, hour and minute, for example
        // bcp-YYYYMMDD-HHMM.hrb, so two backups made in the same minute share a name.
        String backupFile = "bcp-" + String.format(Locale.getDefault(),"%tY%tm%td-%tH%tM",cal=Calendar.getInstance(),cal,cal,cal, cal) + ".hrb";


        filePath = selectedDirectory + "/" + backupFile;

        File checkForExistingFile = new File(filePath);

        // A file with the same name, from an earlier backup in the same minute, is removed before
        // it is rewritten.
        if (checkForExistingFile.exists()) {
            checkForExistingFile.delete();
        }

        Cipher c = null;
        FileOutputStream fos = null;
        CipherOutputStream cos = null;
        try {
            c = createCipher(callingActivity, Cipher.ENCRYPT_MODE);
            fos = new FileOutputStream(filePath, false);
            cos = new CipherOutputStream(fos, c);
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }

        // The flag must be cleared here because it is static and may still be set from an earlier
        // failed backup.
        writeFailed = false;
        // A failed header write is caught inside writeHeader and does not set writeFailed.
        writeHeader(cos);

        // Each helper returns serialized rows, and every row is written as its own line. Because
        // each line carries its own type, the order here only sets the order in which rows are
        // imported on restore.
        ArrayList<String> pages = PageTable.listPages(callingActivity, dbHelper);
        writeLines(cos, pages);
        writeLines(cos, RecordTable2.buildRecordList(callingActivity, dbHelper));
        writeLines(cos, AlarmDefaults.buildBackupList(callingActivity, dbHelper));
        writeLines(cos, EventQuery.serializeEntries(callingActivity, dbHelper));
        writeLines(cos, RecordLoader.exportAll(callingActivity, dbHelper));
        writeLines(cos, PageQueries.serializePages(callingActivity, dbHelper));
        writeLines(cos, ReminderQueries.exportRows(callingActivity, dbHelper));

        writeLines(cos, RecordStore.exportRecords(callingActivity, dbHelper));

        writeLines(cos, PageDao.exportAll(callingActivity, dbHelper));
        writeLines(cos, RecordTable.listEntries(callingActivity, dbHelper));
        writeLines(cos, ProductStore.listProductSummaries(callingActivity, dbHelper));
        writeLines(cos, ItemStore.listItemSummaries(callingActivity, dbHelper));

        // Closing the stream flushes the cipher's final bytes; without it the file would end short
        // and fail to decrypt fully.
        try {
            cos.flush();
            cos.close();
        } catch (Exception e) {
            return null;
        }
        if (writeFailed) {
            return null;
        }


        //delete older backup files
        try {
            // Every other .hrb file in the folder is deleted, keeping only the file just written.
            // Errors here are ignored, so a cleanup failure still returns the new path.
            File folder = new File(selectedDirectory);
            String[] files = folder.list();
            for (String f : files) {
                if (f.endsWith(".hrb")) {
                    if (!f.endsWith(backupFile)) {
                        new File(selectedDirectory + "/" + f).delete();
                    }
                }
            }
        } catch (Exception e) {

        }

        return filePath;
    }


    private static void writeHeader(CipherOutputStream cipherOutputStream) {
        try {
            // restoreFromFile compares the first decrypted line with this same encoding to
            // recognise a backup.
            String val = BackupManager2.encodeBase64("hrflb") + "\n";
            cipherOutputStream.write(val.getBytes());
        } catch (Exception e) {

        }
    }

    /**
     * NO_WRAP keeps the output on one line, which the line-based file format needs; the bytes use
     * the platform default charset.
     */
    public static String encodeBase64(String input) {
        return Base64.encodeToString(input.getBytes(), Base64.NO_WRAP);
    }

    public static String decodeBase64(String input) {
        return new String(Base64.decode(input.getBytes(), Base64.NO_WRAP));
    }

    /**
     * A null list or a null entry is skipped, and each entry gets a trailing newline. A write
     * error sets writeFailed but the remaining lines are still attempted.
     */
    private static void writeLines(CipherOutputStream cipherOutputStream, ArrayList lines) {
        if (lines != null) {
            for (Object line : lines) {
                String val = (String) line;
                try {
                    if (val == null) {
                        continue;
                    }
                    val = val + "\n";
                    cipherOutputStream.write(val.getBytes());
                } catch (Exception e) {
                    writeFailed = true;
                }
            }
        }
    }

    /**
     * The key starts as the fixed bytes below. If the UUID preference is non-empty, its UTF-8
     * bytes overwrite the start of the key, up to the key length: a longer UUID fills the whole
     * key and its extra bytes are ignored, while a shorter one replaces only its own length. The
     * method returns null if reading the preference throws.
     */
    private static Cipher createCipher(Context theContext, int mode) {
        byte uniqueKey[] = "REPLACE_WITH_32_BYTE_SECRET_KEY!".getBytes();
        byte[] realUniqueArray = null;
        try {
            String uuid = theContext.getSharedPreferences(theContext.getPackageName(), Context.MODE_PRIVATE).getString(theContext.getString(R.string.preference_phone_uuid), "");
            if (!uuid.isEmpty()) {
                realUniqueArray = uuid.getBytes("UTF-8");
                System.arraycopy(realUniqueArray, 0, uniqueKey, 0, (realUniqueArray.length < uniqueKey.length) ? realUniqueArray.length : uniqueKey.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        Cipher c = null;
        SecretKeySpec key = null;
        try {
            key = new SecretKeySpec(uniqueKey, "AES");
            AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);
            // CFB8 with no padding makes the ciphertext as long as the plaintext, so the
            // decrypting stream can be read line by line. The same IV is used for encryption and
            // decryption.
            c = Cipher.getInstance("AES/CFB8/NoPadding");
            c.init(mode, key, ivSpec);
        } catch (Exception ex) {
            ex.printStackTrace();

        }
        return c;
    }

    /**
     * Clears the restored tables. It runs inside the restore transaction, so these deletes are
     * rolled back unless the restore commits.
     */
    private static void restoreAll(Activity callingActivity, BackupDatabaseHelper dbHelper, boolean delete) {

        RecordLoader.deleteAll(callingActivity, dbHelper);
        EventQuery.clearIfSingle(callingActivity, dbHelper);
        AlarmDefaults.deleteOnlyRow(callingActivity, dbHelper);
        PageQueries.clearPagesIfSingle(callingActivity, dbHelper);
        ReminderQueries.deleteAll(callingActivity, dbHelper);
        RecordStore.deleteAll(callingActivity,dbHelper);
        RecordTable2.deleteAll(callingActivity, dbHelper);
        PageDao.deleteAll(callingActivity,dbHelper);
        ProductStore.deleteAll(callingActivity, dbHelper);
        ItemStore.deleteAll(callingActivity, dbHelper);
        RecordTable.deleteAll(callingActivity, dbHelper);
    }

    /**
     * Matches the type against table-name string resources and passes the id and split fields to
     * that table's importer. A type that matches none is ignored.
     */
    private static void dispatchRestore(Activity callingActivity, BackupDatabaseHelper dbHelper, String type, long id, String[] records, boolean wasImport) {

        Resources r = callingActivity.getResources();
        if (type.equals(r.getString(R.string.page_table))) {
            PageTable.savePages(callingActivity, dbHelper, records);
        } else if (type.equals(r.getString(R.string.recordcell_table))) {
            AlarmDefaults.importRow(callingActivity, dbHelper, id, records, wasImport);
        } else if (type.equals(r.getString(R.string.availpage_table))) {
            EventQuery.importRow(callingActivity, dbHelper, id, records, wasImport);
        } else if (type.equals(r.getString(R.string.appointment_table))) {
            RecordLoader.importValues(callingActivity, dbHelper, id,records, wasImport);
        } else if (type.equals(r.getString(R.string.availrecord_table))) {
            PageQueries.importPage(callingActivity, dbHelper, id, records, wasImport);
        } else if (type.equals(r.getString(R.string.reminder_table))) {
            ReminderQueries.importRow(callingActivity, dbHelper, id, records, wasImport);
        } else if (type.equals(r.getString(R.string.record_table))) {
            RecordStore.importRecord(callingActivity, dbHelper, id, records, wasImport);
        } else if (type.equals(r.getString(R.string.recordpage_table))) {
            RecordTable2.saveFromStrings(callingActivity, dbHelper, id, records, wasImport);
        } else if (type.equals(r.getString(R.string.tablepage_table))) {
            PageDao.importRow(callingActivity, dbHelper, id, records);
        } else if (type.equals(r.getString(R.string.entry_table))) {
            RecordTable.saveFromStrings(callingActivity, dbHelper, id, records);
        } else if (type.equals(r.getString(R.string.product_table))) {
            ProductStore.saveProductFields(callingActivity, dbHelper, id, records);
        } else if (type.equals(r.getString(R.string.productcell_table))) {
            ItemStore.saveItemFields(callingActivity, dbHelper, id, records);
        }
    }

    /**
     * Returns true only when the file was read to its end and the transaction commit did not
     * throw.
     */
    public static boolean restoreFromFile(boolean delete, int mode, String filePath, Activity callingActivity, BackupDatabaseHelper dbHelper) {

        try {
            File f = new File(filePath);
            // An unreadable file returns false before the database is touched.
            if (f.canRead() == false) {
                return false;
            }
        } catch (Exception e) {
        }


        Cipher c = null;

        FileInputStream fis = null;
        CipherInputStream cis = null;
        BufferedReader br = null;
        boolean success = false;
        try {
            // The transaction starts before the tables are cleared, so a failed restore leaves the
            // old data in place.
            dbHelper.getWritableDatabase().beginTransaction();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {

            c = createCipher(callingActivity, Cipher.DECRYPT_MODE);
            fis = new FileInputStream(filePath);
            cis = new CipherInputStream(fis, c);
            br = new BufferedReader(new InputStreamReader(cis));
            success = false;
            String recordDetails = "";
            String line = "";
            String type = null;
            Long id = null;
            // The tables are cleared before the header is checked. A bad header throws, leaves
            // success false, and the deletes are rolled back.
            restoreAll(callingActivity, dbHelper, delete);

            recordDetails = br.readLine();
            if (recordDetails == null || !recordDetails.equals(encodeBase64("hrflb"))) {
                throw new Exception("Invalid backup header");
            }

            while (true) {
                //get line
                line = br.readLine();
                // End of file is the only path that sets success.
                if (line == null) {
                    success = true;
                    break;
                }
                //check if line is type declaration
                if (line.startsWith("<t>")) {
                    int start = line.indexOf("<t>") + 3;
                    type = line.substring(start, line.indexOf("</t>"));

                    //the type must be one of a0f..a49f, otherwise the restore stops
                    boolean archPage = false;
                    for (int i = 0; i < 50; i++) {
                        if (type.equals("a" + i + "f")) {
                            archPage = true;
                            break;
                        }
                    }
                    if (!archPage) {
                        break;
                    }
                }
                //get ID number
                String idBlock = line.substring(line.indexOf("<dr=") + 4, line.indexOf("<f0>")-1);
                //get records
                recordDetails = line.substring(line.indexOf("<f0>"), line.length());


                try {
                    // An id that is not numeric stops the restore with success false.
                    id = Long.parseLong(idBlock);
                } catch (Exception e) {
                    break;
                }

                if (id == null) {
                    break;
                }
                // Splitting on the closing tags keeps the opening tags on the fields. For example,
                // "<f0>x</f0><f1>y</f1>" yields "<f0>x" and "<f1>y", because split drops trailing
                // empty strings.
                Pattern p = Pattern.compile("</t>|</f[0-9]+>|</dr>");
                for (String s : p.split(recordDetails)) {
                }
                if (mode != modeRestore) {
                    continue;
                }
                if (type == null || type.equals("")) {
                    continue;
                }
                // The delete argument is passed through as the importers' wasImport flag.
                dispatchRestore(callingActivity, dbHelper, type, id, p.split(recordDetails), delete);


            }

        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            // The transaction is marked successful only after a full read; if this call throws,
            // the method reports failure.
            if (success != false) {
                try {
                    dbHelper.getWritableDatabase().setTransactionSuccessful();
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
            }

            // endTransaction always runs, and it rolls back the clears and imports unless the
            // transaction was marked successful above.
            dbHelper.getWritableDatabase().endTransaction();
        }
        try {
            // Alarms are rescheduled from whatever the database now holds, whether or not the
            // restore succeeded.
            AlarmScheduler myNewService = new AlarmScheduler();
            myNewService.rescheduleAll(callingActivity, dbHelper);

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            SyncPrefs prefs = new SyncPrefs();
            // Both sync stamps are set to the current time, regardless of the restore result.
            prefs.saveWebCalStamp(callingActivity, System.currentTimeMillis(), 1);
            prefs.saveWebCalStamp(callingActivity, System.currentTimeMillis(), 2);
        }catch (Exception e){
            e.printStackTrace();
        }
        // If the cipher stream was never opened, the result is false even if success was set.
        if (cis == null) {
            success = false;
        }
        try {
            if (cis != null) {
                cis.close();
            }
            if (fis != null) {
                fis.close();
            }
        } catch (Exception e) {

        }
        return success;
    }

}
