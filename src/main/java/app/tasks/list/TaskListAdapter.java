package app.tasks.list;

import app.data.ChangeTracker;
import app.data.ConfigStore;
import app.data.ConfirmDialog;
import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.ItemStore;
import app.data.PageDao;
import app.data.AlarmDefaults;
import app.data.ProductStore;
import app.data.ReminderQueries;
import app.data.RecordLoader;
import app.data.SummaryBuilder;
import app.data.SummaryRow;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import gmin.app.reservations.hr2.free.AddAppointmentActivity;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.history.DlgAddHistClosingComment;
import gmin.app.reservations.hr2.free.tdl.CreateTaskActivity;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Items are TaskItem objects held in a raw list and cast on every access. Binding depends on the
 * lookup maps and theme colours that the constructor loads.
 */
public class TaskListAdapter extends RecyclerView.Adapter  {
    /**
     * Passed to every store and query helper this adapter calls.
     */
    private BackupDatabaseHelper dbHelper;

    private boolean pending = false;
    /**
     * Each adapter keeps its own list. The modes below are static fields shared by every adapter
     * instance; a newly built adapter replaces them for all instances.
     */
    private ArrayList items;
    /**
     * Position whose expand switch was pressed last; -1 until then. Only that position's details
     * pane is faded in or out on rebind, while other rows just show or hide it.
     */
    private int expandedPosition = -1;
    boolean ignoreCheck = false;
    private ToDoTasksActivity activity;
    /**
     * Chooses which day offsets buildRow keeps: 1 today only, 2 within one day, 3 within seven, 4
     * within thirty-one; any other value keeps them all.
     */
    private static int displayMode;
    private static int rangeMode;
    private static int groupMode;
    /**
     * Keyed by the appointment's category reference and holding drawable resource ids; looked up
     * with a boxed Long, so only Long keys match.
     */
    private static HashMap iconResByCategory;
    /**
     * Category labels under the same keys, used by formatPersons as its fallback subject.
     */
    private static HashMap categoryNames;
    /**
     * Colours for the day-offset counter in applyRowColors: negative for past days, zero for
     * today, low for tomorrow, high for two or more days ahead.
     */
    int colorNegative;
    int colorZero;
    int colorLow;
    int colorHigh;
    /**
     * Shared animation instances; animateDetails reuses them for every row rather than creating
     * new ones.
     */
    Animation fadeIn;
    Animation fadeOut;

    /**
     * Wraps the row's root layout, and child views are found by id through it on each bind.
     */
    public static class TaskViewHolder extends RecyclerView.ViewHolder {
        public LinearLayout rowView;

        public TaskViewHolder(LinearLayout view) {
            super(view);
            rowView = view;
        }
    }

    /**
     * Stores the list by reference and overwrites the static modes shared by all instances. It
     * also loads both category maps and the four theme colours once, so binding does no per-row
     * lookups for them.
     */
    public TaskListAdapter(ToDoTasksActivity activity, BackupDatabaseHelper ds, ArrayList items0, int dispMode, int rangeDisplayMode, int groupingMode) {
        this.activity = activity;
        dbHelper = ds;
        items = items0;
        displayMode = dispMode;
        rangeMode = rangeDisplayMode;
        groupMode = groupingMode;
        // Built from the current database, so categories added later are missing until a new
        // adapter is made.
        iconResByCategory = AlarmDefaults.mapIconIds(activity, ds);
        categoryNames = AlarmDefaults.mapLabels(this.activity, dbHelper);
        colorNegative = ThemeUtils.getThemeColor(activity, R.attr.appNegativeTextColor);
        colorZero = ThemeUtils.getThemeColor(activity, R.attr.appZeroTextColor);
        colorLow = ThemeUtils.getThemeColor(activity, R.attr.appLowTextColor);
        colorHigh = ThemeUtils.getThemeColor(activity, R.attr.appHighTextColor);

        // The fade-in lasts 350 ms and the fade-out 120 ms.
        fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(350);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // No listener is attached here; animateDetails sets the one that hides the layout when the
        // fade ends.
        fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setDuration(120);
    }

