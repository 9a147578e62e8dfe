/*
 * Static helpers for the list screen. They build a shortened snippet with search hits highlighted,
 * and store and load two timestamps, each in a SharedPreferences file named after its key. They
 * also act on the reservation checkboxes nested one level inside the list container, to select
 * all, count or delete them, and show or hide the filter panel.
 */
package gmin.app.reservations.hr2.free;

import app.data.BackupDatabaseHelper;
import app.data.RecordLoader;
import app.data.ThemeUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Calendar;

public abstract class UiHelper {
    /**
     * Flattens newlines and, when the first hit lies past half of maxLength, cuts the text to
     * start half of maxLength before the hit. It then trims to maxLength plus "..." and marks
     * every hit. For example, "Hello world foo bar" with query "bar" and maxLength 20 has its hit
     * at 16. Since 16 is past 10, the text becomes "...world foo bar", and characters 13 to 16 are
     * marked. The query must not be null.
     */
    public static SpannableString highlightText(Context context, String text, String query, int maxLength, boolean highlightEnabled) {
        String displayText = text.replace("\n", " ");
        int queryPos = displayText.toLowerCase().indexOf(query.toLowerCase());
        int halfLength = maxLength / 2;
        if (queryPos > halfLength) {
            displayText = "..." + displayText.substring(displayText.toLowerCase().indexOf(query.toLowerCase()) - halfLength);
        }
        if (displayText.length() > maxLength) {
            displayText = displayText.substring(0, maxLength) + "...";
        }
        SpannableString span = new SpannableString(displayText);
        // Highlighting needs a query whose trimmed length is at least 2, though the marked length
        // uses the untrimmed query.
        if (!highlightEnabled || query.trim().length() < 2) {
            return span;
        }
        int highlightColor = ThemeUtils.getThemeColor(context, 2130969109);
        // Themes with index 4 and above take a second color attribute.
        if (ThemeUtils.getThemeIndex(context) >= 4) {
            highlightColor = ThemeUtils.getThemeColor(context, 2130969119);
        }
        int searchPos = 0;
        while (searchPos < displayText.length()) {
            int matchPos = displayText.toLowerCase().indexOf(query.toLowerCase(), searchPos);
            if (matchPos >= 0) {
                // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so the marks do not grow with inserted
                // text.
                span.setSpan(new BackgroundColorSpan(867941307), matchPos, matchPos + query.length(), 33);
                span.setSpan(new ForegroundColorSpan(highlightColor), matchPos, matchPos + query.length(), 33);
                // Advancing by one marks overlapping hits too; "aa" in "aaa" marks positions 0 and
                // 1.
                searchPos = matchPos + 1;
            } else {
                searchPos = span.length();
            }
        }
        return span;
    }

    /**
     * The flag picks the preferences file and key, which share one name. A stored value wins.
     * Otherwise the non-search default is 23:58:00 one month from now and the search default is
     * today at 00:00:00. Milliseconds keep the current value, and any exception returns whatever
     * the calendar holds so far.
     */
    public static long loadTimestamp(Context context, boolean isSearch) {
        Calendar calendar = Calendar.getInstance();
        try {
            String prefsName = isSearch ? "spsft" : "spstt";
            SharedPreferences prefs = context.getSharedPreferences(prefsName, 0);
            if (prefs.contains(prefsName)) {
                calendar.setTimeInMillis(prefs.getLong(prefsName, 0));
            } else if (!isSearch) {
                calendar.set(13, 0);
                calendar.set(11, 23);
                calendar.set(12, 58);
                calendar.add(2, 1);
            } else {
                calendar.set(13, 0);
                calendar.set(11, 0);
                calendar.set(12, 0);
            }
        } catch (Exception e) {
        }
        return calendar.getTimeInMillis();
    }

    /**
     * Only ReservationCheckBox views that are direct children of a LinearLayout row directly
     * inside the list container follow the master box.
     */
    static void bindSelectAllCheckbox(final Activity activity) {
        ((CheckBox) activity.findViewById(2131296343)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (activity == null) {
                    return;
                }
                LinearLayout parent = (LinearLayout) activity.findViewById(2131296463);
                for (int i = 0; i < parent.getChildCount(); i++) {
                    if (parent.getChildAt(i) instanceof LinearLayout) {
                        LinearLayout row = (LinearLayout) parent.getChildAt(i);
                        for (int j = 0; j < row.getChildCount(); j++) {
                            if (row.getChildAt(j) instanceof ReservationCheckBox) {
                                ((ReservationCheckBox) row.getChildAt(j)).setChecked(isChecked);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Uses the same row walk as the select-all box and returns how many boxes are checked. When
     * countOnly is false and dataSource is not null, each checked record is also deleted by id.
     * The count is the same either way, and the views themselves are left in place.
     */
    static int countCheckedItems(Activity activity, BackupDatabaseHelper dataSource, boolean countOnly) {
        int totalChecked = 0;
        LinearLayout parent = (LinearLayout) activity.findViewById(2131296463);
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) parent.getChildAt(i);
                for (int j = 0; j < row.getChildCount(); j++) {
                    if (row.getChildAt(j) instanceof ReservationCheckBox) {
                        ReservationCheckBox checkbox = (ReservationCheckBox) row.getChildAt(j);
                        if (checkbox.isChecked()) {
                            totalChecked++;
                            if (!countOnly && dataSource != null) {
                                RecordLoader.deleteById(((ReservationCheckBox) row.getChildAt(j)).getReservationId(), activity, dataSource);
                            }
                        }
                    }
                }
            }
        }
        return totalChecked;
    }

    /**
     * Uses the same file and key naming as loadTimestamp; commit writes synchronously and errors
     * are ignored.
     */
    public static void saveTimestamp(Context context, boolean isSearch, long timestamp) {
        try {
            String key = isSearch ? "spsft" : "spstt";
            SharedPreferences.Editor editor = context.getSharedPreferences(key, 0).edit();
            editor.putLong(key, timestamp);
            editor.commit();
        } catch (Exception e) {
        }
    }

    static void toggleFilterPanel(Activity activity) {
        // A visibility of 0 is VISIBLE. The panel, list and first button are hidden or shown
        // together, and the last button always takes the opposite state.
        if (((RelativeLayout) activity.findViewById(2131296342)).getVisibility() == 0) {
            ((RelativeLayout) activity.findViewById(2131296342)).setVisibility(View.GONE);
            ((LinearLayout) activity.findViewById(2131296463)).setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(2131296530)).setVisibility(View.GONE);
            ((ImageButton) activity.findViewById(2131296841)).setVisibility(View.VISIBLE);
            return;
        }
        ((RelativeLayout) activity.findViewById(2131296342)).setVisibility(View.VISIBLE);
        ((LinearLayout) activity.findViewById(2131296463)).setVisibility(View.VISIBLE);
        ((ImageButton) activity.findViewById(2131296530)).setVisibility(View.VISIBLE);
        ((ImageButton) activity.findViewById(2131296841)).setVisibility(View.GONE);
    }
}
