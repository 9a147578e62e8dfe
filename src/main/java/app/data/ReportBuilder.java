/*
 * Builds report text by reading a file from the directory stored as the database path in the app's
 * configuration, prefixed with a line naming that file.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.app.Activity;
import android.content.ContentValues;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

public abstract class ReportBuilder {

    /**
     * Returns "" when the configuration or its path entry is missing.
     */
    public static String buildReport( Activity activity, ConfigStore config, BackupDatabaseHelper dataStore ){
        ContentValues iData = ConfigStore.readAll( activity );
        if (iData == null) {
            return "";
        }
        String iBasePath = iData.getAsString (
                activity.getResources().getString( R.string.field_db_path ) );

        if (iBasePath == null) {
            return "";
        }

        // String.replace is literal, not a regex, so only backslash-"mnt" sequences are dropped
        // from the shown path. The file is opened with the unchanged path.
        String result = (activity.getResources().getString(R.string.report_path)) 
                + ":  " + iBasePath.replace("\\mnt","") 
                + "/" + (activity.getResources().getString(R.string.output_report_file)) + "\n\n";

        // Any failure opening or reading the file is swallowed, leaving only the header line in
        // the result.
        try { 
            FileInputStream fin = new FileInputStream( 
                    iBasePath 
                    + "/" 
                    + (activity.getResources().getString(R.string.output_report_file))
                );
    
            BufferedReader inputREADER = new BufferedReader( new InputStreamReader(fin) );
            
            String ch;       
            while( (ch = inputREADER.readLine()) != null ) {
                // readLine strips line endings, so each line gets a "\n" here. Each tab becomes
                // six spaces.
                result += ch.replace("\t" ,"      ") + "\n";
            }

            // close the file
            inputREADER.close();
            fin.close();
          } catch (Exception e) {
          }
        
        return result;
    }
}
