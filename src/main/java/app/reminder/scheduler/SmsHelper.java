/*
 * Checks whether the external SMS sender service is installed and holds the permissions it needs,
 * points the user to it when it is absent, and hands it a batch of messages. sendSmsBatch loads an
 * entry, builds one text per recipient from the configured template, and passes three parallel
 * lists of names, numbers and texts to the service by intent. It sends nothing when no recipient
 * has a usable number or when the service cannot be resolved. The sender package and service class
 * names come from string resources.
 */
package app.reminder.scheduler;

import gmin.app.reservations.hr2.free.R;
import NetworkState.DialogHelper;
import NetworkState.LicenseChecker;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.EventQuery;
import app.data.RecordLoader;
import app.data.TimeFormat;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmsHelper {

    /**
     * Builds an explicit intent for the component named by the sms_pkg and sms_pkg_srv resources
     * and asks the package manager for matching services; the result is true when at least one
     * service matches.
     */
    public static boolean isServiceAvailable(Context p_ctx) {
        /** find if present the SMS sender service - use default PM */

        boolean found = false;
        PackageManager p_mn;
        List <ResolveInfo> p_fnd;

        Intent i = new Intent();

        i.setClassName(p_ctx.getString(R.string.sms_pkg),
                p_ctx.getString(R.string.sms_pkg_srv));

        p_mn = p_ctx.getPackageManager();
        p_fnd = p_mn.queryIntentServices(i, 0);
        if (p_fnd.size() > 0) { found = true; }

        for (ResolveInfo p : p_fnd) {
        }

        return found;

    }

    /**
     * Reads the sender package's requested permissions with their grant flags. The result is true
     * unless READ_PHONE_STATE, SEND_SMS or WAKE_LOCK is requested but not granted. A package that
     * cannot be read, for example because it is not installed, gives false, while a package that
     * requests no permissions gives true.
     */
    public static boolean hasRequiredPermissions(Context p_ctx) {
        /** check if the SMS sender service has all required permissions */

        boolean found = true;
        PackageManager p_mn;
        try {
            p_mn = p_ctx.getPackageManager();
            PackageInfo p_pif = p_mn.getPackageInfo(
                    p_ctx.getString(R.string.sms_pkg), PackageManager.GET_PERMISSIONS);
            String[] perms = p_pif.requestedPermissions;
            int[] flgs = p_pif.requestedPermissionsFlags;
            if (perms != null) {
                for (int i = 0, l = perms.length; i<l;++i) {
                    // flgs is read at the same index as perms, so the two arrays are taken as
                    // parallel; null or empty names are skipped.
                    if (perms[i]==null || perms[i].isEmpty()) { continue; }
                    if (perms[i].equals("android.permission.READ_PHONE_STATE") ||
                            perms[i].equals("android.permission.SEND_SMS") ||
                            perms[i].equals("android.permission.WAKE_LOCK") ) {
                        if ( (flgs[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) == 0 ) {
                            found = false;
                        }
                    }
                }
            } else {
                found = true;
            }

        } catch (Exception e) {
            found = false;
        }

        return found;

    }

    /**
     * Shows the link dialog titled "!" with the not-present message so the user can find the
     * sender.
     */
    public static void openProjectPage(Activity p_act) {
        /** show notice with the SMS library project link */
        String i = "http://www.smslib.example/apps/SMSlib";
        DialogHelper.showLinkDialog(p_act, "!", p_act.getString(R.string.msg_sms_not_present), i);
    }

    /**
     * Builds each recipient's message from the entry's stored date, start and end times and the
     * DB_CFG_SMS_TEXT template, then starts the sender service with the results. Unlike the
     * SmsScheduler methods, it does not check the SMS setting or whether the start time has
     * passed.
     */
    public void sendSmsBatch(Context p_ctx, BackupDatabaseHelper db, long p_ent_id) {
            /** Send SMS messages to the recipients of the given entry */
            ContentValues p_data;
            ArrayList <Long> p_r_effs;
            ArrayList <String> p_r_tn, p_r_cn, p_r_ts;
            int i = -1;
            long p_id;

            ContentValues p_eff_row;

            p_data = RecordLoader.getValues(p_ent_id, p_ctx, db);
            // A missing or empty entry ends the method before anything is built.
            if (p_data == null || p_data.size()==0) { return; }

            p_r_cn = new ArrayList<String>();
            p_r_tn = new ArrayList<String>();
            p_r_ts = new ArrayList<String>();
            p_r_cn.clear();
            p_r_tn.clear();
            p_r_ts.clear();

            Calendar cal_n = Calendar.getInstance();

            // The recipients are the ids parsed from the entry's DB_RTS_REM_EFFS field. Each id is
            // looked up again, and rows that are missing or empty are skipped.
            p_r_effs = RecordLoader.parseIds(p_data.getAsString(p_ctx.getString(R.string.DB_RTS_REM_EFFS)));


            for (long eff_id : p_r_effs) {
                p_eff_row = EventQuery.loadRow(eff_id, p_ctx, db);
                if (p_eff_row == null || p_eff_row.size() == 0) { continue; }
                p_id = eff_id;

                /** get name for text by id */
                String n = EventQuery.formatEntry(p_ctx, db, p_id, 2);
                String nb = p_eff_row.getAsString(p_ctx.getString(R.string.DB_EFFS_CELL));
                // A missing phone number, or one shorter than 4 characters after trimming, is
                // skipped; the recipient and its message are both dropped.
                if (nb == null || nb.trim().length()<4) { continue; }

                // The calendar is reused for each recipient. Its date and start time are set again
                // each time and the seconds are zeroed, so the formatted date-time is the entry's
                // start and not the current time.
                cal_n.set(Calendar.YEAR, p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_YEAR)));
                cal_n.set(Calendar.MONTH, p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_MONTH)));
                cal_n.set(Calendar.DAY_OF_MONTH, p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_DAY)));
                cal_n.set(Calendar.HOUR_OF_DAY, p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_S_HH)));
                cal_n.set(Calendar.MINUTE, p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_S_MI)));
                cal_n.set(Calendar.SECOND, 0);

                // Each replace swaps every occurrence of its placeholder; a placeholder that is
                // absent from the template leaves the text unchanged.
                String s = ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_TEXT));
                s = s.replace(p_ctx.getString(R.string.PF_DATETIME),
                        TimeFormat.formatDateTime(p_ctx, cal_n));
                s = s.replace(p_ctx.getString(R.string.PF_INTERVAL),
                        TimeFormat.formatDuration(p_ctx, TimeFormat.minutesBetween(
                            p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_S_HH)),
                            p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_S_MI)),
                            p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_E_HH)),
                            p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_E_MI))
                    ))
                );
                s = s.replace(p_ctx.getString(R.string.PF_COND_NAME),
                        EventQuery.formatEntry(p_ctx, db, p_id, 0));
                s = s.replace(p_ctx.getString(R.string.PF_ACTUAL_COND),
                        EventQuery.formatEntry(p_ctx, db, p_id, 1));
                s = s.replace(p_ctx.getString(R.string.PF_PERSON_NAME),
                        ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_P_NAME)));

                // i starts at -1, so the first kept recipient goes to index 0 and the next to
                // index 1. This keeps one recipient's name, number and text at the same index in
                // all three lists; after two recipients i is 1.
                p_r_cn.add(++i, n);
                p_r_tn.add(i, nb);
                p_r_ts.add(i, s);
            }
        // If i is still -1, no recipient had a usable number, so no service is started.
        if (i<0) { return; }
        new SmsHelper();
        if (!SmsHelper.isServiceAvailable(p_ctx)) { return; }
        // Logs a select_content event only when analytics is allowed. Any failure there is
        // swallowed so it never stops the send.
        if (LicenseChecker.isAnalyticsEnabled(p_ctx)) {
            try {
                FirebaseAnalytics fa = FirebaseAnalytics.getInstance(p_ctx);
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "SMS-R-hr2-free");
                bundle.putString("item_name", "SMS_r_hr2_free");
                bundle.putString("content_type", "sms_r_cnt");
                fa.logEvent("select_content", bundle);
            } catch (Exception e) {}
        }
        Intent i_srv = new Intent();
        // The started component comes from the sms_pkg_srv_run resource, which is a different
        // resource from the sms_pkg_srv one that isServiceAvailable resolves.
        i_srv.setClassName(
                p_ctx.getString(R.string.sms_pkg),
                p_ctx.getString(R.string.sms_pkg_srv_run));
        // The service gets the app name as "an" and the names, numbers and texts as "cn", "tn" and
        // "ts", with action RUN.
        i_srv.putExtra("an", p_ctx.getString(R.string.APP_NAME));
        i_srv.putExtra("cn", p_r_cn);
        i_srv.putExtra("tn", p_r_tn);
        i_srv.putExtra("ts", p_r_ts);
        i_srv.setAction("RUN");
        // From Android O a background app may not start a service freely, so
        // startForegroundService is used there; older releases use plain startService.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

            p_ctx.startService(i_srv);

        } else { ContextCompat.startForegroundService(p_ctx, i_srv); }

    }



}
