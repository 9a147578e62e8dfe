/*
 * Writes the app's tables as text lines into an AES-encrypted file, zips that file for storage,
 * and restores the tables from such an archive. backup writes a Base64 header line, then each
 * table's serialized lines, closes the cipher stream, removes older files with the backup
 * extension, zips the result and deletes the raw file. restoreBackup extracts the archive,
 * decrypts it line by line, validates each line's tag and id and hands its fields to restoreRecord
 * inside one database transaction that is committed only if every line parses. Both directions
 * build the same key and IV in createCipher, so a file decrypts only where the same device id
 * preference is stored.
 */
package app.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import account.AccountPicker;
import gmin.app.reservations.hr2.free.R;
import app.reminder.scheduler.AlarmScheduler;

public abstract class BackupManager {

	private static int fileVersion	= 1;
	/**
	 * Set by writeLines whenever a line write throws and reset at the start of each backup; backup
	 * returns null when it is set after closing.
	 */
	private static boolean writeFailed = false;
	/**
	 * restoreBackup clears or resets tables and imports rows only for MODE_RESTORE; any other mode
	 * just parses and validates the lines.
	 */
	public static int
			MODE_BACKUP  = 1,
		    MODE_RESTORE = 2;
	

	/**
	 * Fixed 16-byte IV, the AES block size, shared by encryption and decryption.
	 */
	private static final byte[] iv =
			new byte[] {(byte) 0x29, (byte) 0x8B, (byte) 0x53, (byte) 0x3F,
			            (byte) 0x93, (byte) 0x54, (byte) 0x60, (byte) 0x4C,
			            (byte) 0xFD, (byte) 0xE3, (byte) 0x70, (byte) 0x68,
			            (byte) 0x3A, (byte) 0x27, (byte) 0xDB, (byte) 0x43 };
	

	
	
	
	/**
	 * Returns the full path of the new zip, or null if the cipher or file stream cannot be
	 * created, any line write failed, or zipping throws a RuntimeException.
	 */
	public static String backup(String backupDir, Context context, BackupDatabaseHelper backupDatabaseHelper, boolean isAutomaticBackup) {
		Resources rs								= context.getResources();
		Calendar cal									=  Calendar.getInstance();
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Produces year, two-digit month and day, a hyphen, then hour and minute, so backups made
		// within the same minute get the same name.
		String currentDate							= String.format(Locale.getDefault(), "%tY%tm%td-%tH%tM", cal, cal, cal, cal, cal);
		String backupFileName							= "bcp"+ "-" + currentDate + rs.getString(R.string.fileExt_backup);
		String backupFileFullPath;
		File fileToLoad								= null;
		ArrayList <String> pageList							= null;
		ArrayList <String> recordTableBackup				= null;
		ArrayList <String> pageTableBackup					= null;
		ArrayList <String> entryTableBackup				= null;
		ArrayList <String> scheduleTableBackup				= null;
		ArrayList <String> templatesTableBackup			= null;
		ArrayList <String> reminderRecordTableBackup		= null;
		ArrayList <String> calendarTableBackup          = null;
		ArrayList <String> calendarPageTableBackup      = null;
		ArrayList <String> calendarItemTableBackup      = null;
		ArrayList <String> dailyRecordTableBackup  = null;
		ArrayList <String> categoriesBackup = null;
		
		CipherOutputStream cos							= null;
		FileOutputStream fos							= null;
		Cipher cipher									= null;
				
		backupFileFullPath							= backupDir + "/" + rs.getString(R.string.backupDbFileName);
		
		fileToLoad										= new File(backupFileFullPath);
		if (fileToLoad.exists() == true) 
			fileToLoad.delete();
		
		try {
			// Any exception while setting up the cipher or the file aborts before anything is
			// written.
			cipher										= createCipher(context, Cipher.ENCRYPT_MODE);
			fos											= new FileOutputStream(backupFileFullPath, false);
			cos											= new CipherOutputStream(fos, cipher);
		} 
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		
		writeFailed = false;
		// Restore reads and discards this first line without checking it.
		writeHeader(cos);

		// Each section is appended as it is built; a null list or null line is skipped, and a
		// failed write only sets writeFailed, so later sections are still attempted.
		pageList									= PageTable.listPages(context, backupDatabaseHelper);
		writeLines(cos, pageList);

		recordTableBackup							= RecordTable2.buildRecordList(context, backupDatabaseHelper);
		writeLines(cos, recordTableBackup);

		pageTableBackup						= AlarmDefaults.buildBackupList(context, backupDatabaseHelper);
		writeLines(cos, pageTableBackup);

		entryTableBackup						= EventQuery.serializeEntries(context, backupDatabaseHelper);
		writeLines(cos, entryTableBackup);

		scheduleTableBackup						= RecordLoader.exportAll(context, backupDatabaseHelper);
		writeLines(cos, scheduleTableBackup);

		templatesTableBackup			= PageQueries.serializePages(context, backupDatabaseHelper);
		writeLines(cos, templatesTableBackup);

		reminderRecordTableBackup				= ReminderQueries.exportRows(context, backupDatabaseHelper);
		writeLines(cos, reminderRecordTableBackup);

		calendarTableBackup						= RecordStore.exportRecords(context, backupDatabaseHelper);
		writeLines(cos, calendarTableBackup);

		calendarPageTableBackup					= PageDao.exportAll(context, backupDatabaseHelper);
		writeLines(cos, calendarPageTableBackup);

		calendarItemTableBackup					= ProductStore.listProductSummaries(context, backupDatabaseHelper);
		writeLines(cos, calendarItemTableBackup);
		dailyRecordTableBackup                  = ItemStore.listItemSummaries(context, backupDatabaseHelper);
		writeLines(cos, dailyRecordTableBackup);

		categoriesBackup = RecordTable.listEntries(context, backupDatabaseHelper);
		writeLines(cos, categoriesBackup);
		
		// Close errors are ignored, so only writeFailed decides whether the backup succeeded.
		try {
			cos.flush();
			cos.close();
		} 
		catch (Exception e) {

		}
		if (writeFailed)
			return null;
		
		// Removes every earlier file with the backup extension except the raw database file, so
		// the new zip is the only one left; a missing directory makes list return null and ends in
		// the catch.
		try {
			File dir				= new File(backupDir);
			String[] files			= dir.list();
			
			for (String file : files) {
				if (file.endsWith(rs.getString(R.string.fileExt_backup))==true && file.endsWith(rs.getString(R.string.backupDbFileName))==false) { 
					File aFile	= new File(backupDir+"/"+file);
					aFile.delete();					
				}
			}
		}
		catch (Exception e) {

		}				
				
		// Names handed to createBackupZip together with the target archive name.
		String[] fileArr                            = new String[] { 
				                                                      rs.getString(R.string.backupDbFileName), 
				                                                      rs.getString(R.string.fileExt_backupBrowserFile),
				                                                      "HTML"
				                                                    };				
		try {
			ZipUtils.createBackupZip(backupDir, backupFileName, fileArr);
		}
		catch (RuntimeException e) {
			return null;
		}
		// Runs only after a successful zip, leaving the archive as the sole copy.
		new File(backupDir+File.separator+rs.getString(R.string.backupDbFileName)).delete();
		
		if (isAutomaticBackup==true) {
			// Only automatic backups pass the new archive's directory and name on to
			// AccountPicker.
			new AccountPicker().onBackupCreated(context, backupDir, backupFileName);
		}
		
		return backupDir+File.separator+backupFileName;
 					
 	}
	
	
	public static String decodeBase64(String str) {
		// Uses the platform default charset in both directions, matching encodeBase64.
		byte[] decodedValue							= Base64.decode(str.getBytes(), Base64.NO_WRAP);
		String decodedString						= new String(decodedValue);
		return decodedString;
	}
	

