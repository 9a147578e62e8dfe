/*
 * Builds AdMob ad requests whose network-extras bundle carries one string, "1" or "0", chosen from
 * flag strings kept in the default shared preferences. Each stored string is read as a row of
 * '0'/'1' characters addressed by 1-based position: bitTest reads one position, and bitTestAll and
 * bitCheckMixed fold a list of positions into one answer. Both request builders call
 * isSecondGroupEnabled on every call, so a preference change affects the next request without any
 * cached state.
 */
package app.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AbstractAdRequestBuilder;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import gmin.app.reservations.hr2.free.R;

/**
 * Ad request helper.
 */
public class AdConfig {

    // True if the character at the 1-based position is '1'.
    private boolean bitTest(String flags, int bit) {
        // Positions start at 1: flags "1011" gives true at 3 (charAt(2) is '1') and false at 5,
        // because a string shorter than the position counts as unset. A position of 0 or less
        // passes the length test and throws StringIndexOutOfBoundsException.
        if (flags == null) {
            return false;
        }
        return flags.length() >= bit && flags.charAt(bit - 1) == '1';
    }

    /**
     * Returns value only when every listed position is '1' in flags, and false at the first unset
     * one. An empty list returns value unchanged, and value false yields false whatever the flags
     * hold.
     */
    private boolean bitTestAll(List bits, String flags, boolean value) {
        Iterator iterator = bits.iterator();
        while (iterator.hasNext()) {
            Integer integer = (Integer) iterator.next();
            if (!bitTest(flags, integer.intValue())) {
                return false;
            }
        }
        return value;
    }

    /**
     * A position passes if it is '1' in negFlags while activeState holds, or '1' in flags while
     * activeUnits holds; one failing position returns false, and an empty list returns true.
     * Example: with activeUnits false and activeState true, every position must be '1' in
     * negFlags.
     */
    private boolean bitCheckMixed(List bits, String flags, String negFlags, boolean activeUnits, boolean activeState) {
        Iterator iterator = bits.iterator();
        while (iterator.hasNext()) {
            Integer integer = (Integer) iterator.next();
            boolean shouldCheck = bitTest(negFlags, integer.intValue()) && activeState;
            boolean isSet = bitTest(flags, integer.intValue()) && activeUnits;
            if (!shouldCheck && !isSet) {
                return false;
            }
        }
        return true;
    }

    public boolean isFirstGroupEnabled(Context context) {
        String trim = "";
        String st2 = "";
        String stn = "";
        String tmp = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        trim = prefs.getString(context.getString(R.string.app_tprf5), trim);
        st2 = prefs.getString(context.getString(R.string.app_st2prf6), st2);
        stn = prefs.getString(context.getString(R.string.app_stnprf7), stn);
        tmp = prefs.getString(context.getString(R.string.app_tmpprf4), tmp);

        // A string shorter than 755 characters gives false here, and then bitTestAll below cannot
        // return true.
        boolean active1A = bitTest(st2, 755);
        boolean active2 = bitTest(stn, 755);

        List args1 = new ArrayList();
        args1.add(Integer.valueOf(1));

        List args2 = new ArrayList();
        args2.add(Integer.valueOf(2));
        args2.add(Integer.valueOf(7));
        args2.add(Integer.valueOf(9));
        args2.add(Integer.valueOf(10));

        // The && short-circuits: if position 1 of trim is not '1' or active1A is false,
        // bitCheckMixed is never evaluated.
        return bitTestAll(args1, trim, active1A) &&
               bitCheckMixed(args2, trim, tmp, active1A, active2);
    }

    public boolean isSecondGroupEnabled(Context context) {
        String trim = "";
        String st2 = "";
        String stn = "";
        String tmp = "";

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        trim = prefs.getString(context.getString(R.string.app_tprf5), trim);
        st2 = prefs.getString(context.getString(R.string.app_st2prf6), st2);
        stn = prefs.getString(context.getString(R.string.app_stnprf7), stn);
        tmp = prefs.getString(context.getString(R.string.app_tmpprf4), tmp);

        boolean active1A = bitTest(st2, 755);
        boolean active2 = bitTest(stn, 755);

        List args1 = new ArrayList();
        args1.add(Integer.valueOf(1));
        args1.add(Integer.valueOf(3));
        args1.add(Integer.valueOf(4));

        List args2 = new ArrayList();
        args2.add(Integer.valueOf(2));
        args2.add(Integer.valueOf(7));
        args2.add(Integer.valueOf(9));
        args2.add(Integer.valueOf(10));

        // Same as isFirstGroupEnabled except that positions 1, 3 and 4 of trim must all be '1', so
        // this check is at least as strict.
        return bitTestAll(args1, trim, active1A) &&
               bitCheckMixed(args2, trim, tmp, active1A, active2);
    }

    /**
     * Builds an ad request with AdMob network extras.
     *
     * @param context Activity context
     * @return the request, null if building failed
     */
    public AdRequest createBannerAd(Context context) {
        AdRequest request = null;

        // Any exception, including one from isSecondGroupEnabled or a resource lookup, skips the
        // assignment below, so the method returns null and callers must check before loading.
        try {
            AbstractAdRequestBuilder builder;
            Bundle extras = new Bundle();

            // The extras value is "1" when the second group check fails and "0" when it passes;
            // the builders in both branches are otherwise identical.
            if (!isSecondGroupEnabled(context)) {
                extras.putString(context.getString(R.string.app_prfchildcmyn), "1");
                builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            } else {
                extras.putString(context.getString(R.string.app_prfchildcmyn), "0");
                builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            request = ((AdRequest.Builder) builder).build();
        } catch (Exception ignored) { }

        return request;
    }

    /**
     * Builds an ad request for a collapsible banner.
     *
     * @param context Activity context
     * @param isTop   true for top-anchored, false for bottom-anchored
     * @return the request, null if building failed
     */
    public AdRequest createCollapsibleBannerAd(Context context, boolean isTop) {
        AdRequest request = null;

        try {
            AbstractAdRequestBuilder builder;
            Bundle extras = new Bundle();
            // These two keys go in before the shared key below, and a new random UUID is made on
            // each call, so no two requests share an id.
            extras.putString("collapsible", isTop ? "top" : "bottom");
            extras.putString("collapsible_request_id", UUID.randomUUID().toString());

            if (!isSecondGroupEnabled(context)) {
                extras.putString(context.getString(R.string.app_prfchildcmyn), "1");
                builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            } else {
                extras.putString(context.getString(R.string.app_prfchildcmyn), "0");
                builder = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras);
            }

            request = ((AdRequest.Builder) builder).build();
        } catch (Exception ignored) { }

        return request;
    }
}
