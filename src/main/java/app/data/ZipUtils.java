package app.data;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public abstract class ZipUtils {   
	// zip mode types
	public static int MODE_INFO_ONLY = 1;
	public static int MODE_SKIP_DIRECTORIES = 2;

	/**
	 * Adds a file, or recurses into a folder, using "/"-joined relative names under parentStr.
	 * Missing files are skipped, and IO errors are only logged.
	 */
	public static void addFileToZip(ZipOutputStream zipOs, File srcFile, String parentStr) {
		try {
			if (srcFile == null || !srcFile.exists()) return;

			String fileName = srcFile.getName();

			if (parentStr != null && !parentStr.isEmpty()) {
				fileName = parentStr + "/" + srcFile.getName();
			}

			if (!srcFile.isDirectory()) {
				int data;
				byte[] buffer = new byte[1024];
				FileInputStream is = new FileInputStream(srcFile);
				ZipEntry zipEntry = new ZipEntry(fileName);
				zipOs.putNextEntry(zipEntry);
				while ((data = is.read(buffer)) > 0) {
					zipOs.write(buffer, 0, data);
				}
				zipOs.closeEntry();
				is.close();
			} else {
				File[] files = srcFile.listFiles();
				// listFiles can return null for an unreadable folder, and the loop would then
				// throw.
				for (File file : files) {
					addFileToZip(zipOs, file, fileName);
				}
			}
		} catch (IOException e) {
			Log.e("", e.getMessage());
		}
	}
	
	/**
	 * INFO_ONLY extracts only "info.dat" and returns as soon as it has been written.
	 * SKIP_DIRECTORIES sends directory entries past extraction, so they are only created. Returns
	 * false on any exception.
	 */
	public static boolean unzipBackup(Context context, Uri sourceUri, String unzipDir, int modeType) {
		int BUFFER = 16384;  
		byte[] buffer = null; 

		try {
			File destination = new File(unzipDir);
			if (!destination.exists()) destination.mkdirs();

			InputStream is = context.getContentResolver().openInputStream(sourceUri);
			ZipInputStream zis = new ZipInputStream(is);
			ZipEntry entry = zis.getNextEntry();

			// read zip entries from the source file path and save to destination
			String filename = "";
			while (entry != null) {
				// if modeType is SKIP_DIRECTORIES then filter zip file entries for directories
				// else, process folders and files
				if ((modeType != MODE_SKIP_DIRECTORIES || !entry.isDirectory())) {
					filename = entry.getName();

					// if modeType is INFO_ONLY, then process only the "info.dat" file
					// else, process all folders, files and subentries
					if (modeType == MODE_INFO_ONLY && !filename.equals("info.dat")) {
						entry = zis.getNextEntry();
						continue;
					}

					// get a canonical path for the entity to ensure that it is safe to write the entry to that path
					File file = new File(unzipDir + File.separator + filename);
					String dirpath = file.getCanonicalPath();
					// Entries whose canonical path falls outside the destination, for example
					// "../x", are skipped. The trailing separator also rejects sibling folders
					// that merely share the prefix.
					if (!dirpath.startsWith(destination.getCanonicalPath() + File.separator)) {
						// the entry points outside the destination directory; skip it
						entry = zis.getNextEntry();
						continue;
					}
					// Splits on "/", so this assumes a Unix-style canonical path.
					filename = dirpath.substring(dirpath.lastIndexOf("/") + 1);
					String rootpath = dirpath.substring(0, dirpath.lastIndexOf("/"));	  	

					File file_Out = null;
					FileOutputStream os = null;

					buffer = new byte[BUFFER];   

					// make the directories
					file_Out = new File(rootpath);        
					file_Out.mkdirs(); 
					file_Out = new File(rootpath, filename); 
					file_Out.createNewFile(); 
					os = new FileOutputStream(file_Out);

					// read the file entry's bytes and write to file
					int len;
					while ((len = zis.read(buffer)) > 0) {
						os.write(buffer, 0, len);
					}
					os.close(); 
				} else {  
					// create the directory
					File file_Out = new File(unzipDir + File.separator + entry.getName());
					file_Out.mkdir();                     
				}

				// we must always close this zip entry
				entry = zis.getNextEntry();

				// if modeType is INFO_ONLY, then we're done; jump out now.
				if (modeType == MODE_INFO_ONLY && filename.equals("info.dat")) {
					// read through the "info.dat" data file
					try {
						BufferedReader br = new BufferedReader(new FileReader(new File(unzipDir + File.separator + filename))); 
						String line; 					   
						while ((line = br.readLine()) != null) { 
						}
						br.close();  					
					} catch (IOException e) {
					}
					return true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();  
			return false;
		}

		return true;
	}

	// backupDir is the directory holding the files to back up; the zip file and a temporary
	// "info.dat" file are written there
	// description is the file name of the new zip file
	// filespaths[] holds the paths of the files to add, relative to backupDir
	private static void closeQuietly(Closeable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (IOException ignored) {
		}
	}

	public static void createBackupZip(String backupDir, String description, String filespaths[]) {	
		FileOutputStream output = null;
		FileOutputStream fos = null;
		ZipOutputStream zipOs = null;
		try {
			// date stamp: YYYYMMDD-HHMM
			String info_file = "";
			Date date = new Date(); 
			// Runs once, giving one line such as "20240131-0945".
			for(int count = 0; count < 1; count++) {
				info_file = info_file + String.format("%tY", date) + String.format("%tm", date) + String.format("%td", date) + "-" + String.format("%tH", date) + String.format("%tM", date) + "\n";			
			}	
			
            output = new FileOutputStream(backupDir + File.separator + "info.dat"); 
            output.write(info_file.getBytes()); 
            output.flush(); 
            output.close();
            
            fos = new FileOutputStream(backupDir + File.separator + description);            
            zipOs = new ZipOutputStream(fos);
		    // STORED is passed to setLevel, which sets a compression level, not an entry method.
		    zipOs.setLevel(ZipOutputStream.STORED);

		    int len = filespaths.length;
		    for (int i = 0; i < len; i++) {
		    	File file = new File(backupDir + File.separator + filespaths[i]);		
		    	addFileToZip(zipOs, file, ""/* parent structure */);
		    }
		    
		    // add the "info.dat" file written above, then remove it
		    File file = new File(backupDir + File.separator + "info.dat");
		    // info.dat is added last, then the temporary copy is deleted.
		    addFileToZip(zipOs, file, ""/* parent structure */);
			file.delete();
		    		    
		    zipOs.flush();	   	    
		    zipOs.close();
		    // zipOs.close already closes fos.
		    fos.flush();
		    fos.close();
		} catch (Exception e) {
			closeQuietly(output);
			closeQuietly(zipOs);
			closeQuietly(fos);
			Log.e("", String.valueOf(e.getMessage()));
			throw new RuntimeException(e);
		}	
	}
}