	public static String encodeBase64(String str) {
		return Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
	}
	
	/**
	 * A failure writing the header is swallowed and does not set writeFailed.
	 */
	private static void	writeHeader(CipherOutputStream cos) {
		final String header							= "hrflb";
		try {
		   cos.write((encodeBase64(header)+"\n").getBytes());
		}
		catch (Exception e) {
		}
	}
	
	
	/*
	 * write all backup records to backup db file
	 * */
	
	private static void writeLines(CipherOutputStream cos, ArrayList<String> lines) {
		// Each line is written with a trailing newline in the platform default charset, which the
		// BufferedReader in restoreBackup splits on.
		if (lines==null)
			return;
		
		for (String line : lines) {
			try {
				if (line==null)
					continue;
				
				cos.write((line+"\n").getBytes());
			} 
			catch (Exception e) {
				writeFailed = true;
			}			
		}		
	}
	
		
		/*
		 * create cipher to encrypt or decrypt file
		 */
		
	private static Cipher createCipher(Context ctxt, int cipherMode)
	{
		// 32 bytes, giving an AES-256 key; a stored device id overwrites the front of it, for
		// example a 16-byte id replaces bytes 0 to 15 and the last 16 stay fixed, while an id of
		// 32 bytes or more is cut to 32.
		final byte[]
			keyBinary								= "BACKUP_KEY_PLACEHOLDER_32_BYTES!".getBytes();
		
		Cipher cipher								= null;
		SecretKeySpec key							= null;
		IvParameterSpec ivParameter					= null;
		
		try {			
			String deviceId							= ctxt.getSharedPreferences(ctxt.getPackageName(), Context.MODE_PRIVATE)
					                                          .getString(ctxt.getString(R.string.pref_deviceId), "");
			if (deviceId.isEmpty()==false) {
				byte[] deviceIdBinary						= deviceId.getBytes("UTF-8");				
				System.arraycopy(deviceIdBinary, 0, keyBinary, 0, deviceIdBinary.length<keyBinary.length ? deviceIdBinary.length : keyBinary.length);				
			}
							
			key = new SecretKeySpec(keyBinary, "AES");
			ivParameter	= new IvParameterSpec(iv);
			// CFB8 works as a stream cipher, so ciphertext is exactly as long as the plaintext and
			// no padding is needed; any setup failure is printed and null is returned.
			cipher		= Cipher.getInstance("AES/CFB8/NoPadding");
			
			cipher.init(cipherMode, key,ivParameter);
		}
		catch (Exception e) {
			e.printStackTrace();		
		}
		
		return cipher;
		
	}
	
	
	// deletes the current rows before restoring
	private static void backupAll(Activity activity, BackupDatabaseHelper backupDatabaseHelper, boolean isAutomaticRestoreBackup) {
		// Runs for a free restore, after the restore transaction has begun, so these deletions are
		// undone if a later line fails.
		RecordLoader.deleteAll(activity, backupDatabaseHelper);
		EventQuery.clearIfSingle(activity, backupDatabaseHelper);
		AlarmDefaults.deleteOnlyRow(activity, backupDatabaseHelper);
		PageQueries.clearPagesIfSingle(activity, backupDatabaseHelper);
		ReminderQueries.deleteAll(activity, backupDatabaseHelper);
		RecordStore.deleteAll(activity, backupDatabaseHelper);
		RecordTable2.deleteAll(activity, backupDatabaseHelper);
		PageDao.deleteAll(activity, backupDatabaseHelper);
		ProductStore.deleteAll(activity, backupDatabaseHelper);
		ItemStore.deleteAll(activity, backupDatabaseHelper);
		RecordTable.deleteAll(activity, backupDatabaseHelper);
		
	}
	
	
	private static void backupCore(Activity activity, BackupDatabaseHelper backupDatabaseHelper, boolean isAutomaticRestoreBackup) {
		// Used for a premium restore in place of deleting rows; finishRestore later runs the
		// matching purges once all lines are imported.
		EventQuery.resetEntryFlags(activity, backupDatabaseHelper);
		AlarmDefaults.resetFlags(activity, backupDatabaseHelper);
		PageQueries.resetPageFlags(activity, backupDatabaseHelper);
		ReminderQueries.resetAllFlags(activity, backupDatabaseHelper);
	}
	
	
		/*
		 * Restore backup db file.
		 */
		