    // HELPER FUNCTIONS
    ///////////////////////////////////////////////////////////////////////////////////////////////////
    private void addClosingComment(long apd, long rd) {
        // Writes one history record for a finished task and opens the closing-comment dialog on
        // it. A positive apd takes the appointment path: subject, scheduled time, duration, people
        // and summary text are copied, and product and person rows are linked to the new history
        // id. Otherwise rd is read as a task id and only its date, subject, description and
        // location are stored. A missing or empty source row returns before anything is written or
        // shown.
        ContentValues cv;
        ContentValues cvAp;
        long id = -1;

        ContentValues cvRem = null;
        String person_names0 = "";
        if (apd > 0) {
            cv = new ContentValues();
            cvAp = RecordLoader.getValues(apd, activity, dbHelper);
            if (cvAp == null) {
                return;
            }
            if (cvAp.size() == 0) {
                return;
            }
            String entries0 = cvAp.getAsString(activity.getString(R.string.column_ap_entry_idset));
            // The appointment's entry id set is split into ids; the same ids are used again below
            // for the person table.
            ArrayList<Long> entryids = RecordLoader.parseIds(entries0);
            for (long cid : entryids) {
                // Mode 2 is passed to formatEntry for each id, and ids that yield null or empty
                // names are skipped. The names are joined with ", ", e.g. "A" and "B" give "A, B".
                String sName = EventQuery.formatEntry(activity, dbHelper, cid, 2);
                if (sName != null && !sName.isEmpty()) {
                    if (!person_names0.isEmpty()) {
                        person_names0 += ", ";
                    }
                    person_names0 += sName;
                }
            }
            // Determine history item values and add it to history
            cv.put(activity.getString(R.string.column_hi_DateMod), System.currentTimeMillis());
            // Column names come from string resources, so every key here is resolved at runtime
            // through the activity.
            cv.put(activity.getString(R.string.column_hi_Subject), cvAp.getAsString(activity.getString(R.string.column_ap_subject)));

            Calendar calStart = Calendar.getInstance();
            calStart.set(Calendar.SECOND, 0);
            // The stored month is passed straight to Calendar, so it is read as 0-based. The
            // second is forced to 1, which overrides the SECOND=0 set just above, and the
            // milliseconds stay at the current time's value.
            calStart.set(cvAp.getAsInteger(activity.getString(R.string.column_ap_Year1)), cvAp.getAsInteger(activity.getString(R.string.column_ap_Month1)), cvAp.getAsInteger(activity.getString(R.string.column_ap_Day1)), cvAp.getAsInteger(activity.getString(R.string.column_ap_StartHour)), cvAp.getAsInteger(activity.getString(R.string.column_ap_StartMinute)), 1);
            cv.put(activity.getString(R.string.column_hi_DateScheduled), calStart.getTimeInMillis());
            // Duration in minutes between the start time and the stored duration hours and
            // minutes; it feeds the second line of the schedule text.
            int durMinutes = TimeFormat.minutesBetween(cvAp.getAsInteger(activity.getString(R.string.column_ap_StartHour)), cvAp.getAsInteger(activity.getString(R.string.column_ap_StartMinute)), cvAp.getAsInteger(activity.getString(R.string.column_ap_DurationHours)), cvAp.getAsInteger(activity.getString(R.string.column_ap_DurationMinutes)));
            cv.put(activity.getString(R.string.column_hi_ScheduleText), TimeFormat.formatDateTime(activity, calStart) + "\n " + TimeFormat.formatDuration(activity, durMinutes));
            cv.put(activity.getString(R.string.column_hi_Description), cvAp.getAsString(activity.getString(R.string.column_ap_description)));
            cv.put(activity.getString(R.string.column_hi_Location), cvAp.getAsString(activity.getString(R.string.column_ap_location)));
            cv.put(activity.getString(R.string.column_hi_P_names), EventQuery.formatEntries(activity, dbHelper,cvAp.getAsString(activity.getString(R.string.column_ap_entry_idset))));
            // Only the "txt" entry of the built summary is kept in the history record.
            ContentValues renderResult = RecordLoader.buildSummary(cvAp.getAsString(activity.getString(R.string.column_ap_summary_content)), activity, dbHelper);
            cv.put(activity.getString(R.string.column_hi_Products_TXT), renderResult.getAsString("txt"));
            cv.put(activity.getString(R.string.column_hi_ApD), apd);

            // The returned id becomes the foreign key for the product and person rows below and is
            // passed to the dialog.
            id = PageDao.insert(cv, activity, dbHelper);

            // Copy items to separate table for reference
            ContentValues cvProd = new ContentValues();
            // One ContentValues is reused for all products: the history id is set once, and each
            // pass overwrites the four product keys before inserting.
            cvProd.put(activity.getString(R.string.column_prod_hid), id);
            SummaryBuilder sb = new SummaryBuilder();
            ArrayList<SummaryRow> items = sb.buildSummaryRows(activity, dbHelper, cvAp.getAsString(activity.getString(R.string.column_ap_summary_content)));
            for (SummaryRow si : items ) {
                // Rows whose name equals this marker string are not copied.
                if( si.getName().equals("S00R00U00N") ) continue;
                cvProd.put(activity.getString(R.string.column_prod_PrdID), si.getId());
                cvProd.put(activity.getString(R.string.column_prod_NaName), si.getName());
                cvProd.put(activity.getString(R.string.column_prod_Ctu), si.getCount());
                cvProd.put(activity.getString(R.string.column_prod_Amount), si.getAmount());
                ProductStore.insertProduct(cvProd, activity, dbHelper);
            }
            // Cleared so that no product keys leak into the person rows, which share the same
            // object.
            cvProd.clear();

            // Copy person names to dedicated table
            cvProd.put(activity.getString(R.string.column_pers_hi), id);
            // Same name lookup as above, so only ids that give a non-empty name get a person row.
            // Id and name are overwritten on each pass, while the history id stays set.
            for (long cid : entryids) {
                String sName = EventQuery.formatEntry(activity, dbHelper, cid, 2);
                if (sName == null || sName.isEmpty()) {
                } else {
                    cvProd.put(activity.getString(R.string.column_pers_PId), cid);
                    cvProd.put(activity.getString(R.string.column_pers_Name), sName);
                    ItemStore.insertItem(cvProd, activity, dbHelper);
                }
            }

        } else {
            // Task path: any non-positive apd, including -1 from bindRow, lands here and reads the
            // task row by rd.
            cvRem = ReminderQueries.getRowValues(rd, activity, dbHelper);
            if (cvRem == null) {
                return;
            }
            if (cvRem.size() == 0) {
                return;
            }
            // No scheduled time, people or products are stored for a plain task, only its start
            // date as the task date.
            cv = new ContentValues();

            // Determine history item values and add it to history
            cv.put(activity.getString(R.string.column_hi_DateMod), System.currentTimeMillis());
            cv.put(activity.getString(R.string.column_hi_TaskDate), cvRem.getAsLong(activity.getString(R.string.column_ar_TaskStartDate)));
            cv.put(activity.getString(R.string.column_hi_Subject), cvRem.getAsString(activity.getString(R.string.column_ar_subject)));
            cv.put(activity.getString(R.string.column_hi_Description), cvRem.getAsString(activity.getString(R.string.column_ar_description)));
            cv.put(activity.getString(R.string.column_hi_Location), cvRem.getAsString(activity.getString(R.string.column_ar_location)));

            id = PageDao.insert(cv, activity, dbHelper);
        }

		// Start dialog
		Intent i = new Intent(activity, DlgAddHistClosingComment.class);
		// The dialog receives the new history id and mode 1, and is started even if the insert
		// above gave no usable id.
		i.putExtra("id", id);
		i.putExtra("md", 1);
		activity.startActivity(i);

    }

