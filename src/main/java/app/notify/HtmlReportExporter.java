/*
 * Writes HTML reports about schedule slots, people, services and reminders into an "HTML"
 * subfolder of an export folder. When asked to, it shows each result by starting ActHtmlViewerCL
 * with a Uri from AccountPicker.getFileUri. Every public export follows one sequence on a single
 * FileWriter: create the folder and file, write a style sheet read from a raw resource, then a
 * title table, then one or more tables filled from SQLite cursors, then a footer and the closing
 * tags. The HTML is streamed once and never rewritten, so the order of appends is the order on the
 * page. An IOException on one append is swallowed and the following sections still run. The period
 * report also draws an absolutely positioned hour grid and day columns on a 33px row and 136px
 * column layout. The shared colorPalette array is rewritten from color resources before each day
 * column is drawn.
 */
package app.notify;

import app.data.AlarmDefaults;
import app.data.BackupDatabaseHelper;
import app.data.TimeFormat;
import app.data.EventQuery;
import app.data.PendingRecord;
import app.data.ConfigStore;
import app.data.RecordLoader;
import app.data.RecordQueries;
import app.data.ReminderQueries;
import app.data.ServantDao;
import app.data.ThemeUtils;
import app.data.TimerDatabase;

import account.AccountPicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;

import androidx.core.content.ContextCompat;

import ui.DayEntry;

import app.tasks.list.TaskListAdapter;

