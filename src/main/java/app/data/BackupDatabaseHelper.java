/*
 * Opens the settings database file named by a string resource at schema version 4 and creates no
 * tables itself. Its only upgrade work is the step from version 3 to 4, which schedules an exact
 * wake-up alarm that later sends a tagged broadcast to BootCompleteReceiver.
 */
package app.data;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import androidx.core.app.AlarmManagerCompat;

import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.rmd.BootCompleteReceiver;

import java.util.Calendar;

public class BackupDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, but onUpgrade acts only
	 * on the step from 3 to 4.
	 */
	private static int DATABASE_VERSION				= 4;
	private static String databaseName;
	private Context context;
	
	
	/*
	 * Constructor
	 */
	
	public BackupDatabaseHelper(Context context) {
		super(context, context.getResources().getString(R.string.settingsDbFileName), null, DATABASE_VERSION);
		// Static, so each new helper overwrites the name held for every instance.
		databaseName			= context.getResources().getString(R.string.settingsDbFileName);
		this.context   = context; 
	}
	
	// sends the upgrade broadcast to BootCompleteReceiver three seconds from now
	private void scheduleUpgradeAlarm(Context context, int millisecond) {			
		AlarmManager rm_Alarm			= (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent					= new Intent(context, BootCompleteReceiver.class);
		intent.setAction("hr2f938uk9fd5");
		// The data URI and the request code both carry millisecond, so different values give
		// distinct PendingIntents, while a repeated value replaces the earlier one through
		// FLAG_UPDATE_CURRENT.
		intent.setData(Uri.parse("myalarms://" + millisecond));
		intent.putExtra("tmsg", "DB-UPGRADE-ACTION");
		PendingIntent intent2	= PendingIntent.getBroadcast(context, millisecond, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
		Calendar cal			= Calendar.getInstance();
		cal.add(Calendar.SECOND, 3);
		AlarmManagerCompat.setExactAndAllowWhileIdle(rm_Alarm, AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), intent2);
	}
	
	
	/*
	 * onCreate() method is called once if the database is not created before.
	 */
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	
	
	/*
	 * onUpgrade() method is called upon version change
	 */
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other version pair upgrades without doing anything.
		if (oldVersion==3 && newVersion==4 && context!=null){
			scheduleUpgradeAlarm(context, 0);
		}
	}
	
}
