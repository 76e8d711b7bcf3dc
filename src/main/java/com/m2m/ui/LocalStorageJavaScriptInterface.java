/*
 * Backs the page's storage calls with one private SharedPreferences file that all four
 * JavaScript-exposed methods read or edit.
 */
package com.m2m.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

/**
 * The page's "AndroidLocalStorage": its items are kept in the app's SharedPreferences, so they
 * last across starts.
 */
public class LocalStorageJavaScriptInterface {

	private static final String PREFERENCES = "AndroidLocalStorage";

	private final SharedPreferences preferences;

	public LocalStorageJavaScriptInterface(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@JavascriptInterface
	public String getItem(String key) {
		// A key that was never set, or was later removed, gives null.
		return preferences.getString(key, null);
	}

	@JavascriptInterface
	public void setItem(String key, String value) {
		// apply changes the in-memory map at once and writes to disk in the background, so a
		// getItem that follows sees the new value straight away.
		preferences.edit().putString(key, value).apply();
	}

	@JavascriptInterface
	public void removeItem(String key) {
		preferences.edit().remove(key).apply();
	}

	@JavascriptInterface
	public void clear() {
		preferences.edit().clear().apply();
	}
}
