/*
 * Tracks time-limited purchases by storing a start timestamp in the package-named
 * SharedPreferences under each key string, then adding a fixed millisecond span for that key to
 * get its expiry. A feature is active while its latest expiry is at or after the current time.
 * Where several keys cover one feature, two for ad-block and four for webcal, the later expiry
 * wins. isPurchased, isLicensed and isFeatureUnlocked only wrap these checks, and formatExpiry and
 * isExpired apply the same per-key spans to a start time passed in by the caller.
 */
package app.data;

import gmin.app.reservations.hr2.free.R;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TrialPeriods
{
    /**
     * These strings serve both as the SharedPreferences keys for stored start times and as the
     * identifiers passed to formatExpiry and isExpired.
     */
    private static String adb100Key = "adb.100";
    private static String adb180Key = "adb.180";
    private static String webcal30Key = "webcal.30";
    private static String webcal100Key = "webcal.100";
    private static String webcal180Key = "webcal.180";
    private static String webcal360Key = "webcal.360";
    private static String ntbcp180Key = "ntbcp.180";

    public static String getAdb100Key()
    {
        return adb100Key;
    }

    public static String getAdb180Key()
    {
        return adb180Key;
    }

    public static String getNtbcp180Key()
    {
        return ntbcp180Key;
    }

    public static String getWebcal100Key()
    {
        return webcal100Key;
    }

    public static String getWebcal180Key()
    {
        return webcal180Key;
    }

    /**
     * Returns "" for a null or empty key and for an expiry already past; a key not listed below
     * gets no span, so expiryDate itself is tested. For example, adb.100 with a start of now minus
     * 1000 ms ends 8726400000 ms after that start, which is still in the future, so that date is
     * formatted.
     */
    public static String formatExpiry(Context context, String key, long expiryDate)
    {
        if (key == null || key.isEmpty())
        {
            return "";
        }
        if (key.equals(ntbcp180Key))
        {
            expiryDate = expiryDate + 15811200000L;
        }
        if (key.equals(adb100Key))
        {
            expiryDate = expiryDate + 8726400000L;
        }
        if (key.equals(adb180Key))
        {
            expiryDate = expiryDate + 15811200000L;
        }
        if (key.equals(webcal30Key))
        {
            expiryDate = expiryDate + 2764800000L;
        }
        if (key.equals(webcal100Key))
        {
            expiryDate = expiryDate + 8640000000L;
        }
        if (key.equals(webcal180Key))
        {
            expiryDate = expiryDate + 15811200000L;
        }
        if (key.equals(webcal360Key))
        {
            expiryDate = expiryDate + 31622400000L;
        }
        if (expiryDate < System.currentTimeMillis())
        {
            return "";
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(expiryDate);
        return TimeFormat.formatDateTime(context, c);
    }


    /**
     * True while the ad-block expiry has not passed. After that it is true only if the install
     * reference saved by RemoteConfigLoader is below 1, and that includes the case where none was
     * saved.
     */
    public static boolean isPromoDue(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        long thenttbcp = preferences.getLong(context.getString(R.string.preference_install_reference), 0);
        // Keeps the later of 0 and stamp plus span; with nothing stored the stamp is 0, so the
        // result is the bare span, a time long past.
        long adb100 = 0 < (preferences.getLong(adb100Key, 0) + 8726400000L) ? (preferences.getLong(adb100Key, 0) + 8726400000L) : 0;
        // The later of the two ad-block expiries decides, so whichever stored stamp lasts longer
        // sets the result.
        long adb180 = adb100 < (preferences.getLong(adb180Key, 0) + 15811200000L) ? (preferences.getLong(adb180Key, 0) + 15811200000L) : adb100;

        if (adb180 < System.currentTimeMillis())
        {
            if (thenttbcp < 1)
            {
                return true;
            }
            return false;
        }
        else
        {
            return true;
        }
    }


    public static boolean isAdbActive(Context context)
    {

        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        long adb100 = 0 < (preferences.getLong(adb100Key, 0) + 8726400000L) ? (preferences.getLong(adb100Key, 0) + 8726400000L) : 0;
        long adb180 = adb100 < (preferences.getLong(adb180Key, 0) + 15811200000L) ? (preferences.getLong(adb180Key, 0) + 15811200000L) : adb100;
        // The test is inclusive, so an expiry equal to the current time still counts as active.
        if (adb180 >= System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }

    public static boolean isNtbcpActive(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        // Only one key covers this feature, so only the 0 floor applies.
        long thenttbcp = 0 < (preferences.getLong(ntbcp180Key, 0) + 15811200000L) ? (preferences.getLong(ntbcp180Key, 0) + 15811200000L) : 0;
        if (thenttbcp >= System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }

    /**
     * The main screen's ad gate: ads go only while the ad-block purchase is active.
     */
    public static boolean isPurchased(Context context)
    {
        // Gives the same result as isLicensed; both defer to isAdbActive.
        return isAdbActive(context);
    }

    public static boolean isLicensed(Context context)
    {
        return isAdbActive(context);
    }

    /**
     * The Drive backup switch, open only while the ntbcp purchase is active.
     */
    public static boolean isFeatureUnlocked(Context context)
    {
        return isNtbcpActive(context);
    }

    public static boolean isWebcalActive(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), context.MODE_PRIVATE);
        long webcal1m = 0 < (preferences.getLong(webcal30Key, 0) + 2764800000L) ? (preferences.getLong(webcal30Key, 0) + 2764800000L) : 0;
        long webcal3m = webcal1m < (preferences.getLong(webcal100Key, 0) + 8640000000L) ? (preferences.getLong(webcal100Key, 0) + 8640000000L) : webcal1m;
        long webcal6m = webcal3m < (preferences.getLong(webcal180Key, 0) + 15811200000L) ? (preferences.getLong(webcal180Key, 0) + 15811200000L) : webcal3m;
        // Each step keeps the later expiry, so the result is the latest of the four webcal stamps,
        // each plus its own span.
        long webcal12m = webcal6m < (preferences.getLong(webcal360Key, 0) + 31622400000L) ? (preferences.getLong(webcal360Key, 0) + 31622400000L) : webcal6m;
        if (webcal12m >= System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }


    /**
     * Boolean counterpart of formatExpiry using the same spans, except that a null or empty key
     * counts as expired; an expiry equal to now is not expired.
     */
    public boolean isExpired(String key, long expiryDate)
    {

        if (key == null || key.isEmpty())
        {
            return true;
        }

        if (key.equals(ntbcp180Key))
        {
            expiryDate = expiryDate + 15811200000L;
        }

        if (key.equals(adb100Key))
        {
            expiryDate = expiryDate + 8726400000L;
        }
        if (key.equals(adb180Key))
        {
            expiryDate = expiryDate + 15811200000L;
        }
        if (key.equals(webcal30Key))
        {
            expiryDate = expiryDate + 2764800000L;
        }
        if (key.equals(webcal100Key))
        {
            expiryDate = expiryDate + 8640000000L;
        }
        if (key.equals(webcal180Key))
        {
            expiryDate = expiryDate + 15811200000L;
        }
        if (key.equals(webcal360Key))
        {
            expiryDate = expiryDate + 31622400000L;
        }
        if (expiryDate < System.currentTimeMillis())
        {
            return true;
        }
        return false;
    }

    /**
     * Lists five of the seven keys; webcal.30 and webcal.360 are not among them.
     */
    public List getAllKeys()
    {
        List returnList = new ArrayList();
        returnList.add(getAdb100Key());
        returnList.add(getAdb180Key());
        returnList.add(getWebcal100Key());
        returnList.add(getWebcal180Key());
        returnList.add(getNtbcp180Key());
        return returnList;

    }
}