    /**
     * Start time of a linked record in epoch ms, or -1 when the record cannot be loaded. This
     * method's parameters shadow the fields with the same names.
     */
    private long getRecordTime(long apd, Activity activity, BackupDatabaseHelper dbHelper) {
        ContentValues cv = RecordLoader.getValues(apd, activity, dbHelper);
        if (cv == null) {
            return -1;
        }
        Calendar startValue;
        startValue = Calendar.getInstance();
        // The month is set directly on Calendar, so the stored value is treated as 0-based.
        startValue.set(Calendar.YEAR, cv.getAsInteger(activity.getString(R.string.column_ap_Year1)));
        startValue.set(Calendar.MONTH, cv.getAsInteger(activity.getString(R.string.column_ap_Month1)));
        startValue.set(Calendar.DAY_OF_MONTH, cv.getAsInteger(activity.getString(R.string.column_ap_Day1)));
        startValue.set(Calendar.HOUR_OF_DAY, cv.getAsInteger(activity.getString(R.string.column_ap_StartHour)));
        startValue.set(Calendar.MINUTE, cv.getAsInteger(activity.getString(R.string.column_ap_StartMinute)));
        // Seconds are set to 1, matching addClosingComment, but the milliseconds keep whatever
        // value the current time had.
        startValue.set(Calendar.SECOND, 1);
        return startValue.getTimeInMillis();
    }

    /**
     * Picks the subject shown for an appointment row according to the billing-data-source
     * preference. The "full" setting uses the appointment subject, falling back to the person list
     * when the subject is empty; "only details" uses the person list; any other value uses
     * page_person_label. The person list is built only from IDs that resolve to a row.
     */
    public static String formatPersons(Activity activity, BackupDatabaseHelper dbHelper, String page_person_label,
                                       String appointment_subject, String person_IDs) {
        String person_names = "";
        String sName;
        String share_mode0 = ConfigStore.lookupValue(activity, activity.getString(R.string.prefs_cal_billing_data_source_key));
        // The preference is stored as a string and parsed here; it is compared against integer
        // resources below.
        final int prefShareSource = Integer.parseInt(share_mode0);
        ArrayList<Long> entryids;
        // With no IDs the person list stays empty, so the "only details" mode returns an empty
        // string.
        if (person_IDs == null || person_IDs.isEmpty()) {
        } else {
            entryids = RecordLoader.parseIds(person_IDs);
            for (long cid : entryids) {
                ContentValues val = EventQuery.loadRow(cid, activity, dbHelper);
                if (val == null) {
                    continue;
                }
                // Each name is the first name, a space if the first name is non-empty, then the
                // surname. For example "Ann"+"Lee" and "Bo"+"Kim" give "( Ann Lee, Bo Kim )".
                sName = val.getAsString(activity.getString(R.string.key_p_first_name));

                if (!sName.isEmpty()) {
                    sName += " ";
                }
                sName += val.getAsString(activity.getString(R.string.key_p_name));
                // "( " opens the list before the first name and ", " separates the later ones.
                if (person_names.isEmpty()) {
                    person_names += "( ";
                } else {
                    person_names += ", ";
                }
                person_names += sName;

                // Limiting length of that string
                if (person_names.length() > 100) {
                    // Once over 100 characters, the string is cut to exactly 100, "..." is added
                    // and no more IDs are read. The closing " )" is still added after the cut, so
                    // the result can be 105 characters.
                    person_names = person_names.substring(0, 100) + "...";
                    break;
                }
            }
            if (!person_names.isEmpty()) {
                person_names += " )";
            }
        }

        String result;
        // Compared against integer resources, so a preference value that matches neither constant
        // falls through to the category label.
        if (prefShareSource == activity.getResources().getInteger(R.integer.prefs_client_inserted_billing_data_info_full)) {
            result = appointment_subject;
            if (result.length() == 0) {
                result = person_names;
            }
        } else if (prefShareSource == activity.getResources().getInteger(R.integer.prefs_client_inserted_billing_data_info_only_details)) {
            result = person_names;
        } else {
            result = page_person_label;
        }
        return result;
    }

