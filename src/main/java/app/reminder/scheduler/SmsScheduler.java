/*
 * Sends reminder texts through the external SMS sender service, either for a single entry or for
 * every entry on a given day. Both methods first require four things: an SMS-capable phone, a
 * DB_CFG_SEND_SMS setting of "Y", a sender service that resolves, and, for event index 1 or 2, the
 * matching on-start or on-finish setting set to "1". They then skip entries whose start time has
 * passed and build one text per recipient from the template chosen by the event index. Finally
 * they start the service with parallel name, number and text lists. Nothing is sent when no
 * recipient qualifies.
 */
package app.reminder.scheduler;

import gmin.app.reservations.hr2.free.R;
import NetworkState.LicenseChecker;

import app.data.BackupDatabaseHelper;
import app.data.ConfigStore;
import app.data.EventQuery;
import app.data.PendingRecord;
import app.data.PhoneActions;
import app.data.RecordLoader;
import app.data.TimeFormat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Calendar;

public abstract class SmsScheduler {

    /**
     * p_event_ix selects the template: 1 uses DB_CFG_SMS_TEXT_EVNT_S and 2 uses
     * DB_CFG_SMS_TEXT_EVNT_E. The entry is loaded by p_ent_id, and its recipients are the ids in
     * its DB_RTS_REM_EFFS field.
     */
    public static void sendSmsForRecord(long p_ent_id, int p_event_ix,
                                        Context p_ctx, BackupDatabaseHelper db) {
        /** Send SMS for reminder taking data by entry id */

        ContentValues p_data;
        ArrayList <Long> p_r_effs;
        ArrayList <String> p_r_tn, p_r_cn, p_r_ts;
        int i = -1;

        long p_id;

        ContentValues p_eff_row;

        Calendar cal_n;

        if (!PhoneActions.isSmsCapable(p_ctx)) { return; }
        // The setting is trimmed before it is compared, so " Y " passes while "y" does not.
        if (!ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SEND_SMS)).trim().equals("Y")) { return; }
        new SmsHelper();
        if (!SmsHelper.isServiceAvailable(p_ctx)) { return; }
        // An index other than 1 or 2 passes both setting checks; the switch below stops it.
        if (p_event_ix == 1 &&
                !(ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_ON_START))
                        .trim().equals("1"))
                ) { return; }
        if (p_event_ix == 2 &&
                !(ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_ON_FIN))
                        .trim().equals("1"))
                ) { return; }

        p_data = RecordLoader.getValues(p_ent_id, p_ctx, db);
        // A missing or empty entry ends the method.
        if (p_data == null || p_data.size() == 0) { return; }

        p_r_cn = new ArrayList<String>();
        p_r_tn = new ArrayList<String>();
        p_r_ts = new ArrayList<String>();
        p_r_cn.clear();
        p_r_tn.clear();
        p_r_ts.clear();

        cal_n = Calendar.getInstance();
        cal_n.set(Calendar.SECOND, 0);
        // The seconds are zeroed first, and then set(year, month, day, hour, minute) fixes the
        // rest from the entry's start. The milliseconds keep their current value.
        cal_n.set(
                p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_YEAR)),
                p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_MONTH)),
                p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_DAY)),
                p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_S_HH)),
                p_data.getAsInteger(p_ctx.getString(R.string.DB_RTS_S_MI))
        );
        // A start that has already passed ends the method without sending. For example, an entry
        // starting at 14:00 is dropped when this runs at 14:00:30 but kept when it runs at 13:59.
        if (cal_n.getTimeInMillis() < System.currentTimeMillis()) { return; }
        cal_n.getTimeInMillis();

        p_r_effs = RecordLoader.parseIds(p_data.getAsString(p_ctx.getString(R.string.DB_RTS_REM_EFFS)));
        // If the entry lists no recipient ids, there is nothing to send.
        if (p_r_effs.size()==0) { return; }

        for (long eff_id : p_r_effs) {
            p_eff_row = EventQuery.loadRow(eff_id, p_ctx, db);
            // Only a missing row is skipped here. An empty row yields a null number, and the
            // length check below drops it.
            if (p_eff_row == null) { continue; }
            p_id = eff_id;

            /** get name for text by id */
            String n = EventQuery.formatEntry(p_ctx, db, p_id, 2);
            String nb = p_eff_row.getAsString(p_ctx.getString(R.string.DB_EFFS_CELL));
            // A number is kept only if it has at least 4 characters after trimming; for example, "
            // 123 " trims to "123" and is skipped.
            if (nb == null || nb.trim().length()<4) { continue; }

            String s = "";
            // s starts empty, so the chosen template's text becomes the message before its
            // placeholders are replaced.
            switch (p_event_ix) {
                case 1:
                    s += ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_TEXT_EVNT_S));
                    break;
                case 2:
                    s += ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_TEXT_EVNT_E));
                    break;
                default:
                    // Any other index returns from the method at the first recipient with a usable
                    // number, so nothing is sent.
                    return;
            }

            // The date-time placeholder takes the entry's start held in cal_n. The interval
            // placeholder is computed from the entry's start and end hours and minutes.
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

            // Pre-increment puts the first kept recipient at index 0, which keeps the name, number
            // and text of one recipient at the same index in all three lists.
            p_r_cn.add(++i, n);
            p_r_tn.add(i, nb);
            p_r_ts.add(i, s);
        }
        // An i above -1 means at least one recipient was added.
        if (i>-1) {
            // The service is resolved again right before the intent is built.
            if (SmsHelper.isServiceAvailable(p_ctx)) {
                if (LicenseChecker.isAnalyticsEnabled(p_ctx)) {
                    try {
                        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(p_ctx);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "SMS-C-hr2-free");
                        bundle.putString("item_name", "SMS_c_hr2_free");
                        bundle.putString("content_type", "sms_c_cnt");
                        fa.logEvent("select_content", bundle);
                    } catch (Exception e) {}
                }
                // The target component here is written inline rather than read from resources.
                Intent i_srv = new Intent();
                i_srv.setClassName(
                        "gmin.app.libsms",
                        "gmin.app.libsms.CsLibSmsSrvc");
                // The service gets the app name as "an" and the names, numbers and texts as "cn",
                // "tn" and "ts", with action RUN.
                i_srv.putExtra("an", p_ctx.getString(R.string.APP_NAME));
                i_srv.putExtra("cn", p_r_cn);
                i_srv.putExtra("tn", p_r_tn);
                i_srv.putExtra("ts", p_r_ts);
                i_srv.setAction("RUN");
                // From Android O a background start needs startForegroundService; older releases
                // use startService.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    p_ctx.startService(i_srv);

                } else { ContextCompat.startForegroundService(p_ctx, i_srv); }
            }
        }

    }

    /**
     * Collects recipients from every entry that RecordLoader.getEntriesForDay returns for the
     * given day, month and year, and sends them all in one service start. The same gate checks as
     * in sendSmsForRecord run first. An entry that has already started or lists no recipients is
     * skipped, and the method goes on with the next entry.
     */
    public static void sendSmsForDate(
            int p_day, int p_mon, int p_year, int p_event_ix,
            Context p_ctx, BackupDatabaseHelper p_hlp) {
        /** Send SMS for reminders scheduled in selected day
         whose start time has not passed yet */
        ArrayList <PendingRecord> l_prm;
        ContentValues p_eff_row;
        ArrayList <Long> p_r_effs;
        ArrayList <String> p_r_tn, p_r_cn, p_r_ts;
        int i = -1;
        long p_id;

        if (!PhoneActions.isSmsCapable(p_ctx)) { return; }
        if (!ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SEND_SMS)).trim().equals("Y")) {
            return;
        }
        new SmsHelper();
        if (!SmsHelper.isServiceAvailable(p_ctx)) { return; }
        if (p_event_ix == 1 &&
                !(ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_ON_START))
                        .trim().equals("1"))
                ) { return; }
        if (p_event_ix == 2 &&
                !(ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_ON_FIN))
                        .trim().equals("1"))
                ) { return; }

        p_r_cn = new ArrayList<String>();
        p_r_tn = new ArrayList<String>();
        p_r_ts = new ArrayList<String>();
        p_r_cn.clear();
        p_r_tn.clear();
        p_r_ts.clear();

        Calendar cal_n = Calendar.getInstance();

        // Each PendingRecord exposes its stored fields through getValues, which is read again for
        // every field below.
        l_prm = RecordLoader.getEntriesForDay(p_ctx, p_hlp, p_day, p_mon, p_year);
        for (PendingRecord pr : l_prm) {
            // cal_n is shared across records, so for each one the seconds are zeroed and the date
            // and start time are set anew before the past-start check.
            cal_n.set(Calendar.SECOND, 0);
            cal_n.set(
                    pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_YEAR)),
                    pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_MONTH)),
                    pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_DAY)),
                    pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_S_HH)),
                    pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_S_MI))
            );
            // A past start skips only this record; later records of the same day may still
            // qualify.
            if (cal_n.getTimeInMillis() < System.currentTimeMillis()) { continue; }
            cal_n.getTimeInMillis();

            p_r_effs = RecordLoader.parseIds(pr.getValues().getAsString(p_ctx.getString(R.string.DB_RTS_REM_EFFS)));
            if (p_r_effs.size() == 0) { continue; }

            for (long eff_id : p_r_effs) {
                p_eff_row = EventQuery.loadRow(eff_id, p_ctx, p_hlp);
                // As in sendSmsForRecord, an empty row is dropped by the number-length check
                // rather than here.
                if (p_eff_row == null) { continue; }
                p_id = eff_id;

                /** get name for text by id */
                String n = EventQuery.formatEntry(p_ctx, p_hlp, p_id, 2);
                String nb = p_eff_row.getAsString(p_ctx.getString(R.string.DB_EFFS_CELL));
                if (nb == null || nb.trim().length()<4) { continue; }

                String s = "";
                switch (p_event_ix) {
                    case 1:
                        s += ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_TEXT_EVNT_S));
                        break;
                    case 2:
                        s += ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_SMS_TEXT_EVNT_E));
                        break;
                    default:
                        // Any index other than 1 or 2 returns from the whole method at the first
                        // usable recipient, so nothing is sent for the day.
                        return;
                }

                // The date-time comes from this record's own start, which is set into cal_n above.
                s = s.replace(p_ctx.getString(R.string.PF_DATETIME),
                        TimeFormat.formatDateTime(p_ctx, cal_n));
                s = s.replace(p_ctx.getString(R.string.PF_INTERVAL),
                        TimeFormat.formatDuration(p_ctx, TimeFormat.minutesBetween(
                                pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_S_HH)),
                                pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_S_MI)),
                                pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_E_HH)),
                                pr.getValues().getAsInteger(p_ctx.getString(R.string.DB_RTS_E_MI))
                        ))
                );
                s = s.replace(p_ctx.getString(R.string.PF_COND_NAME),
                        EventQuery.formatEntry(p_ctx, p_hlp, p_id, 0));
                s = s.replace(p_ctx.getString(R.string.PF_ACTUAL_COND),
                        EventQuery.formatEntry(p_ctx, p_hlp, p_id, 1));
                s = s.replace(p_ctx.getString(R.string.PF_PERSON_NAME),
                        ConfigStore.lookupValue(p_ctx, p_ctx.getString(R.string.DB_CFG_P_NAME)));

                // i keeps counting across all records of the day, so the lists hold every
                // recipient of every qualifying entry. A recipient listed in two entries appears
                // twice, each time with that entry's text.
                p_r_cn.add(++i, n);
                p_r_tn.add(i, nb);
                p_r_ts.add(i, s);
            }
        }

        // This path logs its own item ids, which differ from those of sendSmsForRecord, and then
        // starts the same component with the same extras.
        if (i>-1) {
            if (SmsHelper.isServiceAvailable(p_ctx)) {
                if (LicenseChecker.isAnalyticsEnabled(p_ctx)) {
                    try {
                        FirebaseAnalytics fa = FirebaseAnalytics.getInstance(p_ctx);
                        Bundle bundle = new Bundle();
                        bundle.putString("item_id", "SMS-CD-hr2-free");
                        bundle.putString("item_name", "SMS_cd_hr2_free");
                        bundle.putString("content_type", "sms_cd_cnt");
                        fa.logEvent("select_content", bundle);
                    } catch (Exception e) {}
                }
                Intent i_srv = new Intent();
                i_srv.setClassName(
                        "gmin.app.libsms",
                        "gmin.app.libsms.CsLibSmsSrvc");
                i_srv.putExtra("an", p_ctx.getString(R.string.APP_NAME));
                i_srv.putExtra("cn", p_r_cn);
                i_srv.putExtra("tn", p_r_tn);
                i_srv.putExtra("ts", p_r_ts);
                i_srv.setAction("RUN");
                // As above, Android O and later need startForegroundService, while older releases
                // use startService.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {

                    p_ctx.startService(i_srv);

                } else { ContextCompat.startForegroundService(p_ctx, i_srv); }
            }
        }
    }

}
