/*
 * All four timestamps live as longs in the private preferences file named after the package, and a
 * missing key reads as -1. saveWebCalStamp records a remote stamp and starts a webcal sync for the
 * matching source, while saveStampA and saveStampB record the local stamps that the comparisons
 * use. startMonitorIfNeeded starts the monitor service in foreground mode with a db flag when its
 * checks pass.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.content.ContextCompat;

import gmin.app.reservations.hr2.free.ConnMonitorSrvc;
import gmin.app.reservations.hr2.free.R;
import gmin.app.reservations.hr2.free.webcal.SrvcWebCal;

/**
 * Sync timestamp manager and webcal sync trigger.
 *
 * Two remote timestamps (GDC, GDG) are compared with two locally stored
 * timestamps (stamp A, stamp B); ConnMonitorSrvc is started when a remote
 * one is newer.
 */
public class SyncPrefs {

    private static long getGdcStamp(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
            .getLong(context.getString(R.string.app_gdctime), -1L);
    }

    private static long getGdgStamp(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
            .getLong(context.getString(R.string.app_gdgtime), -1L);
    }

    private static long getStampA(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
            .getLong(context.getString(R.string.app_wcdtimea), -1L);
    }

    private static long getStampB(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
            .getLong(context.getString(R.string.app_wcdtimeb), -1L);
    }

    /**
     * With neither key stored both sides are -1 and the result is false; a stored remote stamp of
     * 1000 against a missing stamp A gives true.
     */
    public static boolean isGdcNewer(Context context) {
        return getGdcStamp(context) > getStampA(context);
    }

    public static boolean isGdgNewer(Context context) {
        return getGdgStamp(context) > getStampB(context);
    }

    public static void startMonitorIfNeeded(Context context) {
        // Three gates in order: webcal must be active, credentials must exist, and at least one
        // remote stamp must be newer; failing any returns without starting anything.
        if (!TrialPeriods.isWebcalActive(context)) {
            return;
        }
        if (!SrvcWebCal.hasCredentials(context)) {
            return;
        }
        if (!isGdcNewer(context) && !isGdgNewer(context)) {
            return;
        }

        Intent serviceIntent = new Intent(context, ConnMonitorSrvc.class);
        serviceIntent.setAction("ConnMonitorSrvc:start");
        serviceIntent.putExtra("db", true);
        // On Android 8 and later a service started this way must call startForeground shortly
        // after starting, or the system stops it.
        ContextCompat.startForegroundService(context, serviceIntent);
    }

    public void saveWebCalStamp(Context context, long timestamp, int dbType) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Any dbType other than 1 or 2 starts no sync and writes nothing; the sync is requested
        // before the stamp is committed.
        if (dbType == 1) {
            SrvcWebCal.startSync(context, "GDC");
            editor.putLong(context.getString(R.string.app_gdctime), timestamp);
        } else if (dbType == 2) {
            SrvcWebCal.startSync(context, "GDG");
            editor.putLong(context.getString(R.string.app_gdgtime), timestamp);
        }

        editor.commit();
    }

    public void saveStampA(Context context, long stampA) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getString(R.string.app_wcdtimea), stampA);
        editor.commit();
    }

    public void saveStampB(Context context, long stampB) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(context.getString(R.string.app_wcdtimeb), stampB);
        editor.commit();
    }
}
