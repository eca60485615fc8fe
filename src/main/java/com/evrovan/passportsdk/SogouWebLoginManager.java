/*
 * Web-based login provider. login opens SgWebViewLoginActivity with the client id and secret in
 * its extras, and keeps the caller's listener until handleResult receives an outcome code. On
 * success handleResult parses the JSON, saves it through UserInfoManager, stores the sgid and raw
 * user info in preferences, and notifies the listener. Each handled code then drops the listener,
 * so one login gives at most one callback. logout sends a signed request and clears local session
 * data.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.SgWebViewLoginActivity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SogouWebLoginManager extends AbstractLoginManager {

	private Context context;
	private String clientId;
	private String clientSecret;
	private String instanceId;
	private IResponseUIListener listener;
	private static SogouWebLoginManager instance = null; // 单例

	/**
	 * Built with the application context on the first call. Later calls ignore their arguments.
	 */
	public static SogouWebLoginManager getInstance(Context context, String clientId, String clientSecret) {
		if (instance == null) {
			instance = new SogouWebLoginManager(clientId, clientSecret, context.getApplicationContext());
		}
		return instance;
	}
	private SogouWebLoginManager(String clientId, String clientSecret, Context context) {
		super(clientId, clientSecret, context);
		this.context = context;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.instanceId = MobileUtil.getInstanceId(this.context);
		Logger.i("SogouWebLoginManager",
				String.format("[SogouWebLoginManager] mContext=%s, mClientId=%s, mInstanceId=%s",
						context, clientId, instanceId));
	}

	@Override
	public void login(Activity activity, String extra, IResponseUIListener listener, boolean hasWx) {
		Logger.i("SogouWebLoginManager", "##login## [login] [call]" + " activity=" + activity.getLocalClassName());
		// Replaces any listener left from an earlier unfinished login.
		this.listener = listener;
		Intent intent = new Intent();
		intent.setClass(activity, SgWebViewLoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("clientId", clientId);
		bundle.putString("clientSecret", clientSecret);
		intent.putExtras(bundle);
		activity.startActivity(intent);
	}

	@Override
	public void getUserInfo(IResponseUIListener listener) {
		String userinfo = PreferenceUtil.getUserinfo(context);
		Logger.i("SogouWebLoginManager", "[getUserInfo] [call]" + " userInfo=" + userinfo);
		if (TextUtils.isEmpty(userinfo)) {
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
		} else {
			try {
				listener.onSuccess(new JSONObject(userinfo));
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
			}
		}
	}

	@Override
	public String getThirdPartOpenId() {
		// Always returns null. This provider stores no third-party open id.
		String openId = null;
		Logger.i("SogouWebLoginManager", "[getThirdPartOpenId] [call]" + " openId=" + openId);
		return openId;
	}

	@Override
	public void logout() {
		ApiRequest apiRequestLogout = new ApiRequest(context, PassportInternalConstant.PASSPORT_URL_LOGOUT, 11,
				0, null);
		String sgid = PreferenceUtil.getSgid(context);
		Logger.i("SogouWebLoginManager", "##logout## [logout] [call]" + " sgid=" + sgid);
		// Insertion order is client_id, instance_id, sgid. The code is computed over those three
		// before it is added.
		HashMap<String, String> params = new LinkedHashMap<>();
		params.put("client_id", clientId);
		params.put("instance_id", instanceId);
		params.put("sgid", sgid);
		params.put("code", CommonUtil.getParamsMD5(params, clientSecret));
		apiRequestLogout.setParams(params);
		// Local state is cleared before the request is sent. The third-party open id is not
		// removed here.
		UserInfoManager.getInstance(context).clearSession();
		PreferenceUtil.removeUserinfo(context);
		PreferenceUtil.removeSgid(context);
		apiRequestLogout.execute();
	}

	/**
	 * Does nothing when no login is pending. An unknown code keeps the listener, so a later call
	 * can still deliver the result.
	 */
	public void handleResult(int resultCode, String resultMsg) {
		Logger.i("SogouWebLoginManager", "[result] resultCode=" + resultCode + ",resultMsg=" + resultMsg);
		if (listener == null) {
			return;
		}

		// 1：成功，2：用户取消，3：结果格式错误
		switch (resultCode) {
		case 1:
			try {
				// If the JSON is invalid, the listener gets -8 with the raw message. The listener
				// receives a freshly parsed object, separate from the one that was saved.
				JSONObject json = new JSONObject(resultMsg);
				UserInfoManager manager = UserInfoManager.getInstance(context);
				manager.saveUserInfo(json, false);

				// The sgid is stored only when present, so a response without one leaves any
				// earlier stored sgid in place.
				if (json.has("sgid")) {
					PreferenceUtil.setSgid(context, json.getString("sgid"));
				}
				PreferenceUtil.setUserinfo(context, json.toString());

				listener.onSuccess(new JSONObject(resultMsg));
			} catch (JSONException e) {
				listener.onFail(-8, resultMsg);
				e.printStackTrace();
			}
			listener = null;
			break;
		case 2:
			listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, resultMsg);
			listener = null;
			break;
		case 3:
			listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, resultMsg);
			listener = null;
			break;
		default:
			break;
		}
	}

	@Override
	public void destroy() {
		Logger.i("SogouWebLoginManager", "[destroy] [call] mListener=" + listener);
		// Only the static instance is cleared. Later getInstance calls build a new manager, and
		// this one keeps its fields.
		instance = null;
	}

}
