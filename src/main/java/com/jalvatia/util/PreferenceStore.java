/*
 * Thin wrapper over the private shared-preferences file "jalvatia" for single ints and strings.
 * Each put commits synchronously before returning, and each get returns the default when the key
 * is absent.
 */
package com.jalvatia.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {

	private SharedPreferences prefs;

	public PreferenceStore(Context context) {
		this.prefs = context.getSharedPreferences("jalvatia", Context.MODE_PRIVATE);
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putInt(key, value);
		editor.commit();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = this.prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public int getInt(String key,  int defValue) {
		return this.prefs.getInt(key, defValue);
	}

	public String getString(String key, String defValue) {
		return this.prefs.getString(key, defValue);
	}
}
