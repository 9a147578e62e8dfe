/*
 * Builds the column of hour cells for one day and records the first hour and the cell count in
 * static fields that are read and written under the class lock. buildGrid can run off the UI
 * thread because every view change is posted to the given handler. It clears the header and grid,
 * then widens the configured hour range to cover the range from TimerDatabase.computeRange. It
 * then appends one button per step interval per hour. startBuildTask starts an HourLoadTask in
 * mode 3, which waits until buildGrid has set the total count and then builds the schedule view
 * from it.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.TimeFormat;
import app.data.ThemeUtils;
import app.data.TimerDatabase;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.Calendar;

public abstract class HourGridBuilder {
    /**
     * Most recent task started by startBuildTask; it is replaced on every call and cancelled first
     * only while its status is RUNNING.
     */
    private static HourLoadTask currentTask;
    /**
     * First hour of the last built grid, set before any cell is added.
     */
    static int startHour;
    /**
     * Cell count of the last build; HourLoadTask polls it until it is at least 1.
     */
    static int totalCount;

    /**
     * Creates one cell and posts its insertion, so cells appear in call order. A start cell is
     * blank, unclickable and half height via emptyParams. Any other cell shows its clock time.
     * Padding and text size are divided by scale, so a scale of 2 halves them.
     */
    private static void addHourButton(final Activity activity, final Handler handler, final LinearLayout container, final ViewGroup.LayoutParams params, final ViewGroup.LayoutParams emptyParams, int index, final int hour, final int minute, float scale, boolean isStart) {
        final ui.HourButton button = new ui.HourButton(activity, hour, minute);
        button.active = false;
        button.setTextAppearance(activity, 2131755433);
        button.setPadding((int) ((((float) activity.getResources().getDimensionPixelSize(2131165300)) * 0.5f) / scale), 1, (int) (((float) activity.getResources().getDimensionPixelSize(2131165300)) / scale), 1);
        button.setTextSize(0, (float) ((int) (button.getTextSize() / scale)));
        button.setBackgroundResource(2131230956);
        button.setTextColor(ThemeUtils.getThemeColor(activity, 2130969000));
        // The running index makes each cell's description distinct, e.g. "hourBtn0", "hourBtn1".
        button.setContentDescription("hourBtn" + String.valueOf(index));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CsAppMl21Activity) activity).selectHourCell(v);
            }
        });
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                ((CsAppMl21Activity) activity).selectHourCell(v);
                ((CsAppMl21Activity) activity).showHourPopup(v);
                // Returning false leaves the long press unconsumed, so normal click handling can
                // still follow when the press is released.
                return false;
            }
        });
        Runnable addViewTask;
        if (isStart) {
            addViewTask = new Runnable() {
                @Override
                public void run() {
                    button.setText("");
                    button.setClickable(false);
                    container.addView(button, emptyParams);
                    container.recomputeViewAttributes(button);
                }
            };
        } else {
            int displayHour = hour;
            String timeText;
            // Hours past midnight wrap and are flagged, e.g. hour 25, minute 30 is shown as 1:30
            // with nextDay set.
            if (hour >= 24) {
                displayHour %= 24;
                timeText = TimeFormat.formatClock(activity, displayHour, minute);
                button.nextDay = true;
            } else {
                timeText = TimeFormat.formatClock(activity, displayHour, minute);
            }
            // 21 is Gravity.RIGHT | Gravity.CENTER_VERTICAL.
            button.setGravity(21);
            // Any dots in the formatted time are stripped before display.
            button.setText(timeText.replace(".", ""));
            button.setSingleLine();
            addViewTask = new Runnable() {
                @Override
                public void run() {
                    container.addView(button, params);
                    container.recomputeViewAttributes(button);
                }
            };
        }
        handler.post(addViewTask);
    }

    /**
     * Runs on the calling thread and returns the number of timed cells added; the trailing spacer
     * is not counted. For example, with hours 8 to 10 and a step of 30 it adds 8:00, 8:30, 9:00,
     * 9:30 and 10:00, which is 5 cells. The 8:00 cell is drawn blank when empty cells are enabled.
     * The step must be positive, because with 0 the minute loop never advances. If the minimum
     * exceeds the maximum, one full hour is still added.
     */
    public static int buildGrid(final Activity activity, BackupDatabaseHelper dataSource, ConfigStore reservationData, Handler uiHandler, int year, int month, int day, int anchorMinute) {
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), 0);
        float scale = prefs.getFloat(activity.getString(2131689760), 1.0f);
        boolean showEmptyCell = prefs.getBoolean(activity.getString(2131689761), true);
        Calendar cal = Calendar.getInstance();
        // Calendar fields 1, 2, 5 and 11 are YEAR, MONTH, DAY_OF_MONTH and HOUR_OF_DAY; this
        // calendar only feeds the header text.
        cal.set(1, year);
        cal.set(2, month);
        cal.set(5, day);
        cal.set(11, 1);
        final String dateTimeText = TimeFormat.formatWeekday(activity, cal) + " - " + TimeFormat.formatDayMonthYear(activity, cal);
        final LinearLayout view = (LinearLayout) activity.findViewById(2131296722);
        final LinearLayout linearLayout = view;
        // The clearing is posted before any cell insertion, so the handler queue removes old cells
        // before new ones arrive.
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                ((Button) activity.findViewById(2131296518)).setText(dateTimeText);
                linearLayout.removeAllViews();
                linearLayout.invalidate();
                ((LinearLayout) activity.findViewById(2131296522)).removeAllViews();
            }
        });
        // A non-numeric setting throws NumberFormatException here and no cells are built.
        int stepInterval = Integer.parseInt(ConfigStore.lookupValue(activity, activity.getString(2131689638)));
        String lowerBoundText = ConfigStore.lookupValue(activity, activity.getString(2131689635));
        String upperBoundText = ConfigStore.lookupValue(activity, activity.getString(2131689636));
        // Only the hour before the colon is used, so "07:30" gives 7.
        int minHour = Integer.parseInt(lowerBoundText.split(":")[0].trim());
        int maxHour = Integer.parseInt(upperBoundText.split(":")[0].trim());
        LinearLayout hourView = view;
        // A -1 in either slot means no bound, and the range only ever widens. Configured 8 to 18
        // with computed 6 and 20 gives 6 to 20, while computed -1 and -1 keeps 8 to 18.
        int[] scheduleRange = TimerDatabase.computeRange(activity, dataSource, year, month, day, anchorMinute);
        int rangeStart = scheduleRange[0];
        if (rangeStart != -1 && rangeStart < minHour) {
            minHour = rangeStart;
        }
        int rangeEnd = scheduleRange[1];
        if (rangeEnd != -1 && rangeEnd > maxHour) {
            maxHour = rangeEnd;
        }
        setStartHour(minHour);
        // Cell height shrinks as scale grows, e.g. 80 px at scale 2 becomes 40.
        int cellHeight = (int) (((float) activity.getResources().getDimensionPixelSize(2131165288)) / scale);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.height = cellHeight;
        params.setMargins(0, 0, 0, 0);
        params.gravity = 17;
        LinearLayout.LayoutParams emptyParams = new LinearLayout.LayoutParams(-1, -2);
        emptyParams.height = params.height / 2;
        emptyParams.setMargins(0, 0, 0, 0);
        Calendar slot = Calendar.getInstance();
        int currentHour = minHour;
        int columnIndex = 0;
        int cellCount = 0;
        while (true) {
            for (int minute = 0; minute < 60; minute += stepInterval) {
                slot.set(11, currentHour);
                slot.set(12, minute);
                // Only the very first cell of the grid can be the blank start cell.
                boolean isStart = cellCount == 0 && showEmptyCell;
                addHourButton(activity, uiHandler, hourView, params, emptyParams, columnIndex, currentHour, minute, scale, isStart);
                columnIndex++;
                cellCount++;
                // the last hour of the range only gets its full-hour cell
                if (currentHour == maxHour) {
                    break;
                }
            }
            currentHour++;
            // When the last hour is finished, a blank trailing spacer is added if enabled, then
            // the final refresh is posted and the count is published.
            if (currentHour > maxHour) {
                if (showEmptyCell) {
                    addHourButton(activity, uiHandler, hourView, params, emptyParams, columnIndex, 0, 0, scale, true);
                }
                final LinearLayout gridLayout = hourView;
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        gridLayout.invalidate();
                        ((CsAppMl21Activity) activity).hideDetailsPanel();
                    }
                });
                // Setting the count is what releases a mode-3 HourLoadTask that is waiting for it.
                setTotalCount(cellCount);
                return cellCount;
            }
        }
    }

    /**
     * A task that is still PENDING is not cancelled. The visible count is stored on the new task
     * as its item count.
     */
    public static void startBuildTask(Activity activity, BackupDatabaseHelper dataSource, ConfigStore reservationData, Handler handler, int year, int month, int day, int anchorMinute, int visibleCount) {
        if (currentTask != null && currentTask.getStatus() == AsyncTask.Status.RUNNING) {
            currentTask.cancel(true);
        }
        currentTask = new HourLoadTask(3, activity, dataSource, reservationData, handler, year, month, day, anchorMinute, visibleCount);
        currentTask.execute(new Void[0]);
    }

    /**
     * Both the synchronized modifier and the block take the HourGridBuilder.class lock.
     */
    static synchronized int getStartHour() {
        int i;
        synchronized (HourGridBuilder.class) {
            i = startHour;
        }
        return i;
    }

    static synchronized int getTotalCount() {
        int i;
        synchronized (HourGridBuilder.class) {
            i = totalCount;
        }
        return i;
    }

    /**
     * Builds the grid on the calling thread with an anchor of 7, then hands that cell count to the
     * mode-3 task, which also gets anchor 7. If the caller is the UI thread, the posted view
     * changes run only after this returns.
     */
    public static void startDefaultBuild(Activity activity, BackupDatabaseHelper dataSource, ConfigStore reservationData, Handler handler, int year, int month, int day, int anchorMinute) {
        startBuildTask(activity, dataSource, reservationData, handler, year, month, day, 7, buildGrid(activity, dataSource, reservationData, handler, year, month, day, 7));
    }

    static synchronized void setStartHour(int hour) {
        synchronized (HourGridBuilder.class) {
            startHour = hour;
        }
    }

    static synchronized void setTotalCount(int count) {
        synchronized (HourGridBuilder.class) {
            totalCount = count;
        }
    }
}
