/*
 * Persists the logged-in user's fields in the private "passport_userinfo" file. writeMap stores
 * any set of keys in one commit, and the read methods fetch the fixed keys sgid, userid, uniqname,
 * avataurl, gender, accouttype and infotime. Writers must use those exact keys and value types for
 * the reads to find them. Reads return null, 0 or 0L when a key is absent.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * 登录用户信息的存储
 */
public class UserInfoPreferences {

	private static final String PREFS_NAME = "passport_userinfo";

	private static UserInfoPreferences instance;

	private Context context;

	private UserInfoPreferences(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized UserInfoPreferences getInstance(Context context) {
		// A new application (e.g. the app restarted in the same process) gets a new instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new UserInfoPreferences(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * Stores each entry by its type (String, Integer, Long).
	 */
	public void writeMap(Map<String, Object> map) {
		SharedPreferences.Editor editor = prefs().edit();
		for (Map.Entry<String, Object> entry : map.entrySet()) {
			Object value = entry.getValue();
			// The value's type picks the setter: {"gender": 1} is stored as an int, but {"gender":
			// "1"} is stored as a string, and readGender's getInt would then throw
			// ClassCastException.
			if (value instanceof Integer) {
				editor.putInt(entry.getKey(), (Integer) value);
			} else if (value instanceof Long) {
				editor.putLong(entry.getKey(), (Long) value);
			} else {
				// Other types such as Boolean are kept as their text, and a null value passed to
				// putString removes the key.
				editor.putString(entry.getKey(), value == null ? null : value.toString());
			}
		}
		// Keys not in the map keep their earlier values.
		editor.commit();
	}

	public String readSGid() {
		return prefs().getString("sgid", null);
	}

	public String readUserId() {
		return prefs().getString("userid", null);
	}

	public String readUniqName() {
		return prefs().getString("uniqname", null);
	}

	public String readAvataUrl() {
		return prefs().getString("avataurl", null);
	}

	public int readGender() {
		return prefs().getInt("gender", 0);
	}

	public String readAccountType() {
		return prefs().getString("accouttype", null);
	}

	public long readInfoTime() {
		return prefs().getLong("infotime", 0L);
	}

	public void clearPrefs() {
		prefs().edit().clear().commit();
	}
}
