/*
 * Reads the "retry_config" string from the private "passport_config" file through a lazily built
 * singleton; nothing in this class writes that key.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.evrovan.passportsdk.util.ContextUtil;

/**
 * SDK的配置存储（请求重试次数等）
 */
public class SharedPrefs {

	private static final String PREFS_NAME = "passport_config";

	private static SharedPrefs instance;

	private SharedPreferences prefs;

	private SharedPrefs(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A null context falls back to the application context.
	 */
	public static synchronized SharedPrefs getInstance(Context context) {
		// Only the first call's context is used; unlike the other stores, the instance is never
		// rebuilt for a new application context.
		if (instance == null) {
			Context appContext = context != null ? context.getApplicationContext() : ContextUtil.getAppContext();
			instance = new SharedPrefs(appContext);
		}
		return instance;
	}

	/**
	 * The stored retry count, null when none is stored.
	 */
	public String getRetryConfig() {
		return prefs.getString("retry_config", null);
	}
}