import gmin.app.lib.modcsappcommon.ActHtmlViewerCL;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.SearchReservationActivity;
import gmin.app.reservations.hr2.free.ScheduleViewBuilder;
import gmin.app.reservations.hr2.free.tdl.ToDoTasksActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public abstract class HtmlReportExporter {

    /**
     * Shared colour table for the day-column boxes, indexed by DayEntry.getColorIndex().
     * loadColorPalette starts at index 1, so entry 0 keeps its initial literal while entries 1 to
     * 15 are replaced with "#rrggbb" strings from resources. With 16 entries, a colour index above
     * 15 throws ArrayIndexOutOfBoundsException while a column is drawn.
     */
    static final String[] colorPalette = {"#ffffff",
                                        "#aaccaa", "#aabbfe","#dd9988","#cccc88",
                                        "#99cec3","#c692de","#db91de",
                                        "#c2d587", "#77b6c6", "#d1b777",
                                        "#b7cafa", "#a7daea",
                                        "#b1ceb7", "#fba7da", "#e7b1a1"};

    /**
     * Appends one grand-total row whose cell count follows spans. It writes a label cell, then one
     * empty cell for each i from 2 up to spans-2, then a cell holding a small nested table with
     * the running-total caption and the formatted amount. For spans=4 that is label, one empty
     * cell, total. For spans=3 it is label, total.
     */
    private static void appendTotalRow(final Context context, final FileWriter csvWriter, double runningTotal, final int spans) {
        // A span below 2 leaves no room for a label and a total, so nothing is written.
        if (spans < 2) return;
        // "#.##" keeps at most two decimals and drops trailing zeros: 12.0 prints as "12" and
        // 7.256 as "7.26".
        DecimalFormat valueF = new DecimalFormat("#.##");
        // Only the first token of the currency preference is shown, after splitting on a space or
        // a comma: "EUR, euro" gives " EUR". The leading space separates it from the amount.
        String currency = " "+ConfigStore.lookupValue(context, context.getString(R.string.pref_currency_key)).split("[\\ ,]")[0].trim();

        // The caption and amount sit in their own bordered table, so the total reads as one unit
        // inside the final cell.
        final String hrateAndTotal = "<td id=\"cdt1\">"
                +"<table class=\"bwrdo\">"
                +"<tr><td id=\"c1\"><i>"+context.getString( R.string.run_total )+"</i></td>"
                +"<td id=\"rgt\">&nbsp;<b>"+valueF.format(runningTotal)+"</b> "+currency+"</td>"
                +"</tr>"
                +"</table>"
                +"</td>";

        try {
            csvWriter.append("<tr>");
            csvWriter.append("<td id=\"cdt1\"><i><b>" + context.getString(R.string.grand_total) + "</b></i></td>");
            // Empty padding cells push the total cell to the far right for the given span.
            for (int i = 2; i < spans - 1; i++)
                csvWriter.append("<td></td>");
            csvWriter.append("<td>" + hrateAndTotal + "</td>");
            csvWriter.append("</tr>");
        } catch (IOException e) {}
    }

    /**
     * Streams the reservation table for every slot in the schedule table that passes the
     * empty-flag query, limited to fromTime..toTime when those are not -1. Columns, and the cells
     * of each row, are switched on or off by the same boolean preferences, and a cost total row
     * may follow. When topY is not -1, the table is wrapped in a div placed absolutely topY pixels
     * from the top and 20px from the left. The period report uses this to put the table below its
     * drawn grid.
     */
    private static void appendReservationTable(final Activity activity, final BackupDatabaseHelper dataStore, final ConfigStore preferenceStore
                                        , final long fromTime, final long toTime, final FileWriter writer, int topY) {
        // Each column flag defaults to true when unset. The header, every data row and the total
        // row all read the same keys in the same order, so a column added to or removed from one
        // place must be changed in all three or the cells shift.
        SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
        // -1 means flowing layout with no wrapper. exportFullReport passes -1 and
        // exportPeriodReport passes a pixel offset.
        if (topY!=-1) {
            try {
                writer.append("<div " +
                        " style=\" position: absolute; top: "+topY+"px; left: "+ 20+ "px; " +
                        "text-align: center; " +
                        "color: #000;\">");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            writer.append("<table class=\"bbrdo\"><tr>"
                    + "<th>" + activity.getString(R.string.when_label) + "</th>");
            // The five optional headers follow the date column in this fixed order: duration,
            // persons, type, summary, notes.
            if (prefs.getBoolean(activity.getString(R.string.pref_show_duration_key), true)) {
                writer.append("<th>" + activity.getString(R.string.duration_label) + "</th>");
            }
            if (prefs.getBoolean(activity.getString(R.string.pref_show_persons_key), true)) {
                writer.append("<th>" + activity.getString(R.string.persons) + "</th>");
            }
            if (prefs.getBoolean(activity.getString(R.string.pref_show_service_key), true)) {
                writer.append("<th>" + activity.getString(R.string.type) + "</th>");
            }
            if (prefs.getBoolean(activity.getString(R.string.pref_show_summary_key), true)) {
                writer.append("<th>" + activity.getString(R.string.summary) + "</th>");
            }
            if (prefs.getBoolean(activity.getString(R.string.pref_worknotes_visible), true)) {
                writer.append("<th>" + activity.getString(R.string.text_notes) + "</th>");
            }
            writer.append("</tr>");
        } catch (IOException e) {}

        // thisTime first computes the two range bounds and is later reused per row as the slot's
        // start time. When fromTime is -1 it stays at "now", and fT is then ignored by the filter
        // below.
        Calendar thisTime = Calendar.getInstance();
        // The lower bound is moved back to the start of its day, so any slot on the first day
        // counts even if fromTime carried a later clock time.
        if (fromTime != -1) {
            thisTime.setTimeInMillis(fromTime);
            thisTime.set(Calendar.SECOND, 0);
            thisTime.set(Calendar.MINUTE, 0);
            thisTime.set(Calendar.HOUR_OF_DAY, 0);
        }
        long fT = thisTime.getTimeInMillis();
        // The upper bound is pushed to 23:59 of its day. A toTime at 10:15 becomes 23:59 of that
        // day, so later slots that day still pass.
        if (toTime != -1) {
            thisTime.setTimeInMillis(toTime);
            thisTime.set(Calendar.SECOND, 0);
            thisTime.set(Calendar.MINUTE, 59);
            thisTime.set(Calendar.HOUR_OF_DAY, 23);
        }
        long tT = thisTime.getTimeInMillis();
        // The table name and every column name come from string resources, so they must match the
        // schema kept elsewhere.
        final String db2Table = activity.getString(R.string.gen_sched_table_2);
        // The projection lists every column the loop reads by name. A column removed here makes
        // getColumnIndex return -1 for it below.
        final String dbrows[] = new String[]{
                activity.getString(R.string.fromYr_col)
                , activity.getString(R.string.fromM_col)
                , activity.getString(R.string.fromD_col)
                , activity.getString(R.string.fromH_col)
                , activity.getString(R.string.fromMn_col)
                , activity.getString(R.string.fromH_col)
                , activity.getString(R.string.fromMn_col)
                , activity.getString(R.string.toH_col)
                , activity.getString(R.string.toMn_col)
                , activity.getString(R.string.cost_col)
                , activity.getString(R.string.personId_col)
                , activity.getString(R.string.service_description_col)
                , activity.getString(R.string.service_col)
                , activity.getString(R.string.notes_col)
                , activity.getString(R.string.text_summary_col)
                , activity.getString(R.string.persons_col)
                , activity.getString(R.string.summary_duty_ids)
                };
        // Builds the ORDER BY list year, month, day, start hour, start minute, end hour, so rows
        // come out in time order and the running total grows in that order.
        StringBuilder sbSQL = new StringBuilder();
        sbSQL.append("");
        String sep = "";
        for (String row : new String[]{activity.getString(R.string.fromYr_col)
                , activity.getString(R.string.fromM_col)
                , activity.getString(R.string.fromD_col)
                , activity.getString(R.string.fromH_col)
                , activity.getString(R.string.fromMn_col)
                , activity.getString(R.string.toH_col)}) {
            sbSQL.append(sep);
            sbSQL.append(row);
            sep = ",";
        }
        final String SQL_orderBy = sbSQL.toString();

        // Only rows whose empty flag differs from the resource integer empty_no are fetched. The
        // value is bound as an argument, not spliced into the SQL.
        final String SQL_where = activity.getString(R.string.empty_yn_col)
                + " <> ? ";
        // The single argument is the string form of the integer resource, matching the one "?" in
        // SQL_where.
        final String SQL_whereArgs[] = new String[]{"" + activity.getResources().getInteger(R.integer.empty_no)};
        // all non-empty time slots ordered by date and time
        Cursor cursor = dataStore.getReadableDatabase().query(
                db2Table,
                dbrows,
                SQL_where,
                SQL_whereArgs,
                null,
                null,
                SQL_orderBy,
                null);
        ContentValues mNote = new ContentValues();
        // With no rows, only the header row is written. The total row and the closing </table> and
        // </div> are emitted only inside this branch.
        if (cursor != null && cursor.moveToFirst()) {
            Long pId;
            String pStr;
            int gYr, gM, gD, gSh, gSm, gMn;
            // Sums the "tot" value of each printed row's summary, for the optional total row.
            double totalCost = 0;

            // A continue inside this do-while jumps to the moveToNext() test, so skipped rows
            // still advance the cursor.
            do {
                gYr = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromYr_col)));
                gM = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromM_col)));
                gD = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromD_col)));
                gSh = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromH_col)));
                gSm = cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromMn_col)));
                // Duration in minutes from the start hour:minute to the end hour:minute, as
                // computed by TimeFormat.minutesBetween.
                gMn = TimeFormat.minutesBetween(
                          cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromH_col)))
                        , cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.fromMn_col)))
                        , cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.toH_col)))
                        , cursor.getInt(cursor.getColumnIndex(activity.getString(R.string.toMn_col))));
                // The person id on the slot decides, through AlarmDefaults.getRowValues, whether
                // the slot is printed at all.
                pId = cursor.getLong(cursor.getColumnIndex(activity.getString(R.string.personId_col)));
                // Slots are skipped when no row comes back for the id or when its reservation flag
                // column is 0.
                ContentValues rowValues = AlarmDefaults.getRowValues(pId, activity, dataStore);
                if (rowValues==null || rowValues.getAsInteger(activity.getString(R.string.j_is_reserv_yn_col))==0) {
                    continue;
                }
                // Calendar.set takes the stored month as the zero-based Calendar month. Seconds
                // and milliseconds stay as they were, so the range tests compare only the date,
                // hour and minute that were set.
                thisTime.set(gYr,gM,gD,gSh,gSm);
                // The range tests run after the query because the date is stored in separate
                // columns. Slots outside the bounds are dropped here without affecting the total.
                if (fromTime!=-1 && thisTime.getTimeInMillis() < fT) continue;
                if (toTime!=-1 && thisTime.getTimeInMillis() > tT) continue;

                // The date cell shows the day of the month, the short month name and the
                // four-digit year in the device locale.
                final String date = String.format(Locale.getDefault(), "%te %tb %tY", thisTime, thisTime, thisTime);
                // The weekday abbreviation is cut to two letters, the first upper-case and the
                // second lower-case, so "mon" becomes "Mo". The second letter is added only when
                // the abbreviation is longer than one character.
                String weekD= String.format(Locale.getDefault(), "%ta", thisTime, thisTime).substring(0,1).toUpperCase();
                if (String.format(Locale.getDefault(), "%ta", thisTime, thisTime).length()>1) {
                    weekD += String.format(Locale.getDefault(), "%ta", thisTime, thisTime).substring(1,2).toLowerCase();
                }
                // formatClock renders the start time, and formatDuration turns the minutes from
                // minutesBetween into hour and minute text.
                final String timeFrom = TimeFormat.formatClock(activity, gSh, gSm);
                final String duration = formatDuration(activity,gMn);

                // The persons column holds ids that RecordLoader.parseIds turns into a list. Each
                // id is looked up, ids with no row are skipped, and names are joined with ",<br>",
                // with the title placed before the name only when it is non-empty.
                pStr = "";
                for (Long eid: (ArrayList<Long>)RecordLoader.parseIds(
                        cursor.getString(cursor.getColumnIndex(activity.getString(R.string.persons_col))))){
                    ContentValues cv = EventQuery.loadPartialRow(eid, activity, dataStore);
                    if (cv ==null) continue;
                    if (pStr.length()>0) pStr += ",<br>";
                    if (cv.getAsString(activity.getString(R.string.title_col)).length()>0)
                        pStr += ""+ cv.get(activity.getString(R.string.title_col))+" ";
                    pStr += "" + cv.get(activity.getString(R.string.full_name_col));
                }
                // buildSummary turns the stored summary id list into values keyed "txt" (display
                // text) and "tot" (a cost added to the total).
                mNote = RecordLoader.buildSummary(
                        cursor.getString(cursor.getColumnIndex(activity.getString(R.string.summary_duty_ids)))
                        , activity, dataStore);
                String service = "";
                // A null summary leaves the summary cell empty and adds nothing to the total.
                if (mNote !=null) {
                    service = mNote.getAsString("txt");
                    totalCost += mNote.getAsDouble("tot");
                }
                // Work notes and summary notes share one cell, joined by a dashed separator line
                // only when the summary notes are non-empty. The newlines become <br> when the
                // cell is written.
                String workNotes = cursor.getString(cursor.getColumnIndex(activity.getString(R.string.notes_col)));
                String summaryNotes= cursor.getString(cursor.getColumnIndex(activity.getString(R.string.text_summary_col)));
                // An empty or null summary note adds no separator, so rows without one show only
                // the work notes.
                if (summaryNotes !=null && !summaryNotes.isEmpty()) {
                    workNotes += "\n-------\n" + summaryNotes;
                }
                String line = "";
                // Cells go out in the header's order and behind the same preference checks, so
                // each value lands under its heading.
                try {
                    writer.append("<tr>");
                    line = "<td><b>" + weekD+"</b>&nbsp;&nbsp;&nbsp;"
                            +date
                            +"&nbsp;&nbsp;&nbsp;<b>"
                            +timeFrom+"</b>"
                            +"</td>";
                    writer.append(line);
                    if (prefs.getBoolean(activity.getString(R.string.pref_show_duration_key), true)) {
                        line = "<td>" + duration + "</td>";
                        writer.append(line);
                    }
                    if (prefs.getBoolean(activity.getString(R.string.pref_show_persons_key), true)) {
                        line = "<td>" + pStr + "</td>";
                        writer.append(line);
                    }
                    if (prefs.getBoolean(activity.getString(R.string.pref_show_service_key), true)) {
                        line = "<td>" + cursor.getString(cursor.getColumnIndex(activity.getString(R.string.service_col)))
                            + "</td>";
                        writer.append(line);
                    }
                    if (prefs.getBoolean(activity.getString(R.string.pref_show_summary_key), true)) {
                        line = "<td>" + (service).replace("\n", "<br>")
                            + "</td>";
                        writer.append(line);
                    }
                    if (prefs.getBoolean(activity.getString(R.string.pref_worknotes_visible), true)) {
                        line = "<td>" + (workNotes).replace("\n", "<br>")
                            + "</td>";
                        writer.append(line);
                    }
                    line = "</tr>";
                    writer.append(line);
                } catch (IOException e) {}
            } while (cursor.moveToNext());
            // The cursor is closed once all rows are written, before the optional total row.
            cursor.close();
            // The total row places the amount under the summary column when that column is shown.
            // Example: duration, persons, type and summary shown and notes hidden gives label,
            // three empty cells, then the total.
            if (prefs.getBoolean(activity.getString(R.string.pref_show_total_key), true)) {
                DecimalFormat valueF = new DecimalFormat("#.##");
                String currency = " " + ConfigStore.lookupValue(activity, activity.getString(R.string.pref_currency_key)).split("[\\ ,]")[0].trim();
                final String hrateAndTotal = "<td id=\"cdt1\">"
                        + "<table class=\"bwrdo\">"
                        + "<tr><td id=\"c1\"><i>" + activity.getString(R.string.run_total) + "</i></td>"
                        + "<td id=\"rgt\">&nbsp;<b>" + valueF.format(totalCost) + "</b> " + currency + "</td>"
                        + "</tr>"
                        + "</table>"
                        + "</td>";

                try {

                    writer.append("<tr>");
                    writer.append("<td id=\"cdt1\"><i><b>" + activity.getString(R.string.grand_total) + "</b></i></td>");

                    // With the summary column hidden there is no column to align to, so the total
                    // goes straight after the label.
                    if (!prefs.getBoolean(activity.getString(R.string.pref_show_summary_key), true)) {
                        writer.append(hrateAndTotal);
                    }
                    else {
                        // Each shown column before the summary gets an empty cell to keep the
                        // total aligned. The trailing notes cell keeps the row as wide as the
                        // header.
                        if (prefs.getBoolean(activity.getString(R.string.pref_show_duration_key), true)) {
                            writer.append("<td></td>");
                        }
                        if (prefs.getBoolean(activity.getString(R.string.pref_show_persons_key), true)) {
                            writer.append("<td></td>");
                        }
                        if (prefs.getBoolean(activity.getString(R.string.pref_show_service_key), true)) {
                            writer.append("<td></td>");
                        }
                        if (prefs.getBoolean(activity.getString(R.string.pref_show_summary_key), true)) {
                            writer.append(hrateAndTotal);
                        }
                        if (prefs.getBoolean(activity.getString(R.string.pref_worknotes_visible), true)) {
                            writer.append("<td></td>");
                        }
                    }

                    writer.append("</tr>");
                } catch (IOException e) {}
            }
            // Closes the table and, if one was opened, the positioned div.
            try {
                writer.append("</table>");
                if (topY!=-1) {
                    writer.append("</div>");
                }
            } catch (IOException e) {}
        }
    }

    /**
     * Appends the closing label: the app name in single quotes, then the report disclaimer text.
     * Its inline style gives a 20px left offset and centred black text but no position, so it
     * follows whatever was written before it.
     */
    public static void appendFooter(FileWriter csvWriter, Context cxt) {
        try {
            csvWriter.append("<div class=\"lbl\"" +
                    " style=\" left: "+ 20+ "px; " +
                    "text-align: center; " +
                    "color: #000;\">"+
                    "'"+ cxt.getString(R.string.reserv_app_small) +"' "+ cxt.getResources().getString(R.string.report_disclaimer) +"</div>");
        } catch (IOException e) {}
    }
    /**
     * Builds the duration text from minutes: 135 gives hours "2" and minutes "15" on two lines, 60
     * gives only the hours part, 45 only the minutes part, and 0 an empty string. A negative value
     * also returns an empty string, because its remainder is not positive and it is under 60.
     */
    private static String formatDuration(final Context context, int mn) {
        String duration = "";
        // Whole hours come from integer division, so 119 minutes gives 1 hour here.
        if (mn >= 60) {
            duration = "" + mn / 60 + " " + context.getString(R.string.time_str_hrs);
        }
        // The remainder supplies the minutes part: 119 % 60 = 59.
        int minutes = mn % 60;
        if (minutes > 0) {
            // A line break separates the parts only when an hours part was written. At exactly 60
            // the remainder is 0, so no minutes follow anyway.
            if (mn > 60) duration+="\n";
            duration += minutes + " " + context.getString(R.string.time_str_mns);
        }
        return duration;
    }
    /**
     * Writes a report for one person from ServantDao over a date range. The title block shows the
     * name, info text and period, followed by a table of that person's slots in date order and a
     * total row. The file goes to exportDestFolder/HTML/htmlFileName and is then opened with
     * ActHtmlViewerCL. No file is produced and the error dialog appears when the file cannot be
     * opened.
     */
    public static void exportReservationHtml(final Activity activity
                                    , final BackupDatabaseHelper dataStore
                                    , final long personId
                                    , final Calendar fromCalendar
                                    , final Calendar toCalendar
                                    , final String exportDestFolder
                                    , final String htmlFileName){

        Resources res = activity.getResources();
        FileWriter writer = null;
        try {
            // create the HTML sub-folder if missing
            File dir = new File(exportDestFolder+"/HTML");
            // mkdirs creates any missing parent folders. Failure is not checked here, but it shows
            // up as the FileWriter below throwing.
            if (!dir.exists())
                dir.mkdirs();
            File htmlFile = new File(dir, htmlFileName);
            // FileWriter(File) truncates an existing file of the same name, so a repeated export
            // overwrites the previous report.
            writer = new FileWriter(htmlFile);
        }
        catch(Exception e) {}

        // A null writer means the folder or file could not be created. The method shows the error
        // dialog and returns before writing or opening anything.
        if (writer ==null) {
            showErrorDialog(activity, false, "");
            return;
        }
        // html
        try {
            // The style resource comes first because it opens the HTML document the later tables
            // are appended into.
            writer.append( readRawResource(activity, R.raw.htmlstyle));
        } catch (IOException e) {}
        //report title --------------------------------------------------------------------------
        ContentValues v = ServantDao.loadServant(activity, personId);
        // Title block: the person's given name and surname in bold, the info text with newlines
        // turned into <br>, and the period from the two Calendars shown with full month names.
        try {
            writer.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>"+
                    activity.getResources().getString(R.string.Works) +":</i></td><td><b>"+v.get(res.
                    getString(R.string.empl_name_col)) +" "+v.get(res.getString(R.string.surn_col)) + "</b></td></tr><tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.text_notes) +":</i></td><td>"
                    +v.get( res.getString(R.string.empl_info_col)).toString().replace("\n", "<br>")+
                    "</td></tr><tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.report_naming) +":</i></td><td id=\"nowrp\">"+
                    "<b>"+String.format(Locale.getDefault(), "%te %tB %tY", fromCalendar, fromCalendar, fromCalendar) + "&nbsp; .... &nbsp;"+
                    String.format(Locale.getDefault(), "%te %tB %tY", toCalendar, toCalendar, toCalendar)+"</b></td></tr>"+
                    "</table><p>");
        } catch (IOException e) {}


        // The projection includes _ID and the empty flag, although the loop reads neither. Every
        // column the loop does read by name must stay in this list.
        final String db2Table = res.getString(R.string.gen_sched_table_2);
        final String dbrows[] = new String[]{
                BaseColumns._ID
                , res.getString(R.string.fromYr_col)
                , res.getString(R.string.fromM_col)
                , res.getString(R.string.fromD_col)
                , res.getString(R.string.fromH_col)
                , res.getString(R.string.fromMn_col)
                , res.getString(R.string.toH_col)
                , res.getString(R.string.toMn_col)
                , res.getString(R.string.cost_col)
                , res.getString(R.string.personId_col)
                , res.getString(R.string.service_description_col)
                , res.getString(R.string.empty_yn_col)
                , res.getString(R.string.service_col)
                , res.getString(R.string.notes_col)
                , res.getString(R.string.text_summary_col)
                , res.getString(R.string.persons_col)
                , res.getString(R.string.summary_duty_ids)
        };

        // Filters on person id and empty flag, then turns the stored year, zero-based month and
        // day into a "YYYY-MM-DD" string that strftime reformats as "YYYY MM DD". Text in that
        // form compares correctly with BETWEEN. Adding 1 converts the zero-based month, and
        // substr('0'||x, -2) pads to two digits: month 11 gives '012' and then '12'. The Calendar
        // bounds are inlined the same way, so both ends of the range are inclusive.
        final String SQL_where = res.getString(R.string.personId_col) + " = ?"
                + "AND "+ res.getString(R.string.empty_yn_col)  + " <> ? "
                + " AND ( " +
                "strftime('%Y %m %d', "+res.getString(R.string.fromYr_col)+
                "||'-'||substr('0' || ("+res.getString(R.string.fromM_col)+"+1), -2)" +
                " ||'-'||substr('0' || (" + res.getString(R.string.fromD_col) + "), -2)" +
                ",  '-0 day' )" +
                " BETWEEN " +
                "strftime('%Y %m %d', " +fromCalendar.get(Calendar.YEAR)+
                "||'-'||substr('0' || ("+fromCalendar.get(Calendar.MONTH)+"+1), -2)" +
                " ||'-'||substr('0' || (" + fromCalendar.get(Calendar.DAY_OF_MONTH) + "), -2)" +
                ",  '-0 day' )" +
                " AND " +
                "strftime('%Y %m %d', "+toCalendar.get(Calendar.YEAR)+
                "||'-'||substr('0' || ("+toCalendar.get(Calendar.MONTH)+"+1), -2)" +
                " ||'-'||substr('0' || (" + toCalendar.get(Calendar.DAY_OF_MONTH) + "), -2)" +
                ",  '-0 day' )" +
                " )"
                ;
        // The arguments follow the placeholder order: person id first, then the empty_no value.
        final String SQL_whereArgs[] = new String[]{"" + personId
                                , "" + res.getInteger(R.integer.empty_no)};
        // Ordering by date then start time makes the table and the running total chronological.
        final String SQL_orderBy = res.getString(R.string.fromYr_col) + ","
                + res.getString(R.string.fromM_col) + ","
                + res.getString(R.string.fromD_col) + ","
                + res.getString(R.string.fromH_col) + ","
                + res.getString(R.string.fromMn_col);
        // One Calendar is reused for each row. set(y, m, d) leaves the current time of day in
        // place, but only the date is printed from it.
        Calendar fromWorkC = Calendar.getInstance();
        // time slots of the person within the period, ordered by date and time
        Cursor cursor = dataStore.getReadableDatabase().query(
                db2Table,
                dbrows,   // select
                SQL_where, //  where ..
                SQL_whereArgs,
                null,     // group by
                null,     // having
                SQL_orderBy,
                null);
        //table header
        try {
            // This report has a fixed five-column header with no preference toggles, and the row
            // builder below writes the same five cells.
            writer.append("<table class=\"bbrdo\"><tr>"
                    + "<th>" + activity.getResources().getString(R.string.when_label) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.persons) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.type) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.summary) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.text_notes) + "</th>"
                    + "</tr>");
        } catch (IOException e) {}
        //table rows
        String  body, date, timeFrom;
        int gYr, gM, gD, gSh, gSm, gMn;
        double totalCost;
        totalCost = 0;
        // With no matching slots the header is still written, then a total row of 0 and the
        // footer.
        if (cursor != null && cursor.moveToFirst()) {

            String summary;
            do {
                gYr = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromYr_col)));
                gM = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromM_col)));
                gD = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromD_col)));
                gSh = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromH_col)));
                gSm = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromMn_col)));
                gMn = TimeFormat.minutesBetween(
                          cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromH_col)))
                        , cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromMn_col)))
                        , cursor.getInt(cursor.getColumnIndex(res.getString(R.string.toH_col)))
                        , cursor.getInt(cursor.getColumnIndex(res.getString(R.string.toMn_col))));
                // The stored month is passed as the zero-based Calendar month, so it prints
                // correctly with %tB.
                fromWorkC.set(gYr,gM,gD);
                date = String.format(Locale.getDefault(), "%te %tB %tY", fromWorkC, fromWorkC, fromWorkC);
                // The when-cell carries the start time and, on the next line, the bold duration
                // text.
                timeFrom = TimeFormat.formatClock(activity, gSh, gSm)
                         + "<br>    <b>" + formatDuration(activity, gMn) + "</b>";
                cursor.getString(cursor.getColumnIndex(res.getString(R.string.notes_col)));

                body = "";
                // Each id is resolved to title plus full name. Ids with no row are dropped, and
                // the rest are joined with ",<br>".
                for (Long eid: (ArrayList<Long>)RecordLoader.parseIds(
                        cursor.getString(cursor.getColumnIndex(res.getString(R.string.persons_col))))){
                    ContentValues cv = EventQuery.loadPartialRow(eid, activity, dataStore);
                    if (cv ==null) continue;
                    if (body.length()>0) body+=",<br>";
                    if (cv.getAsString(res.getString(R.string.title_col)).length()>0)
                        body += cv.get(res.getString((R.string.title_col))) + " ";
                    body +=  cv.get(res.getString((R.string.full_name_col)));
                }
                ContentValues mNote = RecordLoader.buildSummary(
                        cursor.getString(cursor.getColumnIndex(res.getString(R.string.summary_duty_ids))), activity, dataStore);

                // The "txt" and "tot" keys are each checked before use, so a summary missing
                // either key still prints.
                summary = (mNote != null && mNote.containsKey("txt")) ? mNote.getAsString("txt") : "";
                if (mNote != null && mNote.containsKey("tot"))
                    totalCost += mNote.getAsDouble("tot");
                try {
                    // Null notes become empty strings through Objects.toString before newlines are
                    // converted. The dashed line is written even when both note fields are empty.
                    writer.append("<tr>"
                        + "<td id=\"cdt1\">" + date + " " + timeFrom + "</td>"
                        + "<td>" + body + "</td>"
                        + "<td>" + cursor.getString(cursor.getColumnIndex(res.getString(R.string.service_col))) + "</td>"
                        + "<td>" + (summary).replace("\n", "<br>") + "</td>"
                        + "<td>" + Objects.toString(cursor.getString(cursor.getColumnIndex(res.getString(R.string.notes_col))), "").replace("\n", "<br>")
                        + "<br>-----<br>"
                        + Objects.toString(cursor.getString(cursor.getColumnIndex(res.getString(R.string.text_summary_col))), "").replace("\n", "<br>")
                        + "</td>"
                        + "</tr>");
                } catch (IOException e) {}
            } while (cursor.moveToNext());
            // The cursor is closed only when it returned rows. A null or empty cursor skips this
            // branch.
            cursor.close();
        }
        // A span of 4 gives the label cell, one empty cell and the total cell.
        appendTotalRow(activity, writer, totalCost, 4);
        try {
            writer.append("</table>"); //table end
            appendFooter(writer, activity);
            writer.append("</body></html>");
            writer.flush();
            writer.close();
        } catch (IOException e) {}

        // The Uri for the viewer is built from the export-folder preference, not from
        // exportDestFolder. The two must name the same folder for the viewer to find the file
        // written above.
        String rDir = ConfigStore.lookupValue(activity, activity.getResources().getString(R.string.pref_export_folder_key));
        // getFileUri receives the HTML subfolder and the file name separately and returns the Uri
        // passed to the viewer.
        Uri attUri = new AccountPicker().getFileUri(activity, rDir + File.separator + "HTML", htmlFileName);
        //open
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        // The viewer receives the Uri string under "fp" and the theme index under "thx".
        intent.putExtra("fp", attUri.toString());
        intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
        // NEW_TASK and REORDER_TO_FRONT let a viewer that is already running be brought forward
        // rather than stacked again.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Writes a search result report over a date range in one of two modes. In nameSelectMode it
     * lists slots whose person list contains recordI, with that record's details as the title. In
     * textSearchMode it lists slots whose service text and/or notes match searchText with LIKE,
     * and shows the search text in the title. Any other mode value gets the text-style title and
     * no LIKE filter.
     */
    public static void exportSearchHtml(final Activity activity
            , final BackupDatabaseHelper dataStore, final long recordI
            , final Calendar fromCalendar, final Calendar toCalendar
            , final String exportDestFolder, final String htmlFileName
            , String searchText, int searchMode){

        // likeText is bound as a parameter later. In name mode it keeps the raw text and is not
        // used.
        String likeText = searchText;
        // An empty or null query in text mode returns before any file is created. The "%" and "_"
        // wildcards are then prefixed with a backslash, so "50%" is searched literally as "50\%"
        // to match the ESCAPE '\' clause.
        if (searchMode==SearchReservationActivity.textSearchMode) {
            if (searchText==null||searchText.isEmpty()) return;
            // escape LIKE wildcards typed by the user
            likeText = searchText.replace("%", "\\%").replace("_", "\\_");
        }
        // Folder and file creation follow the same pattern as exportReservationHtml. On failure
        // the method shows the error dialog and writes nothing.
        Resources res = activity.getResources();
        FileWriter writer = null;
        try {
            // create the HTML sub-folder if missing
            File dir = new File(exportDestFolder+"/HTML");
            if (!dir.exists())
                dir.mkdirs();
            File htmlFile = new File(dir, htmlFileName);
            // An existing file with this name is truncated.
            writer = new FileWriter(htmlFile);
        }
        catch(Exception e) {}
        // A null writer means creation failed, so no report is produced.
        if (writer ==null) {
            showErrorDialog(activity, false, "");
            return;
        }
        // html
        try {
            writer.append( readRawResource(activity, R.raw.htmlstyle));
        } catch (IOException e) {}
        //report title --------------------------------------------------------------------------
        StringBuilder sb = new StringBuilder();
        // Name mode loads the selected record for the title: person, e-mails, last-column value,
        // needed service, notes and period.
        if (searchMode==SearchReservationActivity.nameSelectMode) {
            ContentValues v = RecordQueries.loadRecordValues(activity, recordI);
            // A missing record ends the method after only the style sheet has been written. No
            // table, footer or viewer follows.
            if (v==null || v.size()==0) return;
            sb.append("<table class=\"bbrdo\">");
            sb.append("<tr><td id=\"c1\"><i>"
                    + activity.getResources().getString(R.string.person2_tab) + ":</i></td><td><b>"
                    + v.get(res.getString(R.string.title_col)) + " "
                    + v.get(res.getString(R.string.full_name_col)) + "</b></td></tr>");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.emails_col2_lbl) + ":</i></td><td>"
                    + v.get(res.getString(R.string.emails_col2))
                    + "</td></tr>");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.empl_last_col_label) + ":</i></td><td>"
                    + v.get(res.getString(R.string.empl_last_col))
                    + "</td></tr>");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.service_needed_col_lbl) + ":</i></td><td>"
                    + v.get(res.getString(R.string.event_description_col2))
                    + "</td></tr>");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.text_notes) + ":</i></td><td>"
                    + v.get(res.getString(R.string.person2_notes_col)).toString().replace("\n", "<br>")
                    + "</td></tr>");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.report_naming) + ":</i></td><td id=\"nowrp\">"
                    + "<b>" + String.format(Locale.getDefault(),"%te %tB %tY", fromCalendar, fromCalendar, fromCalendar) + "&nbsp; .... &nbsp;"
                    + String.format(Locale.getDefault(),"%te %tB %tY", toCalendar, toCalendar, toCalendar) +
                    "</b></td></tr>"
                    + "</table><p>");
            try {
                writer.append(sb.toString());
            } catch (IOException e) {}
        }
        else {
            // The text-mode title shows the raw search text between ellipses, next to the notes
            // label and the period.
            sb.append("<table class=\"bbrdo\">");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.text_notes) + ":</i></td><td>"
                    + "... "+searchText+" ... "
                    + "</td></tr>");
            sb.append("<tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.report_naming) + ":</i></td><td id=\"nowrp\">"
                    + "<b>" + String.format(Locale.getDefault(),"%te %tB %tY", fromCalendar, fromCalendar, fromCalendar) + "&nbsp; .... &nbsp;"
                    + String.format(Locale.getDefault(),"%te %tB %tY", toCalendar, toCalendar, toCalendar) +
                    "</b></td></tr>"
                    + "</table><p>");
            try {
                writer.append(sb.toString());
            } catch (IOException e) {}
        }
        final String db2Table = res.getString(R.string.gen_sched_table_2);
        final String dbrows[] = new String[]{
                BaseColumns._ID
                , res.getString(R.string.fromYr_col)
                , res.getString(R.string.fromM_col)
                , res.getString(R.string.fromD_col)
                , res.getString(R.string.fromH_col)
                , res.getString(R.string.fromMn_col)
                , res.getString(R.string.toH_col)
                , res.getString(R.string.toMn_col)
                , res.getString(R.string.cost_col)
                , res.getString(R.string.personId_col)
                , res.getString(R.string.service_description_col)
                , res.getString(R.string.empty_yn_col)
                , res.getString(R.string.service_col)
                , res.getString(R.string.notes_col)
                , res.getString(R.string.text_summary_col)
                , res.getString(R.string.persons_col)
                , res.getString(R.string.summary_duty_ids)
        };

        // Same inclusive date-range test as exportReservationHtml, but without the person filter:
        // name mode filters by person in the loop instead.
        String SQL_where =
                res.getString(R.string.empty_yn_col) + " <> ? "
                        + " AND ( " +
                        "strftime('%Y %m %d', "+res.getString(R.string.fromYr_col)+
                        "||'-'||substr('0' || ("+res.getString(R.string.fromM_col)+"+1), -2)" +
                        " ||'-'||substr('0' || (" + res.getString(R.string.fromD_col) + "), -2)" +
                        ",  '-0 day' )" +
                        " BETWEEN " +
                        "strftime('%Y %m %d', " +fromCalendar.get(Calendar.YEAR)+
                        "||'-'||substr('0' || ("+fromCalendar.get(Calendar.MONTH)+"+1), -2)" +
                        " ||'-'||substr('0' || (" + fromCalendar.get(Calendar.DAY_OF_MONTH) + "), -2)" +
                        ",  '-0 day' )" +
                        " AND " +
                        "strftime('%Y %m %d', "+toCalendar.get(Calendar.YEAR)+
                        "||'-'||substr('0' || ("+toCalendar.get(Calendar.MONTH)+"+1), -2)" +
                        " ||'-'||substr('0' || (" + toCalendar.get(Calendar.DAY_OF_MONTH) + "), -2)" +
                        ",  '-0 day' )" +
                        " )"
                ;

        // Text mode adds a LIKE condition. Its column expression depends on which search-scope
        // preferences are on.
        if (searchMode==SearchReservationActivity.textSearchMode) {
            // text search
            SharedPreferences prefs = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);
            boolean cont=false;
            prefs.getBoolean(activity.getString(R.string.pref_search_in_persons), true);
            prefs.getBoolean(activity.getString(R.string.pref_search_in_other), true);
            // The AND joins the LIKE test to the date and empty-flag conditions built above.
            SQL_where += " AND ";
            // With both summary and notes searching on, the expression is service||notes, so one
            // LIKE covers the concatenated text of both columns.
            if (prefs.getBoolean(activity.getString(R.string.pref_search_in_summary), true)) {
                SQL_where += activity.getString(R.string.service_col);
                cont = true;
            }
            // cont records whether a column came before, so "||" goes only between two columns.
            if (prefs.getBoolean(activity.getString(R.string.pref_search_in_notes), true)) {
                if (cont) SQL_where += "||";
                SQL_where += activity.getString(R.string.notes_col);
                cont = true;
            }
            // The backslash escape character here matches the escaping applied to likeText at the
            // top.
            SQL_where += " LIKE ? ESCAPE '\\'";
        }

        final String SQL_orderBy = res.getString(R.string.fromYr_col) + ","
                + res.getString(R.string.fromM_col) + ","
                + res.getString(R.string.fromD_col) + ","
                + res.getString(R.string.fromH_col) + ","
                + res.getString(R.string.fromMn_col);
        // Text mode binds two values, the empty_no flag and "%text%" for a substring match: "ab"
        // becomes "%ab%". Name mode binds only the flag.
        final String SQL_whereArgs[] = (searchMode==SearchReservationActivity.textSearchMode)
                ? new String[]{"" + res.getInteger(R.integer.empty_no), "%" + likeText + "%"}
                : new String[]{"" + res.getInteger(R.integer.empty_no)};
        // Reused for each row to format the slot date, like fromWorkC in exportReservationHtml.
        Calendar fromWorkC = Calendar.getInstance();
        // time slots within the period, ordered by date and time
        Cursor cursor = dataStore.getReadableDatabase().query(
                db2Table,
                dbrows,   // select
                SQL_where, //  where ..
                SQL_whereArgs,
                null,     // group by
                null,     // having
                SQL_orderBy,
                null);
        //table header
        try {
            writer.append("<table class=\"bbrdo\"><tr>"
                    + "<th>" + activity.getResources().getString(R.string.when_label) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.type) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.summary) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.persons) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.text_notes) + "</th>"
                    + "</tr>");
        } catch (IOException e) {}
        //table rows
        ArrayList<Long> pvList;
        String body="", date, timeFrom;
        int gYr, gM, gD, gSh, gSm, gMn;
        double totalCost = 0;
        // With no matching rows the table keeps only its header, followed by a zero total.
        if (cursor != null && cursor.moveToFirst()) {

            String summary;
            do {
                // The person id list is parsed first because it serves both the name-mode filter
                // and the persons cell.
                pvList = RecordLoader.parseIds(cursor.getString(cursor.getColumnIndex(activity.getString(R.string.persons_col))));
                // In name mode a slot is printed only if recordI is among its person ids. Skipped
                // rows add nothing to the total.
                if (searchMode==SearchReservationActivity.nameSelectMode ) {
                    if (!pvList.contains(recordI)) continue;
                }
                gYr = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromYr_col)));
                gM = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromM_col)));
                gD = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromD_col)));
                gSh = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromH_col)));
                gSm = cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromMn_col)));
                gMn = TimeFormat.minutesBetween(
                          cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromH_col)))
                        , cursor.getInt(cursor.getColumnIndex(res.getString(R.string.fromMn_col)))
                        , cursor.getInt(cursor.getColumnIndex(res.getString(R.string.toH_col)))
                        , cursor.getInt(cursor.getColumnIndex(res.getString(R.string.toMn_col))));
                cursor.getLong(cursor.getColumnIndex(res.getString(R.string.personId_col)));
                fromWorkC.set(gYr,gM,gD);
                date = String.format(Locale.getDefault(), "%te %tB %tY", fromWorkC, fromWorkC, fromWorkC);
                timeFrom = TimeFormat.formatClock(activity, gSh, gSm)
                        + "<br>    <b>" + formatDuration(activity, gMn) + "</b>";
                cursor.getString(cursor.getColumnIndex(res.getString(R.string.notes_col)));

                // The summary values supply the summary text and the cost added to totalCost.
                ContentValues mNote = RecordLoader.buildSummary(
                        cursor.getString(cursor.getColumnIndex(res.getString(R.string.summary_duty_ids))), activity, dataStore);

                // Missing "txt" or "tot" keys are treated as empty text and no cost.
                summary = (mNote != null && mNote.containsKey("txt")) ? mNote.getAsString("txt") : "";
                if (mNote != null && mNote.containsKey("tot"))
                    totalCost += mNote.getAsDouble("tot");
                body = "";
                // Every person id is rendered through EventQuery.formatEntry with style argument
                // 2, and the entries are joined with <br>.
                for (int iid =0; iid <pvList.size(); iid++){
                    if (!body.isEmpty()) body+="<br>";
                    body += EventQuery.formatEntry(activity, dataStore, pvList.get(iid), 2);
                }
                try {
                    // Cells follow this report's header order: when, type, summary, persons,
                    // notes.
                    writer.append("<tr>"
                            + "<td id=\"cdt1\">" + date + " " + timeFrom + "</td>"
                            + "<td>" + cursor.getString(cursor.getColumnIndex(res.getString(R.string.service_col))) + "</td>"
                            + "<td>" + (summary).replace("\n", "<br>") + "</td>"
                            + "<td>" + body + "<br>"
                            + "<td>" + Objects.toString(cursor.getString(cursor.getColumnIndex(res.getString(R.string.notes_col))), "").replace("\n", "<br>")
                            + "<br>-----<br>"
                            + Objects.toString(cursor.getString(cursor.getColumnIndex(res.getString(R.string.text_summary_col))), "").replace("\n", "<br>")
                            + "</td>"
                            + "</tr>");
                } catch (IOException e) {}
            } while (cursor.moveToNext());
            cursor.close();

        }
        // A span of 3 puts the total cell straight after the label.
        appendTotalRow(activity, writer, totalCost, 3);
        try {
            writer.append("</table>"); //table end
            appendFooter(writer, activity);
            writer.append("</body></html>");
            writer.flush();
            writer.close();
        } catch (IOException e) {}
        // As in exportReservationHtml, the viewer Uri comes from the export-folder preference
        // rather than exportDestFolder.
        String rDir = ConfigStore.lookupValue(activity, activity.getResources().getString(R.string.pref_export_folder_key));
        Uri attUri = new AccountPicker().getFileUri(activity, rDir + File.separator + "HTML", htmlFileName);
        //open
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        intent.putExtra("fp", attUri.toString());
        intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    public synchronized static String exportFullReport(final Activity activity
                                            , final BackupDatabaseHelper dataStore
                                            , boolean useWildCard){

        // prefs is the ConfigStore passed on to appendReservationTable. mPrfs holds every setting
        // at once, for the export folder lookup.
        ConfigStore prefs = new ConfigStore(activity);
        ContentValues mPrfs = ConfigStore.readAll(activity);
        Resources res = activity.getResources();
        Calendar.getInstance();
        SharedPreferences sharedpreferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        // The default start is midnight today.
        Calendar fromTimeCal = Calendar.getInstance();
        fromTimeCal.setTimeInMillis(System.currentTimeMillis());
        fromTimeCal.set(Calendar.SECOND, 0);
        fromTimeCal.set(Calendar.MINUTE, 0);
        fromTimeCal.set(Calendar.HOUR_OF_DAY, 0);
        long fromTime = fromTimeCal.getTimeInMillis();
        // A stored schedule start above 0 replaces it only in wildcard mode. It is used as stored
        // here, and appendReservationTable later moves it back to midnight.
        long si = sharedpreferences.getLong(activity.getString(R.string.pref_schedule_from_key), 0);
        if (useWildCard && si>0) {
            fromTimeCal.setTimeInMillis(si);
            fromTime=si;
        }
        // -1 means no upper bound. appendReservationTable then skips the end test and fetches
        // every later slot.
        long toTime = -1;
        if (useWildCard) {
            si = sharedpreferences.getLong(activity.getString(R.string.pref_schedule_to_key), 0);
            if (si > 0) {
                toTime = si;
            }
        }
        // The title range reads "start ... " and gets the end date appended only when one is set.
        String dateRange = TimeFormat.formatDayMonthYear(activity, fromTimeCal);
        dateRange += " ... ";
        // The file name is the resource name without ".html", plus "_" and the start as yyyymmdd,
        // plus "-" and the end as yyyymmdd when there is an end. The result has the pattern
        // report_YYYYMMDD-YYYYMMDD.html, and the same range always overwrites the same file.
        String csvFileName = activity.getResources().getString(R.string.report_html_export_Filename).replace(".html","");
        csvFileName += "_"  + String.format(Locale.getDefault(), "%tY%tm%td", fromTimeCal, fromTimeCal, fromTimeCal);
        // fromTimeCal is reused to format the end date. This must come after the start date has
        // been written into both dateRange and the file name.
        if (toTime > 0) {
            fromTimeCal.setTimeInMillis(toTime);
            dateRange += TimeFormat.formatDayMonthYear(activity, fromTimeCal);
            csvFileName+="-"+ String.format(Locale.getDefault(), "%tY%tm%td", fromTimeCal, fromTimeCal, fromTimeCal);
        }
        csvFileName+=".html";

        String reportFolder;
        // An empty export-folder setting falls back to the external storage root. The later Uri is
        // built from the same reportFolder, so writing and opening stay in step.
        reportFolder = mPrfs.getAsString((activity.getResources().getString(R.string.pref_export_folder_key)));
        if (reportFolder.trim().equals("")) {
            reportFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        FileWriter writer = null;
        try {
            // create the HTML sub-folder if missing
            File dir = new File(reportFolder+"/HTML");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File htmlFile = new File(dir, csvFileName);
            writer = new FileWriter(htmlFile);
        }
        catch(Exception e) {}

        // On failure the string resource is returned in place of a path, after the dialog is
        // shown.
        if (writer ==null) {
            showErrorDialog(activity, false, "");
            return res.getString(R.string.persons_report_filed);
        }
        // html
        try {
            writer.append( readRawResource(activity, R.raw.htmlstyle));
        } catch (IOException e) {}
        //report title --------------------------------------------------------------------------
        try {
            // The title holds only the period caption and the date range built above.
            writer.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" + activity.getResources().getString(R.string.report_naming) + "</i></td>"
                    + "<td><b>" + dateRange + "</b></td></tr>"
                    + "</table><p>");
        } catch (IOException e) {}
        //--------------------------------------------------- Persons -----------
        boolean allTabs = true;
        // Outside wildcard mode allTabs stays true, so the guard below reduces to "not wildcard,
        // or the preference is on".
        if (useWildCard) {
            allTabs = sharedpreferences.getBoolean(activity.getString(R.string.pref_report_table_create_persons_key), true);
        }
        if (useWildCard==false || (useWildCard==true && allTabs)) {
            try {
                writer.append("<table class=\"bbrdo\"><tr>"
                        + "<th>" + activity.getResources().getString(R.string.Works) + "</th>"
                        + "<th>" + activity.getResources().getString(R.string.text_notes) + "</th>"
                        + "</tr>");
            } catch (IOException e) {}
            // All rows of the person details table are listed in their natural order, showing
            // given name and surname with info text.
            final String p_tb = res.getString(R.string.personDetails_table);
            final String dbPrs[] = new String[]{
                    res.getString(R.string.surn_col)
                    , res.getString(R.string.empl_name_col)
                    , res.getString(R.string.empl_info_col)
            };
            final Cursor curs = dataStore.getReadableDatabase().query(
                    p_tb,
                    dbPrs,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            // Each row is built fully before being appended. A null info value makes replace
            // throw, the catch skips the whole row, and nothing half-written remains.
            if (curs != null && curs.moveToFirst()) {
                new Long(0L);
                do {
                    try {
                        writer.append("<tr><td id=\"cgrpnm\">" + curs.getString(curs.getColumnIndex(res.getString(R.string.empl_name_col)))
                                + " " + curs.getString(curs.getColumnIndex(res.getString(R.string.surn_col)))
                                + "</td><td>" + curs.getString(
                                curs.getColumnIndex(res.getString(R.string.empl_info_col))).replace("\n", "<br>")
                                + "</td></tr>");
                    } catch (Exception e) {}
                } while (curs.moveToNext());
                curs.close();
            }
            try {
                writer.append("</table>"); //table end
            } catch (IOException e) {}
        }
        //--------------------------------------------------- Services table -----------
        allTabs = true;
        // The services table is included under the same rule, with its own preference key.
        if (useWildCard) {
            allTabs = sharedpreferences.getBoolean(activity.getString(R.string.pref_report_table_create_summary_key), true);
        }
        if (useWildCard==false || (useWildCard==true && allTabs)) {
            try {
                writer.append("<table class=\"bbrdo\"><tr>"
                        + "<th>" + activity.getResources().getString(R.string.tab_services) + "</th>"
                        + "<th>" + activity.getResources().getString(R.string.duration_label).replace(":", "") + "</th>"
                        + "<th>" + activity.getResources().getString(R.string.run_total).replace(":", "") + "</th>"
                        + "<th>" + activity.getResources().getString(R.string.text_notes) + "</th>"
                        + "</tr>");
            } catch (IOException e) {}
            // Lists every service with its duration in minutes, formatted through formatDuration,
            // its hourly rate and its notes.
            final String p_tb = res.getString(R.string.serv_descr_table);
            final String dbPrs[] = new String[]{
                    res.getString(R.string.service_descr_col)
                    , res.getString(R.string.duration_col)
                    , res.getString(R.string.hourly_rate_col)
                    , res.getString(R.string.service_notes_col)
            };
            // The query has no filter and no ordering, so rows come back in table order.
            final Cursor curs = dataStore.getReadableDatabase().query(
                    p_tb,
                    dbPrs,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            // Currency is the first token of the trimmed preference split on comma or space, shown
            // after each rate.
            String scurr = " " + prefs.getValue(res.getString(R.string.pref_currency_key)).trim().split("[,\\ ]")[0];
            if (curs != null && curs.moveToFirst()) {
                new Long(0L);
                do {
                    try {
                        // As in the other tables, a null notes value throws inside the string
                        // build and the row is skipped.
                        writer.append("<tr><td id=\"cgrpnm\">"
                                + curs.getString(curs.getColumnIndex(res.getString(R.string.service_descr_col)))
                                + "</td><td>" + formatDuration(activity, curs.getInt(curs.getColumnIndex(res.getString(R.string.duration_col))))
                                + "</td><td>" + curs.getString(curs.getColumnIndex(res.getString(R.string.hourly_rate_col)))
                                + scurr
                                + "</td><td>" + curs.getString(curs.getColumnIndex(res.getString(R.string.service_notes_col))).replace("\n", "<br>")
                                + "</td></tr>");
                    } catch (Exception e) {}
                } while (curs.moveToNext());
                curs.close();
            }
            try {
                writer.append("</table>"); //table end
            } catch (IOException e) {}
        }

        //--------------------------------------------------- Summary table  -----------
        allTabs = true;
        // The third table uses the "other" preference key and lists the second person table.
        if (useWildCard) {
            allTabs = sharedpreferences.getBoolean(activity.getString(R.string.pref_report_table_create_other_key), true);
        }
        if (useWildCard==false || (useWildCard==true && allTabs)) {
            try {
                writer.append("<table class=\"bbrdo\"><tr>"
                                + "<th>" + res.getString(R.string.summary_emails_col2_lbl) + "</th>"
                                + "<th>" + res.getString(R.string.emails_col2_lbl) + "<br>" + res.getString(R.string.empl_last_col_label) + "</th>"
                                + "<th>" + res.getString(R.string.service_needed_col_lbl) + "</th>"
                                + "<th>" + res.getString(R.string.text_notes) + "</th>"
                                + "</tr>");
            } catch (IOException e) {}
            // Each row shows title and full name, the e-mail and last-column values split by <br>,
            // the needed service and the notes.
            final String p_tb = res.getString(R.string.person2_table);
            final String dbPrs[] = new String[]{
                    res.getString(R.string.title_col)
                    , res.getString(R.string.full_name_col)
                    , res.getString(R.string.emails_col2)
                    , res.getString(R.string.empl_last_col)
                    , res.getString(R.string.event_description_col2)
                    , res.getString(R.string.person2_notes_col)
            };
            final Cursor curs = dataStore.getReadableDatabase().query(
                    p_tb,
                    dbPrs,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null);
            if (curs != null && curs.moveToFirst()) {
                new Long(0L);
                do {
                    try {
                        // A null description or null notes makes replace throw and drops the row.
                        writer.append("<tr><td id=\"cgrpnm\">"
                                + curs.getString(curs.getColumnIndex(res.getString(R.string.title_col))) + " "
                                + curs.getString(curs.getColumnIndex(res.getString(R.string.full_name_col)))
                                + "</td><td>" + curs.getString(curs.getColumnIndex(res.getString(R.string.emails_col2))) + "<br>"
                                + curs.getString(curs.getColumnIndex(res.getString(R.string.empl_last_col)))
                                + "</td><td>" + curs.getString(
                                curs.getColumnIndex(res.getString(R.string.event_description_col2))).replace("\n", "<br>") + "</td><td>"
                                + curs.getString(curs.getColumnIndex(res.getString(R.string.person2_notes_col))).replace("\n", "<br>")
                                + "</td></tr>");
                    } catch (Exception e) {}
                } while (curs.moveToNext());
                curs.close();
            }
            try {
                writer.append("</table>"); //table end
            } catch (IOException e) {}
        }
        //--------------------------- set times for reservations table -----------------
        long fT = fromTime;
        // toTime may still be -1, meaning no end for the reservation table.
        long tT = toTime;
        // -1 as topY makes the reservation table flow after the earlier tables instead of being
        // absolutely positioned.
        appendReservationTable(activity, dataStore, prefs, fT, tT, writer, -1);
        //--------------------------- end reservations table ---------------------------
        try {
            // The footer follows the reservation table, and the document is closed and flushed
            // before the Uri is built.
            appendFooter(writer, activity);
            writer.append("</body></html>");
            writer.flush();
            writer.close();
        } catch (IOException e) {}

        // The Uri uses reportFolder, including the external-storage fallback, so it points at the
        // file just written.
        Uri attUri = new AccountPicker().getFileUri(activity, reportFolder + File.separator + "HTML", csvFileName);
        //open
        if (useWildCard) {
            // Only wildcard calls open the viewer. This intent adds NEW_TASK but not
            // REORDER_TO_FRONT.
            Intent intent = new Intent(activity, ActHtmlViewerCL.class);
            intent.putExtra("fp", attUri.toString());
            intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        }
        // Callers receive the path relative to the report folder.
        return "/HTML/"+csvFileName;
    }

    public synchronized static String exportPeriodReport(final Activity activity
            , final BackupDatabaseHelper dataStore , final ConfigStore prefs
            , final long fI
            , Calendar fromDate
            , Calendar toDate
            , boolean openIt
    ){
        // Both millisecond bounds are read before the day loop moves fromDate forward, so the
        // reservation table still gets the original start.
        long fromTime = fromDate.getTimeInMillis();
        long toTime = toDate.getTimeInMillis();
        String reportFolder;
        ContentValues mPrfs = ConfigStore.readAll(activity);
        reportFolder = mPrfs.getAsString((activity.getResources().getString(R.string.pref_export_folder_key)));
        if (reportFolder.trim().equals("")) {
            reportFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        // The file name has only the start date, as "Rpt_" + yyyymmdd + ".html". Two reports
        // starting the same day overwrite each other.
        String csvFileName = "Rpt_"+String.format(Locale.getDefault(), "%tY%tm%td", fromDate, fromDate, fromDate)+".html";

        FileWriter writer = null;
        try {
            //create new directory if not exists
            final File dir = new File(reportFolder + "/HTML");
            if (!dir.exists())
                dir.mkdirs();
            final File htmlFile = new File(dir, csvFileName);
            // An existing file with this name is truncated.
            writer = new FileWriter(htmlFile);
        }
        catch(Exception e) {}

        // Creation failure shows the dialog and returns the reservation_report_filed string in
        // place of a path.
        if (writer ==null) {
            showErrorDialog(activity, false, "");
            return activity.getResources().getString(R.string.reservation_report_filed);
        }
        // html
        try {
            // The hour-grid styles are written before the general style sheet, and both precede
            // every div drawn below.
            writer.append( readRawResource(activity, R.raw.htmlhrstyle));
            writer.append( readRawResource(activity, R.raw.htmlstyle));
        } catch (IOException e) {}

        // The grid is sized from the first day only. Its returned row count becomes both the
        // column height and the vertical anchor for the footer and table.
        int gridYpos = writeHourGrid(fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH)
                    , fromDate.get(Calendar.DATE), activity, dataStore, prefs, writer);
        // The first day column starts at x=81, right of the hour labels.
        int gridXPos = 136*0+81;
        int cntW ;
        cntW = 0;
        // Columns are drawn while fromDate is more than one second before toDate, so a toDate
        // exactly three days later gives three columns. cntW++>8 stops the loop after the tenth
        // column, so a fourteen-day range draws ten.
        while (fromDate.getTimeInMillis()+1000 < toDate.getTimeInMillis()) {
                // Each call returns the x position for the next day, which depends on how many
                // sub-columns that day needed.
                gridXPos = writeDayColumn(gridYpos, gridXPos
                , fromDate.get(Calendar.YEAR), fromDate.get(Calendar.MONTH)
                , fromDate.get(Calendar.DAY_OF_MONTH)
                , true, activity, dataStore, prefs, writer);
            // add(DAY_OF_MONTH, 1) rolls over month and year ends, so a range may cross month
            // boundaries.
            fromDate.add(Calendar.DAY_OF_MONTH,1);
            if (cntW++>8) break;
        }

        try {
            // The label goes one row below the grid: with 20 grid rows its top is 21*33 = 693px.
            writer.append("<div class=\"lbl\"" +
                    " style=\" position: absolute; top: "+(gridYpos+1)*33+"px; left: "+ 20 +"px; " +
                    "text-align: center; " +
                    "color: #000;\">"+
                    "'"+ activity.getString(R.string.reserv_app_small) +"' "+ activity.getResources().getString(R.string.report_disclaimer) +"</div>");
            // Three more rows of offset leave room under the label. With 20 rows the table starts
            // at 23*33 = 759px.
            gridYpos+=2;
            gridYpos++;

            // The table takes the pixel offset, so it is wrapped in an absolutely positioned div
            // rather than flowing after the grid.
            appendReservationTable(activity, dataStore, prefs, fromTime, toTime, writer, gridYpos * 33);
            writer.append("</body></html>");
            writer.flush();
            writer.close();
        } catch (IOException e) {}

        // The viewer Uri uses the same reportFolder the file was written to.
        Uri attUri = new AccountPicker().getFileUri(activity, reportFolder + File.separator + "HTML", csvFileName);
        // The viewer opens only on request. The path is returned in both cases.
        if (openIt) {
            //open
            Intent intent = new Intent(activity, ActHtmlViewerCL.class);
            intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
            intent.putExtra("fp", attUri.toString());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        }
        // The relative path is returned even when openIt is false, so callers can attach or share
        // the file.
        return "/HTML/"+csvFileName;
    }

    /**
     * Writes the pending-reminder report and opens it. Reminders whose timestamp is after
     * intervalRef, or which are already marked reminded, are left out. period_to_mail 1 keeps only
     * reminders with a takdid value and 2 only those with takdid -1; any other value keeps both
     * kinds. Each row shows the day offset from today with the time, a summary, notes and a third
     * text column.
     */
    public static void exportToDoReport(final int period_to_mail, final int repeatable_yn
            , final int reminded_yn, long intervalRef
            , final Activity activity, final BackupDatabaseHelper dataStore ){
        new ConfigStore(activity);
        ContentValues mPrfs = ConfigStore.readAll(activity);
        String reportFolder;
        // An empty export-folder setting falls back to the external storage root, as in the other
        // reports.
        reportFolder = mPrfs.getAsString((activity.getString(R.string.pref_export_folder_key)));
        if (reportFolder.trim().equals("")) {
            reportFolder = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        FileWriter writer = null;
        File htmlFile =null;
        try {
            //create new directory if not exists
            final File dir = new File(reportFolder + "/HTML");
            if (!dir.exists())
                dir.mkdirs();
            // The file name is a fixed resource, so each to-do export replaces the last one.
            htmlFile = new File(dir, activity.getString(R.string.filename_todo));
            writer = new FileWriter(htmlFile);
        }
        catch(Exception e) {}

        // If the file cannot be created, the dialog is shown and nothing else happens.
        if (writer ==null) {
            showErrorDialog(activity, false, "");
            return;
        }
        // html
        try {
            writer.append( readRawResource(activity, R.raw.htmlstyle));
        } catch (IOException e) {}
        //report title --------------------------------------------------------------------------
        Calendar today = Calendar.getInstance();
        try {
            writer.append("<table class=\"bbrdo\"><tr><td id=\"c1\"><i>" +
                    activity.getResources().getString(R.string.report_naming) + "</i></td>"
                    + "<td><b>" + String.format(Locale.getDefault(),"%te %tB %tY", today, today, today) + "</b></td></tr>"
                    + "<tr><td>" + activity.getResources().getString(R.string.select_task) + "</td><td>"
                    + ToDoTasksActivity.buildPeriodLabel(period_to_mail,  repeatable_yn, reminded_yn, activity)
                    +"</table><p>");
        } catch (IOException e) {}
        try {
            // The header's four columns match the four cells written for each reminder below.
            writer.append("<table class=\"bbrdo\"><tr>"
                    + "<th>" + activity.getResources().getString(R.string.taskDesc) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.type) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.text_notes) + "</th>"
                    + "<th>" + activity.getResources().getString(R.string.repetition_type_label) + "</th>"
                    + "</tr>");
        } catch (IOException e) {}

        ArrayList<PendingRecord> reminders;
        // All reminders are loaded at once and filtered in the loop below.
        reminders = ReminderQueries.getAllReminders(activity, dataStore);
        // A null list ends the method with the header written and no footer, and the viewer is not
        // started.
        if (reminders == null) return;

        Calendar fromTimeCal = Calendar.getInstance();

        // minT is 23:59:59 yesterday and maxT 23:59:59 today. Together they define the "today"
        // window for the day-offset count.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -1);
        cal.set(Calendar.HOUR_OF_DAY,23);
        cal.set(Calendar.MINUTE,59);
        cal.set(Calendar.SECOND,59);
        // end of yesterday and end of today
        final long minT = cal.getTimeInMillis();
        // Moving forward one day from the end of yesterday gives the end of today.
        cal.add(Calendar.DAY_OF_MONTH, 1);
        final long maxT = cal.getTimeInMillis();

        String dateStr, timeStr, summaryStr, notesStr, extraNotesStr;
        long minReminderTime;
        ContentValues mRow=null;
        int daysDiff;

        // The map from person id to label feeds the summary text of task-linked reminders.
        HashMap names = AlarmDefaults.mapLabels(activity, dataStore);
        for (PendingRecord mDb : reminders) {
            // only reminders due up to the reference time
            if (mDb.getValues().getAsLong(activity.getString(R.string.reminder_timestamp_col))
                    > intervalRef) continue;
            // Mode 2 drops reminders tied to a task, leaving only those with takdid -1.
            if (period_to_mail==2
                 && mDb.getValues().getAsLong(activity.getString(R.string.takdid_col))!=-1)  continue;
            // Mode 1 keeps only task-linked reminders.
            if (period_to_mail==1
                    && mDb.getValues().getAsLong(activity.getString(R.string.takdid_col))==-1)  continue;
            // skip already reminded
            if (mDb.getValues().getAsInteger(activity.getString(R.string.remindered_yn_col))==1)
                continue;

            // The shown time is the task's own time from findTaskMillis when the reminder is
            // task-linked and has no next-reminder timestamp (-1). Otherwise it is the reminder
            // timestamp.
            minReminderTime = (mDb.getValues().getAsLong(activity.getString(R.string.takdid_col)) != -1
                                && mDb.getValues().getAsLong(activity.getString(R.string.nextrem_tsamp_col)) == -1 ?
                                ToDoTasksActivity.findTaskMillis(mDb.getValues().getAsLong(activity.getString(R.string.takdid_col)), activity, dataStore)
                                : mDb.getValues().getAsLong(activity.getString(R.string.reminder_timestamp_col)));

            // The clock time is taken before the date is shifted, and shifting by whole days does
            // not change it.
            fromTimeCal.setTimeInMillis(minReminderTime);
            timeStr = TimeFormat.formatClock(activity, fromTimeCal.get(Calendar.HOUR_OF_DAY), fromTimeCal.get(Calendar.MINUTE));
            //------------------------------------------------------------------------------------
            daysDiff = 0;
            // A future time is stepped back one day at a time until it falls at or before the end
            // of today, counting the days. A reminder three days ahead gives daysDiff 3.
            if (fromTimeCal.getTimeInMillis() > maxT) {
                // Stepping by DAY_OF_MONTH through Calendar handles month and year boundaries.
                while (fromTimeCal.getTimeInMillis() > maxT) {
                    fromTimeCal.add(Calendar.DAY_OF_MONTH, -1);
                    if (++daysDiff > 5370) break;//15 years
                }
                // Entries more than the step cap away are dropped instead of shown with a wrong
                // offset.
                if (daysDiff>5370) continue;
            }
            else if (fromTimeCal.getTimeInMillis() < minT) {
                // A past time is stepped forward until it passes the end of yesterday. A reminder
                // two days back gives daysDiff -2.
                while (fromTimeCal.getTimeInMillis() < minT) {
                    fromTimeCal.add(Calendar.DAY_OF_MONTH, 1);
                    if (--daysDiff <-5370) break;//-15 years
                }
                if (daysDiff<-5370) continue;//-15 years
            }

            // The offset prefix is a blank space for today, "+3" or "-2" otherwise, and is
            // followed by two spaces.
            String diffStr = "";
            if (daysDiff == 0) {
                diffStr += "&nbsp;";
            }
            else if (daysDiff < 0)
                diffStr += "" + "-" + (-daysDiff);
            else if (daysDiff > 0)
                diffStr += "" + "+" + (daysDiff);

            diffStr += "&nbsp;&nbsp;";

            // Only offsets 0 and +1 get the today and tomorrow words. Every other offset,
            // including +2 and negatives, gets the "ago" string after its number.
            if (daysDiff == 0)
                    dateStr = diffStr +"<b>"+ activity.getString(R.string.list_today) + "</b>";
            else if (daysDiff == 1)
                    dateStr = diffStr + activity.getString(R.string._tomorrow);
            else
                    dateStr = diffStr + activity.getString(R.string.ago);

            //------------------------------------------------------------------------------------
            if (mDb.getValues().getAsLong(activity.getString(R.string.takdid_col)) != -1)
            {
                // Task-linked reminders take their summary and both notes from the record with the
                // takdid id.
                mRow = RecordLoader.getValues(mDb.getValues().getAsLong(activity.getString(R.string.takdid_col)), activity, dataStore);
                // A task id with no record drops the row.
                if (mRow == null) continue;
                summaryStr = TaskListAdapter.formatPersons(activity, dataStore
                        , (String) names.get(mRow.getAsLong(activity.getString(R.string.personId_col)))
                        , mRow.getAsString(activity.getString(R.string.service_col))
                        , mRow.getAsString(activity.getString(R.string.persons_col)));

                notesStr = mRow.getAsString(activity.getString(R.string.notes_col));
                extraNotesStr = mRow.getAsString(activity.getString(R.string.text_summary_col));
            }
            else {
                // Other reminders use their own remparam, message and repeat_every columns for the
                // three text cells.
                summaryStr = mDb.getValues().getAsString(activity.getString(R.string.remparam_col));
                notesStr = mDb.getValues().getAsString(activity.getString(R.string.message_col));
                extraNotesStr = mDb.getValues().getAsString(activity.getString(R.string.repeat_every_col));
            }

            try {
                // A null notes or extra-notes value throws inside the string build, and the catch
                // drops the row before anything is appended.
                writer.append("<tr>"
                                + "<td id=\"cgrpnm\">" + dateStr + "&nbsp;&nbsp;@&nbsp;" + timeStr + "</td>"
                                + "<td>" + summaryStr + "</td>"
                                + "<td>" + notesStr.replace("\n", "<br>") + "</td>"
                                + "<td>" + extraNotesStr.replace("\n", "<br>") + "</td>"
                                + "</tr>" );
            } catch (Exception e) {}
        }
        try {
            writer.append("</table>"); //table end
            appendFooter(writer, activity);
            writer.append("</body></html>");
            writer.flush();
            writer.close();
        } catch (IOException e) {}

        // The file name is taken from the File object, which is set whenever the writer exists.
        final String csvFileName = htmlFile.getName();
        // The viewer Uri is built from the same reportFolder and HTML subfolder.
        Uri attUri = new AccountPicker().getFileUri(activity, reportFolder + File.separator + "HTML", csvFileName);
        //open
        Intent intent = new Intent(activity, ActHtmlViewerCL.class);
        intent.putExtra("fp", attUri.toString());
        intent.putExtra("thx", ThemeUtils.getThemeIndex(activity));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        activity.startActivity(intent);
    }

    /**
     * Rewrites colorPalette[1..15] from colour resources as "#rrggbb". The ARGB int is printed in
     * hex and the two alpha digits are dropped when there are eight. For example, 0xFFAABBCC
     * prints as "ffaabbcc", then becomes "aabbcc", then "#aabbcc".
     */
    private static void loadColorPalette(Context context){
        for (int ci = 1; ci<colorPalette.length; ci++){
            int res =-1;
            // The indices 1 to 15 map one-to-one onto resources. A case missing for any index
            // below the array length would leave res at -1 for getColor.
            switch (ci) {
                case 1: res = R.color.pastel_green3; break;
                case 2: res = R.color.pastel_green; break;
                case 3: res = R.color.pastel_clay; break;
                case 4: res = R.color.pastel_orange; break;

                case 5: res = R.color.pastel_green25; break;
                case 6: res = R.color.pastel_pastelpurp; break;
                case 7: res = R.color.pastel_paleviol; break;

                case 8: res = R.color.pastel_palegreen; break;
                case 9: res = R.color.pastel_lightgreenblue; break;
                case 10: res = R.color.pastel_maroon; break;

                case 11: res = R.color.pastel_lightgreenblue3; break;
                case 12: res = R.color.pastel_lightgreenblue2; break;

                case 13: res = R.color.pastel_academycapback; break;
                case 14: res = R.color.pastel_palepinkpurp; break;
                case 15: res = R.color.pastel_palevi; break;
            }
            int color = ContextCompat.getColor(context, res);
            // %x of a negative int prints its 32-bit two's-complement hex, so an opaque colour
            // always gives eight digits.
            colorPalette[ci] = String.format("%x",color);
            // Colours with fewer than seven hex digits keep every digit.
            if (colorPalette[ci].length()>6) colorPalette[ci] = colorPalette[ci].substring(2,colorPalette[ci].length());
            // The "#" prefix makes the value usable directly in the CSS border styles of
            // writeDayColumn.
            colorPalette[ci] = "#"+colorPalette[ci];
        }
    }
    /**
     * Draws the left hour grid and returns how many rows it drew. The hour range is the work hours
     * from preferences, widened by the values from TimerDatabase.computeRange for that day. Each
     * hour gets one row per interval, and the last hour gets only its first row. Rows are a line
     * div and a label div 33px apart starting at top 33. Example: a 30-minute interval from 9 to
     * 11 gives 9:00, 9:30, 10:00, 10:30 and 11:00, so 5 rows with tops 33 to 165.
     */
    public static int writeHourGrid(int yy, int mm, int dd, Activity activity
                            , BackupDatabaseHelper mDataStore, ConfigStore ghr_prefs
                            ,FileWriter writer) {
        ContentValues mPrfs = ConfigStore.readAll(activity);
        // The interval preference is stored as text and parsed to minutes. It sets how many rows
        // each hour gets: 30 gives two, 15 gives four.
        int mIntervalMns = Integer.parseInt(mPrfs.getAsString(activity.getResources().getString(R.string.meeting_interval_prefs_key)));
        String fromStr = mPrfs.getAsString(activity.getResources().getString(R.string.work_hours_from_key));
        String toStr = mPrfs.getAsString(activity.getResources().getString(R.string.work_hours_to_key));
        // Work hours are "H:MM" strings split on the colon: "08:30" gives hour 8 and minute 30.
        int fromH = Integer.parseInt(fromStr.split(":")[0].trim());
        int fromMn = Integer.parseInt(fromStr.split(":")[1].trim());
        int toH = Integer.parseInt(toStr.split(":")[0].trim());
        int toMn = Integer.parseInt(toStr.split(":")[1].trim());
        String lblStr;
        int fH = fromH;
        int tH = toH;
        // computeRange returns two hours, or -1 for "none", used only to widen the range.
        int[] existentEvents = TimerDatabase.computeRange(activity, mDataStore, yy, mm, dd, 7);
        // A first value earlier than the work start moves the grid start up to it.
        if (existentEvents[0]!=-1
            && existentEvents[0]<fromH)
            fH = existentEvents[0];
        // A second value later than the work end extends the grid end down to it.
        if (existentEvents[1]!=-1
            && existentEvents[1]>toH)
        tH = existentEvents[1];
        // mPos is the pixel top of the next row, starting one row down to leave room for the day
        // headers. gridYPos counts the rows.
        int hPos, mPos = 33, gridYPos=0;
        int cHour=fH;
        Calendar cal   = Calendar.getInstance();
        do {
            cal.set(Calendar.HOUR_OF_DAY, cHour);
            cal.set(Calendar.MINUTE, 0);
            // m steps through the minute labels in parallel with i, by the same interval.
            for (int i = 0, m = 0; i < 60; i += mIntervalMns) {
                // Hours past 23 are labelled modulo 24, so hour 25 shows as 1.
                if (cHour >=24)
                    lblStr = TimeFormat.formatClock(activity, cHour%24, m);
                else
                    lblStr = TimeFormat.formatClock(activity, cHour, m);
                m += mIntervalMns;
                hPos = 3;
                // Shorter labels are pushed right by 9px per missing character up to 8. A
                // four-character label gets 3 + 4*9 = 39px.
                if (lblStr.length()<8) {
                    hPos += (8-lblStr.length())*9;// right-align short labels
                }
                try {
                    // The line div marks the row boundary and the label sits 4px below it.
                    writer.append("<div class=\"hr\"" +
                            " style=\"" +
                            "position: absolute; " +
                            "top: " + mPos + "px; " +
                            "left: " + 1 + "px; " +
                            "\">"
                            + "</div>");
                    writer.append("<div class=\"lbl\"" +
                            " style=\"" +
                            "position: absolute; " +
                            "top: " + (mPos+4) + "px; " +
                            "left: " + hPos + "px;" +
                            "\">" + lblStr + "</div>");
                } catch (IOException e) {}
                mPos += 33;
                gridYPos++;
                // For the last hour only the first row is drawn, so the grid ends on that hour's
                // full mark.
                if (cHour == tH) break;
            }
        } while (++cHour <= tH);
        // The count sets the height of every day column and the vertical placement of the footer
        // and table.
        return  gridYPos;
    }

    /**
     * Draws one day column at gridXPos and returns the x position for the next column. Event boxes
     * from ScheduleViewBuilder.loadDayEntries are drawn as empty divs whose coloured borders form
     * the rectangle: 66px left plus 66px right make a 132px-wide box, with top and bottom borders
     * of borderHgt each. A vertical separator and a day header box with its label follow. Sundays
     * get a pink header and red bold text.
     */
    public static int writeDayColumn(int maxY, int gridXPos
            , int yy ,int mm,int dd
            , boolean showHourLbl
            , Activity activity , BackupDatabaseHelper mDataStore, ConfigStore ghr_prefs
            , FileWriter writer ) {

        // Reloading the palette on every call means colour resources are in place before any box
        // reads colorPalette.
        loadColorPalette(activity);
        Calendar vcal = Calendar.getInstance();
        vcal.set(Calendar.YEAR, yy);
        vcal.set(Calendar.MONTH, mm);
        vcal.set(Calendar.DAY_OF_MONTH, dd);
        vcal.set(Calendar.HOUR_OF_DAY, 1);

        final int boxRowHeight = 33;
        int upperLimit, baseX, hgt, borderHgt;
        // maxY, the grid row count, and the date decide which entries come back and their row,
        // span, column and colour values.
        ArrayList<DayEntry> dayEntries =
                ScheduleViewBuilder.loadDayEntries(activity, mDataStore, ghr_prefs, maxY
                        , vcal.get(Calendar.YEAR)
                        , vcal.get(Calendar.MONTH)
                        , vcal.get(Calendar.DAY_OF_MONTH)
                        , 0
                );
        int xSpan;
        int maxPos;
        // A null entry list still gets a separator and header, with the separator drawn one column
        // width right of gridXPos.
        if (dayEntries != null) {
            maxPos = 0;
            xSpan = 1;
            for (DayEntry dE : dayEntries) {
                // The box top is its row times 33, plus 35 added below, which clears the header
                // and aligns with the grid lines.
                upperLimit = dE.getRow() * boxRowHeight;
                baseX = dE.getColumn() * (136) + gridXPos;
                // maxPos tracks the left edge of the rightmost sub-column, so the separator lands
                // after it.
                if (maxPos<baseX) maxPos = baseX;
                // xSpan becomes the number of side-by-side sub-columns, and the header box is
                // widened to match.
                if (xSpan<dE.getColumn()+1) xSpan = dE.getColumn()+1;
                // Half the span height goes to each of the top and bottom borders. A span of 4
                // gives 66, a border of 64 and a 128px-tall box. Row 2 in column 1 with gridXPos
                // 81 sits at top 101 and left 217.
                hgt = dE.getRowSpan() * boxRowHeight / 2;
                borderHgt = hgt - 2;
                // 35 rather than 33 shifts boxes two pixels down from their grid line.
                upperLimit += 35;
                try {
                    // Every border uses the entry's palette colour, so the box appears solid with
                    // no content of its own.
                    writer.append("<div class=\"gc3\"" +
                            " style=\"position: absolute; " +
                            "border-top: " + borderHgt + "px solid "+ colorPalette[dE.getColorIndex()] + "; " +
                            "border-bottom: " + borderHgt + "px solid "+ colorPalette[dE.getColorIndex()] + "; "+
                            "border-left: "  + 66 + "px solid "+ colorPalette[dE.getColorIndex()] + "; " +
                            "border-right: " + 66 + "px solid "+ colorPalette[dE.getColorIndex()] + "; "+
                            "top: " + upperLimit + "px; "+
                            "left: "+ baseX + "px;" +
                            "\"></div>");
                    // The label's top padding centres it roughly in the box. Multi-row boxes get
                    // half the height minus 15, or minus 19 for labels of 16 characters or more:
                    // span 4 with a short label gives 51px. Single-row boxes get 4px.
                    hgt = ((dE.getRowSpan() > 1)  ?
                           hgt - (dE.getLabel().length() < 16 ? 15 : 19)
                           : 4);
                    // Box labels are written only when showHourLbl is true. The box itself is
                    // always drawn.
                    if (showHourLbl)
                        writer.append("<div class=\"lbl\"" +
                                " style=\"position: absolute; " +
                                "top: " + upperLimit + "px; "+
                                "left: "+ baseX + "px; " +
                                "width: "+ (-4+136) + "px; " +
                                "height: "+ (borderHgt*2) + "px; "+
                                "padding-top: " + hgt + "px; " +
                                " color: #ffffff; "+
                                "text-align: center;"+
                                "\">"+ dE.getLabel() +"</div>");
                } catch (IOException e) {}
            }
        }
        else {
            // With no entries the separator's reference is gridXPos, treated as 0 when negative.
            maxPos = (gridXPos > 0) ? gridXPos : 0;
            xSpan = 1;
        }
        // closing line of the day column
        try {
            // The separator is a 1px black left border whose top border spans maxY rows, placed
            // 136px right of the rightmost sub-column.
            writer.append(new StringBuilder()
                    .append("<div ")
                    .append("style=\"position: absolute; ")
                    .append("top: 33px; ")
                    .append("left: ")
                    .append(maxPos + ((136))).append("px; ")
                    .append("border-top: ")
                    .append((maxY * boxRowHeight)).append("px solid #000; ")
                    .append("border-left: " + 1 + "px solid #000; ")
                    .append("\"></div>")
                    .toString());
        } catch (IOException e) {}
        // day header box
        String vColor, colorF;
        try {
            // DAY_OF_WEEK 1 is Calendar.SUNDAY, the only day styled differently.
            if (vcal.get(Calendar.DAY_OF_WEEK) == 1) {
                // Sunday
                vColor = "#ffdddd"; colorF = "color: #cc0000; font-weight:bold;";
            }
            else {
                vColor = "#ececec"; colorF = "color: #000; font-weight:normal;";
            }
            // The header box is 32px high from two 16px borders and 136*xSpan-4 pixels wide. Two
            // sub-columns give 134px per side border.
            writer.append("<div" +
                    " class=\"\" style=\"position: absolute; " +
                    "border-top: " + 16 + "px solid "+ vColor + "; " +
                    "border-bottom: " + 16 + "px solid "+ vColor + "; "+
                    "border-left: "  + (((136 )*xSpan/2)-2) + "px solid "+ vColor + "; " +
                    "border-right: " + (((136)*xSpan/2)-2) + "px solid "+ vColor + "; "+
                    "top: " + (0) + "px; "+
                    "left: "+ (gridXPos) + "px;" +
                    "\"></div>");
            // The header text shows the weekday abbreviation, day of month and short month in the
            // device locale, centred over all sub-columns.
            writer.append("<div class=\"lbl\"" +
                    " style=\"position: absolute; " +
                    "top: " + (0) + "px; "+
                    "left: "+ (gridXPos) + "px; " +
                    "width: "+ (-2+(136 )*xSpan) + "px; " +
                    "height: "+ (33) + "px; "+
                    "padding-top: " + 4 + "px;  " +
                    "text-align: center; "+ colorF +
                    " \">"+ (String.format(Locale.getDefault(), "%ta %te %tb", vcal, vcal, vcal)) +"</div>");
        } catch (IOException e) {}
        // The next column starts 140px after the rightmost sub-column, 4px past the separator. A
        // one-column day at 81 returns 221.
        return  (maxPos+140); // x position of the next day column
    }

    /**
     * Reads a raw resource as UTF-8 text line by line and re-adds '\n' after each line, so line
     * endings come out as '\n'. Returns null if reading fails.
     */
    private static String readRawResource(Context con, int resId) {
        StringBuilder body = new StringBuilder();
        String nextLine;
        // The resource is opened by id from the app's resources. Any IOException while opening or
        // reading makes the method return null rather than partial text.
        try {
            InputStream inputStream  = con.getResources().openRawResource(resId);
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            while((nextLine = bufferedReader.readLine()) != null)
            {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) { return null; }
        return body.toString();
    }

    /**
     * Shows a one-button alert titled with report_naming. If the activity is null or finishing, it
     * returns without showing anything, since an alert cannot be attached there.
     */
    public synchronized static void showErrorDialog(final Activity context, boolean show_path, String path) {
        // Callers reach this after a failed file open, often from a background path, so the
        // activity may already be gone.
        if (context==null || context.isFinishing() ) return;
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        // With show_path true the message is report_filed plus the path with "/mnt" removed.
        // Otherwise it is the reservation_report_filed string. Every call in this file passes
        // false.
        if (show_path==true) {
            alertDialog.setTitle(context.getResources().getString(R.string.report_naming));
            alertDialog.setMessage(context.getResources().getString(R.string.report_filed) + ":\n" + path.replace("/mnt",""));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        else {
            alertDialog.setTitle(context.getResources().getString(R.string.report_naming));
            alertDialog.setMessage(context.getResources().getString(R.string.reservation_report_filed));
            alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
        }
        // Exceptions from show(), such as a window that is no longer valid, are swallowed so the
        // export call returns normally.
        try {
            alertDialog.show();
        }
        catch (Exception e) { }
    }
}
