package app.data;

import android.content.Context;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Locale;

import gmin.app.reservations.hr2.free.R;

/**
 * Time and date formatting utilities.
 */
public abstract class TimeFormat {

    /**
     * Calculates the number of minutes between two times.
     *
     * @param hoursA   First time hours
     * @param minutesA First time minutes
     * @param hoursB   Second time hours
     * @param minutesB Second time minutes
     * @return Minutes between the two times, 0 if the second time is before the first
     */
    public static int minutesBetween(int hoursA, int minutesA, int hoursB, int minutesB) {
        // Both times are taken on one day; crossing midnight yields 0, e.g. 23:30 to 00:15 gives
        // 0, not 45.
        int minutesBetween = (hoursB * 60 + minutesB) - (hoursA * 60 + minutesA);
        return minutesBetween >= 0 ? minutesBetween : 0;
    }

    /**
     * Adds minutes to a time. Returns new time as an array [hours, minutes].
     *
     * @param hours      Hours of the time
     * @param minutes    Minutes of the time
     * @param addMinutes Minutes to add
     * @return [newHours, newMinutes]
     */
    public static int[] addMinutes(int hours, int minutes, int addMinutes) {
        // Hours are not wrapped at 24: 23:50 plus 20 gives [24, 10].
        int totalMinutes = (hours * 60 + minutes) + addMinutes;
        int newHours = totalMinutes / 60;
        int newMinutes = totalMinutes % 60;
        return new int[]{newHours, newMinutes};
    }

    /**
     * Returns date in the form day month.
     * Example: 23 Jan
     *
     * @param context  Not used; the default locale is applied.
     * @param calendar Calendar containing the date to be formatted into a string
     * @return String with the formatted date
     */
    public static String formatDayMonth(Context context, Calendar calendar) {
        return String.format(Locale.getDefault(), "%te %tb", calendar, calendar);
    }

    /**
     * Returns date in the form day month year.
     * Example: 23 Jan 2014
     *
     * @param context  Not used; the default locale is applied.
     * @param calendar Calendar containing the date to be formatted into a string
     * @return String with the formatted date
     */
    public static String formatDayMonthYear(Context context, Calendar calendar) {
        return String.format(Locale.getDefault(), "%te %tb %tY", calendar, calendar, calendar);
    }

    /**
     * Generates a date-time string
     */
    public static String formatDateTime(Context context, Calendar calendar) {
        return is24HourFormat(context) ?
                new StringBuilder().append(String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar))
                    .append(formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)))
                    .toString() :
                (calendar.get(Calendar.AM_PM) == Calendar.AM ?
                    new StringBuilder().append(String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar))
                        .append(formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)))
                        .toString() :
                    new StringBuilder().append(String.format(Locale.getDefault(), "%te %tb %tY  ", calendar, calendar, calendar))
                        .append(formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)))
                        .toString());
    }

    /**
     * Generates time string
     */
    public static String formatTime(Context context, Calendar calendar) {
        return formatClock(context, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
    }

    /**
     * Generates weekday string
     */
    public static String formatWeekday(Context context, Calendar calendar) {
        String dayOfWeek = String.format(Locale.getDefault(), "%ta", calendar, calendar);
        // Keeps two letters of the weekday with the first capitalised, e.g. "mon." becomes "Mo".
        String result = dayOfWeek.substring(0, 1).toUpperCase();
        if (dayOfWeek.length() > 1) {
            result = result + String.format(Locale.getDefault(), "%ta", calendar, calendar).substring(1, 2).toLowerCase();
        }
        return result;
    }

    /**
     * Generates duration string
     */
    public static String formatDuration(Context context, int duration) {
        // Starts with a space, so a zero duration returns " " and an exact hour keeps a leading
        // space, e.g. 60 gives "1 h"-style text after it.
        String result = " ";
        if (duration >= 60) {
            result = (duration / 60) + " " + context.getString(R.string.app_apphr);
        }

        int mins = duration % 60;
        if (mins > 0) {
            // Uses greater-than, so 61 yields "1 h 1 min" spaced, while minutes alone follow the
            // initial space: 45 gives " 45 min".
            if (duration > 60) {
                result = result + " ";
            }
            result = result + mins + " " + context.getString(R.string.app_appmin);
        }

        return result;
    }

    /**
     * Generates month string
     */
    public static String formatMonth(Calendar calendar) {
        CharSequence month = DateFormat.format("MMM", calendar);
        // Only the first letter is upper-cased; the rest keeps the locale's case, e.g. "jan"
        // becomes "Jan".
        if (month.length() > 1) {
            month = new StringBuilder()
                .append(month.subSequence(0, 1).toString().toUpperCase(Locale.getDefault()))
                .append(month.subSequence(1, month.length()).toString())
                .toString();
        }
        return month.toString();
    }

    /**
     * Checks if 24-hour format is in use.
     */
    public static boolean is24HourFormat(Context context) {
        boolean result = true;
        try {
            // A missing setting counts as 24-hour format; only an explicit 12 switches to 12-hour.
            if (Settings.System.getInt(context.getContentResolver(), Settings.System.TIME_12_24) == 12) {
                result = false;
            }
        } catch (Settings.SettingNotFoundException ignored) { }
        return result;
    }

    /**
     * Formats clock time (12 or 24 hour depending on preference)
     */
    public static String formatClock(Context context, int hour, int minute) {
        String result;
        if (is24HourFormat(context)) {
            // Hours are not padded: 9:05 prints as "9:05".
            result = new StringBuilder().append("").append(hour)
                .append(minute < 10 ? ":0" : ":")
                .append(minute).toString();
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.HOUR_OF_DAY, hour);
            calendar.set(Calendar.MINUTE, minute);
            // Calendar.HOUR gives 0 for noon, so 12 is printed as is; midnight (hour 0) prints
            // "0:" in 12-hour mode.
            String hourStr = (hour == 12) ? (hour + ":") : (calendar.get(Calendar.HOUR) + ":");
            result = new StringBuilder()
                .append(minute < 10 ? (hourStr + "0") : hourStr)
                .append(minute).toString();
            int amPm = calendar.get(Calendar.AM_PM);
            // Morning times get two spaces, afternoon " p", so both suffixes have the same width.
            result = (amPm == Calendar.AM) ? (result + "  ") : (result + " p");
        }
        return result;
    }
}
