/*
 * Keeps login and wx request state in the private "passport_login" preferences file, and each save
 * commits synchronously before it returns. The keys form two groups. One is app_id, client_id,
 * client_secret and login_type, which clear() removes together. The other is wx_app_id and
 * wx_req_type, and clearWxReqType() removes only the type. Getters return null or 0 when nothing
 * is stored, so a stored 0 cannot be told from an absent one.
 */
package com.evrovan.passportsdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 微信登录/分享请求的记录，微信返回时据此分发结果
 */
public class LoginPrefs {

	private static final String PREFS_NAME = "passport_login";

	private SharedPreferences prefs;

	public LoginPrefs(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public void saveAppInfo(String appId, String clientId, String clientSecret) {
		// All three strings go through one editor and one commit, so they are written together
		// rather than one by one.
		prefs.edit().putString("app_id", appId).putString("client_id", clientId)
				.putString("client_secret", clientSecret).commit();
	}

	public String getAppId() {
		return prefs.getString("app_id", null);
	}

	public String getClientId() {
		return prefs.getString("client_id", null);
	}

	public String getClientSecret() {
		return prefs.getString("client_secret", null);
	}

	public void saveLoginType(int type) {
		prefs.edit().putInt("login_type", type).commit();
	}

	public int getLoginType() {
		return prefs.getInt("login_type", 0);
	}

	/**
	 * Clears the login request (app info and login type); the share entries stay.
	 */
	public void clear() {
		prefs.edit().remove("app_id").remove("client_id").remove("client_secret").remove("login_type").commit();
	}

	public void saveWxAppId(String appId) {
		prefs.edit().putString("wx_app_id", appId).commit();
	}

	public String getWxAppId() {
		return prefs.getString("wx_app_id", null);
	}

	public void saveWxReqType(int type) {
		prefs.edit().putInt("wx_req_type", type).commit();
	}

	public int getWxReqType() {
		return prefs.getInt("wx_req_type", 0);
	}

	public void clearWxReqType() {
		prefs.edit().remove("wx_req_type").commit();
	}
}
