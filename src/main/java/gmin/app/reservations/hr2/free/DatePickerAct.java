/*
 * Shows one month as a Monday-first grid of day cells, lets the user step between months, and
 * returns the tapped day, or today, to the caller as an activity result. onCreate reads the
 * caller's selection and the weekend-day setting and wires the buttons. onStart and every month
 * change call drawCalendar, which rebuilds the whole table from the shared calendar field.
 * countWeeks and the drawing loop walk the same dates in the same way, so the filler rows from
 * addBlankRow pad each month to the height of six week rows. The caller's "svi" value and its
 * original date go back unchanged alongside the picked date.
 */
package gmin.app.reservations.hr2.free;

import app.data.ConfigStore;
import app.data.TimeFormat;
import app.data.DayCellView;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.Calendar;

public class DatePickerAct extends Activity {

    /**
     * Overwritten from the theme in onCreate, so these literals apply only until then; being
     * static, the values are shared by every instance.
     */
    static int dayTextColor = 0xFFFFFFFF,
            sundayTextColor = 0xFFFF5555;
    Activity activity = this;
    /**
     * The date the caller passed in, with a 0-based month as Calendar uses it; year and month
     * default to 0, while selectedDay starts at -1 so that no cell matches when no date was given.
     */
    int selectedYear,
            selectedMonth;
    /**
     * The month being shown; the drawing code reads only its year and month, and changeMonth moves
     * it one month at a time.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * Comma-separated weekday numbers, 1 for Monday through 7 for Sunday, read by isWeekend.
     * onCreate replaces this default from ConfigStore, but the default stays when onCreate returns
     * early for a missing "svi".
     */
    String weekendDays = "1,2,3,4,5,6,7";
    int selectedDay = -1;
    Handler handler = new Handler();
    int unusedCounter = 0;

    @Override
    protected void onStart() {
        super.onStart();
        // Redrawn on every start, so today's marker is current each time the activity becomes
        // visible.
        drawCalendar();
    }

