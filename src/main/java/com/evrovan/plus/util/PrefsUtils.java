/*
 * Every put and remove opens a fresh editor on the default preferences and commits synchronously
 * before returning. getPrefs is the only way to reach a named file, and it leaves all reads and
 * writes to the caller.
 */
package com.evrovan.plus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences读写，edit、put、get、remove方法都作用于默认的prefs
 */
public class PrefsUtils {

    private PrefsUtils() {
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getPrefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /**
     * Each call returns a new editor; changes made on it are kept only when the caller commits or
     * applies them.
     */
    public static SharedPreferences.Editor edit(Context context) {
        return getDefaultPrefs(context).edit();
    }

    /**
     * A null value removes the key, since putString with null acts as remove.
     */
    public static void putString(Context context, String key, String value) {
        edit(context).putString(key, value).commit();
    }

    public static String getString(Context context, String key, String defValue) {
        return getDefaultPrefs(context).getString(key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        edit(context).putLong(key, value).commit();
    }

    /**
     * Throws ClassCastException if the key holds another type, for example a value written through
     * putString.
     */
    public static long getLong(Context context, String key, long defValue) {
        return getDefaultPrefs(context).getLong(key, defValue);
    }

    public static void remove(Context context, String key) {
        edit(context).remove(key).commit();
    }
}
