/*
 * Reacts to connectivity broadcasts: when the action is CONNECTIVITY_ACTION and the active network
 * is available, it asks SyncPrefs about each of the two sync targets, GDC and GDG, and starts a
 * SrvcWebCal sync for each that is reported newer.
 */
package gmin.app.reservations.hr2.free;

import app.data.SyncPrefs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import gmin.app.reservations.hr2.free.webcal.SrvcWebCal;

public class NetworkStateReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) { // "android.net.conn.CONNECTIVITY_CHANGE"
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without a connectivity service or an active network there is nothing to sync with, so
		// the broadcast is ignored.
		if (connectivityManager == null) { return; }
		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		if ( activeNetInfo == null) { return; }
		if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
			&& activeNetInfo.isAvailable()
		) {
			new SyncPrefs();
			if (SyncPrefs.isGdcNewer(context)) {
				SrvcWebCal.startSync(context, "GDC");
			}
			if (SyncPrefs.isGdgNewer(context)) {
				SrvcWebCal.startSync(context, "GDG");
			}
		}
	}
}