    // close & finish
    private void closeActivity() {
        activity.finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    // empty filler row so that short months keep the grid height
    private void addBlankRow(int weeks, TableLayout t, TableLayout.LayoutParams dimensions, TableRow.LayoutParams params, TableRow.LayoutParams paramsWeek, int padding) {
        // drawCalendar calls this once before and once after the day rows. A 4-week month
        // therefore gets two full-height fillers (4 + 2 = 6 rows). A 5-week month gets two
        // half-height fillers (5 + 0.5 + 0.5 = 6).
        if (weeks < 6) {
            TableRow tr=new TableRow(getApplicationContext());
            tr.setPadding(padding, padding, padding, padding);

            // Holds a placeholder date of 1/1/1 and gets no text or click listener, so it only
            // takes up space.
            final DayCellView tv=new DayCellView(getApplicationContext(), 1, 1, 1);
            ThemeUtils.applyTextStyle(activity, tv, R.style.MainFont);
            // The color's alpha byte is zero, so the cell draws transparent.
            tv.setBackgroundColor(0x112233);

            tv.setPadding(0,0,0,0);

            if (weeks == 4) {
                tr.addView(tv, params);

            } else {
                tr.addView(tv, paramsWeek);
            }
            t.addView(tr, dimensions);
        }
    }

    // back / forward buttons > shift the shown month
    private boolean changeMonth(View view) {

        // Only the back button steps backwards; any other view, including the forward button,
        // steps one month ahead.
        int direction = view.getId() == R.id.backbtn? -1:
                1;

        // The step is first tried on a copy, so an out-of-range result leaves the shown month
        // untouched.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(calendar.getTimeInMillis());
        c.add(Calendar.MONTH, direction);

        // Years outside 1970 to 2100 are refused silently, and the label and grid stay as they
        // were.
        if (c.get(Calendar.YEAR) < 1970 || c.get(Calendar.YEAR) > 2100) return false;

        calendar.add(Calendar.MONTH,direction);
        ((TextView)findViewById(R.id.month_label)).setText(TimeFormat.formatMonth(calendar)+" "+
                        calendar.get(Calendar.YEAR));
        drawCalendar();
        // Always false; both click listeners ignore the value.
        return false;
    }


    /**
     * Counts the grid rows the shown month needs by walking from the Monday on or before the 1st
     * to the month's last day, one row per started block of seven days. Example: a 28-day month
     * starting on Monday stops at j = 27, with weeks raised at j = 7, 14 and 21, giving 4. A
     * 31-day month starting on Sunday begins six days back, stops at j = 36 and gives 6.
     */
    private int countWeeks() {

        int weeks = 1;

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 1);

        int firstDay = c.get(Calendar.DAY_OF_WEEK);
        // Steps back to the Monday that opens the first grid row; if the 1st is already a Monday,
        // nothing moves.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DATE, -1);
        }
        // switch month
        boolean switchMonth = true;
        for (int j = 0; j < 52; j++) {
            // Within the first seven days the weekday of the 1st recurs only on the 1st itself, so
            // from this point on the walk is inside the month.
            if (c.get(Calendar.DAY_OF_WEEK) == firstDay) switchMonth = false;
            // A new row starts at every seventh step after the first.
            if (j%7 == 0 && j > 0) weeks++;
            int currMonth = c.get(Calendar.MONTH);
            c.add(Calendar.DATE, 1);
            // Stops right after the last day, once the date rolls into the next month; the 52-step
            // cap exceeds the 42 days of six full rows.
            if (switchMonth == false && c.get(Calendar.MONTH) != currMonth) {
                break;
            }
        }
        return weeks;
    }


    /**
     * Rebuilds the grid from scratch: a weekday header row, filler rows, and one row per week
     * whose cells are styled by weekend, today and selected status. Its date walk must match the
     * one in countWeeks, or the filler count will not fit the rows actually drawn.
     */
    private void drawCalendar() {

        // padding
        int cellPadding = getResources().getDimensionPixelSize(R.dimen.config_padding);
        // Side margin for day cells; the smaller cellPadding is used for row padding instead.
        int padding = (int) (cellPadding *  1.6f);

        // widget dimensions Main grid
        TableLayout.LayoutParams dimensions=new TableLayout.LayoutParams(
                TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
        dimensions.setMargins(0, 0, 0, 0);

        // week grid
        TableRow.LayoutParams params=new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding, 0, padding, 0);
        params.height = getResources().getDimensionPixelSize(R.dimen.cell_height);
        params.width = getResources().getDimensionPixelSize(R.dimen.cell_width);

        // half-height cells for filler rows
        TableRow.LayoutParams paramsWeek=new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        paramsWeek.setMargins(padding, 0, padding, 0);
        // Half a cell tall; addBlankRow uses it when two fillers must together make up one missing
        // row.
        paramsWeek.height = (int) ((float)getResources().getDimensionPixelSize(R.dimen.cell_height) * 0.5f);
        paramsWeek.width = getResources().getDimensionPixelSize(R.dimen.cell_width);

        // table layout
        TableLayout t = (TableLayout) findViewById(R.id.calendar_grid);
        t.setPadding(getResources().getDimensionPixelSize(R.dimen.month_gap),
                getResources().getDimensionPixelSize(R.dimen.month_gap),
                getResources().getDimensionPixelSize(R.dimen.month_gap),
                getResources().getDimensionPixelSize(R.dimen.month_gap));
        // Drops the previous month's rows, since every redraw goes into the same table.
        t.removeAllViews();

        // current day
        Calendar c1 = Calendar.getInstance();
        // Today's date, compared field by field to mark the current day.
        int myYear = c1.get(Calendar.YEAR), myMonth = c1.get(Calendar.MONTH), myDay = c1.get(Calendar.DAY_OF_MONTH);

        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 1);

        int firstDay = c.get(Calendar.DAY_OF_WEEK);
        TableRow tr = new TableRow(getApplicationContext());
        // Moves to a Monday so the header loop labels the columns Monday through Sunday; only the
        // weekday is read, not the date.
        c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        for (int i = 0; i < 7; i++) {
            TextView tv=new TextView(getApplicationContext());

            ThemeUtils.applyTextStyle(activity, tv, R.style.MainFont);

            tv.setContentDescription("dy" + i);
            tv.setPadding(0,0,0,0);
            // Sunday's header uses the themed Sunday color, and the other headers use the day
            // color.
            tv.setTextColor(c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY?
                    sundayTextColor: dayTextColor);
            tv.setGravity(Gravity.CENTER);
            switch (c.get(Calendar.DAY_OF_WEEK)) {
                // localized here
                case Calendar.MONDAY: tv.setText(activity.getString(R.string.mo)); break;
                case Calendar.TUESDAY: tv.setText(activity.getString(R.string.tu)); break;
                case Calendar.WEDNESDAY: tv.setText(activity.getString(R.string.we)); break;
                case Calendar.THURSDAY: tv.setText(activity.getString(R.string.th)); break;
                case Calendar.FRIDAY: tv.setText(activity.getString(R.string.fr)); break;
                case Calendar.SATURDAY: tv.setText(activity.getString(R.string.sa)); break;
                case Calendar.SUNDAY: tv.setText(activity.getString(R.string.su)); break;
            }
            c.add(Calendar.DATE, 1);
            tr.addView(tv, params);
        }

        // add row
        t.addView(tr, dimensions);

        // still before the first day of the month
        boolean switchMonth = true;
        // count weeks
        int weeks = countWeeks();

        // 6 weeks = fine
        if (weeks < 6) addBlankRow(weeks, t, dimensions, params, paramsWeek, cellPadding);

        // calendar handling
        c.set(Calendar.YEAR, calendar.get(Calendar.YEAR));
        c.set(Calendar.MONTH, calendar.get(Calendar.MONTH));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, 1);
        // Restarts from the 1st and walks back to Monday exactly as countWeeks does, so the number
        // of rows drawn equals its count.
        while (c.get(Calendar.DAY_OF_WEEK) != Calendar.MONDAY) {
            c.add(Calendar.DATE, -1);
        }
        for (int j = 0; j < 52; j++) {
            if (c.get(Calendar.DAY_OF_WEEK) == firstDay) switchMonth = false;
            // At j = 0, tr still refers to the header row, which is already added, so it is
            // replaced without being added twice; after that, each finished week is added before a
            // fresh row starts.
            if (j%7 == 0) {
                if (j > 0) {
                    t.addView(tr, dimensions);
                }
                tr = new TableRow(getApplicationContext());
                tr.setPadding(cellPadding, cellPadding, cellPadding, cellPadding);
            }

            // day cell
            final DayCellView tv=new DayCellView(getApplicationContext(), c.get(Calendar.YEAR),
                    c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            ThemeUtils.applyButtonStyle(activity, tv, R.style.MainFont);

            tv.setPadding(0,0,0,0);
            if (switchMonth == false) {

                tv.setTextColor(0xffffffff);
                // Today and the caller's selection are matched on year, month and day separately,
                // so a leading cell from another month is never compared, because it never reaches
                // this branch.
                boolean myDate = c.get(Calendar.YEAR) == myYear && c.get(Calendar.MONTH) == myMonth &&
                        c.get(Calendar.DAY_OF_MONTH) == myDay;
                boolean selectedDate = c.get(Calendar.YEAR) == selectedYear &&
                        c.get(Calendar.MONTH) == selectedMonth &&
                        c.get(Calendar.DAY_OF_MONTH) == selectedDay;
                // Weekend days get the weekend backgrounds; in either branch, today's cell gets
                // its own background, the title color and bold text.
                if (isWeekend(c.get(Calendar.DAY_OF_WEEK))) {
                    tv.setBackgroundResource(ThemeUtils.getThemeResId(activity,
                            myDate? R.attr.cal_curr_weekend:
                                    R.attr.cal_weekend));

                    tv.setTextColor(ThemeUtils.getThemeColor(activity,
                            myDate? R.attr.tit_color:
                                    R.attr.cal_day_color));
                    if (myDate) {
                        tv.setTypeface(null, Typeface.BOLD);
                    }
                } else {
                    tv.setBackgroundResource(ThemeUtils.getThemeResId(activity,
                            myDate? R.attr.cal_curr_normal:
                                    R.attr.cal_normal));

                    tv.setTextColor(ThemeUtils.getThemeColor(activity,
                            myDate? R.attr.tit_color:
                                    R.attr.cal_day_color));
                    if (myDate) {
                        tv.setTypeface(null, Typeface.BOLD);
                    }
                }
                // The caller's selected date overrides the text color and weight, but its
                // background changes only when it is not also today, so today's background wins.
                if (selectedDate) {
                    tv.setTextColor(ThemeUtils.getThemeColor(activity, R.attr.cal_selected_color));
                    tv.setTypeface(null, Typeface.BOLD);

                    if (myDate == false) {
                        tv.setBackgroundResource(ThemeUtils.getThemeResId(activity,
                                isWeekend(c.get(Calendar.DAY_OF_WEEK))?
                                        R.attr.cal_selected_weekend:
                                        R.attr.cal_selected));
                    }
                }
                // click handler
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends back the tapped cell's own date, the caller's original date in
                        // fy/fm/fd, and the "svi" value unchanged, then closes.
                        Intent returnIntent = new Intent();

                        returnIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));
                        DayCellView thisDay = (DayCellView) v;
                        returnIntent.putExtra("y", thisDay.year);
                        returnIntent.putExtra("m", thisDay.month);
                        returnIntent.putExtra("d", thisDay.day);

                        returnIntent.putExtra("fy", selectedYear);
                        returnIntent.putExtra("fm", selectedMonth);
                        returnIntent.putExtra("fd", selectedDay);
                        setResult(RESULT_OK, returnIntent);
                        closeActivity();
                    }
                });
            } else {
                // Leading cells before the 1st stay transparent, unlabeled and unclickable.
                tv.setBackgroundColor(0x112233);
            }
            tv.setGravity(Gravity.CENTER);
            if (switchMonth == false) {
                tv.setText("" + c.get(Calendar.DAY_OF_MONTH));
            }
            tr.addView(tv, params);
            int currMonth = c.get(Calendar.MONTH);
            c.add(Calendar.DATE, 1);
            // Ends after the last day of the month, so the final row may hold fewer than seven
            // cells.
            if (switchMonth == false && c.get(Calendar.MONTH) != currMonth) {
                break;
            }
        }

        // The last row is added here because the loop adds a row only when the next one begins.
        t.addView(tr, dimensions);

        // max 6 weeks
        if (weeks < 6) addBlankRow(weeks, t, dimensions, params, paramsWeek, cellPadding);

        // refresh
        t.refreshDrawableState();
    }

    // is weekend
    private boolean isWeekend(int weekDay) {

        // An empty setting means no day counts as weekend.
        if(weekendDays.length() == 0) {
            return false;
        }

        boolean found = false;
        String[] weekEnds = weekendDays.split(",");
        for(String weekEnd : weekEnds) {

            // Shifts Calendar's numbering (Sunday 1, Monday 2 through Saturday 7) to the setting's
            // 1 for Monday through 7 for Sunday. For example, Monday gives 2 - 1 = 1 and Sunday
            // gives 8 - 1 = 7, so "6,7" marks Saturday and Sunday.
            if(weekDay == Calendar.SUNDAY) weekDay = 8;

            // Entries must be bare integers, because parseInt throws on anything else, including
            // surrounding spaces.
            if(Integer.parseInt(weekEnd) == weekDay - 1) {
                found = true;

                break;
            }
        }

        return found;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is applied first so that the colors read next and the inflated layout use it;
        // requestWindowFeature must also come before setContentView.
        ThemeUtils.applyThemeFromPrefs(activity);

        // set colors
        dayTextColor = ThemeUtils.getThemeColor(activity, R.attr.cal_day_color);
        sundayTextColor = ThemeUtils.getThemeColor(activity, R.attr.cal_dow_col);
        

        // start activity
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.datepicker_layout);

        // check input
        if (getIntent().hasExtra("svi") == false) return;
        // Without a usable "svi" the method stops here. The label is then never set, the buttons
        // stay unwired, the current month is shown and weekendDays keeps its default.
        if (getIntent().getIntExtra("svi", -1) == -1) return;
        Intent callingIntent = getIntent();
        selectedYear = callingIntent.getIntExtra("y", -1);
        selectedMonth = callingIntent.getIntExtra("m", -1);
        selectedDay = callingIntent.getIntExtra("d", -1);
        // Only a complete date moves the shown month, which is set to that day at 01:00:00.
        if (selectedYear != -1 && selectedMonth != -1 && selectedDay != -1) {
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.HOUR_OF_DAY, 1);
            calendar.set(Calendar.YEAR, selectedYear);
            calendar.set(Calendar.MONTH, selectedMonth);
            calendar.set(Calendar.DAY_OF_MONTH, selectedDay);
        }

        // read config
        weekendDays = ConfigStore.lookupValue(activity, activity.getString(R.string.weekend_days));

        // title
        String titleText = TimeFormat.formatMonth(calendar)+" "+
                calendar.get(Calendar.YEAR);
        ((TextView)findViewById(R.id.month_label)).setText(titleText);


        // back button
        View b = findViewById(R.id.backbtn);
        // Both arrows share changeMonth, which tells them apart by view id.
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMonth(v);
            }
        });

        // forward button
        b = findViewById(R.id.fwdbtn);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeMonth(v);
            }
        });

        // today button
        b = findViewById(R.id.gototoday);
        b.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns today's date without showing it, using the same extras as a tapped cell.
                Calendar today = Calendar.getInstance();
                Intent returnIntent = new Intent();
                returnIntent.putExtra("svi", getIntent().getIntExtra("svi", -1));

                returnIntent.putExtra("y", today.get(Calendar.YEAR));
                returnIntent.putExtra("m", today.get(Calendar.MONTH));
                returnIntent.putExtra("d", today.get(Calendar.DAY_OF_MONTH));

                returnIntent.putExtra("fy", selectedYear);
                returnIntent.putExtra("fm", selectedMonth);
                returnIntent.putExtra("fd", selectedDay);
                setResult(RESULT_OK, returnIntent);
                closeActivity();
            }
        });
    }


    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

}
