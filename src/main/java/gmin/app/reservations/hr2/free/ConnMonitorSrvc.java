/*
 * Runs as a foreground service that waits for a network connection and then starts any web
 * calendar syncs that are due. onStartCommand stores the intent action in a shared field, shows
 * the foreground notification and posts a message to a handler on its own HandlerThread. The
 * handler reads that action and either registers a default-network callback
 * ("ConnMonitorSrvc:start") or shuts down ("ConnMonitorSrvc:stop"). When a network becomes
 * available, the callback starts a sync for each source that SyncPrefs reports as newer,
 * unregisters itself and stops the service. shutdown, also run from onDestroy, leaves the
 * foreground, unregisters any callback, deletes a channel, releases the wake lock and quits the
 * handler thread.
 */
package gmin.app.reservations.hr2.free;

import compat.ChannelFactory;
import compat.ChannelHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import app.data.SyncPrefs;
import NetworkState.NotificationPermission;
import gmin.app.reservations.hr2.free.webcal.SrvcWebCal;

public class ConnMonitorSrvc extends Service {
	private final String logTag = "XXX_ConnMonSrvc";

	private ServiceHandler serviceHandler;
	private Looper looper;

	/**
	 * Written on the main thread in onStartCommand and read on the handler thread when the posted
	 * message is handled.
	 */
	private String action;
	private final int foregroundId = 1;
	private boolean stopped = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return(null);
	}
	// ====================================================================================================================================
	@Override
	public void onCreate() {
		// Separate thread for the service so the main thread is not blocked
		HandlerThread thread = new HandlerThread("ServiceStartArguments", 5);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		looper = thread.getLooper();
		// Messages sent to serviceHandler run on this thread's looper, which shutdown quits.
		serviceHandler = new ServiceHandler(looper);
	}
	// ====================================================================================================================================
	@Override
	public void onDestroy() {
		shutdown();
	}
	// ====================================================================================================================================
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Intents without an action are ignored. START_NOT_STICKY is returned either way, so the
		// service is not recreated after being killed.
		if((intent != null) && (intent.getAction() != null)) {
			action = intent.getAction();

			// The notification is shown before the message is posted, so startForeground runs
			// within onStartCommand for each accepted start.
			showForegroundNotification(getApplicationContext());

			Message msg = serviceHandler.obtainMessage();
			serviceHandler.sendMessage(msg);
		}
		return(START_NOT_STICKY);
	}
	// ====================================================================================================================================
	private final class ServiceHandler extends Handler {

		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			int arg = msg.arg1;

			if(action.equals("ConnMonitorSrvc:start")) {
				// Only one callback is registered; a repeated start while one is waiting adds
				// nothing.
				if(networkCallback == null) {
					// Создадим реагирующий на включение подключения callback
					networkCallback = new ConnectivityManager.NetworkCallback() {
						@Override
						public void onAvailable(Network network) {
							super.onAvailable(network);

							// A default-network callback is also invoked right after registration
							// if a default network already exists, so a start while online
							// triggers the syncs at once.
							if(SyncPrefs.isGdcNewer(getApplicationContext()))
								SrvcWebCal.startSync(getApplicationContext(), "GDC");

							if(SyncPrefs.isGdgNewer(getApplicationContext()))
								SrvcWebCal.startSync(getApplicationContext(), "GDG");

							// Отключить NetworkCallback
							((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
							// Остановить сервис
							stopSelf();
						}
						@Override
						public void onLost(Network network) {
							super.onLost(network);
						}
						@Override
						public void onUnavailable() {
							super.onUnavailable();
						}
					};

					// Подключим созданный callback
					((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).registerDefaultNetworkCallback(networkCallback);
				}
			} else if(action.equals("ConnMonitorSrvc:stop")) {
				shutdown();
			}
		}
	}
	// ====================================================================================================================================
	ConnectivityManager.NetworkCallback networkCallback = null;

	private void showForegroundNotification(Context context) {
		// The channel id comes from channel_details. From API 26 the channel is created silent and
		// low-importance without a badge, and from API 29 also without bubbles.
		String channelID = getString(R.string.channel_details);

		if(Build.VERSION.SDK_INT >= 26) {
			ChannelHelper.prepare();

			NotificationChannel channel = ChannelFactory.create(channelID,
					getString(R.string.channel_alarm), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			if(Build.VERSION.SDK_INT >= 29)
				channel.setAllowBubbles(false);
			channel.setSound(null, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());

			NotificationManagerCompat.from(context).createNotificationChannel(channel);
		}
		NotificationManagerCompat mgr = NotificationManagerCompat.from(context);

		Intent intent = new Intent(context, NotyficationReceiver.class);
		// The dismiss action and a tap on the notification send the same stop broadcast to
		// NotyficationReceiver. FLAG_CANCEL_CURRENT replaces any earlier pending intent with
		// request code 1.
		intent.setAction("ConnMonitorSrvc" + ":stop");
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 1, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelID)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.ic_launcher_round))
				.setSmallIcon(R.drawable.app_ico_small)
				.addAction(new NotificationCompat.Action(R.drawable.reservation_bin, getString(R.string.button_dismiss), pendingIntent))
				.setContentTitle(context.getString(R.string.label_wait))
				.setContentIntent(pendingIntent)
				.setSound(null, AudioManager.STREAM_NOTIFICATION);

		if(Build.VERSION.SDK_INT >= 26)
			builder.setChannelId(channelID);

		Notification notification = builder.build();

		// Posting the notification and then calling startForeground with the same id shows a
		// single notification. A failing startForeground is only logged.
		mgr.notify(foregroundId, notification);
		try { startForeground(foregroundId, notification); }
		catch(Exception e) { e.printStackTrace(); }
	}
	// ====================================================================================================================================
	private void shutdown() {
		stopForeground(true);
		stopped = true;

		if(networkCallback != null) {
			// Unregistering a callback that onAvailable already unregistered throws, and the catch
			// absorbs it. Clearing the field keeps this from running twice.
			try { ((ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback); } catch (Exception e) {}
			networkCallback = null;
		}

		try { NotificationManagerCompat.from(getApplicationContext()).deleteNotificationChannel(getString(R.string.channel_connection)); } catch (Exception e) {}
		releaseWakeLock(getApplicationContext());

		// Quitting the looper ends the HandlerThread, and any messages still queued are dropped.
		if(looper != null)
			looper.quit();

		stopSelf();
	}
	// =====================================================================================================
	private PowerManager.WakeLock wakeLock = null;

	public void releaseWakeLock(Context CONTEXT) {
		// Only a held lock is released. The field is then cleared, so a second call does nothing.
		if((wakeLock != null) && (wakeLock.isHeld() == true)) {
			new NotificationPermission().releaseWakeLock(CONTEXT, wakeLock);
			wakeLock = null;
		}
	}
	// ====================================================================================================================================
}
