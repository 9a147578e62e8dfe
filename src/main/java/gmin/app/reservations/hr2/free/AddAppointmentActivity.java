/*
 * Lets the user create a new appointment or edit a stored one in the reservations table, including
 * its date, start and end time, servant, attached customers, service codes, period selections and
 * notes. onCreate reads the caller's extras, fills in missing date and time, wires every button
 * and, for a new appointment, ensures a placeholder row so the elapsed-timer view has an id to
 * bind to. onStart runs on first show and again after each child screen returns. It reloads
 * settings and customers, then either copies the stored row into any field still holding its "not
 * loaded" marker or computes defaults. Picker screens and popups report back through
 * onActivityResult and the Handler.Callback fields, which update the shared date, time and
 * selection fields and redraw the views. saveAppointment validates input, checks permissions,
 * inserts or updates the row, triggers SMS and alarm scheduling and finishes; onDestroy resets the
 * placeholder and closes the database helper.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.PendingRecord;
import app.data.TimestampedMap;
import app.data.PanelAnimator;
import app.data.ServantDao;
import app.data.TrialPeriods;
import app.data.PermissionHelper;
import app.data.PhoneActions;
import app.data.ElapsedTimerPopup;
import app.data.ElapsedTimerView;
import app.data.TimerDatabase;
import app.data.PeriodHelper;
import app.data.ReservationPopup;
import app.data.SummaryRow;
import app.data.SummaryBuilder;
import app.data.TimeFormat;
import app.data.ThemeUtils;
import app.data.FilterableListAdapter;
import app.data.ItemPopups;
import app.data.CallLogHelper;
import app.data.ChangeTracker;
import app.data.ConfigStore;
import app.data.AlarmDefaults;
import app.data.EventQuery;
import app.data.RecordLoader;
import app.data.AdBannerLoader;
import app.data.SyncPrefs;
import app.data.ConfirmDialog;
import app.data.PopupHelper;
import NetworkState.NotificationPermission;
import app.reminder.scheduler.AlarmScheduler;
import app.reminder.scheduler.SmsHelper;
import app.reminder.scheduler.SmsScheduler;
import widget.CustomerChip;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.ads.AdView;

import gmin.app.reservations.hr2.free.timeline.ActTimeLine;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class AddAppointmentActivity extends Activity{

    /**
     * Alias of this, so the anonymous listeners and callbacks below can pass the activity as a
     * Context without writing the outer-class qualifier.
     */
    private final Activity activity = this;
    private AdView adView;
    private PanelAnimator adConsent;

    /**
     * Request code for ServiceSelectAct; onActivityResult reads the "svi" extra of that result
     * into serviceCode.
     */
    private final int serviceRequestCode = 43612;

    /**
     * Request code passed when the exact-alarm settings screen is opened by
     * ensureNotificationPermissions.
     */
    private final int alarmRequestCode = 43613;

    private BackupDatabaseHelper dbHelper;
    /**
     * Settings snapshot from ConfigStore.readAll, reloaded in onCreate and again in every onStart.
     * It is read by the customer-row click listener ("talkable"), by the duration conflict check
     * and by saveAppointment for the default minutes.
     */
    static ContentValues settingValues;
    private final int modeNew = 1;
    private final int modeEdit = 2;
    private int viewMode = 1;
    /**
     * Reservations table name, set in onCreate and used by the single-row query in
     * loadAppointment.
     */
    static String tableName;
    /**
     * Row id of the appointment being edited, or -1 for a new one. It decides whether the delete
     * button appears, whether onStart loads a row or computes defaults, and whether saving updates
     * or inserts. It is static, so onCreate always resets it from the intent.
     */
    private static long appointmentId;
    /**
     * The date and time fields use -1 as "not yet known", and loadAppointment copies a stored
     * value only into a field still at -1. month follows Calendar.MONTH numbering because it is
     * passed straight to Calendar.set and read from Calendar.get. endHour can be 24 when the
     * duration popup caps the end at midnight.
     */
    private int year;
    private int month;
    private int day;
    private int hour;
    private int minute;
    private int endHour;
    private int endMinute;
    /**
     * Appointment length in minutes, with -1 meaning unset. onStart or loadAppointment fill it,
     * and the duration popup overwrites it. It feeds the conflict check, the SMS text and the
     * change comparison on save, but the stored duration column is written as -1.
     */
    private int durationMinutes = -1;
    /**
     * For both serviceId and staffId, -2 means "not read yet" and -1 means "none selected".
     * loadAppointment reads the stored value only while the field is -2, and onStart turns any
     * remaining -2 into -1.
     */
    int serviceId = -2;
    int staffId = -2;
    /**
     * Servant chosen for the appointment, or -1 for none. showServant sets it only after the
     * servant row resolves, and saving stops while it is still -1.
     */
    long servantId = -1;
    EditText titleInput;
    EditText notesInput;
    /**
     * Text substituted for the customer placeholder when the SMS or e-mail body is built in
     * actionHandler.
     */
    String customerLabel = "";
    /**
     * Comma-separated row ids of the attached customers, for example "7,9". The value "-1" means
     * the stored list has not been read yet. loadAppointment replaces it with the stored column,
     * and onStart treats it as an empty list for a new appointment. Each add step appends either
     * the bare id, when the string is empty, or a comma and the id.
     */
    String selectedCustomerIds = "-1";
    AutoCompleteTextView customerInput;
    /**
     * Customer whose full label exactly matches the autocomplete text, or -1. It decides whether
     * the add button opens the customer list or the create/edit screen, and every successful add
     * resets it to -1.
     */
    static long selectedCustomerId;
    /**
     * Map from customer row id to its "first surname" label. loadCustomers rebuilds it, and the
     * autocomplete adapter, the item-click matcher and the text watcher all read it.
     */
    private static TimestampedMap customerMap = new TimestampedMap();
    private static String[] suggestNames;
    private static ArrayAdapter suggestAdapter;
    private ConfigStore settingsHelper;
    /**
     * True when the loaded row carries the configured busy value. A busy appointment cannot be
     * deleted, and editing it skips the SMS call made before the update.
     */
    private boolean isBusy;
    /**
     * Set when saving had to open a permission or settings screen, so onResume runs the permission
     * checks once more.
     */
    private boolean recheckPermissionsOnResume = false;
    /**
     * Service code string, or "?" when not yet loaded. For a new appointment onStart turns "?"
     * into "". saveAppointment writes the column only when the value is not "?", and the value is
     * passed to ServiceSelectAct and to the service summary builder.
     */
    String serviceCode = "?";
    final private Handler handler = new Handler();
    /**
     * Set once a picker returns a date or time different from the one it was given. On save it
     * resets the busy column, adds the date extras to the result and triggers the SMS calls around
     * an update. Choosing a duration from the popup alone does not set it.
     */
    static boolean isEdited = false;
    /**
     * The customer row the user last tapped, kept so onRequestPermissionsResult can click it again
     * once a permission arrives and reopen the same popup.
     */
    private LinearLayout selectedRow = null;
    ElapsedTimerView timeLineView;
    /**
     * Row id whose timer entries the elapsed-timer view shows: the edited appointment's own id, or
     * the placeholder row's id while creating.
     */
    long tempAppointmentId = 0;

    /**
     * Values as first loaded, each captured only while still null at the end of loadAppointment.
     * saveAppointment compares them with the current fields to decide whether an edited
     * appointment needs a new web-calendar stamp.
     */
    private Integer originalYear = null, originalMonth = null, originalDay = null;
    private Integer originalHour = null, originalMinute = null, originalEndHour = null, originalEndMinute = null;
    private Integer originalDuration = null;
    private Boolean originalBusy = null;
    private Long originalServant = null, originalUnused = null;

    /**
     * Rebuilds the attached-customers list. It empties the container, loads all customer
     * summaries, keeps those whose row id appears in the comma list and adds one tappable row per
     * kept customer, with a servant-colour marker and a name chip. Rows appear in the order
     * EventQuery returns the records, not in the order of the id string. Tapping a row opens the
     * action popup, whose choice comes back through actionHandler.
     */
    private void showSelectedCustomers(String selectedCustomerIds) {
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        rowParams.topMargin = 0;
        rowParams.bottomMargin = 0;
        ((LinearLayout)findViewById(R.id.llCustomersList)).removeAllViews();
        ArrayList<PendingRecord> records = EventQuery.listSummaries(activity, dbHelper);
        // This is parsed before the null check on records. RecordLoader.parseIds must therefore
        // accept "", which is the value onStart passes for a new appointment.
        ArrayList<Long> pers = RecordLoader.parseIds(selectedCustomerIds);
        // With no records the container stays empty, because it was cleared above.
        if (records == null) {
            return;
        }
        for (PendingRecord customerRecord : records) {
            // Membership test by row id. For the ids "3,8", only records 3 and 8 are drawn.
            if (!pers.contains(customerRecord.getRowId())) {
                continue;
            }
            rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Each row is indented four "fivem" units on the left and two on the right.
            rowParams.leftMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.fivem)*4;
            rowParams.rightMargin = this.activity.getResources().getDimensionPixelSize(R.dimen.fivem)*2;
            LinearLayout row = new LinearLayout(this.activity);
            row.setPadding(
                    getResources().getDimensionPixelSize(R.dimen.threem),
                    getResources().getDimensionPixelSize(R.dimen.twom),
                    getResources().getDimensionPixelSize(R.dimen.threem),
                    getResources().getDimensionPixelSize(R.dimen.twom));
            row.setLayoutParams(rowParams);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setBackgroundResource(R.drawable.greyfilledrectangle);
            row.setClickable(true);
            View balleft = new View(this.activity);
            // A long from the record's values is resolved through AlarmDefaults.getRowValues, the
            // same lookup showServant uses, and its iconid picks the marker drawn left of the
            // name.
            ContentValues servantValues = AlarmDefaults.getRowValues(customerRecord.getValues().getAsLong(this.activity.getString(2131689900)), this.activity, dbHelper);
            int iconId = -1;
            if (servantValues != null) {
                iconId = servantValues.getAsInteger(this.activity.getString(R.string.iconid));
            }
            // When the lookup finds no row, or the icon id is -1, the customer is skipped entirely
            // and never shown, even though its id stays in the list.
            if (iconId != -1) {
                balleft.setBackgroundResource(AlarmDefaults.getIconResId(this.activity, iconId));
            } else {
                continue;
            }
            LinearLayout.LayoutParams singleParams = new LinearLayout.LayoutParams(this.getResources().getDimensionPixelSize(R.dimen.thirteenm),
                    this.getResources().getDimensionPixelSize(2131165380));
            // The marker is nudged down by 0.52 of a "fivem" unit, truncated to whole pixels. For
            // example, a 10-pixel unit gives a 5-pixel margin.
            singleParams.topMargin = (int)(this.activity.getResources().getDimensionPixelSize(R.dimen.fivem)*0.52F);
            singleParams.bottomMargin = 0;
            balleft.setLayoutParams(singleParams);
            // The chip carries the customer's row id and is passed to the popup along with the
            // name and phone.
            final CustomerChip b = new CustomerChip(this.activity, customerRecord.getRowId());
            b.setSingleLine();
            b.setText("  " + customerRecord.getValues().getAsString(this.activity.getString(R.string.custfirstname)) + " " + customerRecord.getValues().getAsString(this.activity.getString(R.string.custsurname)));
            ThemeUtils.applyTextStyle(this.activity, b, R.style.styleNormal);
            b.setTextColor(ThemeUtils.getThemeColor(this.activity, R.attr.colorText));
            b.setPadding(0 ,
                    this.activity.getResources().getDimensionPixelSize(R.dimen.fivem),
                    0,
                    this.activity.getResources().getDimensionPixelSize(R.dimen.fivem));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View popupWidget) {
                    // Remembered before the popup opens, so a permission prompt raised from the
                    // popup can be followed by the same click again.
                    selectedRow = (LinearLayout)popupWidget;
                    // Talk actions are offered unless the trimmed "talkable" setting is exactly
                    // "N".
                    boolean talk = !settingValues.getAsString(activity.getString(R.string.talkable)).trim().equals("N");
                    ReservationPopup.showActionPopup(activity, dbHelper, customerRecord.getValues().getAsString(activity.getString(R.string.custfirstname)) + " " + customerRecord.getValues().getAsString(activity.getString(R.string.custsurname)), customerRecord.getValues().getAsString(activity.getString(R.string.phone)), customerRecord.getRowId(), talk, actionHandler, b);
                }
            });
            row.addView(balleft);
            row.addView(b);
            ((LinearLayout)findViewById(R.id.llCustomersList)).addView(row, rowParams);
        }
        ArrayList<Long> selectedids = RecordLoader.parseIds(selectedCustomerIds);
        for (int activeTimer = 0; activeTimer < selectedids.size(); activeTimer++) {
            if (selectedids.get(activeTimer).longValue() == -1) {
                selectedids.remove(activeTimer);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        // Date picker result. It is ignored when any of y/m/d is missing or the year lies outside
        // 1971 to 2100. The "svi" extra identifies which view started the request.
        if (requestCode == 13926) {
            if (data.getIntExtra("y", -1) == -1 ||
                    data.getIntExtra("m", -1) == -1 ||
                    data.getIntExtra("d", -1) == -1 ||
                    data.getIntExtra("y", -1) < 1971 ||
                    data.getIntExtra("y", -1) > 2100) {
                return;
            }
            if (data.getIntExtra("svi", -1) == R.id.tvDatePicker) {
                year = data.getIntExtra("y", -1);
                month = data.getIntExtra("m", -1);
                day = data.getIntExtra("d", -1);
                // The new date counts as an edit only when it differs from the "fy"/"fm"/"fd"
                // extras returned by the picker; otherwise nothing is redrawn.
                if (year != data.getIntExtra("fy", -1) ||
                        month != data.getIntExtra("fm", -1) ||
                        day != data.getIntExtra("fd", -1)) {
                    isEdited = true;
                    updateDateTimeViews();
                }
            }
        }
        // Time picker result. The start and end pickers share one request code and are told apart
        // by the "svi" extra.
        if (requestCode == 12763) {
            if (data.getIntExtra("h", -1) == -1 ||
                    data.getIntExtra("m", -1) == -1) {
                return;
            }
            if (data.getIntExtra("svi", -1) == R.id.tvTimePicker1) {
                // The current length is measured before the start is overwritten, so moving the
                // start keeps the same duration. For example, 09:00 to 10:30 is 90 minutes, and a
                // new start of 11:15 moves the end to 12:45.
                int duration = TimeFormat.minutesBetween(hour, minute, endHour, endMinute);
                hour = data.getIntExtra("h", -1);
                minute = data.getIntExtra("m", -1);
                if (hour != data.getIntExtra("fh", -1) ||
                        minute != data.getIntExtra("fm", -1)) {
                    // Only the hour and minute of the shifted Calendar are kept. A start of 23:00
                    // with 90 minutes therefore gives an end of 00:30, with the date fields
                    // unchanged.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.SECOND, 0);
                    c.set(year, month, day, hour, minute);
                    c.add(Calendar.MINUTE, duration);
                    endHour = c.get(Calendar.HOUR_OF_DAY);
                    endMinute = c.get(Calendar.MINUTE);
                    isEdited = true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            } else if (data.getIntExtra("svi", -1) == R.id.tvTimePicker2) {
                // The end picker sets the end directly; the duration text is then recomputed from
                // start and end.
                endHour = data.getIntExtra("h", -1);
                endMinute = data.getIntExtra("m", -1);
                if (endHour != data.getIntExtra("fh", -1) ||
                        endMinute != data.getIntExtra("fm", -1)) {
                    isEdited = true;
                    updateDateTimeViews();
                    updateDurationView();
                }
            }
            // After either time pick, the end field gets a distinct theme colour when the end is
            // not after the start, so zero or negative lengths stand out before saving rejects
            // them.
            int duration = TimeFormat.minutesBetween(hour, minute, endHour, endMinute);
            if (duration <= 0) {
                ((TextView)findViewById(R.id.tvTimePicker2)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969088));
            } else {
                ((TextView)findViewById(R.id.tvTimePicker2)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
            }
        }
        // Result of the create/edit customer screen. Customers are reloaded so the autocomplete
        // knows any new entry. If no id came back (-1), the whole activity finishes; otherwise the
        // id is appended once and the list is redrawn.
        if (requestCode == getResources().getInteger(R.integer.CreateUserRequestCode)) {
            loadCustomers();
            selectedCustomerId = data.getLongExtra("user_db_id", -1);
            if (selectedCustomerId == -1) {
                finish();
            } else {
                if (!RecordLoader.parseIds(selectedCustomerIds).contains(selectedCustomerId)) {
                    selectedCustomerIds += selectedCustomerIds.length() == 0 ? "" + selectedCustomerId : ("," + selectedCustomerId);
                }
                // Posted so the text reset and redraw run after this result callback returns.
                // Clearing the text also fires the text watcher, which resets the selection to -1.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        selectedCustomerId = -1;
                        ((AutoCompleteTextView)findViewById(R.id.etTitle)).setText("");
                        showSelectedCustomers(selectedCustomerIds);
                    }
                });
            }
        }
        // Result of the servant edit screen. The returned id is adopted only when no servant is
        // chosen yet, but the servant button is redrawn in every case. The return skips all later
        // checks.
        if (requestCode == getApplicationContext().getResources().getInteger(R.integer.UpdateServantRequestCode)) {
            if (servantId == -1) {
                servantId = data.getLongExtra("servant_db_id", -1);
            }
            showServant(servantId);
            return;
        }
        // Result of the description input. The "dcn" extra is compared with two string resources
        // to choose which field receives the returned "t" text. The setText is posted to run after
        // the current callback.
        if (requestCode == getResources().getInteger(R.integer.DescInputRequestCode)) {
            if (data.getStringExtra("dcn").equals(activity.getString(2131689852))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)findViewById(R.id.etDesc)).setText(data.getStringExtra("t"));
                    }
                });
            } else if (data.getStringExtra("dcn").equals(activity.getString(2131689854))) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        ((EditText)findViewById(R.id.etForCust)).setText(data.getStringExtra("t"));
                    }
                });
            }
        }
        // Result of the id selection screen. Without an "iss" extra nothing changes; otherwise the
        // whole customer id string is replaced by the returned one.
        if (requestCode == activity.getResources().getInteger(R.integer.IDsSelectRequestCode)) {
            if (!data.hasExtra("iss")) {
                return;
            }
            if (!data.getStringExtra("iss").isEmpty()) {
                ArrayList<Long> selectedids = RecordLoader.parseIds(data.getStringExtra("iss"));
                for (int activeTimer = 0; activeTimer < selectedids.size(); activeTimer++) {
                    if (selectedids.get(activeTimer).longValue() == -1) {
                        selectedids.remove(activeTimer);
                    }
                }
            }
            selectedCustomerIds = data.getStringExtra("iss");
        }
        // Result of the service selection screen. Its "svi" extra becomes serviceCode, and the
        // service summary is rebuilt from it.
        if (requestCode == serviceRequestCode && data != null) {
            if (data.hasExtra("svi")) {
                serviceCode = data.getStringExtra("svi");
                showServices();
            }
        }
        // Result of the customer list. Customers are reloaded, a "pid" of -1 is ignored, and any
        // other id is appended once and the list redrawn, in the same way as the create-user
        // branch.
        if (requestCode == activity.getResources().getInteger(R.integer.CustomersRequestCode)) {
            loadCustomers();
            if (data != null) {
                if (data.hasExtra("pid")) {
                    if (data.getLongExtra("pid", -1) == -1) {
                        return;
                    }
                    long userId = data.getLongExtra("pid", -1);
                    if (!RecordLoader.parseIds(selectedCustomerIds).contains(userId)) {
                        selectedCustomerIds += selectedCustomerIds.length() == 0 ? "" + userId : ("," + userId);
                    }
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            selectedCustomerId = -1;
                            ((AutoCompleteTextView)findViewById(R.id.etTitle)).setText("");
                            showSelectedCustomers(selectedCustomerIds);
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeUtils.applyThemeWithDefault(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.act_add_appointment);
        // The banner container is shown and filled only when TrialPeriods.isPromoDue returns
        // false.
        if (!TrialPeriods.isPromoDue(activity)) {
            findViewById(R.id.adViewContainer).setVisibility(View.VISIBLE);
            new AdBannerLoader().attachNonPersonalizedBanner(activity, ((LinearLayout)findViewById(R.id.adViewContainer)));
        } else {
            findViewById(R.id.adViewContainer).setVisibility(View.GONE);
        }
        dbHelper = new BackupDatabaseHelper(getApplicationContext());
        tableName = getApplicationContext().getResources().getString(R.string.tablenamereservations);
        // These static fields outlive the instance, so each new screen resets them before reading
        // the intent.
        selectedCustomerId = -1;
        servantId = -1;
        Intent intent = this.getIntent();
        appointmentId = intent.getLongExtra("appointment_db_id", -1);
        intent = this.getIntent();
        year = intent.getIntExtra("year", -1);
        month = intent.getIntExtra("month", -1);
        day = intent.getIntExtra("day", -1);
        hour = intent.getIntExtra("hour", -1);
        minute = intent.getIntExtra("minute", -1);
        // The end time is unknown until loadAppointment or onStart fills it.
        endHour = -1;
        endMinute = -1;
        isEdited = false;
        isBusy = false;
        // A new appointment opened without a complete date and time starts now, with the minute
        // rounded down to the configured slot. For example, with a 15-minute slot, 10:37 becomes
        // 37 / 15 * 15 = 30, giving 10:30. The setting must parse to a positive integer. Times
        // supplied by the caller are used as given, without rounding.
        if (appointmentId == -1 &&
                (hour == -1 ||
                        minute == -1 ||
                        day == -1 ||
                        month == -1 ||
                        year == -1)) {
            int timeInMinutes = Integer.parseInt(ConfigStore.lookupValue(activity, activity.getString(R.string.defaultminutes)));
            year = Calendar.getInstance().get(Calendar.YEAR);
            month = Calendar.getInstance().get(Calendar.MONTH);
            day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
            minute = Calendar.getInstance().get(Calendar.MINUTE);
            minute = minute / timeInMinutes * timeInMinutes;
        }
        settingsHelper = new ConfigStore(getApplicationContext());
        settingValues = ConfigStore.readAll(getApplicationContext());
        // Only a stored appointment can be deleted; the confirm dialog reports its button to
        // deleteHandler.
        if (appointmentId == -1) {
            ((ImageButton)findViewById(R.id.ibDelete)).setVisibility(View.GONE);
        } else {
            ((ImageButton)findViewById(R.id.ibDelete)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConfirmDialog.showConfirmDialog(v, "", getString(R.string.confirmdelete), deleteHandler, false);
                }
            });
        }
        Calendar calendar = Calendar.getInstance();
        // For an edited row whose date or time extras were absent, the fields are still -1 here;
        // loadAppointment rewrites this header once the row has been read.
        calendar.set(year, month, day, hour, minute, 0);
        String timeText = TimeFormat.formatWeekday(getApplicationContext(), calendar) +
                " - " + TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " +
                TimeFormat.formatTime(getApplicationContext(), calendar);
        ((TextView)findViewById(R.id.tvTimeStr)).setText(timeText);
        (findViewById(R.id.tvDatePicker)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker receives the current date; its answer returns under request code
                // 13926.
                Intent intent = new Intent(getApplicationContext(), DatePickerAct.class);
                intent.putExtra("svi", R.id.tvDatePicker);
                intent.putExtra("y", year);
                intent.putExtra("m", month);
                intent.putExtra("d", day);
                startActivityForResult(intent, 13926);
            }
        });
        (findViewById(2131296370)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer.parseInt(ConfigStore.lookupValue(activity, activity.getString(R.string.defaultminutes)));
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", hour);
                intent.putExtra("m", minute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.tvTimePicker1);
                intent.putExtra("tt", "");
                startActivityForResult(intent, 12763);
            }
        });
        (findViewById(2131296585)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer.parseInt(ConfigStore.lookupValue(activity, activity.getString(R.string.defaultminutes)));
                Intent intent = new Intent(getApplicationContext(), TimePickerDlgAct.class);
                intent.putExtra("h", endHour);
                intent.putExtra("m", endMinute);
                intent.putExtra("mg", 5);
                intent.putExtra("svi", R.id.tvTimePicker2);
                intent.putExtra("tt", "");
                startActivityForResult(intent, 12763);
            }
        });
        // The title field, the notes field and the customer autocomplete read here are the fields
        // loadAppointment fills and saveAppointment stores.
        titleInput = (EditText) findViewById(2131297115);
        notesInput = (EditText) findViewById(R.id.etDesc);
        customerInput = ((AutoCompleteTextView)findViewById(R.id.etTitle));
        customerInput.setHint(getString(R.string.appointmentdescr));
        // With no matched customer and empty text, the customer list opens in pick mode ("ppm").
        // Otherwise the create/edit screen opens with the matched id (-1 when the text matched
        // nobody) and the typed text prefilled under the surname key.
        findViewById(R.id.ibCustomerAdd).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                String selectedAutoCompText = customerInput.getText().toString().trim();
                if (selectedCustomerId == -1 && selectedAutoCompText.isEmpty()) {
                    intent = new Intent(getApplicationContext(), CustomersActivity.class);
                    intent.putExtra("ppm", true);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.CustomersRequestCode));
                } else {
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", selectedCustomerId);
                    intent.putExtra(activity.getString(R.string.custsurname), customerInput.getText().toString().trim());
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.CreateUserRequestCode));
                }
            }
        });
        ((Button)findViewById(R.id.buServant)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ItemPopups.showItemPopup(activity, v, dbHelper, servantHandler);
            }
        });
        ((ImageButton)findViewById(R.id.ibEditServant)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), UpdateServantActivity.class);
                intent.putExtra("servant_id", servantId);
                startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.UpdateServantRequestCode));
            }
        });
        (findViewById(R.id.llDuration)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupHelper.showOptionsPopup(activity, v, activity.getString(R.string.selectduration), PopupHelper.MODE_LABEL, durationHandler);
            }
        });
        // A stored appointment shows its own timer entries; a new one uses the placeholder row
        // until it is saved.
        if (appointmentId >= 0) {
            tempAppointmentId = appointmentId;
        } else {
            createTempAppointment();
        }
        (findViewById(R.id.llTimer)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ElapsedTimerPopup().setup(activity, v, dbHelper, handler, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        if (timeLineView != null) {
                            timeLineView.refresh(activity, dbHelper, handler, null, ((TextView)findViewById(2131296968)), tempAppointmentId, true);
                        }
                        return false;
                    }
                }, tempAppointmentId);
            }
        });
        // Created only after tempAppointmentId is settled, because the view is bound to that id.
        // onDestroy stops it.
        timeLineView = new ElapsedTimerView(activity, dbHelper, handler, null, ((TextView)findViewById(2131296968)), tempAppointmentId, true);
        (findViewById(R.id.llService)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PeriodHelper.showPeriodPopup(activity, v, activity.getString(R.string.selectservice), 2131493010, new int[] { R.id.llPeriod1, R.id.llPeriod12, R.id.llPeriod9, R.id.llPeriod10, R.id.llPeriod11, R.id.llPeriod13, R.id.llPeriod14, R.id.llPeriod15, R.id.llPeriod16, R.id.llPeriod17, R.id.llPeriod18 }, serviceHandler);
            }
        });
        (findViewById(R.id.llStaff)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!PhoneActions.isSmsCapable(activity)) {
                    return;
                }
                SmsHelper utils = new SmsHelper();
                if (!SmsHelper.isServiceAvailable(activity)) {
                    handler.post(new Runnable() {
                        public void run() {
                            SmsHelper.openProjectPage(activity);
                        }
                    });
                    return;
                }
                PeriodHelper.showPeriodPopup(activity, v, activity.getString(R.string.stafflabel), 2131493011, new int[] { R.id.llPeriod1, R.id.llPeriod9, R.id.llPeriod10, R.id.llPeriod11, R.id.llPeriod13, R.id.llPeriod14, R.id.llPeriod15, R.id.llPeriod16, R.id.llPeriod17, R.id.llPeriod18 }, staffHandler);
            }
        });
        // A new appointment takes its service and staff ids from configuration. A missing or
        // unparsable value leaves -1, meaning none.
        if (appointmentId == -1) {
            serviceId = -1;
            try {
                serviceId = Integer.parseInt(ConfigStore.lookupValue(activity, getString(R.string.daytimeservicesdisplay)));
            } catch (Exception ex) {
            }
            ((TextView)findViewById(R.id.tvService)).setText(PeriodHelper.periodLabel(activity, serviceId));
            updateServiceIcon();
            staffId = -1;
            try {
                staffId = Integer.parseInt(ConfigStore.lookupValue(activity, getString(R.string.staffdisplay)));
            } catch (Exception ex) {
            }
            ((TextView)findViewById(R.id.tvStaff)).setText(PeriodHelper.periodLabel(activity, staffId));
            updateStaffIcon();
        }
        // The SMS sections are hidden when the device cannot send SMS or the talkable setting is
        // "N".
        if (!PhoneActions.isSmsCapable(activity) || settingValues.getAsString(activity.getString(R.string.talkable)).trim().equals("N")) {
            findViewById(R.id.llsmsall).setVisibility(View.GONE);
            findViewById(R.id.llStaff).setVisibility(View.GONE);
        }
        ((ImageView)findViewById(R.id.ibFmtDesc)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.etDesc)).append("\n------\n");
            }
        });
        ((ImageView)findViewById(R.id.ibDateToDesc)).setOnClickListener(new View.OnClickListener() {
            // Appends the current date and time, in the device's short date and time formats,
            // between asterisks.
            @Override
            public void onClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.etDesc)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        ((ImageView)findViewById(R.id.ibFmtForCust)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) findViewById(R.id.etForCust)).append("\n------\n");
            }
        });
        ((ImageView)findViewById(R.id.ibDateToForcust)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity.getApplicationContext());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity.getApplicationContext());
                ((EditText) findViewById(R.id.etForCust)).append(" * " + dateFormat.format(new Date()) + "  " + timeFormat.format(new Date()) + " *  ");
            }
        });
        ((ImageView)findViewById(2131296333)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ServiceSelectAct.class);
                intent.putExtra("svi", serviceCode);
                startActivityForResult(intent, serviceRequestCode);
            }
        });
        ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.GONE);
        ((ImageButton)findViewById(R.id.ibSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.VISIBLE);
                // The short delay lets the progress overlay draw before the save work blocks the
                // UI thread. Any exception during the save is swallowed, and the overlay is then
                // hidden so the user can retry.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            saveAppointment(v);
                        } catch (Exception ex) {
                            ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.GONE);
                        }
                    }
                }, 20);
            }
        });
        (findViewById(R.id.buSave)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAppointment(v);
            }
        });
        // Prepares the panel animations of the ad consent helper.
        adConsent = new PanelAnimator();
        adConsent.setupAnimations(activity);
    }

    // Makes sure a placeholder appointment row with id 0 exists while a new appointment is edited.
    private void createTempAppointment() {
        ContentValues values;
        tempAppointmentId = 0;
        values = RecordLoader.getValues(tempAppointmentId, activity, dbHelper);
        // An existing row with id 0 that already holds values is reused as it is; only a missing
        // or empty row is inserted.
        if (values == null || values.size() == 0) {
            if (values == null) {
                values = new ContentValues();
            }
            values.clear();
            values.put(BaseColumns._ID, 0);
            // Change tracking is switched off around the insert so the placeholder itself is not
            // recorded as a change, and tempAppointmentId takes the id that insertValues returns.
            ChangeTracker.setEnabled(activity, dbHelper, 0);
            tempAppointmentId = RecordLoader.insertValues(values, activity, dbHelper);
            ChangeTracker.setEnabled(activity, dbHelper, 1);
        }
    }

    // Resets the placeholder row's change markers without tracking the change.
    private void deleteTempAppointment() {
        ContentValues values;
        // Stored appointments never use the placeholder, so there is nothing to reset.
        if (appointmentId >= 0) {
            return;
        }
        values = new ContentValues();
        values.put(getString(R.string.modified), 0);
        values.put(getString(R.string.synced), 0);
        // The placeholder row is kept but its modified and synced markers are zeroed, with
        // tracking off so this reset is not recorded either.
        ChangeTracker.setEnabled(activity, dbHelper, 0);
        RecordLoader.updateById(tempAppointmentId, values, activity, dbHelper);
        ChangeTracker.setEnabled(activity, dbHelper, 1);
    }

    /**
     * Builds the autocomplete adapter from the customer map. With an empty map it returns before
     * touching the view, so any earlier adapter stays in place.
     */
    private void setupCustomerAutoComplete() {
        if (customerMap.isEmpty()) {
            return;
        }
        suggestNames = new String[customerMap.size()];
        int count = 0;
        for (String name : customerMap.values()) {
            suggestNames[count] = name.trim();
            ++count;
        }
        customerInput = (AutoCompleteTextView)findViewById(R.id.etTitle);
        suggestAdapter = new FilterableListAdapter(this, android.R.layout.simple_dropdown_item_1line, suggestNames, customerMap);
        customerInput.setAdapter(suggestAdapter);
        // A picked suggestion is matched back to ids by trimmed label, and the loop does not stop
        // at the first hit: two customers with the same name are both appended. Each id is
        // appended once, then the text is cleared and the keyboard hidden.
        customerInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                for (Map.Entry<Long, String> custEntry : customerMap.entrySet()) {
                    if (((String)suggestAdapter.getItem(position)).equals(custEntry.getValue().trim())) {
                        selectedCustomerId = custEntry.getKey().longValue();
                        if (!RecordLoader.parseIds(selectedCustomerIds).contains(selectedCustomerId)) {
                            selectedCustomerIds += selectedCustomerIds.length() == 0 ? "" + selectedCustomerId : ("," + selectedCustomerId);
                        }
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                selectedCustomerId = -1;
                                ((AutoCompleteTextView) findViewById(R.id.etTitle)).setText("");
                                showSelectedCustomers(selectedCustomerIds);
                                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(((AutoCompleteTextView) findViewById(R.id.etTitle)).getWindowToken(), 0);
                                ((AutoCompleteTextView) findViewById(R.id.etTitle)).clearFocus();
                            }
                        });
                    }
                }
            }
        });
        customerInput.addTextChangedListener(new CustomerInputTextWatcher());
    }

    /**
     * Tracks the typed customer text. Any edit first drops the current match; the check after the
     * edit looks for an exact trimmed label match and swaps the add button's icon between three
     * states.
     */
    class CustomerInputTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            selectedCustomerId = -1;
        }

        @Override
        public void afterTextChanged(Editable s) {
            String base = customerInput.getText().toString();
            if (base == null) {
                return;
            }
            long customerId = -1;
            String condition = base.trim();
            for (Map.Entry<Long, String> custEntry : customerMap.entrySet()) {
                if (condition.equals(custEntry.getValue().trim())) {
                    customerId = custEntry.getKey();
                    break;
                }
            }
            // The three icon states: empty text without a match, text that matches nobody, and an
            // exact match. Only a match stores the id and dismisses the keyboard.
            if (customerId == -1 && condition.isEmpty()) {
                ((ImageView)findViewById(R.id.ibCustomerAdd)).setImageResource(ThemeUtils.getThemeResId(activity, R.attr.add));
            } else if (customerId == -1 && !condition.isEmpty()) {
                ((ImageView)findViewById(R.id.ibCustomerAdd)).setImageResource(ThemeUtils.getThemeResId(activity, 2130968887));
            } else {
                ((ImageView)findViewById(R.id.ibCustomerAdd)).setImageResource(ThemeUtils.getThemeResId(activity, 2130968803));
                selectedCustomerId = customerId;
                ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(customerInput.getWindowToken(), 0);
                customerInput.clearFocus();
            }
        }
    }

    /**
     * Reads one reservation row by _id and copies each value only into a field still holding its
     * "not loaded" marker. Because onStart calls this after every child screen returns, a date,
     * text or selection the user already changed is not overwritten by the stored value.
     */
    private void loadAppointment(long itemId) {
        String[] projections;
        String selection;
        String[] selectionArgs;
        projections = new String[] {
                getResources().getString(R.string.year),
                getResources().getString(R.string.month),
                getResources().getString(R.string.day),
                getResources().getString(R.string.hours),
                getResources().getString(R.string.minutes),
                getResources().getString(R.string.hoursend),
                getResources().getString(R.string.minutesend),
                getResources().getString(R.string.duration),
                getResources().getString(2131689863),
                getResources().getString(2131689862),
                getResources().getString(2131689852),
                getResources().getString(2131689848),
                getResources().getString(R.string.isbusy),
                getResources().getString(R.string.itemid),
                getResources().getString(R.string.staffid),
                getResources().getString(2131689854),
                getResources().getString(2131689853),
                getResources().getString(2131689860)
        };
        // The id is bound as a selection argument rather than placed in the SQL text.
        selection = "_id = ?";
        selectionArgs = new String[] {
                "" + itemId
        };
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projections, selection, selectionArgs,
                null, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Each -1 check keeps a value already set, for example a date chosen in the picker
                // before onStart ran again.
                if (year == -1) {
                    year = cursor.getInt(cursor.getColumnIndex(getString(R.string.year)));
                }
                if (month == -1) {
                    month = cursor.getInt(cursor.getColumnIndex(getString(R.string.month)));
                }
                if (day == -1) {
                    day = cursor.getInt(cursor.getColumnIndex(getString(R.string.day)));
                }
                if (hour == -1) {
                    hour = cursor.getInt(cursor.getColumnIndex(getString(R.string.hours)));
                }
                if (minute == -1) {
                    minute = cursor.getInt(cursor.getColumnIndex(getString(R.string.minutes)));
                }
                if (endHour == -1) {
                    endHour = cursor.getInt(cursor.getColumnIndex(getString(R.string.hoursend)));
                }
                if (endMinute == -1) {
                    endMinute = cursor.getInt(cursor.getColumnIndex(getString(R.string.minutesend)));
                }
                if (durationMinutes == -1) {
                    durationMinutes = cursor.getInt(cursor.getColumnIndex(getString(R.string.duration)));
                }
                if (serviceCode.equals("?")) {
                    serviceCode = cursor.getString(cursor.getColumnIndex(getString(2131689860)));
                }
                // The -2 marker lets a service or staff popup choice made before this reload
                // survive; the label and icon are redrawn either way.
                if (serviceId == -2) {
                    serviceId = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.itemid)));
                }
                ((TextView) findViewById(R.id.tvService)).setText(PeriodHelper.periodLabel(activity, serviceId));
                updateServiceIcon();
                if (staffId == -2) {
                    staffId = cursor.getInt(cursor.getColumnIndex(getResources().getString(R.string.staffid)));
                }
                ((TextView) findViewById(R.id.tvStaff)).setText(PeriodHelper.periodLabel(activity, staffId));
                updateStaffIcon();
                String selectionLabel = cursor.getString(cursor.getColumnIndex(getResources().getString(2131689852)));
                // Text fields are filled only while empty, for the same reason as the date checks.
                if (titleInput.getText().toString().trim().length() == 0) {
                    titleInput.setText(cursor.getString(cursor.getColumnIndex(getResources().getString(2131689862))));
                }
                if (notesInput.getText().toString().trim().length() == 0) {
                    notesInput.setText(selectionLabel);
                }
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month, day, hour, minute, 0);
                // A row holding the configured busy value gets themed date and time colours and a
                // header wrapped in "** … **". updateDateTimeViews keeps those markers until the
                // date or time is edited.
                if (cursor.getInt(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.isbusy))) == getApplicationContext().getResources().getInteger(R.integer.busyintegervalue)) {
                    ((Button) findViewById(R.id.tvDatePicker)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969108));
                    ((TextView) findViewById(R.id.tvTimePicker1)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969108));
                    ((TextView) findViewById(R.id.tvTimePicker2)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969108));
                    ((TextView) findViewById(R.id.tvTimeStr)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorError));
                    String timeSrc = TimeFormat.formatWeekday(getApplicationContext(), calendar) + " - " + TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " + TimeFormat.formatTime(getApplicationContext(), calendar);
                    ((TextView) findViewById(R.id.tvTimeStr)).setText("** " + timeSrc + " **");
                    isBusy = true;
                } else {
                    ((Button) findViewById(R.id.tvDatePicker)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
                    ((TextView) findViewById(R.id.tvTimePicker1)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
                    ((TextView) findViewById(R.id.tvTimePicker2)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
                    ((TextView) findViewById(R.id.tvTimeStr)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
                    ((TextView) findViewById(R.id.tvTimeStr)).setText(TimeFormat.formatWeekday(getApplicationContext(), calendar) + " - " + TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " + TimeFormat.formatTime(getApplicationContext(), calendar));
                }
                // "-1" marks the customer list as not yet read; after the first load it holds the
                // stored string, so later reloads keep the user's additions and removals.
                if (selectedCustomerIds.equals("-1")) {
                    selectedCustomerIds = cursor.getString(cursor.getColumnIndex(activity.getString(2131689853)));
                }
                showSelectedCustomers(selectedCustomerIds);
                // The stored servant is shown only when none is chosen; showServant also sets
                // servantId when the row resolves.
                if (servantId == -1) {
                    showServant(cursor.getLong(cursor.getColumnIndex(activity.getString(2131689848))));
                }
                if (((EditText) findViewById(R.id.etForCust)).getText().toString().trim().length() == 0) {
                    ((EditText) findViewById(R.id.etForCust)).setText(cursor.getString(cursor.getColumnIndex(getResources().getString(2131689854))));
                }
            }
        }
        if (selectedCustomerIds.equals("-1")) {
            selectedCustomerIds = cursor.getString(cursor.getColumnIndex(activity.getString(2131689853)));
        }
        showSelectedCustomers(selectedCustomerIds);
        if (cursor != null)
            cursor.close();
        // The snapshot is taken once, after the first load, so later reloads cannot move the
        // baseline the save comparison uses.
        if (originalYear == null) originalYear = Integer.valueOf(year);
        if (originalMonth == null) originalMonth = Integer.valueOf(month);
        if (originalDay == null) originalDay = Integer.valueOf(day);
        if (originalHour == null) originalHour = Integer.valueOf(hour);
        if (originalMinute == null) originalMinute = Integer.valueOf(minute);
        if (originalEndHour == null) originalEndHour = Integer.valueOf(endHour);
        if (originalEndMinute == null) originalEndMinute = Integer.valueOf(endMinute);
        if (originalDuration == null) originalDuration = Integer.valueOf(durationMinutes);
        if (originalServant == null) originalServant = Long.valueOf(servantId);
        if (originalBusy == null) originalBusy = Boolean.valueOf(isBusy);
    }

    /**
     * Rebuilds the customer map from every row of the people table, labelling each id "first
     * surname", then refreshes the autocomplete. It returns true in every case.
     */
    private boolean loadCustomers() {
        Long selectedCustomerId;
        new TimestampedMap();
        String tableName = getApplicationContext().getResources().getString(R.string.tablenamepeople);
        String[] projections = {
                BaseColumns._ID,
                getApplicationContext().getResources().getString(R.string.custsurname),
                getApplicationContext().getResources().getString(R.string.custfirstname)
        };
        String selection = null;
        String[] selectionArgs = null;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.query(tableName, projections, selection, selectionArgs,
                null, null, null, null);
        // Clearing the map and setting its timestamp to -1 discards the previous contents before
        // the rows are copied in.
        customerMap.clear();
        customerMap.setTimestamp(-1L);
        if (cursor != null ) {
            if (cursor.moveToFirst()) {
                selectedCustomerId = new Long(0);
                do {
                    selectedCustomerId = Long.valueOf(cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)));
                    String simpleLabel = cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.custfirstname))) + " " + cursor.getString(cursor.getColumnIndex(getApplicationContext().getResources().getString(R.string.custsurname)));
                    customerMap.put(selectedCustomerId, simpleLabel);
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        setupCustomerAutoComplete();
        return true;
    }

    /**
     * Rebuilds the service summary from serviceCode. A row whose name equals the literal compared
     * below is shown as a single line of the no-selection text followed by its label. Every other
     * row becomes a name line followed by a further-indented label line.
     */
    private void showServices() {
        SummaryBuilder selectionSummary = new SummaryBuilder();
        ((LinearLayout)findViewById(R.id.llGetAllCustServs)).removeAllViews();
        ArrayList<SummaryRow> selectionRows = selectionSummary.buildSummaryRows(activity, dbHelper, serviceCode);
        for (SummaryRow row : selectionRows) {
            if (row.getName().equals("S00R00U00N")) {
                TextView titleView = new TextView(activity);
                ThemeUtils.applyTextStyle(activity, titleView, R.style.styleNormal);
                titleView.setTextColor(ThemeUtils.getThemeColor(activity, 2130969096));
                titleView.setSingleLine();
                // Padding is derived from one dimension. For an 8-pixel unit, the name line gets
                // 16 left, 4 top, 8 right and 4 bottom, and the label line below uses 32 on the
                // left.
                titleView.setPadding(this.activity.getResources().getDimensionPixelSize(2131165348) * 2, this.activity.getResources().getDimensionPixelSize(2131165348) / 2, this.activity.getResources().getDimensionPixelSize(2131165348), this.activity.getResources().getDimensionPixelSize(2131165348) / 2);
                titleView.setText(getString(R.string.noselection) + "  " + row.getLabel());
                ((LinearLayout)findViewById(R.id.llGetAllCustServs)).addView(titleView);
            } else {
                row.getAmount();
                TextView titleView = new TextView(activity);
                ThemeUtils.applyTextStyle(activity, titleView, R.style.styleNormal);
                titleView.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
                titleView.setSingleLine();
                titleView.setPadding(this.activity.getResources().getDimensionPixelSize(2131165348) * 2, this.activity.getResources().getDimensionPixelSize(2131165348) / 2, this.activity.getResources().getDimensionPixelSize(2131165348), this.activity.getResources().getDimensionPixelSize(2131165348) / 2);
                titleView.setText(row.getName());
                TextView priceView = new TextView(activity);
                ThemeUtils.applyTextStyle(activity, priceView, R.style.styleNormal);
                priceView.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
                priceView.setPadding(this.activity.getResources().getDimensionPixelSize(2131165348) * 4, this.activity.getResources().getDimensionPixelSize(2131165348) / 2, this.activity.getResources().getDimensionPixelSize(2131165348), this.activity.getResources().getDimensionPixelSize(2131165348) / 2);
                priceView.setText(row.getLabel());
                ((LinearLayout)findViewById(R.id.llGetAllCustServs)).addView(titleView);
                ((LinearLayout)findViewById(R.id.llGetAllCustServs)).addView(priceView);
                continue;
            }
        }
    }

    /**
     * Maps the option chosen in the duration popup to a fixed number of minutes, from 5 to 720,
     * then recomputes the end time, redraws the views and rechecks conflicts. Any unknown option
     * returns without changing anything.
     */
    Handler.Callback durationHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case 2131296407:
                    durationMinutes = 600;
                    break;
                case 2131296408:
                    durationMinutes = 10;
                    break;
                case 2131296409:
                    durationMinutes = 720;
                    break;
                case 2131296410:
                    durationMinutes = 15;
                    break;
                case 2131296411:
                    durationMinutes = 60;
                    break;
                case 2131296412:
                    durationMinutes = 90;
                    break;
                case 2131296413:
                    durationMinutes = 20;
                    break;
                case 2131296414:
                    durationMinutes = 120;
                    break;
                case 2131296415:
                    durationMinutes = 150;
                    break;
                case 2131296416:
                    durationMinutes = 30;
                    break;
                case 2131296417:
                    durationMinutes = 180;
                    break;
                case 2131296418:
                    durationMinutes = 210;
                    break;
                case 2131296419:
                    durationMinutes = 45;
                    break;
                case 2131296420:
                    durationMinutes = 240;
                    break;
                case 2131296421:
                    durationMinutes = 270;
                    break;
                case 2131296422:
                    durationMinutes = 300;
                    break;
                case 2131296423:
                    durationMinutes = 5;
                    break;
                case 2131296424:
                    durationMinutes = 360;
                    break;
                case 2131296425:
                    durationMinutes = 420;
                    break;
                case 2131296426:
                    durationMinutes = 480;
                    break;
                default:
                    return true;
            }
            // The end is the start plus the duration, and the day of month is compared before and
            // after adding. For example, 10:00 plus 90 gives 11:30 on the same day, while 22:30
            // plus 120 crosses midnight and is capped at 24:00.
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.SECOND, 0);
            calendar.set(year, month, day);
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            int currentDay1 = calendar.get(Calendar.DAY_OF_MONTH);
            calendar.add(Calendar.MINUTE, durationMinutes);
            int currentDay2 = calendar.get(Calendar.DAY_OF_MONTH);
            if (currentDay1 == currentDay2) {
                endHour = calendar.get(Calendar.HOUR_OF_DAY);
                endMinute = calendar.get(Calendar.MINUTE);
            } else {
                // the end would fall on the next day, so it is capped at midnight
                endHour = 24;
                endMinute = 0;
            }
            updateDateTimeViews();
            updateDurationView();
            // When TimerDatabase.hasConflict reports an overlap for this servant, excluding this
            // appointment's own id, the image save button stops accepting clicks until a later
            // duration choice clears it.
            if (TimerDatabase.hasConflict(activity, dbHelper, year, month, day, hour, minute, durationMinutes, servantId, appointmentId, settingValues)) {
                ((ImageButton)findViewById(R.id.ibSave)).setClickable(false);
            } else {
                ((ImageButton)findViewById(R.id.ibSave)).setClickable(true);
            }
            return true;
        }
    };

    /**
     * Redraws the date button, the start and end times and the header from the current fields. The
     * date button uses the default locale's day of month, abbreviated month and four-digit year.
     */
    private void updateDateTimeViews() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.SECOND, 0);
        calendar.set(year, month, day);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        ((Button)findViewById(R.id.tvDatePicker)).setText(String.format(Locale.getDefault(), "%te %tb %tY" , calendar, calendar, calendar));
        ((TextView)findViewById(R.id.tvTimePicker1)).setText(TimeFormat.formatClock(activity, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
        // After an edit, the busy colouring set by loadAppointment is replaced with the normal
        // text colour.
        if (isEdited) {
            ((Button)findViewById(R.id.tvDatePicker)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
            ((TextView)findViewById(R.id.tvTimePicker1)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
            ((TextView)findViewById(R.id.tvTimePicker2)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
            ((TextView)findViewById(R.id.tvTimeStr)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.colorText));
        }
        // The busy markers stay only while nothing has been edited and the header already contains
        // "**"; otherwise the plain header is written.
        if (isEdited || !((TextView)findViewById(R.id.tvTimeStr)).getText().toString().contains("**")) {
            ((TextView) findViewById(R.id.tvTimeStr)).setText(TimeFormat.formatWeekday(getApplicationContext(), calendar) + " - " + TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " + TimeFormat.formatTime(getApplicationContext(), calendar));
        } else {
            ((TextView) findViewById(R.id.tvTimeStr)).setText("** " + TimeFormat.formatWeekday(getApplicationContext(), calendar) + " - " + TimeFormat.formatDayMonthYear(getApplicationContext(), calendar) + " - " + TimeFormat.formatTime(getApplicationContext(), calendar) + " **");
        }
        // Calendar is lenient here, so an end hour of 24 rolls over to 00:00 of the next day, and
        // the end field then shows midnight as 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, endHour);
        calendar.set(Calendar.MINUTE, endMinute);
        ((TextView)findViewById(R.id.tvTimePicker2)).setText(TimeFormat.formatClock(activity, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
    }

    /**
     * Shows the length between the start and the end fields, not durationMinutes, so it follows
     * end times picked directly.
     */
    private void updateDurationView() {
        ((TextView)activity.findViewById(R.id.tvDuration)).setText(TimeFormat.formatDuration(activity, TimeFormat.minutesBetween(hour, minute, endHour, endMinute)));
    }

    private void updateServiceIcon() {
        ((ImageView)findViewById(R.id.imServiceIcon)).setImageResource(PeriodHelper.periodIconId(activity, serviceId));
    }

    private void updateStaffIcon() {
        ((ImageView)findViewById(R.id.imStaffIcon)).setImageResource(PeriodHelper.periodIconId(activity, staffId));
    }

    Handler.Callback servantHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // The popup passes the chosen servant id as a boxed long in msg.obj.
            long id = (long)msg.obj;
            showServant(id);
            return true;
        }
    };

    /**
     * Performs the action chosen in a customer row's popup. msg.obj carries the customer id and
     * arg1 the chosen action, with most actions reachable through two ids. If the customer row no
     * longer loads, the message is left unhandled.
     */
    Handler.Callback actionHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final long customerId = (long) msg.obj;
            ContentValues values = EventQuery.loadRow(customerId, activity, dbHelper);
            if (values == null) {
                return false;
            }
            String phone = values.getAsString(activity.getString(R.string.phone));
            Intent intent;
            int operation = msg.arg1;
            switch (operation) {
                case 2131296458:
                case 2131296459: {
                    // Phone numbers shorter than four characters after trimming are silently
                    // ignored, here and before sending an SMS.
                    if (phone.trim().length() < 4) {
                        return true;
                    }
                    PhoneActions.dialNumber(activity, phone);
                    return true;
                }
                case 2131296537:
                case 2131296538:
                    // The removal happens only when the dialog reports the confirm button.
                    ConfirmDialog.showConfirmDialog(findViewById(R.id.ibDelete), "?", "", new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            // Only the dialog's app_btn3 removes the customer. The list is rebuilt
                            // from the remaining ids, so "3,8,12" without 8 becomes "3,12", and
                            // the redraw is posted.
                            if (msg.arg1 == R.id.app_btn3) {
                                ArrayList<Long> selected = RecordLoader.parseIds(selectedCustomerIds);
                                selected.remove(Long.valueOf(customerId));
                                selectedCustomerIds = "";
                                for (long cid : selected) {
                                    selectedCustomerIds += selectedCustomerIds.length() == 0 ? "" + cid : ("," + cid);
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectedCustomerId = -1;
                                        ((AutoCompleteTextView) findViewById(R.id.etTitle)).setText("");
                                        showSelectedCustomers(selectedCustomerIds);
                                    }
                                });
                                return false;
                            }
                            return false;
                        }
                    }, false);
                    return true;
                case 2131296567:
                case 2131296568: {
                    // Opens the customer editor; its result returns through the create-user branch
                    // of onActivityResult.
                    intent = new Intent(getApplicationContext(), CreateUserActivity.class);
                    intent.putExtra("user_db_id", customerId);
                    startActivityForResult(intent, getApplicationContext().getResources().getInteger(R.integer.CreateUserRequestCode));
                    return true;
                }
                case 2131296575:
                case 2131296576:
                case 2131297032:
                case 2131297033: {
                    // Placeholders in the configured SMS template are replaced with the customer
                    // label, the duration, the customer's first and last name, and the service
                    // period. The same text is used for both SMS and e-mail.
                    String body = settingsHelper.getValue(activity.getString(R.string.standardsms));
                    body = body.replace(getApplicationContext().getString(R.string.customer), customerLabel);
                    body = body.replace(activity.getString(2131689765), TimeFormat.formatDuration(activity, durationMinutes));
                    body = body.replace(activity.getString(R.string.apptdate), EventQuery.formatEntry(activity, dbHelper, customerId, 0));
                    body = body.replace(activity.getString(R.string.appttime), EventQuery.formatEntry(activity, dbHelper, customerId, 1));
                    body = body.replace(activity.getString(R.string.serviceperiod), settingsHelper.getValue(activity.getString(2131689637)));
                    // The filled template is sent as an SMS for one action id and offered through
                    // an e-mail chooser, as a message/rfc822 intent, for another.
                    if (operation == 2131297032) {
                        if (phone.trim().length() < 4) {
                            return true;
                        }
                        PhoneActions.sendSms(activity, phone, body);
                        return true;
                    }
                    if (operation == 2131296575) {
                        String email = values.getAsString(activity.getString(R.string.email));
                        // E-mail addresses shorter than four characters after trimming are
                        // ignored.
                        if (email.trim().length() < 4) {
                            return true;
                        }
                        intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, " ... ?");
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
                        intent.setType("message/rfc822");
                        startActivity(Intent.createChooser(intent, getResources().getString(R.string.sendutilmail)));
                    }
                    return true;
                }
                case 2131297110:
                    // Opens the timeline screen for this customer, passing the id as the "pi"
                    // extra.
                    intent = new Intent(activity, ActTimeLine.class);
                    intent.putExtra("pi", new Long(customerId));
                    startActivityForResult(intent, 19492);
                    return true;
                case 2131297173:
                case 2131297174:
                    // The surname is added only after a non-empty first name; the number and the
                    // name go to CallLogHelper.
                    String custName = "" + values.getAsString(getString(R.string.custfirstname));
                    if (!custName.isEmpty()) {
                        custName += " " + values.getAsString(getString(R.string.custsurname));
                    }
                    CallLogHelper.openCallLog(activity, phone, custName);
                    return true;
            }
            return true;
        }
    };

    Handler.Callback serviceHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages without a label object are ignored; otherwise arg1 becomes the service id
            // and obj the label shown.
            if (msg.obj == null) {
                return true;
            }
            serviceId = msg.arg1;
            ((TextView)findViewById(R.id.tvService)).setText((String) msg.obj);
            updateServiceIcon();
            return true;
        }
    };

    Handler.Callback staffHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages without a label object are ignored; otherwise arg1 becomes the staff id and
            // obj the label shown.
            if (msg.obj == null) {
                return true;
            }
            staffId = msg.arg1;
            ((TextView)findViewById(R.id.tvStaff)).setText((String)msg.obj);
            updateStaffIcon();
            return true;
        }
    };

    /**
     * Shows a servant on the servant button: its icon as background, white text, and first name
     * and surname joined. When the row does not load, neither the button nor servantId changes, so
     * servantId only ever takes ids that resolved.
     */
    private void showServant(long id) {
        ContentValues values = AlarmDefaults.getRowValues(id, activity, dbHelper);
        if (values == null) {
            return;
        }
        ((Button)activity.findViewById(R.id.buServant)).setBackgroundResource(AlarmDefaults.getIconResId(activity, values.getAsInteger(activity.getString(R.string.iconid))));
        ((Button)activity.findViewById(R.id.buServant)).setTextColor(Color.WHITE);
        ((Button)activity.findViewById(R.id.buServant)).setText(values.getAsString(activity.getString(R.string.firstname)) + values.getAsString(activity.getString(R.string.surname)));
        servantId = id;
    }

    /**
     * Handles both save-area buttons. The image button validates and stores the appointment; the
     * other finishes with RESULT_CANCELED. Every early exit after the overlay was shown hides it
     * again, so the user can correct the input and retry.
     */
    public boolean saveAppointment(final View view) {
        SmsHelper smsUtils;
        Intent resultIntent = new Intent();
        if (view.getId() == R.id.ibSave) {
            // An end not after the start is rejected and the end field is recoloured. For example,
            // 10:00 to 10:00 gives 0 minutes and is refused.
            if (TimeFormat.minutesBetween(hour, minute, endHour, endMinute) <= 0) {
                ((TextView)findViewById(R.id.tvTimePicker2)).setTextColor(ThemeUtils.getThemeColor(activity, 2130969088));
                ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.GONE);
                return false;
            }
            if (servantId == -1) {
                ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.GONE);
                return false;
            }
            ContentValues values = AlarmDefaults.getRowValues(servantId, activity, dbHelper);
            // A servant row that fails to load, or whose available column is 0, stops the save
            // with a message while the screen stays open.
            if (values == null || values.getAsInteger(getString(R.string.available)) == 0) {
                ThemeUtils.showProgressDialog(activity, getString(R.string.unavailableservantdecl));
                ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.GONE);
                findViewById(R.id.rlProgress).setVisibility(View.GONE);
                return true;
            }
            // Permissions matter only when a service or staff period is chosen. A return value of
            // 1 means a permission or settings screen was opened, so the save is abandoned and
            // onResume checks again.
            if (serviceId != -1 || staffId != -1) {
                if (1 == ensureNotificationPermissions()) {
                    recheckPermissionsOnResume = true;
                    return false;
                }
            }
            // A chosen staff period on an SMS-capable device needs the SMS service and its
            // permissions. When the service is missing, its project page opens; when permissions
            // are missing, the list screen in the package named by the domain resource opens with
            // "po" and the current theme index.
            if (PhoneActions.isSmsCapable(activity) && staffId != -1) {
                smsUtils = new SmsHelper();
                if (!SmsHelper.isServiceAvailable(activity)) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SmsHelper.openProjectPage(activity);
                        }
                    });
                    return true;
                }
                if (!SmsHelper.hasRequiredPermissions(activity)) {
                    Intent ip = new Intent();
                    ip.setClassName(getString(R.string.domain), getString(R.string.domain) + ".ItemsListAct");
                    ip.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ip.putExtra("po", true);
                    ip.putExtra("thi", ThemeUtils.getThemeIndex(activity));
                    activity.startActivity(ip);

                    ((RelativeLayout)findViewById(R.id.rlProgress)).setVisibility(View.GONE);
                    return true;
                }
            }
            // Durations under 5 minutes, including the unset -1, fall back to the configured
            // default minutes.
            if (durationMinutes < 5) {
                durationMinutes = settingValues.getAsInteger(getApplicationContext().getResources().getString(R.string.defaultminutes));
            }
            getApplicationContext().getResources().getString(R.string.tablenamereservations);
            ContentValues rsvSelectedValues = new ContentValues();
            Calendar.getInstance();
            // The date extras are returned only when the date or time was edited.
            if (isEdited) {
                resultIntent.putExtra("y", year);
                resultIntent.putExtra("m", month);
                resultIntent.putExtra("d", day);
            }
            rsvSelectedValues.clear();
            rsvSelectedValues.put(getResources().getString(R.string.year), year);
            rsvSelectedValues.put(getResources().getString(R.string.month), month);
            rsvSelectedValues.put(getResources().getString(R.string.day), day);
            rsvSelectedValues.put(getResources().getString(R.string.hours), hour);
            rsvSelectedValues.put(getResources().getString(R.string.minutes), minute);
            rsvSelectedValues.put(getResources().getString(R.string.hoursend), endHour);
            rsvSelectedValues.put(getResources().getString(R.string.minutesend), endMinute);
            // The duration column is always written as -1; the stored start and end times carry
            // the length.
            rsvSelectedValues.put(getResources().getString(R.string.duration), -1);
            rsvSelectedValues.put(getResources().getString(2131689862), titleInput.getText().toString().trim());
            rsvSelectedValues.put(getResources().getString(2131689852), notesInput.getText().toString().trim());
            rsvSelectedValues.put(getResources().getString(2131689848), servantId);
            rsvSelectedValues.put(getResources().getString(R.string.itemid), serviceId);
            rsvSelectedValues.put(getResources().getString(R.string.staffid), staffId);
            rsvSelectedValues.put(getResources().getString(2131689854), ((EditText)findViewById(R.id.etForCust)).getText().toString().trim());
            rsvSelectedValues.put(getResources().getString(2131689853), selectedCustomerIds);
            // "?" means the code was never loaded, so the stored value is left untouched rather
            // than overwritten.
            if (!serviceCode.equals("?")) {
                rsvSelectedValues.put(getResources().getString(2131689860), serviceCode);
            }
            // Editing the date or time writes the configured not-busy value, clearing a busy mark.
            if (isEdited) {
                rsvSelectedValues.put(getApplicationContext().getResources().getString(R.string.isbusy), getApplicationContext().getResources().getInteger(R.integer.notbusyintegervalue));
            }
            // The update path calls SmsScheduler with 2 before the row is overwritten, so that
            // call sees the old values, and with 1 after the update, each only when the date or
            // time was edited. The first call is skipped for busy rows.
            if (appointmentId != -1) {
                if (isEdited && !isBusy) {
                    SmsScheduler.sendSmsForRecord(appointmentId, 2, activity, dbHelper);
                }
                new StringBuilder().append("").append(appointmentId);
                RecordLoader.updateById(appointmentId, rsvSelectedValues, activity, dbHelper);
                if (isEdited) {
                    SmsScheduler.sendSmsForRecord(appointmentId, 1, activity, dbHelper);
                }
            } else {
                // The insert path copies the placeholder's modified and synced values into the new
                // row and then resets the placeholder. A new row is always stored as not busy, and
                // the change markers, the web-calendar stamp and the SMS call with 1 all follow
                // the insert.
                ContentValues tempValues = RecordLoader.getValues(tempAppointmentId, activity, dbHelper);
                if (tempValues != null && tempValues.size() > 0) {
                    rsvSelectedValues.put(getString(R.string.modified), tempValues.getAsLong(getString(R.string.modified)));
                    rsvSelectedValues.put(getString(R.string.synced), tempValues.getAsLong(getString(R.string.synced)));
                    deleteTempAppointment();
                }
                rsvSelectedValues.put(getApplicationContext().getResources().getString(R.string.isbusy), getApplicationContext().getResources().getInteger(R.integer.notbusyintegervalue));
                long newAppointmentId = RecordLoader.insertValues(rsvSelectedValues, activity, dbHelper);
                ChangeTracker.touchModified(activity, dbHelper);
                ChangeTracker.touchSynced(activity, dbHelper);
                new SyncPrefs().saveWebCalStamp(activity, System.currentTimeMillis(), 2);
                SmsScheduler.sendSmsForRecord(newAppointmentId, 1, activity, dbHelper);
            }
            // Alarms are rescheduled across all rows after every successful save, whether insert
            // or update.
            new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
            // an edited appointment whose time, servant or busy state changed needs a new sync
            if (appointmentId >= 0 && ((originalYear != null && originalYear != year) || (originalMonth != null && originalMonth != month) || (originalDay != null && originalDay != day) || (originalHour != null && originalHour != hour) || (originalMinute != null && originalMinute != minute) || (originalEndHour != null && originalEndHour != endHour) || (originalEndMinute != null && originalEndMinute != endMinute) || (originalDuration != null && originalDuration != durationMinutes) || (originalServant != null && originalServant != servantId) || (originalBusy != null && originalBusy != isBusy))) {
                // Inserts already stamped above, so this applies only to edits. The Integer and
                // Long snapshots are unboxed for these comparisons, so an original hour of 9
                // against a current 10 counts as a change.
                new SyncPrefs().saveWebCalStamp(activity, System.currentTimeMillis(), 2);
            }
            setResult(RESULT_OK, resultIntent);
            finish();
            return true;
        }
        // The cancel branch returns -1 for both ids with RESULT_CANCELED.
        if (view.getId() == R.id.buSave) {
            resultIntent.putExtra("appointment_db_id", -1L);
            resultIntent.putExtra("user_id", -1L);
            setResult(RESULT_CANCELED, resultIntent);
            finish();
        }
        return true;
    }

    Handler.Callback deleteHandler = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Deletion needs the dialog's app_btn3, a stored appointment and a row that is not
            // busy. SmsScheduler is called with 2 before the row is removed, and alarms are
            // rescheduled afterwards.
            if (msg.arg1 == R.id.app_btn3 && appointmentId != -1 && !isBusy) {
                SmsScheduler.sendSmsForRecord(appointmentId, 2, activity, dbHelper);
                RecordLoader.deleteById(appointmentId, activity, dbHelper);
                new AlarmScheduler().rescheduleAll(getApplicationContext(), dbHelper);
                setResult(RESULT_OK);
                finish();
            }
            return false;
        }
    };

    // Returns 1 when a permission or settings screen had to be shown first.
    private int ensureNotificationPermissions() {
        // With neither a service nor a staff period chosen, nothing needs checking.
        if (serviceId == -1 && staffId == -1) {
            return 0;
        }
        // From Android 12 on, exact alarms need the user's approval, so the settings screen for
        // this package opens whenever the check fails.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager)activity.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent alamback = new Intent();
                alamback.setAction(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                alamback.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                alamback.setData(Uri.parse("package:" + getPackageName()));
                try {
                    findViewById(R.id.rlProgress).setVisibility(View.GONE);
                } catch (Exception ex) {
                }
                startActivityForResult(alamback, alarmRequestCode);
                return 1;
            }
        }
        // Only a chosen service period needs notifications; a staff-only appointment skips this
        // block.
        if (serviceId != -1) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // On Android 13 and later, PermissionHelper.requestPermissions returns true when
                // it had to ask; the answer then arrives in onRequestPermissionsResult.
                if (true == PermissionHelper.requestPermissions(this, handler, 6)) {
                    try {
                        findViewById(R.id.rlProgress).setVisibility(View.GONE);
                    } catch (Exception ex) {
                    }
                    return 1;
                }
            }
            // When the app's notifications are switched off, the app's notification settings open
            // instead.
            if (!NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
                try {
                    findViewById(R.id.rlProgress).setVisibility(View.GONE);
                } catch (Exception ex) {
                }
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
                startActivityForResult(intent, 9999);
                return 1;
            }
        }

        // If NotificationPermission.isEnabled reports false, a message dialog explains this and
        // its callback opens the matching settings.
        final NotificationPermission notificationPermission = new NotificationPermission();
        if (!notificationPermission.isEnabled(activity)) {
            ThemeUtils.showMessageDialog(activity, activity.getString(R.string.remindersdisablednotification), null, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    notificationPermission.openSettings(activity);
                    return false;
                }
            });
            try {
                findViewById(R.id.rlProgress).setVisibility(View.GONE);
            } catch (Exception ex) {
            }
            return 1;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (!alarmManager.canScheduleExactAlarms()) {
                Intent intent = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
                try {
                    findViewById(R.id.rlProgress).setVisibility(View.GONE);
                } catch (Exception ex) {
                }
                activity.startActivity(intent);
                return 1;
            }
        }
        return 0;
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A result of 0 re-clicks the remembered customer row, except for request 3894, so the
        // popup that needed the permission reopens. A non-zero result for request 3894 on Android
        // 13 and later opens the app's notification settings.
        int ret = PermissionHelper.handlePermissionResult(this, new Handler(), requestCode, permissions, grantResults);
        if (ret == 0) {
            if (requestCode == 3894) {
                return;
            }
            if (selectedRow != null) {
                selectedRow.performClick();
                selectedRow = null;
            }
        } else if (requestCode == 3894 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            startActivityForResult(intent, 9999);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When the user comes back from a settings screen opened by saving, the permissions are
        // checked once again so the next prompt can appear.
        if (recheckPermissionsOnResume && (serviceId != -1 || staffId != -1)) {
            recheckPermissionsOnResume = false;
            ensureNotificationPermissions();
        }
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Teardown order: stop the timer view, reset the placeholder while the database helper is
        // still open, destroy any ad, then close the helper.
        if (timeLineView != null) {
            timeLineView.stop();
        }
        if (appointmentId == -1) {
            deleteTempAppointment();
        }
        if (adView != null) {
            adView.destroy();
        }
        if (dbHelper != null) {
            dbHelper.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        settingValues = ConfigStore.readAll(getApplicationContext());
        loadCustomers();
        setTitle(getApplicationContext().getResources().getString(R.string.newbooking));
        if (appointmentId != -1) {
            loadAppointment(appointmentId);
        } else {
            if (durationMinutes == -1) {
                // A new appointment's duration comes from the round-slot setting when that is
                // non-zero, otherwise from the default minutes. The end time is then derived from
                // the start through TimeFormat.addMinutes.
                if (settingValues.getAsInteger(getApplicationContext().getResources().getString(R.string.durationroundslot)) == 0) {
                    durationMinutes = settingValues.getAsInteger(getApplicationContext().getResources().getString(R.string.defaultminutes));
                } else {
                    durationMinutes = settingValues.getAsInteger(getApplicationContext().getResources().getString(R.string.durationroundslot));
                }
                endHour = TimeFormat.addMinutes(hour, minute, durationMinutes)[0];
                endMinute = TimeFormat.addMinutes(hour, minute, durationMinutes)[1];
            }
            // The "-1" marker is drawn as an empty list for a new appointment.
            if (selectedCustomerIds.equals("-1")) {
                showSelectedCustomers("");
            } else {
                showSelectedCustomers(selectedCustomerIds);
            }
            // Turning "?" into "" means a new appointment is saved with an empty service code.
            if (serviceCode.equals("?")) {
                serviceCode = "";
            }
            // Without a chosen servant, the default found by ServantDao is used; showServant below
            // then adopts it only if its row resolves.
            if (servantId == -1) {
                servantId = ServantDao.findDefaultServantId(getApplicationContext());
            }
        }
        showServant(servantId);
        showServices();
        updateDurationView();
        // Any -2 left after loading becomes -1, so saving and the permission checks see "none"
        // rather than "not read".
        if (serviceId == -2) {
            serviceId = -1;
            ((TextView)findViewById(R.id.tvService)).setText(PeriodHelper.periodLabel(activity, serviceId));
            updateServiceIcon();
        }
        if (staffId == -2) {
            staffId = -1;
            ((TextView)findViewById(R.id.tvStaff)).setText(PeriodHelper.periodLabel(activity, staffId));
            updateStaffIcon();
        }
        updateDateTimeViews();
    }
}
