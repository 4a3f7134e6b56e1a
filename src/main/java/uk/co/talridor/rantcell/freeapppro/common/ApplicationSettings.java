/*
 * Typed static get and put helpers over the application's default shared preferences, fetched from
 * the application instance on every call. Reads return the given default when no preferences are
 * available, and writes then return without doing anything. The int overloads taking an int key
 * use its decimal string, so putPref(5, x) and putPref("5", x) share one entry. Writes commit
 * synchronously, except String values, which are applied asynchronously.
 */
package uk.co.talridor.rantcell.freeapppro.common;

import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class ApplicationSettings {

	public ApplicationSettings() {
		
	}

	private static SharedPreferences getPreferences(){
		
		// Needs CallTestApplication's instance to exist before any helper is called.
		return PreferenceManager.getDefaultSharedPreferences(CallTestApplication.getAppInstance().getApplicationContext());
	}

	private static SharedPreferences.Editor getEditor()
	{
		SharedPreferences pref = getPreferences();
		if(pref != null) {
			return pref.edit();
		}
		else{
			return null;
		}
	}

	public static int getPref(String key, int defValue) {
		SharedPreferences pref = getPreferences();
		if(pref == null) {
			return defValue;
		}
		// As with SharedPreferences generally, reading a key stored under another type throws
		// ClassCastException.
		return pref.getInt(key, defValue);
	}

	public static int getPref(int key, int defValue) {
		SharedPreferences pref = getPreferences();
		if(pref == null) {
			return defValue;
		}
		// Key 42 is looked up as "42".
		return pref.getInt(String.valueOf(key), defValue);
	}

	public static void putPref(String key, int value)
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		editor.putInt(key, value);
		// commit blocks until the write finishes; its success result is ignored.
		editor.commit();
	}

	public static void putPref(int key, int value)
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		editor.putInt(String.valueOf(key), value);
		editor.commit();
	}

	public static boolean getPref(String key, boolean defValue) {
		SharedPreferences pref = getPreferences();
		if(pref == null) {
			return defValue;
		}
		return pref.getBoolean(key, defValue);
	}

	public static void putPref(String key, boolean value)
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		editor.putBoolean(key, value);
		editor.commit();
	}

	public static long getPref(String key, long defValue) {
		SharedPreferences pref = getPreferences();
		if(pref == null) {
			return defValue;
		}
		return pref.getLong(key, defValue);
	}

	public static void putPref(String key, long value)
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		editor.putLong(key, value);
		editor.commit();
	}

	public static String getPref(String key, String defValue) {
		SharedPreferences pref = getPreferences();
		if(pref == null) {
			return defValue;
		}
		return pref.getString(key, defValue);
	}

	public static void putPref(String key, String value)
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		editor.putString(key, value);
		// Unlike the other writers, apply returns before the value reaches disk.
		editor.apply();
	}

	public static void removePref(String key)
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		editor.remove(key);
		editor.commit();
	}

	public static void clear()
	{
		SharedPreferences.Editor editor = getEditor();
		if(editor == null) {
			return;
		}
		// Removes every key in the default preferences, including those the alarm receivers store
		// their intents under.
		editor.clear();
		editor.commit();
	}
}
