/*
 * Settings screen that edits the app's default reminder values, message templates, sound options
 * and backup settings, and runs file backups and restores. onCreate wires buttons to popups and
 * child activities. Popup choices come back through the Handler.Callback fields and child results
 * through onActivityResult; both update working fields and button labels, and a few also store
 * their value at once. onStart fills each working field from stored configuration while it still
 * holds its not-loaded marker (-1, empty or null), so unsaved choices survive a trip to a child
 * screen. saveSettings writes the fields to the config table and finishes, while BackupTask runs
 * backup or restore off the UI thread.
 */
package gmin.app.reservations.hr2.free;

import app.common.AdLoader;
import app.common.GoogleAccounts;
import NetworkState.NotificationPermission;
import ui.PopupBuilder;

import account.AccountPicker;

import app.data.BackupDatabaseHelper;
import app.data.BackupManager;
import app.data.BackupManager2;
import app.data.ConfigStore;
import app.data.ItemPopups;
import app.data.AlarmDefaults;
import app.data.PeriodHelper;
import app.data.PhoneActions;
import app.data.PopupHelper;
import app.data.PopupHelper2;
import app.data.PermissionHelper;
import app.data.RecordLoader;
import app.data.ScreenOrientation;
import app.data.SyncPrefs;
import app.data.TextInputDialog;
import app.data.ThemeUtils;
import app.data.TimeFormat;
import app.data.TrialPeriods;
import app.data.VolumePopup;

import app.notify.HtmlReportExporter;