    /**
     * Returns null whenever the row should not be shown: no activity or helper, a missing task or
     * linked appointment, an offset beyond 5370 days, or an offset outside the range mode. Every
     * field read from the item is taken at call time, so a rebind always reflects the current
     * database.
     */
    private TaskRow buildRow(int position) {
        // Positions past the end of the list return null.
        if (position > 0 && position >= items.size()) {
            return null;
        }
        if(activity == null || dbHelper == null ) return  null;

        // Any missing task or linked appointment row returns null, and bindRow then hides the
        // recycled view.
        ContentValues cv2 = ReminderQueries.getRowValues(((TaskItem)items.get(position)).taskId, activity, dbHelper);
        if (cv2 == null) {
            return null;
        }
        if (cv2.size() == 0) {
            return null;
        }
        ContentValues cvAp = null;
        // linkedId of -1 means a plain task; any other value must resolve to an appointment, or
        // the row is dropped.
        if (((TaskItem)items.get(position)).linkedId != -1) {
            cvAp = RecordLoader.getValues(((TaskItem)items.get(position)).linkedId, activity, dbHelper);
            if (cvAp == null) {
                return null;
            }
            if (cvAp.size() == 0) {
                return null;
            }
        }

        long taskId = ((TaskItem) items.get(position)).taskId;
        long startDate = ((TaskItem) items.get(position)).startDate;
        long appointmentid = -1;
        long linkedId = ((TaskItem) items.get(position)).linkedId;
        TaskRow r = null;
        // calCheck is reused: first it gives the two day bounds, then it holds the task time and
        // is stepped one day at a time.
        Calendar calTd = Calendar.getInstance();
        Calendar calCheck = Calendar.getInstance();
        // takeCompare is yesterday at 23:59:59, and takeCompareMin is today at 23:59:59. Both keep
        // the current milliseconds.
        calCheck.add(Calendar.DAY_OF_MONTH, -1);
        calCheck.set(Calendar.HOUR_OF_DAY, 23);
        calCheck.set(Calendar.MINUTE, 59);
        calCheck.set(Calendar.SECOND, 59);
        long takeCompare = calCheck.getTimeInMillis();
        calCheck.add(Calendar.DAY_OF_MONTH, 1);
        long takeCompareMin = calCheck.getTimeInMillis();
        // A task linked to an appointment with no user-set warning date takes its time from the
        // appointment start. Every other task uses its own start date.
        if( cv2.getAsLong(activity.getString(R.string.column_ar_ApD)) != -1 && cv2.getAsLong(activity.getString(R.string.column_ar_UserSetWarningDate)) == -1)
            calCheck.setTimeInMillis(getRecordTime(cv2.getAsLong(activity.getString(R.string.column_ar_ApD)), activity, dbHelper));
        else
            calCheck.setTimeInMillis(cv2.getAsLong(activity.getString(R.string.column_ar_TaskStartDate)));

        // The clock text is taken before the day stepping below moves calCheck.
        String sTime = TimeFormat.formatClock(activity, calCheck.get(Calendar.HOUR_OF_DAY), calCheck.get(Calendar.MINUTE));

        int dayOffs = 0;
        String sTd = "";
        // Counts whole calendar days, not 24-hour spans. A task tomorrow at 10:00 steps back once
        // to today 10:00, which is at or before today's 23:59:59, so the offset is +1. A task
        // yesterday at 10:00 steps forward once to reach yesterday's 23:59:59 bound, giving -1.
        // Anything later today falls between the bounds and stays 0.
        if( calCheck.getTimeInMillis() > takeCompareMin ) {
            // dayOffs will be positive
            while (calCheck.getTimeInMillis() > takeCompareMin) {
                calCheck.add(Calendar.DAY_OF_MONTH, -1);
                dayOffs++;
                // The 5370-step cap bounds the loop for far-off dates, and such rows are dropped.
                if( dayOffs > 5370 ) break;
            }
            if( dayOffs > 5370 ) {
                return null;
            }
        } else if( calCheck.getTimeInMillis() < takeCompare ) {
            // dayOffs will be negative
            while (calCheck.getTimeInMillis() < takeCompare) {
                // Stepping forward stops at the first time that is no longer before yesterday's
                // end, so today's times count as 0.
                calCheck.add(Calendar.DAY_OF_MONTH, 1);
                dayOffs--;
                if( dayOffs < -5370 ) break;
            }
            if( dayOffs < -5370 ) {
                return null;
            }
        } else {
            // leave daysOffs on 0
        }

        // Filter relative to days offs
        if( rangeMode == 1 ) {
            // Only today
            if( dayOffs != 0 ) {
                // Each mode from 1 to 4 returns null outside its window. Any other rangeMode keeps
                // every offset.
                return null;
            }
        }else if( rangeMode == 2 ) {
            // Only +/-1 day
            if( dayOffs < -1 || dayOffs > 1 ) {
                return null;
            }
        }else if( rangeMode == 3 ) {
            // Only +/- 7 days
            if( dayOffs < -7 || dayOffs > 7 ) {
                return null;
            }
        }else if( rangeMode == 4 ) {
            // Only +/- 31 days
            if( dayOffs < -31 || dayOffs > 31 ) {
                return null;
            }
        }
        sTd = "";
        if (dayOffs > 0) {
            sTd += "";
            sTd += "+";
        }

        String sSubject = "";
        String sDescription = "";
        String sLocation = "";

        // catres stays -1 for plain tasks and is passed as the row's priority, where nothing shown
        // reads it.
        int catres = -1;
        if (cvAp != null) {
            // The appointment's category reference, used to look up both the icon and the label.
            appointmentid = cvAp.getAsLong(activity.getString(R.string.column_ap_jref));
            // Unboxes the map value, so the category must be present in the map built by the
            // constructor.
            catres = (Integer) iconResByCategory.get(appointmentid);
            sSubject = formatPersons(activity, dbHelper, (String) categoryNames.get(appointmentid)
                    , (String) cvAp.getAsString(activity.getString(R.string.column_ap_subject))
                    , (String) cvAp.getAsString(activity.getString(R.string.column_ap_entry_idset))
            );
            sDescription = cvAp.getAsString(activity.getString(R.string.column_ap_description));
            sLocation = cvAp.getAsString(activity.getString(R.string.column_ap_location));
        } else {
            // A plain task shows its own subject, description and location.
            sSubject = cv2.getAsString(activity.getString(R.string.column_ar_subject));
            sDescription = cv2.getAsString(activity.getString(R.string.column_ar_description));
            sLocation = cv2.getAsString(activity.getString(R.string.column_ar_location));
        }

        // Trimmed length decides the cut, but the cut takes the untrimmed string. A 50-character
        // subject becomes its first 40 characters plus " ...", 44 in all.
        String nt_description = sSubject;
        if( nt_description.trim().length() > 40 ) {
            nt_description = nt_description.substring(0,40) + " ...";
        }
        // Extra labels show only for a task with no linked appointment that has a move interval
        // set and no finish time.
        boolean showExtra = false;
        if( cv2.getAsLong(activity.getString(R.string.column_ar_ApD)) == -1 ) {
            if (cv2.getAsInteger(activity.getString(R.string.column_ar_MoveInterval)) != -1) {
                if( cv2.getAsLong(activity.getString(R.string.column_ar_TaskFinished)) == -1 ) {
                    showExtra = true;
                }
            }
        }
        // Completion comes from the TdFinished flag, not from the finish time.
        boolean finished = cv2.getAsInteger(activity.getString(R.string.column_ar_TdFinished)) == 1;
        { // Only this task's reference
            // Arguments are positional: the clock string goes into title, subtitle and description
            // are null, and the shortened subject goes into timeText. Description and location
            // become note1 and note2, and the category icon becomes priority.
            r = new TaskRow(sTime, null, null, nt_description, sDescription, sLocation, taskId, startDate, linkedId, appointmentid, catres, dayOffs, cvAp != null, showExtra, finished);
            return r;
        }
    }

