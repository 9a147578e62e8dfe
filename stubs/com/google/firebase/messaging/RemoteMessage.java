// Stand-in for Firebase Messaging RemoteMessage: data map; a notification rides in the "gcm.n.*" keys.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
	private final Map<String, String> data;

	RemoteMessage(Map<String, String> data) {
		this.data = data;
	}

	public Map<String, String> getData() {
		return data;
	}

	/** Present when the message carries a notification ("gcm.n.e" = "1"). */
	public Notification getNotification() {
		return "1".equals(data.get("gcm.n.e")) ? new Notification() : null;
	}

	public class Notification {
		public String getBody() {
			return data.get("gcm.n.body");
		}

		public String getChannelId() {
			return data.get("gcm.n.android_channel_id");
		}

		public String getTitle() {
			return data.get("gcm.n.title");
		}
	}

	public static class Builder {
		private final Map<String, String> data = new HashMap<>();

		public Builder(String to) {
		}

		public Builder addData(String key, String value) {
			data.put(key, value);
			return this;
		}

		public RemoteMessage build() {
			return new RemoteMessage(data);
		}
	}
}
