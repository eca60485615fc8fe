package com.evrovan.plus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * SharedPreferences读写，带2后缀的方法都作用于默认的prefs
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

    public static SharedPreferences.Editor edit2(Context context) {
        return getDefaultPrefs(context).edit();
    }

    public static void putString2(Context context, String key, String value) {
        edit2(context).putString(key, value).commit();
    }

    public static String getString2(Context context, String key, String defValue) {
        return getDefaultPrefs(context).getString(key, defValue);
    }

    public static void putLong2(Context context, String key, long value) {
        edit2(context).putLong(key, value).commit();
    }

    public static long getLong2(Context context, String key, long defValue) {
        return getDefaultPrefs(context).getLong(key, defValue);
    }

    public static void remove2(Context context, String key) {
        edit2(context).remove(key).commit();
    }
}