    /**
     * Restyles a bound row for its completion state and then hides the Time and Desc views when
     * their text is empty. The checkbox listener also calls it, so it has to undo everything the
     * other branch sets.
     */
    private void applyRowColors(TaskViewHolder vh, TaskRow row) {
        // A completed row gets the closed-item colour at 0.75 alpha, its labels drop to 0.35, and
        // its icon is replaced by the unknown-reference drawable.
        if( row.completed ) {
            int[] gray_colors = new int[]{R.id.tdv_tx_time, R.id.tdv_tx_Subject, R.id.tdv_tx_Desc, R.id.tdv_tx_Time, R.id.tdv_tx_location, R.id.tdv_tx_additional_comment};
            for( int index=0; index < gray_colors.length; index ++) {
                int propToChange = gray_colors[index];
                ((TextView) vh.rowView.findViewById(propToChange)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.appClosedItemFontColor));
                ((TextView) vh.rowView.findViewById(propToChange)).setAlpha(0.75f);
            }
            vh.rowView.findViewById(R.id.tdv_labels).setAlpha(0.35f);
            ((ImageView)vh.rowView.findViewById(R.id.image)).setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.img_unknown_reference));

            // The icon is shown only for an appointment row with a real category reference; plain
            // tasks hide it.
            if (row.isAppointment && row.appointmentId != -1) {
                ((ImageView) vh.rowView.findViewById(R.id.image)).setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.img_unknown_reference));
                vh.rowView.findViewById(R.id.image).setVisibility(View.VISIBLE);
            } else {
                vh.rowView.findViewById(R.id.image).setVisibility(View.GONE);
            }
        } else {
            // The active branch resets alpha on every view the completed branch dims, labels
            // included, because a recycled view may arrive dimmed.
            int[] gray_colors = new int[]{R.id.tdv_tx_time, R.id.tdv_tx_Subject, R.id.tdv_tx_Desc, R.id.tdv_tx_Time, R.id.tdv_tx_location, R.id.tdv_tx_additional_comment, R.id.tdv_labels};
            for( int index=0; index < gray_colors.length; index ++) {
                int propToChange = gray_colors[index];
                vh.rowView.findViewById(propToChange).setAlpha(1.f);
            }
            int color_useful;
            // Offset 0 uses colorZero, negative offsets colorNegative, 1 colorLow, and 2 or more
            // colorHigh. For example, -3 is shown in the negative colour and +5 in the high one.
            if( row.dayOffset == 0) {
                // Marks today's counter with a content description.
                color_useful = colorZero;
                ((TextView) vh.rowView.findViewById(R.id.tdv_tx_time)).setContentDescription("td0");
            } else
                if( row.dayOffset < 0 ) {
                color_useful = colorNegative;
            } else if( row.dayOffset < 2 ) {
                color_useful = colorLow;
            } else {
                color_useful = colorHigh;
            }
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_time)).setTextColor(color_useful);
            // Clears any animation left on the recycled row view.
            vh.rowView.setAnimation(null);

            // Today's rows get their own background selector.
            if (row.dayOffset == 0) {
                vh.rowView.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.selectorTV0));
            } else {
                vh.rowView.setBackgroundResource(ThemeUtils.getThemeResId(activity, R.attr.selectorTV));
            }

            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Subject)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.appCalendarTextFontColor));
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Desc)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.appCalendar2TextFontColor));
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Time)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.appDetailTextFontColor));
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_location)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.appCalendarTxtHint));
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_additional_comment)).setTextColor(ThemeUtils.getThemeColor(activity, R.attr.appClosedSubtitleItemFontColor));
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_additional_comment)).setAlpha(0.8f);
            // Same condition as the completed branch, but the icon comes from the category map.
            if (row.isAppointment && row.appointmentId != -1) {
                ((ImageView) vh.rowView.findViewById(R.id.image)).setBackgroundResource((Integer) iconResByCategory.get(row.appointmentId));
                vh.rowView.findViewById(R.id.image).setVisibility(View.VISIBLE);
            } else {
                vh.rowView.findViewById(R.id.image).setVisibility(View.GONE);
            }
        }

        // Runs after both branches, so empty Time or Desc views stay hidden however the row was
        // styled.
        boolean empty = ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Time)).getText().toString().isEmpty();
        if (empty) {
            vh.rowView.findViewById(R.id.tdv_tx_Time).setVisibility(View.GONE);
        } else {
            vh.rowView.findViewById(R.id.tdv_tx_Time).setVisibility(View.VISIBLE);
        }
        empty = ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Desc)).getText().toString().isEmpty();
        if (empty) {
            vh.rowView.findViewById(R.id.tdv_tx_Desc).setVisibility(View.GONE);
        } else {
            vh.rowView.findViewById(R.id.tdv_tx_Desc).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the row model first and hides the whole view when it is null, so dropped positions
     * still take a slot in getItemCount. For shown rows it resets visibility, wires the checkbox,
     * switch and go-to button for this position, fills the texts, and finally applies colours.
     */
    public void bindRow(TaskViewHolder vh, int position) {
        TaskRow row = buildRow(position);
        if(row==null) {
            vh.rowView.setVisibility(View.GONE);
            return;
        }
        // Visibility is reset on each child because a recycled view may have been hidden by an
        // earlier bind.
        vh.rowView.setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.tdv_tx_time).setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.tdv_tx_Subject).setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.image).setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.tdv_labels).setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.tdv_tx_Time).setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.tdv_tx_Desc).setVisibility(View.VISIBLE);
        vh.rowView.findViewById(R.id.tdv_tx_extra).setVisibility(View.GONE);
        // Labels stay hidden unless buildRow set showExtra.
        if(!row.showExtra)
            vh.rowView.findViewById(R.id.tdv_labels).setVisibility(View.GONE);

        // The old listener is detached before setChecked, so restoring a recycled checkbox's state
        // does not run the previous row's handler and write to the database.
        final TaskRow row2 = row;
        ignoreCheck = false;
        ((CheckBox)vh.rowView.findViewById(R.id.cb_completed)).setOnCheckedChangeListener(null);
        ((CheckBox)vh.rowView.findViewById(R.id.cb_completed)).setChecked(row2.completed);
        ((CheckBox)vh.rowView.findViewById(R.id.cb_completed)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Update db and adapter's data if change needed
                row2.completed = !row2.completed;
                // The row model is flipped and restyled at once; the database write follows.
                applyRowColors(vh, row2);
                // Update DB
                ContentValues update = new ContentValues();
                // Checked stores TdFinished 1 with the current time as finish time; unchecked
                // stores 0 and -1.
                if( buttonView.isChecked() ) {
                    update.put(activity.getString(R.string.column_ar_TdFinished), 1);
                    update.put(activity.getString(R.string.column_ar_TaskFinished), System.currentTimeMillis());
                } else {
                    update.put(activity.getString(R.string.column_ar_TdFinished), 0);
                    update.put(activity.getString(R.string.column_ar_TaskFinished), -1L);
                }
                // Items are read through the position captured at bind time.
                ReminderQueries.updateRow(((TaskItem) items.get(position)).taskId, update, activity, dbHelper);

                // Recorded after every toggle, in both directions.
                ChangeTracker.touchModified(activity, dbHelper);

                // Only a check, not an uncheck, files the history record and asks about deletion.
                if( buttonView.isChecked() ) {
                    String title = "";
                    // A linked task passes its appointment id, so addClosingComment takes the
                    // appointment path. A plain task passes -1 and its own task id.
                    if( ((TaskItem) items.get(position)).linkedId != -1) {
                        title = activity.getString(R.string.title_dialog_tdl_finished_add_appointment_comment);
                        addClosingComment(((TaskItem) items.get(position)).linkedId, ((TaskItem) items.get(position)).taskId);
                    }
                    else {
                        title = activity.getString(R.string.title_dialog_tdl_finished_add_comment);
                        addClosingComment(-1, ((TaskItem) items.get(position)).taskId);
                    }

                    // The prompt is anchored to this row's checkbox, and its result arrives in the
                    // callback below.
                    ConfirmDialog.showConfirmDialog((CheckBox) vh.rowView.findViewById(R.id.cb_completed), "?", title, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.arg1 != R.id.app_btn3) {
                                // Only a confirmation removes the finished task
                                return false;
                            }

                            // Deletes the linked appointment before the task, then removes the
                            // entry from the adapter's list; the refresh button's click is relied on to
                            // refresh the screen.
                            if( ((TaskItem) items.get(position)).linkedId != -1) {
                                // The appointment record is removed only when the task has a link.
                                RecordLoader.deleteById(((TaskItem) items.get(position)).linkedId, activity, dbHelper);
                            }
                            ReminderQueries.deleteById(((TaskItem) items.get(position)).taskId, activity, dbHelper);

                            // The list shrinks by one at this position.
                            items.remove(position);
                            // Clicking the cancel-all button triggers the screen's refresh.
                            activity.findViewById(R.id.button_cancel_all).performClick();

                            return false;
                        }
                    }, false);
                }
            }
        });

        // If the switch button was clicked, set expanded attribute of row element
        // and repaint the list
        vh.rowView.findViewById(R.id.tdv_switch).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ((TaskItem) items.get(position)).setExpanded(!((TaskItem) items.get(position)).isExpanded());
                // Recording the position lets the rebind fade this row's details in or out.
                // notifyDataSetChanged then rebinds every row.
                expandedPosition = position;

                notifyDataSetChanged();
            }
        });

        // The counter shows a signed day offset, e.g. +2, 0 or -3. Only positive values get an
        // explicit plus sign.
        String sTd = "";
        if (row.dayOffset > 0) {
            sTd += "";
            sTd += "+";
        }
        sTd += row.dayOffset;

        ((TextView) vh.rowView.findViewById(R.id.tdv_tx_time)).setText(sTd);

        // Subject visibility was already set above, so this branch only repeats it for plain
        // tasks.
        if( !row.isAppointment ) {
            vh.rowView.findViewById(R.id.tdv_tx_Subject).setVisibility(View.VISIBLE);
        }
        ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Subject)).setText(row.title);
        ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Desc)).setText(row.subtitle);
        ((TextView) vh.rowView.findViewById(R.id.tdv_tx_Time)).setText(row.timeText);

        // Details come from the item's own expanded flag, so they survive rebinds for as long as
        // the item stays in the list.
        if (((TaskItem) items.get(position)).isExpanded()) {
            if ( ((TaskItem) items.get(position)).linkedId != -1) {
                // A linked task loads an inline appointment preview into the details layout and
                // hides the task notes panel.
                new app.appointments.ui.InlineAppointmentLoader().bindDetails(this.activity, dbHelper, (LinearLayout) vh.rowView.findViewById(R.id.tdv_pv_layout_loaded), ((TaskItem) items.get(position)).linkedId, "");
                vh.rowView.findViewById(R.id.pn_task_and_notes).setVisibility(View.GONE);
                vh.rowView.findViewById(R.id.pn_appointment_preview).setVisibility(View.VISIBLE);
            } else {
                // A plain task shows its notes panel, hiding each line whose text is null or
                // empty.
                vh.rowView.findViewById(R.id.pn_task_and_notes).setVisibility(View.VISIBLE);
                vh.rowView.findViewById(R.id.pn_appointment_preview).setVisibility(View.GONE);
                if(row.note1 != null && !row.note1.isEmpty()) {
                    ((TextView) vh.rowView.findViewById(R.id.tdv_tx_location)).setText(row.note1);
                    vh.rowView.findViewById(R.id.tdv_tx_location).setVisibility(View.VISIBLE);
                } else {
                    vh.rowView.findViewById(R.id.tdv_tx_location).setVisibility(View.GONE);
                }
                if( row.note2 != null && !row.note2.isEmpty()) {
                    ((TextView) vh.rowView.findViewById(R.id.tdv_tx_additional_comment)).setText(row.note2);
                    vh.rowView.findViewById(R.id.tdv_tx_additional_comment).setVisibility(View.VISIBLE);
                } else {
                    vh.rowView.findViewById(R.id.tdv_tx_additional_comment).setVisibility(View.GONE);
                }
            }
            // The go-to button and details layout show on every expanded row, but only the toggled
            // position fades in.
            vh.rowView.findViewById(R.id.pn_bt_go_to_item).setVisibility(View.VISIBLE);
            vh.rowView.findViewById(R.id.tdv_pv_layout_loaded).setVisibility(View.VISIBLE);
            vh.rowView.findViewById(R.id.pn_bt_go_to_item).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = null;
                    // An appointment row opens the appointment editor; a plain task opens the task
                    // editor with its ids and start date.
                    if( row.isAppointment ) {
                        intent = new Intent(activity, AddAppointmentActivity.class);
                        intent.putExtra("appointment_db_id", ((TaskItem) items.get(position)).linkedId);
                        // request code for editing the appointment
                        activity.startActivityForResult(intent, 23047);
                    } else {
                        intent = new Intent(activity, CreateTaskActivity.class);
                        intent.putExtra("td", ((TaskItem) items.get(position)).taskId);
                        intent.putExtra("rd", ((TaskItem) items.get(position)).linkedId);
                        intent.putExtra("sd", ((TaskItem) items.get(position)).startDate);
                        // request code for editing the task
                        activity.startActivityForResult(intent, 23042);
                    }
                }
            });
            // Only the position just toggled animates; other expanded rows appear without a fade.
            if( expandedPosition == position )
                animateDetails((LinearLayout) vh.rowView.findViewById(R.id.tdv_pv_layout_loaded), true);
        } else {
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_location)).setText("");
            ((TextView) vh.rowView.findViewById(R.id.tdv_tx_additional_comment)).setText("");
            // Collapsed rows clear the note texts, so a recycled view shows no stale notes.
            vh.rowView.findViewById(R.id.pn_bt_go_to_item).setVisibility(View.GONE);
            vh.rowView.findViewById(R.id.tdv_pv_layout_loaded).setVisibility(View.GONE);
            // The toggled position fades out, and the fade-out listener hides the layout when it
            // ends.
            if( expandedPosition != position )
                vh.rowView.findViewById(R.id.tdv_pv_layout_loaded).setVisibility(View.GONE);
            else
                animateDetails((LinearLayout) vh.rowView.findViewById(R.id.tdv_pv_layout_loaded), false);
        }
        applyRowColors(vh, row);
    }

    @Override
    public TaskViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row layout's root must be a LinearLayout, because both the cast and the holder
        // require it.
        LinearLayout v = (LinearLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.tasks_list_row, parent, false);
        TaskViewHolder vh = new TaskViewHolder(v);
        return vh;
    }

    /**
     * A null list counts as empty.
     */
    @Override
    public int getItemCount() {
        if(items == null)
            return 0;
        return items.size();
    }

    /**
     * Every bind goes through bindRow, which reads the database again for this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindRow((TaskViewHolder) holder, position);
    }

    /**
     * show=true fades the layout in with the shared 350 ms animation. Otherwise the shared 120 ms
     * fade-out runs and sets the layout to GONE when it ends.
     */
    public void animateDetails(LinearLayout layout, boolean show) {
        if (show && fadeIn != null) {
            Animation a = fadeIn;
            layout.startAnimation(a);
        } else {
            if (fadeOut == null) {
                return;
            }
            Animation a = fadeOut;
            // The listener on the shared fade-out is replaced on each call, so only the layout
            // passed last is hidden when it ends.
            a.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    layout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            layout.startAnimation(a);
        }
    }

    /**
     * Per-bind display model built by buildRow. Only completed changes after construction, when
     * the checkbox is toggled.
     */
    private class TaskRow {
        /**
         * -1 marks ids that are not set; appointmentId keeps -1 for plain tasks, and
         * applyRowColors uses that to hide the icon.
         */
        long startDate = -1L, taskId = -1L, appointmentId = -1L, linkedId = -1L, priority = 0;
        String description = "", title = "", timeText = "", subtitle = "";
        int dayOffset = 0;
        boolean isAppointment = false, showExtra = false, completed = false;
        String note1, note2;
        /**
         * Assigns every field from positional arguments, including null subtitle, description and
         * notes; callers must keep this exact order.
         */
        public TaskRow(String title, String subtitle, String description, String timeText, String note1, String note2, long taskId, long startDate, long linkedId, long appointmentId, int priority, int dayOffset, boolean isAppointment, boolean showExtra, boolean completed) {
            this.title = title;
            this.subtitle = subtitle;
            this.description = description;
            this.timeText = timeText;
            this.note1 = note1;
            this.note2 = note2;
            this.taskId = taskId;
            this.startDate = startDate;
            this.linkedId = linkedId;
            this.appointmentId = appointmentId;
            this.priority = priority;
            this.dayOffset = dayOffset;
            this.isAppointment = isAppointment;
            this.showExtra = showExtra;
            this.completed = completed;
        }
    }
}
