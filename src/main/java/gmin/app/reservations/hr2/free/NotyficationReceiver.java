/*
 * Stops ConnMonitorSrvc when a broadcast with the action ConnMonitorSrvc:stop arrives; any other
 * action is ignored.
 */
package gmin.app.reservations.hr2.free;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotyficationReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Calling equals on the constant keeps a null action from throwing.
		if ("ConnMonitorSrvc:stop".equals(intent.getAction())) {
			// stop the service explicitly with an intent carrying the same action
			Intent serviceIntent = new Intent(context, ConnMonitorSrvc.class);
			serviceIntent.setAction(intent.getAction());
			serviceIntent.addFlags(
			 Intent.FLAG_ACTIVITY_NEW_TASK
		   | Intent.FLAG_ACTIVITY_CLEAR_TOP
		   | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			context.stopService(serviceIntent);
		}
	}
}