	public static boolean restoreBackup(boolean isPremium, int mode, Uri uri, Activity activity, BackupDatabaseHelper backupDatabaseHelper) {
		
		/*
		 * Variables
		 */
		
		String backupDir								= "";
		String backupFileName							= "";
		boolean hasError								= false;
		/*
		 * Stream to read the encrypted file
		 */
		
		FileInputStream fis								= null;
		CipherInputStream cis							= null;
		
		/*
		 * Cipher to decrypt backup db file
		 */
		
		Cipher cipher									= null;
		// Fails before touching any file when the stored configuration cannot be read; the backup
		// directory comes from it.
		ContentValues values							= ConfigStore.readAll(activity);
		if (values==null)
			return false;
		
		Resources rs									= activity.getResources();
		backupDir										= values.getAsString(rs.getString(R.string.backupDir));
		
		// First pass extracts only the info file; its return value is ignored and the existence
		// check below decides whether to go on.
		ZipUtils.unzipBackup(activity, uri, backupDir, ZipUtils.MODE_INFO_ONLY);

		if (new File(backupDir+File.separator+"info.dat").exists()==false) {
			return false;
		}
		
		/*
		 * Extract the backup db file from the zip file
		 */
		
		if (ZipUtils.unzipBackup(activity, uri, backupDir, ZipUtils.MODE_SKIP_DIRECTORIES)==false)
			return false;
		
		/*
		 * Check file exists
		 */
		
		backupFileName									= backupDir+ File.separator + rs.getString(R.string.backupDbFileName);
		// The decrypted source must be the raw database file pulled out of the archive.
		if (new File(backupFileName).exists()==false)
			return false;

		/*
		 * Set change flag
		 */
		
		ChangeTracker.setEnabled(activity, backupDatabaseHelper, 0);
		
		/*
		 * Open a transaction. Previous data will be deleted if there's no error otherwise not!
		 */
		
		try {			
			// endTransaction in the finally block rolls back unless setTransactionSuccessful was
			// reached, so a bad line undoes both the clearing and every import.
			backupDatabaseHelper.getWritableDatabase().beginTransaction();
		} 
		catch (Exception e1) {
			e1.printStackTrace();
			return false;
		}

		try {		
			cipher										= createCipher(activity, Cipher.DECRYPT_MODE);
			fis											= new FileInputStream(backupFileName);
			cis											= new CipherInputStream(fis, cipher);
			BufferedReader br							= new BufferedReader(new InputStreamReader(cis));

			String line									= null;
			String[] lineArr							= null;
			
			String lineTag							= null;
			
			
			if (mode==MODE_RESTORE && isPremium==true)
				backupCore(activity, backupDatabaseHelper, isPremium);
			else if (mode==MODE_RESTORE && isPremium==false)
				backupAll(activity, backupDatabaseHelper, isPremium);
			
			// skip the header line
			br.readLine();
				
			// Each line looks like "<t>a3f</t><dr=42><f0>x</f0><f1>y</f1></dr>": the id is read
			// from after "<dr=" up to one character before "<f0>", giving "42", and the field part
			// from "<f0>" on splits into "<f0>x" and "<f1>y" because split drops the trailing
			// empty piece.
			modeMainLoop:
			while ((line=br.readLine())!=null) {
			
				try {		
					//processing tag
					if (line.startsWith("<t>")==true) {
							// lineTag keeps its value across lines, so a line without a tag is
							// filed under the last tag seen; before any tag it stays null and the
							// line is parsed but not restored.
							lineTag			= line.substring(line.indexOf("<t>")+3, line.indexOf("</t>"));
							
							// only the tags a0f..a49f go on to the data part of the line
							boolean isNumberedTag = false;
							// Only "a0f" to "a49f" pass, so a table-name resource string that
							// restoreRecord matches must also have this form for its rows to be
							// imported; any other tag aborts the whole restore.
							for (int i = 0; i < 50; i++) {
								if (lineTag.equals("a" + i + "f")) {
									isNumberedTag = true;
									break;
								}
							}
							if (isNumberedTag==false) {
								hasError						= true;
								break modeMainLoop;
							}
					}
					//processing data
					String strId			= line.substring(line.indexOf("<dr=")+4,line.indexOf("<f0>")-1);	
					String strData			= line.substring(line.indexOf("<f0>"),line.length());
					Long id					= null;
					try {
						id			= Long.parseLong(strId);
					}
					catch (Exception e) {
					}
					// A non-numeric id also aborts the restore instead of skipping the line.
					if (id==null) {
						hasError								= true;
						break modeMainLoop;
					}
					
					Pattern lineDelim				= Pattern.compile("</t>|</f[0-9]+>|</dr>");
					String[] lineArr2				= lineDelim.split(strData);
					
					for (String s : lineArr2) {
						if (s==null)
							continue modeMainLoop;
					}						
					
					if (mode==MODE_RESTORE) {								
						if (lineTag!=null && lineTag.equals("")==false) {
							lineArr				= lineDelim.split(strData);
							// Each field keeps its opening tag, such as "<f0>x", when it is passed
							// on.
							restoreRecord(activity, backupDatabaseHelper, lineTag, id, lineArr, isPremium);
						}
					}
				}
				catch (Exception e) {
					hasError									= true;
					e.printStackTrace();
					break modeMainLoop;
				}
			}

			
			// finishRestore runs before the commit, so its deletions belong to the same
			// transaction.
			if (hasError==false) {
				if (mode==MODE_RESTORE && isPremium==true)
					finishRestore(activity, backupDatabaseHelper);
			}
			
			if (hasError==false) {
				backupDatabaseHelper.getWritableDatabase().setTransactionSuccessful();
			}					
		} 
		catch (Exception e) {			
			e.printStackTrace();
			hasError										= true;
		}
		finally {
			backupDatabaseHelper.getWritableDatabase().endTransaction();
		}
		
		/*
		 * Close all open streams
		 */
		
		try {
			// Streams are closed only after the transaction has ended; close errors are ignored.
			if (cis!=null)
				cis.close();
			if (fis!=null)
				fis.close();			
		} 
		catch (Exception e) {

		}
		
		try {
			// Alarms are rescheduled even after a failed restore, which then works on the
			// rolled-back data.
			new AlarmScheduler().rescheduleAll(activity, backupDatabaseHelper);
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		/*
		 * Set change flag and sync mark
		 */
		
		ChangeTracker.setEnabled(activity, backupDatabaseHelper, 1);
		// The sync mark is set three seconds ahead of the current time, for example 1000 ms now
		// becomes 4000.
		ChangeTracker.setSyncMark(activity, backupDatabaseHelper, (System.currentTimeMillis()+3000));
		
		/*
		 * Save sync timestamps
		 */
		
		try {
			SyncPrefs synchPref		= new SyncPrefs();
			// Both stamp slots, 1 and 2, receive the current time whether or not the restore
			// succeeded.
			synchPref.saveWebCalStamp(activity, System.currentTimeMillis(), 1);
			synchPref.saveWebCalStamp(activity, System.currentTimeMillis(), 2);		
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		
		// On failure the extracted files stay in the backup directory.
		if (hasError==true)
			return false;
		
		File file									= new File(backupFileName);
		if (file.exists()==true)
			file.delete();
		
		File file2									= new File(backupDir+File.separator+"info.dat");
		if (file2.exists()==true)
			file2.delete();
		
		// Reaching this point means no error occurred, and a non-null cis confirms that the
		// decrypt stream was opened.
		return cis!=null;
		
	}
	
	/*
	 * Restore backup for specific rows
	 */
	
	private static void restoreRecord(Activity activity, BackupDatabaseHelper backupDatabaseHelper, String tag, long id, String[] lineArr, boolean isPremium) {

		// The tag is compared with table-name resources in order and the first match wins; an
		// unmatched tag is ignored without error. PageTable.savePages gets no id, and four of the
		// handlers get no isPremium.
		if (tag.equals(activity.getResources().getString(R.string.PageTable_tbName)))
			PageTable.savePages(activity, backupDatabaseHelper, lineArr);
		else if (tag.equals(activity.getResources().getString(R.string.PageTable2_tbName)))
			AlarmDefaults.importRow(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString( R.string.EntryTable_tbName)))
			EventQuery.importRow(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString(R.string.ScheduleTable_tbName)))
			RecordLoader.importValues(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString(R.string.TemplateTable_tbName)))
			PageQueries.importPage(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString(R.string.ReminderRecordTable_tbName)))
			ReminderQueries.importRow(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString(R.string.CalendarRecordTable_tbName)))
			RecordStore.importRecord(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString(R.string.RecordTable2_tbName)))
			RecordTable2.saveFromStrings(activity, backupDatabaseHelper, id, lineArr, isPremium);
		else if (tag.equals(activity.getResources().getString(R.string.CalendarPageTable_tbName)))
			PageDao.importRow(activity, backupDatabaseHelper, id, lineArr);
		else if (tag.equals(activity.getResources().getString(R.string.DailyPageTable_tbName)))
			RecordTable.saveFromStrings(activity, backupDatabaseHelper, id, lineArr);
		else if (tag.equals(activity.getResources().getString(R.string.CalendarItemTable_tbName)))
			ProductStore.saveProductFields(activity, backupDatabaseHelper, id, lineArr);
		else if (tag.equals(activity.getResources().getString(R.string.DailyRecordTable_tbName)))
			ItemStore.saveItemFields(activity, backupDatabaseHelper, id, lineArr);
	}
	
	
		/*
		 * Clean-up after a successful restore
		 */
	
	private static void finishRestore(Activity activity, BackupDatabaseHelper backupDatabaseHelper) {
		/*
		 * Delete unused rows
		 */
		
		EventQuery.purgeUnused(activity, backupDatabaseHelper);
		// Runs only after a premium restore in which every line parsed, pairing with the flag
		// resets done by backupCore.
		AlarmDefaults.deleteUnusedRows(activity, backupDatabaseHelper);
		PageQueries.purgeUnusedPages(activity, backupDatabaseHelper);
		
		/*
		 * Delete unsent alarms
		 */
		
		ReminderQueries.deleteUnsent(activity, backupDatabaseHelper);
	}

}
