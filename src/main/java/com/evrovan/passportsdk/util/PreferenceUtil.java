/*
 * Stores four login strings (userinfo, sgid, third_openid, login_type) in the private
 * "passport_sdk" file, each with a get, set and remove built on three private helpers. Every write
 * and remove commits synchronously on the calling thread, and getters return null when a key is
 * absent. The login_type here is a String in this file, separate from the int login_type that
 * LoginPrefs keeps in "passport_login".
 */
package com.evrovan.passportsdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 登录结果（用户信息、sgid、第三方openid、登录方式）的本地存储
 */
public class PreferenceUtil {

	private static final String PREFS_NAME = "passport_sdk";
	private static final String KEY_USERINFO = "userinfo";
	private static final String KEY_SGID = "sgid";
	private static final String KEY_OPENID = "third_openid";
	private static final String KEY_LOGIN_TYPE = "login_type";

	/**
	 * Looks the file up on each call, so any context of the app works and nothing is cached.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static String get(Context context, String key) {
		return prefs(context).getString(key, null);
	}

	/**
	 * Passing a null value removes the key, since putString with null acts as remove.
	 */
	private static void set(Context context, String key, String value) {
		prefs(context).edit().putString(key, value).commit();
	}

	/**
	 * Removing a key that is absent changes nothing.
	 */
	private static void remove(Context context, String key) {
		prefs(context).edit().remove(key).commit();
	}

	public static String getUserinfo(Context context) {
		return get(context, KEY_USERINFO);
	}

	public static void setUserinfo(Context context, String userinfo) {
		set(context, KEY_USERINFO, userinfo);
	}

	public static void removeUserinfo(Context context) {
		remove(context, KEY_USERINFO);
	}

	public static String getSgid(Context context) {
		return get(context, KEY_SGID);
	}

	public static void setSgid(Context context, String sgid) {
		set(context, KEY_SGID, sgid);
	}

	public static void removeSgid(Context context) {
		remove(context, KEY_SGID);
	}

	public static String getThirdPartOpenId(Context context) {
		return get(context, KEY_OPENID);
	}

	public static void setThirdPartOpenId(Context context, String openId) {
		set(context, KEY_OPENID, openId);
	}

	public static void removeThirdPartOpenId(Context context) {
		remove(context, KEY_OPENID);
	}

	public static String getLoginType(Context context) {
		return get(context, KEY_LOGIN_TYPE);
	}

	public static void setLoginType(Context context, String loginType) {
		set(context, KEY_LOGIN_TYPE, loginType);
	}

	public static void removeLoginType(Context context) {
		remove(context, KEY_LOGIN_TYPE);
	}
}