import app.reminder.scheduler.SmsHelper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import gmin.app.reservations.hr2.free.sync.BTmainActivity;
import gmin.app.reservations.hr2.free.webcal.ActWebCal;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class AppConfigActivity extends Activity {
    /**
     * Modes passed to BackupTask to choose whether doInBackground writes a backup or restores one.
     */
    private static int BACKUP_TASK = 1, RESTORE_TASK = 2;
    /**
     * ConfigStore instance created in onCreate; saveSettings uses it to store the sms1_enable and
     * sms2_enable flags as "1" or "0".
     */
    ConfigStore prefs;
    /**
     * Re-read in onStart and after a volume change, so the volume popup and labels start from the
     * latest stored values.
     */
    ContentValues configValues; // config values read from the database
    /**
     * Static, so shared by every instance of this activity; onCreate resets all four to -1,
     * meaning not loaded, and onStart then loads them from the stored time_from and time_to
     * values.
     */
    static int startHour, startMinute;
    static int endHour, endMinute;
    BackupDatabaseHelper db;
    private LinearLayout linearLayout = null;
    private String backupDir = null;
    /**
     * Reference to this activity for use inside anonymous listeners and callbacks, where this
     * would mean the inner object.
     */
    private final Activity activity = this;
    String backupName = null;
    /**
     * Document URI chosen for a restore in the 17034 result; BackupTask passes it to
     * BackupManager.restoreBackup.
     */
    Uri restoreUri = null;
    private AdView adView;
    Handler handler = null;
    /**
     * Request code for BTmainActivity; an OK result for it makes onActivityResult relaunch this
     * screen.
     */
    final int btRequestCode = 21119;
    private long savedTime;
    String ringtoneTitle = null, ringtoneUri = null;
    /**
     * Working copies of the default reminder settings. The -1 start value tells onStart to load
     * the stored value once; after that, user choices stay here until saveSettings writes them.
     */
    private long groupId = -1;
    private int alarmMinutes = -1;
    /**
     * Alarm minutes as first loaded, compared in saveSettings to decide whether to stamp the sync
     * times; null until onStart loads it.
     */
    private Integer initialAlarmMinutes = null;
    private int repeatPeriod = -1;
    private String repeatFrequency = "";
    private int viewMode = -1;
    /**
     * Indexes of the two chosen icons, passed to PeriodHelper for image and label; onStart
     * replaces the -2 start value with -1 or the stored last_icon1 and last_icon2 values.
     */
    int backgroundIcon = -2, foregroundIcon = -2;
    /**
     * Start and end time as first loaded, recorded once by loadStartTime and loadEndTime for the
     * change test in saveSettings.
     */
    private Integer initialStartHour = null;
    private Integer initialStartMinute = null;
    private Integer initialEndHour = null;
    private Integer initialEndMinute = null;
    /**
     * Receives the edited name from TextInputDialog, stores it in the package's SharedPreferences
     * under the NameHint key and shows it in the name view; it is stored at once, not by
     * saveSettings.
     */
    Handler.Callback nameCallback=new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            Object response  = message.obj;
            // Messages without a String payload are left unhandled by returning false.
            if(!(response instanceof String))
                return false;

            String name = (String)response;
            if(name==null)
                name = "";

            // Names longer than 32 characters are cut to their first 31; for example a 40
            // character name keeps characters 0 to 30, while a 32 character name is kept whole.
            if(!name.isEmpty() && name.length() > 32)
                name = name.substring(0, 31);

            SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(activity.getString(R.string.NameHint), name);
            // commit writes synchronously, so the name is stored before the label changes.
            editor.commit();

            TextView tvName = (TextView)findViewById(R.id.name);
            tvName.setText( name );

            return  true;
        }
    } ;
    /**
     * Called from VolumePopup with the chosen volume in arg1; onVolumeChanged stores it and
     * updates the percentage label.
     */
    Handler.Callback volumeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int volumeMsec = message.arg1;
            onVolumeChanged(volumeMsec);
            return true;
        }
    }  ;
    /**
     * Receives the chosen group row id from ItemPopups as a boxed long in obj, loads that row
     * through AlarmDefaults and shows it on the group button; returns false if the row can't be
     * read.
     */
    Handler.Callback groupCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            long rowId = (long) message.obj;
            ContentValues vals = AlarmDefaults.getRowValues(rowId, activity, db);
            if (vals == null)
                return false;
            // The button text joins the row's prefix and text columns, and the color tag picks the
            // button background in setGroupButton.
            String groupName = vals.getAsString(getResources().getString(R.string.alarm_group_prefix));
            groupName += vals.getAsString(getResources().getString(R.string.alarm_group_text));


            setGroupButton(rowId, vals.getAsInteger(getResources().getString(R.string.color_group_tag)), groupName);

            return true;
        }
    } ;
    /**
     * Maps the popup item id to the reminder lead time in minutes; ids other than the six listed
     * are consumed without change. For example R.id.reminder15m sets 15, and updateAlarmLabel then
     * shows R.string.day15m.
     */
    Handler.Callback alarmCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.arg1) {
                case R.id.reminder5m:
                    alarmMinutes = 5;
                    break;
                case R.id.reminder10m:
                    alarmMinutes = 10;
                    break;
                case R.id.reminder15m:
                    alarmMinutes = 15;
                    break;
                case R.id.reminder20m:
                    alarmMinutes = 20;
                    break;
                case R.id.reminder30m:
                    alarmMinutes = 30;
                    break;
                case R.id.reminder60m:
                    alarmMinutes = 60;
                    break;
                default:
                    return true;
            }

            updateAlarmLabel();
            return true;
        }
    } ;
    /**
     * Maps the popup item id to the default repeat period in minutes, with every_time stored as 0.
     * updatePeriodLabel does the reverse mapping, so a value added here needs a matching case
     * there; for example R.id.day90m sets 90 and the label becomes R.string.day90m.
     */
    Handler.Callback periodCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.arg1) {
                case R.id.day600m:
                    repeatPeriod = 600;
                    break;
                case R.id.day10m:
                    repeatPeriod = 10;
                    break;
                case R.id.day720m:
                    repeatPeriod = 720;
                    break;
                case R.id.day15m:
                    repeatPeriod = 15;
                    break;
                case R.id.day60m:
                    repeatPeriod = 60;
                    break;
                case R.id.day90m:
                    repeatPeriod = 90;
                    break;
                case R.id.day20m:
                    repeatPeriod = 20;
                    break;
                case R.id.day120m:
                    repeatPeriod = 120;
                    break;
                case R.id.day150m:
                    repeatPeriod = 150;
                    break;
                case R.id.day30m:
                    repeatPeriod = 30;
                    break;
                case R.id.day180m:
                    repeatPeriod = 180;
                    break;
                case R.id.day210m:
                    repeatPeriod = 210;
                    break;
                case R.id.day45m:
                    repeatPeriod = 45;
                    break;
                case R.id.day240m:
                    repeatPeriod = 240;
                    break;
                case R.id.day270m:
                    repeatPeriod = 270;
                    break;
                case R.id.day300m:
                    repeatPeriod = 300;
                    break;
                case R.id.day5m:
                    repeatPeriod = 5;
                    break;
                case R.id.day360m:
                    repeatPeriod = 360;
                    break;
                case R.id.day420m:
                    repeatPeriod = 420;
                    break;
                case R.id.day480m:
                    repeatPeriod = 480;
                    break;
                // Zero is a real choice here; only -1 means the period was not loaded.
                case R.id.every_time:
                    repeatPeriod = 0;
                    break;

                default:
                    return true;
            }

            updatePeriodLabel();
            return true;
        }
    } ;
    /**
     * Receives the first icon's index in arg1 and its title in obj from PeriodHelper; a null title
     * means no choice. Unlike the reminder defaults saved by saveSettings, the index is stored at
     * once under last_icon1, which onStart reads back.
     */
    Handler.Callback iconCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.obj==null)
                return true;

            backgroundIcon = message.arg1;

            TextView tvIcon = (TextView)findViewById(R.id.IconTitle);
            tvIcon.setText( (String)message.obj);

            updateIconImage();

            ConfigStore.updateValue(activity, getString(R.string.last_icon1), "" + backgroundIcon);

            return  true;
        }
    } ;
    /**
     * Same as iconCallback for the second icon, stored under last_icon2 and shown in the
     * IconTitle2 view and repeat2ImageView.
     */
    Handler.Callback secondIconCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if(message.obj==null)
                return true;

            foregroundIcon = message.arg1;

            TextView tvIcon = (TextView)findViewById(R.id.IconTitle2);
            tvIcon.setText( (String)message.obj);

            updateSecondIconImage();

            ConfigStore.updateValue(activity, getString(R.string.last_icon2), "" + foregroundIcon);

            return  true;
        }
    } ;
    /**
     * Maps the popup item id to the repeat frequency name DAY, WEEK, MONTH, YEAR or ALWAYS, which
     * saveSettings stores under default_reminder_repeat_period and updateRepeatLabel turns back
     * into a label.
     */
    Handler.Callback repeatCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.arg1) {
                case R.id.day:
                    repeatFrequency = "DAY";
                    break;
                case R.id.note_month:
                    repeatFrequency ="MONTH";
                    break;
                case R.id.week:
                    repeatFrequency = "WEEK";
                    break;
                case R.id.year:
                    repeatFrequency = "YEAR";
                    break;
                case R.id.all:
                    repeatFrequency ="ALWAYS";
                    break;
                default:
                    return true;
            }

            updateRepeatLabel();
            return true;
        }
    } ;
    /**
     * Maps the three mode items to view mode integers read from resources; updateModeLabel
     * compares against the same resources, so the two stay in step whatever those integers are.
     */
    Handler.Callback modeCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.arg1) {
                case R.id.mode1:
                    viewMode = (getResources().getInteger(R.integer.view_mode_list3));
                    break;
                case R.id.mode2:
                    viewMode = (getResources().getInteger(R.integer.view_mode_wall));
                    break;
                case R.id.mode3:
                    viewMode = (getResources().getInteger(R.integer.view_mode_calendar));
                    break;

                default:
                    return true;
            }

            updateModeLabel();
            return true;
        }
    } ;
    /**
     * Maps the three timeout items to milliseconds (15000, 60000 or 300000), labels the timeout
     * button through volumeToStringRes and stores the value under pref_timeout_db at once.
     */
    Handler.Callback timeoutCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            int timeout = 0;
            switch (message.arg1) {
                case R.id.sec15:
                    timeout = 15000;
                    break;
                case R.id.minute1:
                    timeout = 60000;
                    break;
                case R.id.minute5:
                    timeout = 300000;
                    break;
            }

            Button btn = (Button)findViewById(R.id.btTimeout);
            btn.setText( activity.getString( volumeToStringRes(timeout) ) );

            ConfigStore.updateValue(activity, activity.getString(R.string.pref_timeout_db), "" + timeout);

            return  true;

        }
    } ;

    /**
     * Parses the stored time_from value as hour and minute around a colon, for example "8:30"
     * gives 8 and 30, and shows it on the start button. Any parse failure is swallowed and leaves
     * the failed value at -1; saveSettings writes the start time only when both are 0 or more.
     */
    private void loadStartTime()
    {
        try {
            String timeStr = ConfigStore.lookupValue(this, getString(R.string.time_from));
            startHour = Integer.parseInt( timeStr.split(":")[0].trim() );
            startMinute = Integer.parseInt(timeStr.split(":")[1].trim());

            // Initial values are recorded only on the first successful load, so a later reload
            // can't hide a change from saveSettings.
            if(initialStartHour == null)
                initialStartHour = new Integer(startHour);
            if(initialStartMinute == null)
                initialStartMinute = new Integer(startMinute);

            Button btn= (Button)findViewById(R.id.time_from);

            btn.setText(TimeFormat.formatClock(getApplicationContext(), startHour, startMinute) );

        } catch (Exception ex) {
        }
    }
    /**
     * Fills the cancel text field and the five template buttons from stored config values; onStart
     * calls it on SMS or voice capable devices, and onActivityResult calls it after the template
     * editor (31044) closes.
     */
    private void loadTextLabels()
    {
        EditText edit = (EditText)findViewById(R.id.cancel1);
        edit.setText(ConfigStore.lookupValue(this, getString(R.string.cancel_text)));
        Button btn = (Button)findViewById(R.id.email1);
        btn.setText(ConfigStore.lookupValue(this, getString(R.string.email1)));
        btn = (Button)findViewById(R.id.email2);
        btn.setText(ConfigStore.lookupValue(this, getString(R.string.email2)));

        btn = (Button)findViewById(R.id.message1);
        btn.setText(ConfigStore.lookupValue(this, getString(R.string.sms1)));
        btn = (Button)findViewById(R.id.message2);
        // Line breaks are replaced with spaces so a multi-line template shows on one button line.
        btn.setText(ConfigStore.lookupValue(this, getString(R.string.sms2)).replace("\n", " "));
        btn = (Button)findViewById(R.id.message3);
        btn.setText(ConfigStore.lookupValue(this, getString(R.string.sms3)).replace("\n", " "));

    }
    /**
     * Counterpart of loadStartTime for time_to, filling endHour, endMinute and their initial
     * copies, with the same -1 result on a parse failure.
     */
    private void loadEndTime()
    {
        try {
            String timeStr = ConfigStore.lookupValue(this, getString(R.string.time_to));
            endHour = Integer.parseInt( timeStr.split(":")[0].trim() );
            endMinute = Integer.parseInt(timeStr.split(":")[1].trim());

            if(initialEndHour == null)
                initialEndHour = new Integer(endHour);
            if(initialEndMinute == null)
                initialEndMinute = new Integer(endMinute);

            Button btn= (Button)findViewById(R.id.time_to);

            btn.setText(TimeFormat.formatClock(getApplicationContext(), endHour, endMinute) );

        } catch (Exception ex) {
        }
    }


    /**
     * Starts Google sign-in asking for the email and the drive.file scope; the result comes back
     * to onActivityResult under request code 31047.
     */
    private void requestDriveSignIn() {
        GoogleSignInOptions options =new  GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestScopes(new Scope("https://www.googleapis.com/auth/drive.file"))
                .build();
        startActivityForResult(GoogleSignIn.getClient(activity, options).getSignInIntent(), 31047);
    }


    /**
     * Shows the label for alarmMinutes on the alarm_def button; values other than 5, 10, 15, 20,
     * 30 and 60 leave the button text unchanged.
     */
    private void updateAlarmLabel() {
        int stringId = -1;
        switch (alarmMinutes) {
            case 5:
                stringId = R.string.day5m;
                break;
            case 10:
                stringId = R.string.day10m;
                break;
            case 15:
                stringId = R.string.day15m;
                break;
            case 20:
                stringId = R.string.day20m;
                break;
            case 30:
                stringId = R.string.day30m;
                break;
            case 60:
                stringId = R.string.day60m;
                break;
        }
        if (stringId == -1)
            return;

        Button btnReminder = (Button) activity.findViewById(R.id.alarm_def);

        btnReminder.setText(activity.getString(stringId));
    }

    /**
     * Turns repeatFrequency into its label on the repeatDefault button; null, empty or unknown
     * names leave the text as it is.
     */
    private void updateRepeatLabel() {
        if( repeatFrequency == null || repeatFrequency.isEmpty())
            return;

        int strId = -1;
        if (repeatFrequency.equals("ALWAYS")) {
            strId = R.string.all_label;
        }

        else if (repeatFrequency.equals("DAY")) {
            strId = R.string.day_label;
        }

        else if (repeatFrequency.equals("WEEK")) {
            strId = R.string.week_label;
        }

        else if (repeatFrequency.equals("MONTH")) {
            strId = R.string.month_label;
        }

        else if (repeatFrequency.equals("YEAR")) {
            strId = R.string.year_label;
        }

        if (strId == -1)
            return;

        Button btn = (Button) activity.findViewById(R.id.repeatDefault);

        btn.setText(activity.getString(strId));
    }

    /**
     * Turns repeatPeriod minutes into a label on periodDefault, with 0 shown as every_time_label;
     * the day*m strings are the same ones updateAlarmLabel uses. Unknown values, including -1,
     * change nothing.
     */
    private void updatePeriodLabel() {
        int strId = -1;
        switch (repeatPeriod) {
            case 0:
                strId = R.string.every_time_label;
                break;

            case 600:
                strId = R.string.day600m;
                break;
            case 10:
                strId = R.string.day10m;
                break;
            case 720:
                strId = R.string.day720m;
                break;
            case 15:
                strId = R.string.day15m;
                break;
            case 60:
                strId = R.string.day60m;
                break;
            case 90:
                strId = R.string.day90m;
                break;
            case 20:
                strId = R.string.day20m;
                break;
            case 120:
                strId = R.string.day120m;
                break;
            case 150:
                strId = R.string.day150m;
                break;
            case 30:
                strId = R.string.day30m;
                break;
            case 180:
                strId = R.string.day180m;
                break;
            case 210:
                strId = R.string.day210m;
                break;
            case 45:
                strId = R.string.day45m;
                break;
            case 240:
                strId = R.string.day240m;
                break;
            case 270:
                strId = R.string.day270m;
                break;
            case 300:
                strId = R.string.day300m;
                break;
            case 5:
                strId = R.string.day5m;
                break;
            case 360:
                strId = R.string.day360m;
                break;
            case 420:
                strId = R.string.day420m;
                break;
            case 480:
                strId = R.string.day480m;
                break;
        }
        if (strId == -1)
            return;

        Button btnPeriod = (Button) activity.findViewById(R.id.periodDefault);

        btnPeriod.setText(activity.getString(strId));
    }

    /**
     * Sets the first icon image from backgroundIcon through PeriodHelper.periodIconId.
     */
    private void updateIconImage()
    {
        ImageView imageView = (ImageView) findViewById(R.id.RepeatImageView);
        int imgId = PeriodHelper.periodIconId(activity, backgroundIcon);
        imageView.setImageResource(imgId);
    }
    /**
     * Compares viewMode against the three view mode integer resources and shows the matching
     * label; an unmatched value returns before touching the button.
     */
    private void updateModeLabel() {
        int strId = -1;

        if (viewMode == getResources().getInteger(R.integer.view_mode_calendar))
            strId =R.string.mode3;
        else if (viewMode == getResources().getInteger(R.integer.view_mode_wall))
            strId =R.string.mode2;
        else if (viewMode == getResources().getInteger(R.integer.view_mode_list3))
            strId = R.string.mode1_3;
        else
            return;

        if (strId == -1)
            return;

        Button btnPeriod = (Button) activity.findViewById(R.id.modeDefault);

        btnPeriod.setText(activity.getString(strId));
    }
    private void updateSecondIconImage()
    {
        ImageView imageView = (ImageView) findViewById(R.id.repeat2ImageView);
        int imgId = PeriodHelper.periodIconId(activity, foregroundIcon);
        imageView.setImageResource(imgId);

    }
    /**
     * Shows the group on its button with a background picked from the color tag and white text,
     * and records rowId in groupId, which saveSettings passes to AlarmDefaults.setActiveRow.
     */
    private void setGroupButton(long rowId, int colorResId, String name) {

        Button btnGroup = (Button) activity.findViewById(R.id.alarmGroupBtn);
        btnGroup.setBackgroundResource(AlarmDefaults.getIconResId(activity, colorResId));
        btnGroup.setTextColor(Color.WHITE);
        btnGroup.setText(name);
        this.groupId = rowId;
    }

    /**
     * Maps a timeout in milliseconds to its label resource, for example 60000 gives time_label1m;
     * values without a label give -1. onStart's fallback of 10000 maps to time_label10s.
     */
    private int volumeToStringRes(int volume)
    {
        switch(volume)
        {
            case 15000: return R.string.time_label15s;
            case 60000: return R.string.time_label1m;
            case 300000: return R.string.time_label5m;
            case 3000: return R.string.time_label3s;
            case 5000: return R.string.time_label5s;
            case 10000: return R.string.time_label10s;
            case 30000: return R.string.time_label30s;

            default:
                return -1;
        }
    }

    /**
     * Dispatches child results by request code. Sign-in (31047) is handled before the RESULT_OK
     * check so a cancel can untick the backup box; every other code needs RESULT_OK. The later if
     * statements are not chained with else, so each code is tested in turn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AccountPicker picker = null;

        if(requestCode == 31047) {
            // The account is read asynchronously in handleSignInIntent, and ntbcp is set only when
            // that read succeeds.
            if(resultCode == RESULT_OK && data != null) {
                handleSignInIntent(data);
            }
            else {
                // Without a signed-in account backup stays off, so the box is cleared and the
                // google_creds message shown.
                CheckBox checkBox = (CheckBox) findViewById(R.id.enable_backup);
                checkBox.setChecked(false);
                ThemeUtils.showProgressDialog(activity, getString(R.string.google_creds));
            }
            return;
        }

        if (resultCode != RESULT_OK)
            return;

        // Codes 17032 and 17033 carry an account choice read through AccountPicker; when an
        // account results, both move storage with ConfigStore.relocateStorage, and 17033 then also
        // starts a backup task.
        if (requestCode == 17032) {
            picker = new AccountPicker();
            picker.handleResult(activity, data);
            if (!picker.hasAccount(activity))
                return;

            ConfigStore.relocateStorage(activity);
            return;
        }


        else if (requestCode == 17033) {
            picker = new AccountPicker();
            picker.handleResult(activity, data);
            if (!picker.hasAccount(activity))
                return;

            ConfigStore.relocateStorage(activity);

            new BackupTask(BACKUP_TASK, getResources().getString(R.string.backup_label)).execute();
        }
        else if (requestCode == 17034) {
            // Code 17034 carries the document chosen for restore; picker.grantAccess is called for
            // it before the restore task reads restoreUri in the background.
            picker = new AccountPicker();
            restoreUri = picker.getResultUri(activity, data);

            picker.grantAccess(getApplicationContext(), restoreUri);

            try {
                new BackupTask(RESTORE_TASK, getResources().getString(R.string.backup_restore_title)).execute();
            } catch (Exception ex) {
            }
            return;
        }
        else if (requestCode != 31043 && requestCode == getResources().getInteger(R.integer.fo_rq_dir_chooser)) {
            // Stores the chosen backup directory in the config table row keyed by backup_dir, with
            // config_name as the value column as everywhere in this class.
            backupDir = data.getStringExtra(getResources().getString(R.string.backup_dir));
            String dispDir = backupDir.replace("/mnt", "");
            if (dispDir.length() > 12) {
                dispDir.substring(0, 7);
            }

            String tblConfig = getApplicationContext().getResources().getString(R.string.db_config_table);
            ContentValues updVals = new ContentValues();

            updVals.put(getResources().getString(R.string.config_name), backupDir);
            String whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";

            String[] unlArgs = {getResources().getString(R.string.backup_dir)};

            db.getWritableDatabase().update(tblConfig, updVals, whereStr, unlArgs);
        }

        // Code 23928 carries a backup name in the backup_dir extra; without that extra nothing
        // happens, otherwise backupName is set and a restore task starts.
        if(requestCode == 23928) {
            if(!data.hasExtra(getResources().getString(R.string.backup_dir)) )
                return;

            backupName = data.getStringExtra(getResources().getString(R.string.backup_dir));

            new BackupTask(RESTORE_TASK, getResources().getString(R.string.backup_restore_title)).execute();
        }

        // Ringtone picker result: title and URI are kept in fields and shown on the button, and
        // reach the config table only through saveSettings.
        if (requestCode == 21121) {

            // Get the currently selected RingtoneUri
            Uri pickedUri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);

            ringtoneTitle  = (String) (Object) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_TYPE);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), pickedUri);
            ringtoneTitle = ringtone.getTitle(getApplicationContext());
            // A null pick stores a null URI string.
            ringtoneUri = (pickedUri != null ? pickedUri.toString() : null);

            Button btRingtone = (Button)findViewById(R.id.alarm_def_mp3);

            if(ringtoneTitle != null) {

                btRingtone.setText(ringtoneTitle);
            }else {
                btRingtone.setText("-");
            }
        }

        if (requestCode == 12763) {            // time picker closed
            // The picker returns the calling button's id in svi and the hour and minute in h and
            // m; a missing svi or a -1 hour or minute means nothing was chosen.
            if(!data.hasExtra("svi"))
                return;

            if(data.getIntExtra("h", -1)==-1 || data.getIntExtra("m", -1)==-1)
                return;

            // svi tells which of the two buttons opened the picker, so only that pair of fields
            // changes; the Calendar keeps today's date and serves only to format the label.
            if(data.getIntExtra("svi", -1) == R.id.time_from) {
                Calendar calEvent = Calendar.getInstance();
                startHour = data.getIntExtra("h", 0);
                startMinute = data.getIntExtra("m", 0);
                calEvent.set(Calendar.SECOND, 0);
                calEvent.set(Calendar.HOUR_OF_DAY, startHour);
                calEvent.set(Calendar.MINUTE, startMinute);
                Button btn = (Button) findViewById(R.id.time_from);
                btn.setText(TimeFormat.formatTime(getApplicationContext(), calEvent));
            }
            else if(data.getIntExtra("svi", -1) == R.id.time_to) {
                Calendar calEvent = Calendar.getInstance();
                endHour = data.getIntExtra("h", 0);
                endMinute = data.getIntExtra("m", 0);
                calEvent.set(Calendar.SECOND, 0);
                calEvent.set(Calendar.HOUR_OF_DAY, endHour);
                calEvent.set(Calendar.MINUTE, endMinute);
                Button btn = (Button) findViewById(R.id.time_to);
                btn.setText(TimeFormat.formatTime(getApplicationContext(), calEvent));
            }

        }

        if( requestCode==31044)      // message editor closed
            loadTextLabels();

        // After an OK result from BTmainActivity the activity finishes and starts a fresh copy
        // with rst=1 after 400 ms, so the new copy's onStart reloads every value and checks
        // whether notifications are disabled.
        if(requestCode == btRequestCode) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.setResult(Activity.RESULT_OK);
                    activity.finish();
                    final Intent actIntent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    actIntent.putExtra("rst", 1);
                    activity.startActivity(actIntent);
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            }, 400);
        }
    }

    /**
     * Reads the signed-in account from the result intent as a task; success goes to
     * saveAccountAndBackup and failure to ignoreSignInError.
     */
    private  void handleSignInIntent(Intent data) {
        GoogleSignIn.getSignedInAccountFromIntent(data)
                .addOnSuccessListener(account -> saveAccountAndBackup(account)
                ).addOnFailureListener(error -> ignoreSignInError(error));
    }

    /**
     * Restores the backup checkbox from the ntbcp preference and attaches its listener; onStart
     * calls this each time the screen starts.
     */
    private void loadSettingsRow() {
        SharedPreferences sharedPrefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        ((CheckBox) findViewById(R.id.enable_backup)).setChecked(sharedPrefs.getBoolean("ntbcp", false));
        ((CheckBox) findViewById(R.id.enable_backup)).setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Enabling passes a chain of gates, each returning early: feature
                        // unlocked, notification permission on API 33 and up, notifications
                        // enabled, at least one Google account, then sign-in. Only a successful
                        // sign-in stores ntbcp as true.
                        if (isChecked) {
                            // A locked feature unticks the box and shows the pro_version_feature
                            // message, whose callback returns false.
                            if (!TrialPeriods.isFeatureUnlocked(activity)) {
                                compoundButton.setChecked(false);
                                ThemeUtils.showMessageDialog(activity, getString(R.string.pro_version_feature), null,
                                        new Handler.Callback() {
                                            @Override
                                            public boolean handleMessage(Message message) {
                                                return false;
                                            }
                                        });
                                return;
                            }
                            // on Android 13+ the notification permission is requested first
                            if (Build.VERSION.SDK_INT >= 33
                                    && true == PermissionHelper.requestPermissions(activity, handler, 6)) {
                                return;
                            }
                            // Disabled notifications open the app's notification settings under
                            // request code 9999 without unticking the box.
                            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                                Intent intent = new Intent();
                                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                                startActivityForResult(intent, 9999);
                                return;
                            }
                            // With no Google account on the device the box is unticked and the
                            // no_google_account message shown.
                            if (GoogleAccounts.count(activity) == 0) {
                                ThemeUtils.showProgressDialog(activity, getString(R.string.no_google_account));
                                compoundButton.setChecked(false);
                                return;
                            }
                            requestDriveSignIn();
                        } else {
                            // Unticking clears the ntbcp flag at once.
                            SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putBoolean("ntbcp", false);
                            editor.commit();
                        }
                    }
                });
        // The info button shows the google_backup_info message in a dialog.
        findViewById(R.id.enable_backup_info).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeUtils.showMessageDialog(activity, getString(R.string.google_backup_info_title),
                        getString(R.string.google_backup_info), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                return false;
                            }
                        });
            }
        });
    }

   @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Builds the screen and attaches every listener, while field values are loaded later in
     * onStart. The theme is applied and the title feature requested before setContentView, since
     * Android needs both before the content is set.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ThemeUtils.applyThemeWithDefault( activity );

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.app_config_layout);

        TrialPeriods.isPromoDue( activity );

        prefs = new ConfigStore( getApplicationContext() );
        configValues = ConfigStore.readAll( getApplicationContext() );

        db = new BackupDatabaseHelper(getApplicationContext());
        handler = new Handler();
        // Resetting the markers here makes onStart load the group and times from storage for each
        // new instance, even though the time fields are static.
        groupId = -1;
        endHour = endMinute = startHour = startMinute = -1;

        // An empty backup_dir setting falls back to the external storage root; onStart repeats
        // this check and creates the directory if it is missing.
        backupDir = configValues.getAsString(getResources().getString(R.string.backup_dir));
        if(backupDir.trim().equals(""))
            backupDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        Button btnTheme =  (Button)findViewById(R.id.btnTheme);
        ThemeUtils.setThemeButtonText( activity, btnTheme );
        btnTheme.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeUtils.cycleThemeAndRestart( activity );
            }
        });

        findViewById(R.id.btnDailyEditor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent scrOrderIntent = new Intent(getApplicationContext(), SetDailyPeriodsAct.class);
                startActivity(scrOrderIntent);
            }
        });

        // Each default button opens a PopupHelper option list whose chosen item id comes back in
        // arg1 of the matching callback above.
        Button pandingButton = (Button)findViewById(R.id.alarm_def);
        pandingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupHelper.showOptionsPopup(activity, view, activity.getString(R.string.reminder_time),
                        PopupHelper.MODE_DEFAULT, alarmCallback);

            }
        });

        Button periodButton = (Button)findViewById(R.id.periodDefault);
        periodButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupHelper.showOptionsPopup(activity, view, activity.getString(R.string.repeat_label),
                        PopupHelper.MODE_BUTTON, periodCallback);

            }
        });

        Button repeatButton = (Button)findViewById(R.id.repeatDefault);
        repeatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupHelper.showOptionsPopup(activity, view, activity.getString(R.string.reminder_repeat_label),
                        PopupHelper.MODE_LABEL, repeatCallback);

            }
        });

        Button modeButton = (Button)findViewById(R.id.modeDefault);
        modeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PopupHelper.showOptionsPopup(activity, view, activity.getString(R.string.view_mode),
                        PopupHelper.MODE_FOUR, modeCallback);

            }
        });

        // The time buttons open TimePickerDlgAct with the current hour and minute (still -1 if
        // loading failed), alarmMinutes as mg and their own id as svi, so onActivityResult knows
        // which time to update.
        Button startTimeButton = (Button)findViewById(R.id.time_from);
        startTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent pickerIntent;
                try {
                    pickerIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);

                    pickerIntent.putExtra("h", startHour);
                    pickerIntent.putExtra("m", startMinute);
                    pickerIntent.putExtra("mg", alarmMinutes);
                    pickerIntent.putExtra("svi", R.id.time_from);
                    pickerIntent.putExtra("tt", "");
                    startActivityForResult(pickerIntent, 12763);

                } catch (Exception e) {
                }
            }
        });

        Button endTimeButton = (Button)findViewById(R.id.time_to);
        endTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent pickerIntent;
                try {
                    pickerIntent = new Intent(getApplicationContext(), TimePickerDlgAct.class);

                    pickerIntent.putExtra("h", endHour);
                    pickerIntent.putExtra("m", endMinute);
                    pickerIntent.putExtra("mg", alarmMinutes );
                    pickerIntent.putExtra("svi", R.id.time_to);
                    pickerIntent.putExtra("tt", "");
                    startActivityForResult(pickerIntent, 12763);

                } catch (Exception e) {
                }
            }
        });

        // The three backup buttons share handleBackupClick, which tells them apart by view id; the
        // save button below hands the view to saveSettings, which then finishes the activity.
        findViewById(R.id.btn_backup_to_sdcard).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackupClick(view, "");
            }
        });

        ((ImageButton)findViewById(R.id.opt_save)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
               saveSettings(view);
            }
        });

        findViewById(R.id.sync_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getApplicationContext(), ActWebCal.class);
                startActivityForResult(intent, 31045);
            }
        });

        // The group button lists groups from the database through ItemPopups; the chosen row comes
        // back through groupCallback.
        Button groupButton = (Button)findViewById(R.id.alarmGroupBtn);
        groupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ItemPopups.showItemPopup(activity, view, db, groupCallback  );
            }
        });

        // Opens SetGrpListPositionAct for the group AlarmDefaults reports as selected, passing its
        // _id; nothing happens when AlarmDefaults returns no row.
        ImageView groupListEditBtn = (ImageView)findViewById(R.id.alarmGroupPositionBtn);
        groupListEditBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ContentValues vals = AlarmDefaults.getSelectedValues(activity, db);
                if( vals==null)
                    return;

                Intent grpSetApp = new Intent(getApplicationContext(), SetGrpListPositionAct.class);
                grpSetApp.putExtra("id", vals.getAsLong("_id"));
                startActivityForResult(grpSetApp,23930);
            }
        });

        findViewById(R.id.backup_menu_items).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent subAct = new Intent(getApplicationContext(), ActGroupMenuItems.class);
                startActivityForResult(subAct, 23941);
            }
        });

        // Tapping the name opens a text dialog prefilled with the current name, and the result
        // goes through nameCallback.
        findViewById(R.id.name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tvName = (TextView)findViewById(R.id.name);
                String strName = tvName.getText().toString();
                if(strName==null)
                    strName = "";

                TextInputDialog.showEditDialog(activity, view, getString(R.string.main_title_edit), strName, nameCallback);
            }
        });

        findViewById(R.id.btn_restore_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackupClick(view, "");
            }
        });

        findViewById(R.id.btn_backup_to_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                handleBackupClick(view, "");
            }
        });

        // BTmainActivity opens with ACTION_PICK under btRequestCode; its OK result restarts this
        // screen.
        findViewById(R.id.btnBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, BTmainActivity.class );
                intent.setAction( Intent.ACTION_PICK);
                startActivityForResult(intent, btRequestCode);
            }
        });

        // Devices that can neither send SMS nor make calls hide the SMS row and the volume row;
        // onStart and saveSettings test the same condition before touching the cancel fields.
        if( false == PhoneActions.isSmsCapable(activity)  && false == PhoneActions.isVoiceCapable(activity)) {
            RelativeLayout smsRow = (RelativeLayout) findViewById(R.id.sms_row);
            smsRow.setVisibility(View.GONE);

            LinearLayout smsCtrl = (LinearLayout) findViewById(R.id.config_volume_row);
            smsCtrl.setVisibility(View.GONE);
        }

        // The ringtone picker lists notification sounds with no sound preselected; the pick comes
        // back under request code 21121.
        Button btnRingtone = (Button) findViewById(R.id.alarm_def_mp3);
        btnRingtone.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
                String title =  activity.getString(R.string.select_ringtone);
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, title );
                intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, (Parcelable)null);
                startActivityForResult(intent, 21121);
            }
        });

        // The volume popup starts from the stored default_volume, which onVolumeChanged keeps
        // current in configValues, and from the chosen ringtone URI.
        Button btnIncr = (Button)findViewById(R.id.volume_increase);
        btnIncr.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VolumePopup.showVolumePopup(activity, v, db, Integer.parseInt(configValues.getAsString(activity.getString(R.string.default_volume))),
                        ringtoneUri, volumeCallback);

            }});

        // The timeout button offers three items from the menu_repeat layout through PopupHelper2,
        // and timeoutCallback maps the chosen id.
        Button btnDuration = (Button)findViewById(R.id.btTimeout);
        btnDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int [] strArrIds = { R.id.sec15, R.id.minute1, R.id.minute5 } ;
                String header =  activity.getString(R.string.timeout_label);
                PopupHelper2.showPopupMenu(activity, timeoutCallback,  R.layout.menu_repeat, strArrIds, header, view );

            }});

        // The sound switch is stored in SharedPreferences at once; onStart reads it back with true
        // as the default.
        CheckBox checkSound = (CheckBox)findViewById(R.id.switch_sound);
        checkSound.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putBoolean( getString(R.string.SoundSwitch), isChecked);
                        editor.commit();
                    }
                }
        );

        // The email1_enable and email2_enable boxes reflect the stored sms1_enable and sms2_enable
        // values, ticked only for the exact string "1"; saveSettings writes them back as "1" or
        // "0".
        if( ConfigStore.lookupValue(activity, getString(R.string.sms1_enable)).equals("1")) {
            ((CheckBox)findViewById(R.id.email1_enable)).setChecked(true);
        } else {
            ((CheckBox)findViewById(R.id.email1_enable)).setChecked(false);
        }
        if( ConfigStore.lookupValue(activity, getString(R.string.sms2_enable)).equals("1")) {
            ((CheckBox)findViewById(R.id.email2_enable)).setChecked(true);
        } else {
            ((CheckBox)findViewById(R.id.email2_enable)).setChecked(false);
        }

        // Shared by both boxes: ticking one while SmsHelper reports its service unavailable
        // unticks both after 120 ms and opens SmsHelper's project page. The unticking is posted,
        // so it runs after this listener returns, and the false calls it causes do nothing here.
        CompoundButton.OnCheckedChangeListener changeListener =
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        if(isChecked) {
                            SmsHelper helper = new SmsHelper();
                            if (!SmsHelper.isServiceAvailable( activity ) ) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((CheckBox)findViewById(R.id.email1_enable)).setChecked(false);
                                        ((CheckBox)findViewById(R.id.email2_enable)).setChecked(false);
                                        SmsHelper.openProjectPage(activity);
                                    }
                                }, 120);

                            }
                        }
                    }
                };

        ((CheckBox)findViewById(R.id.email1_enable)).setOnCheckedChangeListener( changeListener );
        ((CheckBox)findViewById(R.id.email2_enable)).setOnCheckedChangeListener( changeListener );


        // Each template button opens EditMessageTemplatesAct with md 0 to 4 naming the template;
        // all five share request code 31044, so onActivityResult reloads every label on return.
        findViewById(R.id.email1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editMessageIntent = new Intent(activity, EditMessageTemplatesAct.class );
                editMessageIntent.putExtra("md", new Integer(0));
                startActivityForResult(editMessageIntent, 31044);
            }
        });
        findViewById(R.id.email2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editMessageIntent = new Intent(activity, EditMessageTemplatesAct.class );
                editMessageIntent.putExtra("md", new Integer(1));
                startActivityForResult(editMessageIntent, 31044);
            }
        });

        findViewById(R.id.message1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editMessageIntent = new Intent(activity, EditMessageTemplatesAct.class );
                editMessageIntent.putExtra("md", new Integer(2));
                startActivityForResult(editMessageIntent, 31044);
            }
        });

        findViewById(R.id.message2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editMessageIntent = new Intent(activity, EditMessageTemplatesAct.class );
                editMessageIntent.putExtra("md", new Integer(3));
                startActivityForResult(editMessageIntent, 31044);
            }
        });

        findViewById(R.id.message3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent editMessageIntent = new Intent(activity, EditMessageTemplatesAct.class );
                editMessageIntent.putExtra("md", new Integer(4));
                startActivityForResult(editMessageIntent, 31044);
            }
        });

        findViewById(R.id.reg_activate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, PurchaseProdAct.class);
                startActivity(intent);
            }
        });

        // Any exception while loading the ad text or attaching its link is swallowed, leaving the
        // rest of the screen set up.
        try {
            AdLoader loader = new AdLoader();
            TextView adTextView = (TextView) findViewById(R.id.ad_content);
            loader.load(getApplicationContext(), adTextView);

            findViewById(R.id.ad_link).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loader.show(activity, "", false);
                }
            });
        }
        catch(Exception ex)
        {}

        // The name label is filled here, not in onStart, because nameCallback updates both the
        // label and the stored value directly.
        SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), MODE_PRIVATE);
        TextView tvName = (TextView)findViewById(R.id.name);
        tvName.setText( prefs.getString(getString(R.string.NameHint), "") );

        // The first icon popup offers eleven buttons; the second one below offers ten, without
        // button100, and each returns through its own callback.
        findViewById(R.id.RepeatLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PeriodHelper.showPeriodPopup(activity, view, activity.getString(R.string.set_icon), R.layout.image_set_popup,
                        new int[]{R.id.button_none, R.id.button100, R.id.button3, R.id.button6, R.id.button7, R.id.button8,
                                R.id.button9, R.id.button11, R.id.button12, R.id.button13, R.id.button14}, iconCallback);
            }
        });

        findViewById(R.id.Repeat2Layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The second icon applies only on SMS capable devices, and when SmsHelper's
                // service is unavailable the project page opens instead of the popup.
                if( false==PhoneActions.isSmsCapable( activity )  )
                    return;

                SmsHelper helper = new SmsHelper();
                if (!SmsHelper.isServiceAvailable( activity ) ) {

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            SmsHelper.openProjectPage(activity);
                        }
                    });

                    return;
                }

                PeriodHelper.showPeriodPopup(activity, view, activity.getString(R.string.sms_mode), R.layout.image_set_popup2,
                        new int[]{R.id.button_none,R.id.button3, R.id.button6, R.id.button7, R.id.button8,
                                R.id.button9, R.id.button11, R.id.button12, R.id.button13, R.id.button14}, secondIconCallback);
            }
        });


    }

    /**
     * Releases the ad view when present and closes the database helper opened in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if( adView!=null )
            adView.destroy();
        if( db!=null )
            db.close();
    }
    @Override
    protected void onPause() {
        super.onPause();
        if( adView!=null )
            adView.pause();
    }
    /**
     * For 3894 on API 33 and up the app notification settings open under request code 9999. For
     * 3892 PermissionHelper.handlePermissionResult decides, and only its 0 result repeats the
     * restore click.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (requestCode == 3894 ) {
            if (Build.VERSION.SDK_INT >= 33) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE",
                        getPackageName());
                startActivityForResult(intent, 9999);
            }
        }

        else if (requestCode == 3892) {
            if(PermissionHelper.handlePermissionResult( this, new Handler(),
                                requestCode, permissions, grantResults )==0 ) {

                handleBackupClick(findViewById(R.id.btn_restore_file), "" );
            }

        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if( adView!=null )
            adView.resume();
    }

    /**
     * Reloads state each time the screen becomes visible. Fields still at their marker are filled
     * from storage, while the icons, sound switch, ringtone label, volume, timeout and backup time
     * are refreshed every time. An rst extra of 1, set by the relaunches in onActivityResult and
     * BackupTask, triggers a notification check when an alarm is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        int restart = 0;
        try {
            restart = getIntent().getIntExtra("rst", 0);
            // The extra is removed so a later onStart of the same instance does not repeat the
            // notification check.
            getIntent().removeExtra("rst");
        }
        catch(Exception ex) {}

        if(restart==1) {
            if( RecordLoader.hasPendingAlarm(activity, db) ) {
                final NotificationPermission notiPerm = new NotificationPermission();
                // When notifications are off the dialog's callback opens the notification
                // settings.
                if( false==notiPerm.isEnabled(activity)) {
                    ThemeUtils.showMessageDialog(activity, activity.getString(R.string.notification_disabled),
                            null, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    notiPerm.openSettings(activity);
                                    return false;
                                }});

                }
            }
        }

        // configValues is re-read on every start, so values changed while a child screen was open
        // are seen here.
        configValues = ConfigStore.readAll( getApplicationContext() );

        if(backupDir.trim().equals(""))
            backupDir = Environment.getExternalStorageDirectory().getAbsolutePath();

        String dispDir = backupDir.replace("/mnt", "");
        if (dispDir.length() > 12) {
            dispDir.substring(0, 7);
        }

        loadSettingsRow();

        setTitle( getApplicationContext().getResources().getString(R.string.settings_label) );

        // Only the first start loads the stored default and records it as initialAlarmMinutes;
        // afterwards alarmMinutes holds the user's unsaved choice, for example after returning
        // from the time picker.
        if(alarmMinutes == -1) {
           Integer minPeriod = configValues.getAsInteger(getResources().getString(R.string.default_minutes));
            alarmMinutes = minPeriod;
            if(initialAlarmMinutes == null)
                initialAlarmMinutes = new Integer(minPeriod);
        }
        updateAlarmLabel();

        if(repeatPeriod == -1) {
            Integer periodValue = configValues.getAsInteger(getResources().getString(R.string.default_period));
            repeatPeriod = periodValue;
        }
        updatePeriodLabel();

        // Icons are reloaded from storage on every start, which matches the screen because the
        // icon callbacks store each choice at once; a missing or non-numeric value leaves -1.
        backgroundIcon = -1;
        try{ backgroundIcon = Integer.parseInt( ConfigStore.lookupValue(activity, getString(R.string.last_icon1) ) ); }
        catch(Exception ex) {}

        TextView tvIcon = (TextView)findViewById(R.id.IconTitle);
        tvIcon.setText(PeriodHelper.periodLabel(activity, backgroundIcon));
        updateIconImage();

        foregroundIcon = -1;
        try{ foregroundIcon = Integer.parseInt( ConfigStore.lookupValue(activity, getString(R.string.last_icon2) ) ); }
        catch(Exception ex) {}

        tvIcon = (TextView)findViewById(R.id.IconTitle2);
        tvIcon.setText(PeriodHelper.periodLabel(activity, foregroundIcon));
        updateSecondIconImage();

        if(startHour==-1) {
            savedTime = -1;
            loadStartTime(); // sets startHour and startMinute
        }
        if(endHour==-1) {
            savedTime = -1;
            loadEndTime(); // sets endHour and endMinute
        }

        // The group is loaded once; if AlarmDefaults returns no selected row the exception is
        // swallowed and the button keeps its layout text.
        if(groupId == -1) {
            try {
                ContentValues vals = AlarmDefaults.getSelectedValues(activity, db);
                groupId = vals.getAsLong("_id");
                String groupName = vals.getAsString(getResources().getString(R.string.alarm_group_prefix));
                groupName += vals.getAsString(getResources().getString(R.string.alarm_group_text));


                setGroupButton(groupId, vals.getAsInteger(getResources().getString(R.string.color_group_tag)), groupName);
            } catch(Exception ex) {}
        }

        // repeatFrequency uses null or empty rather than -1 as its not-loaded marker.
        if(repeatFrequency == null || repeatFrequency.isEmpty()) {
            repeatFrequency = configValues.getAsString(activity.getResources().getString(R.string.default_reminder_repeat_period));
        }
        updateRepeatLabel();

        // viewMode is read from default_view_mode only while it is still -1, so a mode picked
        // before leaving the screen is kept.
        if( viewMode == -1 )
            viewMode =  configValues.getAsInteger( getResources().getString(R.string.default_view_mode) ) ;
        updateModeLabel();

        SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), MODE_PRIVATE);
        if( prefs.getBoolean( getString(R.string.SoundSwitch), true ) ) {
            ((CheckBox)findViewById(R.id.switch_sound)).setChecked(true);
        } else {
            ((CheckBox)findViewById(R.id.switch_sound)).setChecked(false);
        }


        // The cancel box is ticked only when default_sms_send is exactly "Y" after trimming;
        // saveSettings writes it back as "Y" or "N".
        if( PhoneActions.isSmsCapable(activity) || PhoneActions.isVoiceCapable(activity)) {
            String smsEnabled = configValues.getAsString(getResources().getString(R.string.default_sms_send)).trim();

            if (smsEnabled.trim().equals("Y") )
                ((CheckBox) findViewById(R.id.cancel_enable)).setChecked(true);
            else
                ((CheckBox) findViewById(R.id.cancel_enable)).setChecked(false);

            loadTextLabels();
        }


        // Creates the backup directory when it is not already a directory; exceptions are
        // swallowed.
        File dir = new File(backupDir);
        if( !dir.isDirectory() ) {
            try {
                dir.mkdirs();
            }
            catch(Exception ex) {}
        }

        // Stored ringtone values are used only while no pick has happened; a missing or empty
        // title shows "?" on the button, and that "?" is the title saveSettings then writes.
        if(ringtoneTitle == null)
            ringtoneTitle = configValues.getAsString(getApplicationContext().getResources().getString(R.string.default_alarm_title));
        if(ringtoneUri == null)
            ringtoneUri = configValues.getAsString(getApplicationContext().getResources().getString(R.string.default_alarm_uri));

        if(ringtoneTitle==null)
            ringtoneTitle="?";
        if(ringtoneTitle.isEmpty())
            ringtoneTitle="?";
        ((Button)findViewById(R.id.alarm_def_mp3)).setText( ringtoneTitle );


        // Shows the stored volume as a whole percentage of the music stream maximum, truncated;
        // for example 5 of a 15 step maximum gives 5 * 100 / 15 = 33.3, shown as "33 %".
        int volumeValue = Integer.parseInt( configValues.getAsString(getApplicationContext().getResources().getString(R.string.default_volume)) );
        AudioManager audioMgr = (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ((Button)findViewById(R.id.volume_increase)).setText("" + (int)(1.0 * volumeValue * 100.0 / audioMgr.getStreamMaxVolume( AudioManager.STREAM_MUSIC )) + " %");

        // A missing or unparsable timeout falls back to 10000 ms, shown with time_label10s.
        int timeout = 10000;
        try {
            timeout = Integer.parseInt(ConfigStore.lookupValue(activity, activity.getString(R.string.pref_timeout_db)));
        } catch (Exception ex) { }

        ((Button)findViewById(R.id.btTimeout)).setText( activity.getString( volumeToStringRes(timeout) ) );

        // The second tone name field is filled from def_tone_file_name only when empty, so text
        // typed before leaving the screen survives.
        if( ((EditText)findViewById(R.id.alarm_def_name2)).getText().toString() ==null
                || ((EditText)findViewById(R.id.alarm_def_name2)).getText().toString().isEmpty()) {
            ((EditText)findViewById(R.id.alarm_def_name2)).setText(configValues.getAsString(activity.getString(R.string.def_tone_file_name)));
        }

        // A stored backup result longer than three characters is read as epoch milliseconds and
        // shown as day of month, short month name, four-digit year and 24-hour hour and minute.
        String strBackupDone = configValues.getAsString(getApplicationContext().getResources().getString(R.string.config_backup_result));

        if(strBackupDone!=null && strBackupDone.trim().length()>3 ) {
            long millis = Long.parseLong(strBackupDone);
            Calendar calBackup = Calendar.getInstance();
            calBackup.setTimeInMillis(millis);

            ((TextView)findViewById(R.id.backup_restore_result)).setText(
                    String.format(Locale.getDefault(), "%te-%tb-%tY %tR", calBackup,
                            calBackup, calBackup, calBackup
            ));
        }


    }


    /**
     * When called from the opt_save view, writes every working field to the config table, each as
     * an update of the row whose config_key matches, and always finishes the activity. Rows are
     * only updated, never inserted, so a key without a row is not saved. Returns false in every
     * case.
     */
    public boolean saveSettings(View v) {
        AutoCompleteTextView nameViewLastAddEdit = (AutoCompleteTextView)findViewById(R.id.alarm_def_name);

        // Set when alarm minutes, start time or end time differ from their first loaded values;
        // changes to other settings don't set it.
        boolean changeSinceLastSave = false;

        if (v.getId() == R.id.opt_save) {
            // This local db holds the table name and hides the helper field, which is therefore
            // reached as this.db below.
            String db = getApplicationContext().getResources().getString(R.string.db_config_table);
            ContentValues vals = new ContentValues();

            vals.clear();
            vals.put(getApplicationContext().getResources().getString(R.string.config_name), alarmMinutes);

            // initialAlarmMinutes is unboxed for the comparison with the int, so values, not
            // references, are compared.
            if(initialAlarmMinutes != null && initialAlarmMinutes != alarmMinutes)
                changeSinceLastSave = true ;

            String whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
            String[] unlArgs = {getApplicationContext().getResources().getString(R.string.default_minutes)};
            this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

            vals.clear();
            vals.put(getApplicationContext().getResources().getString(R.string.config_name), repeatPeriod);

            whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
            unlArgs[0] = getApplicationContext().getResources().getString(R.string.default_period);
            this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

            // Times are written as hour, colon and two-digit minute, for example 9 and 5 become
            // "9:05"; a time still at -1 from a failed load is not written.
            if (startHour >=0 && startMinute>=0) {
                String strTime = (startMinute < 10) ? startHour + ":0" + startMinute : startHour + ":" + startMinute;
                vals.clear();
                vals.put(getApplicationContext().getResources().getString(R.string.config_name), strTime);

                whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
                unlArgs[0] = getApplicationContext().getResources().getString(R.string.time_from);
                this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

                if( (initialStartHour!=null && initialStartHour!= startHour)
                        || (initialStartMinute!=null &&  initialStartMinute != startMinute) )
                    changeSinceLastSave = true ;
            }


            if (endHour >=0 && endMinute >=0) {
                String strTime = (endMinute < 10) ? endHour + ":0" + endMinute : endHour + ":" + endMinute;
                vals.clear();
                vals.put(getApplicationContext().getResources().getString(R.string.config_name), strTime);

                whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
                unlArgs[0] = getApplicationContext().getResources().getString(R.string.time_to);
                this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

                if ( (initialEndHour!=null && initialEndHour!= endHour)
                        || (initialEndMinute!=null && initialEndMinute != endMinute) )
                    changeSinceLastSave = true;
            }

            // Marks the group shown on the button as the active row.
            AlarmDefaults.setActiveRow(activity, this.db, groupId);

            vals.clear();
            vals.put(getApplicationContext().getResources().getString(R.string.config_name), repeatFrequency);

            whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
            unlArgs[0] = getApplicationContext().getResources().getString(R.string.default_reminder_repeat_period);
            this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

            vals.clear();
            vals.put(getApplicationContext().getResources().getString(R.string.config_name), viewMode);

            whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
            unlArgs[0] = getApplicationContext().getResources().getString(R.string.default_view_mode);
            this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

            // The cancel flag and text are written only on SMS or voice capable devices, matching
            // the rows hidden in onCreate.
            if (PhoneActions.isSmsCapable(activity) || PhoneActions.isVoiceCapable(activity) ) {
                vals.clear();
                vals.put(getResources().getString(R.string.config_name),
                        ((CheckBox) findViewById(R.id.cancel_enable)).isChecked() ? "Y" : "N");
                whereStr = getResources().getString(R.string.config_key) + " = ?";
                unlArgs[0] = getResources().getString(R.string.default_sms_send);
                this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

                vals.clear();
                vals.put(getResources().getString(R.string.config_name),
                        ((EditText) findViewById(R.id.cancel1)).getText().toString().trim());
                whereStr = getResources().getString(R.string.config_key) + " = ?";
                unlArgs[0] = getResources().getString(R.string.cancel_text);
                this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);
            }

            // These two flags go through the ConfigStore instance rather than a direct table
            // update.
            if( ((CheckBox)findViewById(R.id.email1_enable)).isChecked() )
                prefs.setValue(activity.getString(R.string.sms1_enable),  "1" );
            else
                prefs.setValue(activity.getString(R.string.sms1_enable),  "0" );
            if( ((CheckBox)findViewById(R.id.email2_enable)).isChecked() )
                prefs.setValue(activity.getString(R.string.sms2_enable),  "1" );
            else
                prefs.setValue(activity.getString(R.string.sms2_enable),  "0" );

            vals.clear();
            vals.put(getResources().getString(R.string.config_name), ringtoneTitle );

            whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
            unlArgs[0] = getResources().getString(R.string.default_alarm_title);
            this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

            vals.clear();
            vals.put(getResources().getString(R.string.config_name), ringtoneUri );

            whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
            unlArgs[0] = getResources().getString(R.string.default_alarm_uri);
            this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);

            // An empty tone name field is not written, so it can't blank the stored
            // def_tone_file_name.
            if( ((EditText)findViewById(R.id.alarm_def_name2)).getText().toString() !=null
                    && !((EditText)findViewById(R.id.alarm_def_name2)).getText().toString().isEmpty()) {

                vals.clear();
                vals.put(getResources().getString(R.string.config_name),
                        ((EditText) findViewById(R.id.alarm_def_name2)).getText().toString().trim());
                whereStr = getApplicationContext().getResources().getString(R.string.config_key) + " = ?";
                unlArgs[0] = getResources().getString(R.string.def_tone_file_name);
                this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);
            }
        }
        if (v.getId() == R.id.opt_save) {
            // A change to the reminder minutes or times stores the current time through
            // saveWebCalStamp for slots 1 and 2.
            if( changeSinceLastSave == true ) {
                SyncPrefs syncPref = new SyncPrefs();
                syncPref.saveWebCalStamp(activity, System.currentTimeMillis(), 1);
                syncPref.saveWebCalStamp(activity, System.currentTimeMillis(), 2);
            }
            setResult(Activity.RESULT_OK);
        }
        else if (v.getId() == R.id.btn_cancel_bottom) {
            // btn_cancel_bottom sets a cancelled result; any other view finishes without setting a
            // result.
            setResult(Activity.RESULT_CANCELED);
        }

        finish();
        return false;
    }

    /**
     * Stores the chosen volume under default_volume, reloads configValues so the next volume popup
     * starts from it, and updates the button with the same percentage formula as onStart.
     */
    public void onVolumeChanged(int volumeMsec) {
        // store new value as default for new entries
        String db = activity.getString(R.string.db_config_table);
        ContentValues vals = new ContentValues();

        vals.clear();
        vals.put(activity.getString(R.string.config_name), "" + volumeMsec);

        String whereStr = activity.getString(R.string.config_key) + " = ?";
        String[] unlArgs = {activity.getString(R.string.default_volume)};
        this.db.getWritableDatabase().update(db, vals, whereStr, unlArgs);
        configValues = ConfigStore.readAll(getApplicationContext()); // update in memory as well

        int curVolume = volumeMsec;
        AudioManager audioMgr =  (AudioManager)activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        ((Button)findViewById(R.id.volume_increase)).setText(""+(int)(1.0*curVolume*100.0 /
                audioMgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC))+" %");
    }

    /**
     * Sign-in failures are dropped, so ntbcp keeps its previous value.
     */
    private static void ignoreSignInError(Exception ex)
    {}
    /**
     * Builds a Drive client for the signed-in account with the drive.file scope and sets ntbcp to
     * true, which loadSettingsRow reads to tick the backup box.
     */
    private void saveAccountAndBackup(GoogleSignInAccount account) {
        GoogleAccountCredential googleAccountCredential =
                GoogleAccountCredential.usingOAuth2(this,
                        Collections.singleton("https://www.googleapis.com/auth/drive.file"));
        googleAccountCredential.setSelectedAccount(account.getAccount());
        new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                googleAccountCredential)
                .setApplicationName(getString(R.string.app_name))
                .build();

        SharedPreferences prefs = activity.getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("ntbcp", true);
        editor.commit();
    }

    /**
     * Dispatches the three backup buttons by view id. btn_backup_to_sdcard only asks for an
     * account, btn_backup_to_file backs up when an account exists or requests one, and
     * btn_restore_file opens the account location to choose a file. Returns false only for the
     * first button.
     */
    public boolean handleBackupClick(View v, String btnText) {
        if (v.getId() == R.id.btn_backup_to_sdcard) {
            AccountPicker acPick = new AccountPicker();
            acPick.pickAccount( activity );

            return false;
        } else if (v.getId() == R.id.btn_backup_to_file) {
            AccountPicker acPick = new AccountPicker();
            if( true == acPick.hasAccount(activity)) {
               new BackupTask(BACKUP_TASK, getResources().getString(R.string.backup_label)).execute();
            } else {
                acPick.requestAccount(activity);
            }
        } else if (v.getId() == R.id.btn_restore_file) {
            // While a permission request is pending this returns at once.
            // onRequestPermissionsResult with the helper's code 3892 calls back here once it is granted.
            if( true == PermissionHelper.requestPermissions(this, new Handler(), 1)) {
                return true;
            }

            SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            AccountPicker acPick = new AccountPicker();
            // With no account the picker opens with a null starting URI.
            Uri uriStorage = (false==acPick.hasAccount(activity)?null:acPick.getAccountUri(activity));
            acPick.openAccount(activity, uriStorage);

        }
        return true;
    }


    /**
     * Runs a backup or restore off the UI thread while the progress layout is shown; the
     * constructor sets the mode and progress text. It works on the activity's backupDir,
     * backupName, restoreUri and db fields, so these must be set before execute.
     */
    class BackupTask extends AsyncTask< Void, Void, Integer > {
        boolean restoreSucceeded = false;
        String progressMessage;
        int taskMode;

        @Override
        protected void onPreExecute() {
            ScreenOrientation.applyAutoRotation( activity );

            TextView progText = (TextView)findViewById(R.id.backup_restore_text);
            progText.setText(progressMessage);

            findViewById(R.id.progressbar_layout).setVisibility( View.VISIBLE );
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            // backup returns the backup name, kept in backupName for showFileBackupResultDlg;
            // exceptions from the HTML report export are swallowed so they don't end the task.
            if( taskMode == BACKUP_TASK) {
                backupName = BackupManager.backup(backupDir, activity, db, true );
                try{HtmlReportExporter.exportFullReport( activity, db, false);} catch(Exception ex){}
            } else if(taskMode == RESTORE_TASK) {
                int mode = BackupManager2.modeRestore;
                // restoreSucceeded is written here on the worker thread and read in onPostExecute,
                // which AsyncTask runs on the UI thread after doInBackground returns.
                restoreSucceeded = BackupManager.restoreBackup(false, mode, restoreUri, activity, db);
            }
            // The return value is always 1; results travel through fields instead.
            return 1;
        }
        @Override
        protected void onPostExecute(Integer result) {
            if( null==activity )
                return;

            findViewById(R.id.progressbar_layout).setVisibility( View.GONE );

            // A successful restore shows restore_success and relaunches the screen with rst=1
            // after 400 ms so every value reloads from the restored data; a failed one shows the
            // failure message.
            if( taskMode == RESTORE_TASK) {
                if (restoreSucceeded) {
                    TextView progText = (TextView) findViewById(R.id.backup_restore_text);
                    progText.setText( getResources().getString(R.string.restore_success));

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            activity.setResult(Activity.RESULT_OK);
                            activity.finish();
                            final Intent actIntent = new Intent(activity, activity.getClass()).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            actIntent.putExtra("rst", 1);
                            activity.startActivity(actIntent );
                            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        }
                    }, 400);
                } else {
                    ThemeUtils.showProgressDialog(activity, activity.getString(R.string.failure));
                }
            }
            else if( taskMode == BACKUP_TASK) {
                // Backup results always go to showFileBackupResultDlg, anchored on the file backup
                // button.
                findViewById(R.id.progressbar_layout).setVisibility( View.GONE );
                showFileBackupResultDlg(findViewById(R.id.btn_backup_to_file));
            }
        }

        public BackupTask(int mode, String msg) {
            progressMessage = msg;
            taskMode = mode;
        }
    }

    /**
     * Shows the outcome of a file backup in a popup. A null or empty backupName counts as failure;
     * otherwise the file is looked up by its last path segment in the account folder, and the
     * popup offers to share it.
     */
    public void showFileBackupResultDlg(View anchor) {
        String backupFileTitle = "";
        // For example "a/b/x.bak" gives the title "x.bak"; a name without a separator leaves the
        // title empty.
        if (backupName != null && (backupName.contains(File.separator))) {
            backupFileTitle = backupName.substring(backupName.lastIndexOf(File.separator) + 1);
        }

        AccountPicker picker = new AccountPicker();

        Uri uri = picker.getAccountUri( activity );
        boolean backupFailed = backupName == null || backupName.isEmpty();
        // After a successful backup, with no account folder, or no file of that name in it, no dialog is shown.
        androidx.documentfile.provider.DocumentFile fhFile = null;
        if( uri!=null ) {
            androidx.documentfile.provider.DocumentFile fhFolder = androidx.documentfile.provider.DocumentFile.fromTreeUri(activity, uri);
            fhFile =  fhFolder.findFile(backupFileTitle);
        }
        if( fhFile==null && !backupFailed )
            return;

        final Uri resultUri = (fhFile==null ? null : fhFile.getUri());

        String title = "" ;

        // A document path ending in ":Backups/x.bak" shows as "/Backups/x.bak", and the part
        // before the first colon picks the title: folder unless it contains the db_external_icon
        // string, otherwise backup_location_label.
        if( resultUri!=null && true==resultUri.getPath().contains(":")) {
            backupFileTitle = File.separator + resultUri.getPath().substring( resultUri.getPath().lastIndexOf(":")+1);

            // checks if different directory
            String part = resultUri.getPath().substring(0, resultUri.getPath().indexOf(":")) ;
            if( false==part.contains(getString(R.string.db_external_icon)) )
                title = getString(R.string.folder);
            else
                title = getString(R.string.backup_location_label);
        } else {
            title = getString(R.string.backup_location_label);
        }
        PopupBuilder builder = new PopupBuilder();

        builder.create(activity, R.layout.message_dlg_window );
        View view = builder.getContentView();
        final PopupWindow newPopup = builder.getPopupWindow();


        // A failed backup shows the failure text in the theme's dark primary color, switches the
        // close button to the close icon and hides the share button.
        if(backupFailed) {
            builder.setTitle(" !");
            ((TextView)view.findViewById(R.id.message_text)).setTextColor(
                    ThemeUtils.getThemeColor(activity, R.attr.colorPrimaryDark));
            ((TextView)view.findViewById(R.id.message_text)).setText(getString(R.string.failure));
            ((ImageButton)view.findViewById(R.id.opt_save)).setImageResource(R.drawable.close);
            (view.findViewById(R.id.share_button)).setVisibility(View.GONE);
        } else {
            builder.setTitle(title);
            ((TextView)view.findViewById(R.id.message_text)).setMaxLines(6);
            ((TextView)view.findViewById(R.id.message_text)).setText(backupFileTitle );
        }

        // shares the backup file with another app
        (view.findViewById(R.id.share_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPopup.dismiss();

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                // The file goes both as data and as EXTRA_STREAM with read permission granted, and
                // the subject combines the app name, the backup label and the current date and
                // time.
                shareIntent.setDataAndType(resultUri, "application/x-binary");
                shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, resultUri);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name) + " - "
                        + getString(R.string.backup) + "  "
                        + TimeFormat.formatDateTime( getApplicationContext(), Calendar.getInstance()));
                startActivity(Intent.createChooser(shareIntent,
                        getResources().getText(R.string.select_program_backup)));
            }
        });

        view.findViewById(R.id.opt_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                newPopup.dismiss();
            }
        });

        builder.show( activity, anchor, ThemeUtils.getThemeIndex( activity) );
    }
}
