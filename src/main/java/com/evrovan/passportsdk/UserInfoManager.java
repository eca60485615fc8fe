/*
 * Process-wide holder for the logged-in user's local state. saveUserInfo runs after a login or
 * registration. It marks the session as logged in, writes selected fields and a timestamp to
 * UserInfoPreferences, tags SogouPlus with the user id and sgid, and records a login or register
 * event. clearSession undoes this on logout. readUserInfo rebuilds a UserInfo from those
 * preferences, while the static parseUserInfo builds one directly from a JSON string.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.entity.UserInfo;
import com.evrovan.passportsdk.prefs.UserInfoPreferences;
import com.evrovan.plus.SogouPlus;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoManager {
	private Context context;
	private static UserInfoManager instance;

	public synchronized static UserInfoManager getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context, so the singleton never holds an Activity.
			instance = new UserInfoManager(context.getApplicationContext());
		}
		return instance;
	}

	private UserInfoManager(Context context) {
		this.context = context;
	}

	/**
	 * 解析用户信息Json数据
	 */
	public static UserInfo parseUserInfo(String info) {
		// Returns null for empty or invalid JSON. Missing string fields become "" through
		// optString, and gender defaults to 0.
		UserInfo userInfo = null;
		if(!TextUtils.isEmpty(info)){
			try {
				JSONObject infoObj = new JSONObject(info);
				userInfo = new UserInfo();
				userInfo.setSgid(infoObj.optString("sgid"));
				userInfo.setUserId(infoObj.optString("userid"));
				// The avatar is set only when large_avatar exists and is not JSON null, so
				// otherwise the UserInfo keeps its own default.
				if (!infoObj.isNull("large_avatar")) {
					userInfo.setAvatarUrl(infoObj.optString("large_avatar"));
				}
				userInfo.setAccountType(infoObj.optString("accouttype"));
				userInfo.setGender(infoObj.optInt("gender", 0));
				userInfo.setUniqName(infoObj.optString("uniqname"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return userInfo;
	}
	
	/**
	 * 注销账号，清除注销账户时各种统计和session
	 */
	public void clearSession() {
		UserInfoPreferences userInfoPrefs = UserInfoPreferences.getInstance(context);
		userInfoPrefs.clearPrefs();
		// The SogouPlus user id is reset to null, while the sgid is reset to an empty string.
		SogouPlus.setUserId(context, null);
		SogouPlus.setSgId(context, "");
		new SessionHelper().onLogout(context);
	}

	/**
	 * 登陆成功后保存 session和user info
	 */
	public void saveUserInfo(final JSONObject object, boolean isRegister) {
		// A null object saves nothing and does not mark the session as logged in.
		if(object == null){
			return;
		}
		new SessionHelper().onLogin(context);
		// save user info to preference
		UserInfoPreferences uiPrefs = UserInfoPreferences.getInstance(context);
		// Missing keys are stored as "", so these preference values are never null after a save.
		String sgid = object.optString("sgid", "");
		String userId = object.optString("userid", "");
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("sgid", sgid);
		map.put("userid", userId);
		map.put("uniqname", object.optString("uniqname", ""));
		map.put("avataurl", object.optString("large_avatar", ""));
		map.put("gender", object.optInt("gender", 0));
		map.put("accouttype", object.optString("accouttype", ""));
		// Saved in milliseconds at the moment of saving. readUserInfo returns it as the info time.
		map.put("infotime", System.currentTimeMillis());
		uiPrefs.writeMap(map);

		SogouPlus.setUserId(context, userId);
		SogouPlus.setSgId(context, sgid);

		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("sgid", sgid);
		paramsMap.put("userid", userId);
		// isRegister picks the event name. Both events carry the same sgid and userid parameters.
		SogouPlus.onEvent(context, isRegister ? "sg_passport_reg"
				: "sg_passport_login", paramsMap);
	}

	// read stored user info
	public UserInfo readUserInfo() {
		// Always returns a new non-null UserInfo, even when nothing was saved. The package name is
		// taken from the current app, not from preferences.
		UserInfoPreferences uiPrefs = UserInfoPreferences.getInstance(context);
		UserInfo userInfo = new UserInfo();
		userInfo.setPackageName(context.getPackageName());
		userInfo.setAccountType(uiPrefs.readAccountType());
		userInfo.setAvatarUrl(uiPrefs.readAvataUrl());
		userInfo.setGender(uiPrefs.readGender());
		userInfo.setInfoTime(uiPrefs.readInfoTime());
		userInfo.setSgid(uiPrefs.readSGid());
		userInfo.setUniqName(uiPrefs.readUniqName());
		userInfo.setUserId(uiPrefs.readUserId());
		return userInfo;
	}
}
