// Stand-in for Firebase Messaging FirebaseMessagingService: a plain Service; intents started on it go to handleIntent.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	/** No message server reaches this device, so the base class has nothing to decode. */
	public void handleIntent(Intent intent) {
	}

	public void onMessageReceived(RemoteMessage message) {
	}
}
