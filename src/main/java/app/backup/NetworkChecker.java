/*
 * Decides whether the device can reach the network. The active network's internet capability is
 * checked first; failing that, any mobile data state other than disconnected counts as online.
 */
package app.backup;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.telephony.TelephonyManager;

public class NetworkChecker {
    public boolean isOnline(Context context) {


            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network the capabilities come back null, which leaves connected false
            // and falls through to the mobile check.
            NetworkCapabilities networkCapabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            boolean connected = false;
            if (networkCapabilities != null) {
                connected = networkCapabilities.hasCapability(
                        NetworkCapabilities.NET_CAPABILITY_INTERNET);
            }
            if (!connected) {
                connected = hasMobileData(context);
            }
            return connected;
    }

    private boolean hasMobileData(Context context) {
        boolean rc = false;

        try {
            TelephonyManager teleMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            if (teleMgr.getDataState() != TelephonyManager.DATA_DISCONNECTED) {
                rc = true;
            }
        } catch (Exception e) {
            // If the telephony query throws, the count of mobile bytes received since boot is used
            // instead. An unsupported counter returns -1, which counts as offline.
            rc = (TrafficStats.getMobileRxBytes() > 0);
        }

        return rc;
    }
}
