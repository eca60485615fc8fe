/*
 * Holds one string under "weibo_token" in the private "passport_share" file, behind a singleton
 * tied to the application context.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 微博分享授权token的存储
 */
public class SharePrefsStore {

	private static final String PREFS_NAME = "passport_share";

	private static SharePrefsStore instance;

	private Context context;

	private SharePrefsStore(Context context) {
		this.context = context;
	}

	/**
	 * Looks the file up on every call instead of keeping a handle, so the instance holds only the
	 * context.
	 */
	private SharedPreferences prefs() {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static synchronized SharePrefsStore getInstance(Context context) {
		// A new application (e.g. the app restarted in the same process) gets a new instance.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new SharePrefsStore(context.getApplicationContext());
		}
		return instance;
	}

	public void saveToken(String token) {
		prefs().edit().putString("weibo_token", token).commit();
	}

	public String getToken() {
		return prefs().getString("weibo_token", null);
	}

	public void clear() {
		// Removes every key in the file, not only weibo_token.
		prefs().edit().clear().commit();
	}
}
