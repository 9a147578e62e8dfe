/*
 * Fills an expanded row's details container from one appointment's stored values: description,
 * start time with duration, user text, service text, details and a recurrence line, hiding each
 * view whose text is empty. Where a search filter is present, description and details go through
 * highlightMatches, which shortens the text around the first match and colours every match if the
 * user's preferences allow. queryAppointments separately picks which entries to load for a year
 * according to the source type.
 */
package app.appointments.ui;

import app.data.BackupDatabaseHelper;
import app.data.EventQuery;
import app.data.RecordLoader;
import app.data.RecordSourceType;
import app.data.ThemeUtils;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import gmin.app.reservations.hr2.free.R;

import java.util.ArrayList;
import java.util.Calendar;

public class InlineAppointmentLoader {

    /**
     * Matching ignores case. If the first match starts after cut/2, the text is cut to start cut/2
     * characters before it and prefixed with "...". Example: "abcdefghij match", filter "match",
     * cut 10: the match is at 11 > 5, giving "...ghij match" (13 chars), which exceeds 10 and
     * becomes "...ghij ma...".
     */
    private static SpannableString highlightMatches(Context context, String txt, String filter, int cut, boolean apply) {
        // Remove newlines before any other processing
        String cleanedTxt = txt.replace("\n", " ");

        if (cleanedTxt.toLowerCase().indexOf(filter.toLowerCase()) > cut / 2) {
            cleanedTxt = "..." + cleanedTxt.substring(cleanedTxt.toLowerCase().indexOf(filter.toLowerCase()) - cut / 2);
        }

        if (cleanedTxt.length() > cut) {
            cleanedTxt = cleanedTxt.substring(0, cut) + "...";
        }

        SpannableString match = new SpannableString(cleanedTxt);

        if (apply) {
            // Filters shorter than two non-space characters return the shortened text without
            // highlights.
            if (filter.trim().length() < 2) return match;

            int color = ThemeUtils.getThemeColor(context, 2130969109);

            // Themes with index 4 or higher use a second theme attribute for the match colour.
            if (ThemeUtils.getThemeIndex(context) >= 4){
                color = ThemeUtils.getThemeColor(context, 2130969119);
            }

            int index = 0;
            while (index < cleanedTxt.length()) {
                index = cleanedTxt.toLowerCase().indexOf(filter.toLowerCase(), index);
                if (index < 0) {
                    break;
                }
                // Searching resumes one character after each match start, so overlapping matches
                // are found: in "aaa" the filter "aa" is marked at 0 and at 1.
                index++;

                // Both spans cover filter.length() characters from the match start, which was
                // decremented back to index - 1.
                match.setSpan(
                        new BackgroundColorSpan(0x33BBBBBB),
                        index - 1,
                        index - 1 + filter.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                match.setSpan(
                        new ForegroundColorSpan(color),
                        index - 1,
                        index - 1 + filter.length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return match;
    }

    /**
     * BY_SERVICE always gives an empty list, BY_USER and BY_GROUP load with an empty filter text,
     * and BY_TEXT loads only when the filter is non-empty.
     */
    public ArrayList queryAppointments(long year, RecordSourceType sourceType, Handler handler, Activity activity,
                                       BackupDatabaseHelper dataSource, ContentValues values, long group_id, long user_id,
                                       String filter) {

        ArrayList appointments = new ArrayList();

        if (sourceType == RecordSourceType.BY_SERVICE) {
            return appointments;
        }
        if (sourceType == RecordSourceType.BY_USER || sourceType == RecordSourceType.BY_GROUP) {
            return RecordLoader.getEntriesForFilter(activity, dataSource, sourceType, "", year, group_id, user_id);
        }
        if (sourceType != RecordSourceType.BY_TEXT || filter == null || filter.isEmpty()) {
            return appointments;
        }
        // Each % and _ is prefixed with a backslash; these are the LIKE wildcard characters in
        // SQL.
        return RecordLoader.getEntriesForFilter(activity, dataSource, sourceType, filter.replace("%", "\\%").replace("_", "\\_"), year, group_id, user_id);
    }

    public void bindDetails(Activity activity, BackupDatabaseHelper dataSource, LinearLayout linearLayout, long id, String filter){
        // Preferences live in the store named after the package; each of the three highlight
        // switches defaults to true.
        SharedPreferences preferences = activity.getSharedPreferences(activity.getPackageName(), Context.MODE_PRIVATE);

        boolean enableHighlights = preferences.getBoolean(activity.getString(2131689594), true);
        boolean enableHighlightTitle = preferences.getBoolean(activity.getString(2131689624), true);
        boolean enableHighlightText = preferences.getBoolean(activity.getString(2131689622), true);

        ContentValues values = RecordLoader.getValues(id, activity, dataSource);

        // When no values are found, the views keep whatever they showed before.
        if (values == null) return;

        // Starts from the current time and overwrites the date, hour and minute from the stored
        // fields; seconds are zeroed.
        Calendar appCal = Calendar.getInstance();
        appCal.set(Calendar.SECOND, 0);
        appCal.set(Calendar.YEAR, values.getAsInteger(activity.getString(2131689864)));
        appCal.set(Calendar.MONTH, values.getAsInteger(activity.getString(2131689851)));
        appCal.set(Calendar.DAY_OF_MONTH, values.getAsInteger(activity.getString(2131689844)));
        appCal.set(Calendar.HOUR_OF_DAY, values.getAsInteger(activity.getString(2131689849)));
        appCal.set(Calendar.MINUTE, values.getAsInteger(activity.getString(2131689850)));

        String appDescription = values.getAsString(activity.getString(2131689862));
        if (appDescription!=null && !appDescription.isEmpty()) {
            if (filter!=null && !filter.isEmpty()){
                // Highlighting is applied only when both the general and the description switches
                // are on; a cut of 10000 leaves most texts whole.
                SpannableString highlightedTitle = highlightMatches(activity, appDescription, filter, 10000, enableHighlightTitle && enableHighlights);
                ((TextView)linearLayout.findViewById(R.id.details_description)).setText(highlightedTitle);
            }
            else{
                ((TextView)linearLayout.findViewById(R.id.details_description)).setText(appDescription);
            }
            linearLayout.findViewById(R.id.details_description).setVisibility(View.VISIBLE);
        }
        else{
            linearLayout.findViewById(R.id.details_description).setVisibility(View.GONE);
        }

        // The duration is computed from the start hour and minute and two more stored fields and
        // placed under the date on a second line.
        String appTime = TimeFormat.formatDateTime(activity, appCal) + "\n ";
        appTime += TimeFormat.formatDuration(activity, TimeFormat.minutesBetween(
                values.getAsInteger(activity.getString(2131689849)),
                values.getAsInteger(activity.getString(2131689850)),
                values.getAsInteger(activity.getString(2131689846)),
                values.getAsInteger(activity.getString(2131689847))
            ));

        ((TextView)linearLayout.findViewById(R.id.details_time)).setText(appTime);
        linearLayout.findViewById(R.id.details_time).setVisibility(View.VISIBLE);

        String columnKeyS = values.getAsString(activity.getString(2131689853));

        // The stored key text is turned into a display string by EventQuery.
        String theUserName = EventQuery.formatEntries(activity, dataSource, columnKeyS);
        if (theUserName!=null && !theUserName.isEmpty()) {
            ((TextView) linearLayout.findViewById(R.id.details_user)).setText(theUserName);
            linearLayout.findViewById(R.id.details_user).setVisibility(View.VISIBLE);
        }
        else{
            linearLayout.findViewById(R.id.details_user).setVisibility(View.GONE);
        }

        // Falls back to the user text when the summary has no "txt" entry
        String theServiceName = theUserName;

        ContentValues serviceValues = RecordLoader.buildSummary(
                values.getAsString(activity.getString(2131689860)), activity, dataSource);

        // A summary that has a txt entry supplies the service text instead of the user text.
        if (serviceValues!=null && serviceValues.containsKey("txt")){
            theServiceName = serviceValues.getAsString("txt");
        }

        // The service line shows only when the stored service key and the resolved text are both
        // non-empty.
        if (!values.getAsString(activity.getString(2131689860)).isEmpty() && !theServiceName.isEmpty()){
            ((TextView)linearLayout.findViewById(R.id.details_service)).setVisibility(View.VISIBLE);
            ((TextView)linearLayout.findViewById(R.id.details_service)).setText(theServiceName);
        }
        else{
            ((TextView)linearLayout.findViewById(R.id.details_service)).setVisibility(View.GONE);
        }

        // The details text follows the same pattern as the description, with its own highlight
        // switch.
        String details = values.getAsString(activity.getString(2131689852));
        if (details!=null && !details.isEmpty()){

            CharSequence highlighted = details;
            if (filter!=null && !filter.isEmpty()){
                highlighted = highlightMatches(activity, details, filter, 10000, enableHighlightText && enableHighlights);
            }
            ((TextView)linearLayout.findViewById(R.id.details_details)).setText(highlighted);
            linearLayout.findViewById(R.id.details_details).setVisibility(View.VISIBLE);
        }
        else{
            linearLayout.findViewById(R.id.details_details).setVisibility(View.GONE);
        }

        String reminder = values.getAsString(activity.getString(2131689854));
        if (reminder!=null && !reminder.isEmpty()){
            ((TextView)linearLayout.findViewById(R.id.details_recurrence)).setText(reminder);
            linearLayout.findViewById(R.id.details_recurrence).setVisibility(View.VISIBLE);
        }
        else{
            linearLayout.findViewById(R.id.details_recurrence).setVisibility(View.GONE);
        }
    }
}
