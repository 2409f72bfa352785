/*
 * Gives the device a lasting id: the value already stored in private preferences, else ANDROID_ID,
 * else a random UUID, which is then stored so that later syncs read the same value. isInitialized
 * turns true only after sync.
 */
package com.dalritix.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import java.util.UUID;

public class OpenUDID_manager {
	public static final String PREFS_NAME = "openudid_prefs";
	public static final String PREF_KEY = "openudid";
	private static String OpenUDID = null;

	public static void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			if (id == null)
				id = UUID.randomUUID().toString();
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		OpenUDID = id;
	}

	public static boolean isInitialized() {
		return OpenUDID != null;
	}
}
