// Stand-in for Firebase Remote Config: no server here, so it serves the in-app defaults xml.
package com.google.firebase.remoteconfig;

import android.app.ActivityThread;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig instance;
	private final Map<String, String> values = new HashMap<>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (instance == null)
			instance = new FirebaseRemoteConfig();
		return instance;
	}

	/**
	 * The settings are ignored and nothing is returned, unlike the real method, which returns a
	 * Task.
	 */
	public void setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
	}

	/** Reads <defaultsMap><entry><key/><value/></entry>...</defaultsMap>. */
	public void setDefaultsAsync(int xmlRes) {
		// The defaults are loaded at once and nothing is returned, while the real call returns a
		// Task that completes later.
		try (XmlResourceParser p = ActivityThread.currentApplication().getResources().getXml(xmlRes)) {
			String tag = null, key = null;
			for (int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
				if (e == XmlPullParser.START_TAG)
					tag = p.getName();
				else if (e == XmlPullParser.END_TAG)
					tag = null;
				else if (e == XmlPullParser.TEXT && "key".equals(tag))
					key = p.getText();
				else if (e == XmlPullParser.TEXT && "value".equals(tag))
					values.put(key, p.getText());
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("bad remote config defaults", e);
		}
	}

	/** Nothing newer than the defaults is fetched, so nothing new is activated. */
	public Task<Boolean> fetchAndActivate() {
		return Tasks.forResult(false);
	}

	public String getString(String key) {
		String v = values.get(key);
		return v == null ? "" : v;
	}

	public long getLong(String key) {
		try {
			return Long.parseLong(getString(key).trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
