package com.evrovan.passportsdk;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜狗帐号登录（帐号+密码，需要时带图片验证码）及注销
 */
public class PassportLoginManager {

	private static PassportLoginManager instance = null; // 单例

	private Context context;
	private String clientId;
	private String clientSecret;

	public static synchronized PassportLoginManager getInstance(Context context, String clientId, String clientSecret) {
		if (instance == null) {
			instance = new PassportLoginManager(context, clientId, clientSecret);
		}
		return instance;
	}

	private PassportLoginManager(Context context, String clientId, String clientSecret) {
		this.context = context.getApplicationContext();
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		Logger.i("PassportLoginManager",
				String.format("[PassportLoginManager] mContext=%s, mClientId=%s", this.context, this.clientId));
	}

	/**
	 * 帐号登录。captcha和token只在服务器要求验证码（20257）后传入，token是取验证码图片时用的mid
	 */
	public void login(String account, String password, String captcha, String token,
			final IResponseUIListener listener) {
		Logger.i("PassportLoginManager", "##login## [login] [call] account=" + account + ",token=" + token);
		ApiRequest api = new ApiRequest(context, PassportInternalConstant.PASSPORT_URL_LOGIN, 11, 0,
				new IResponseUIListener() {

					@Override
					public void onSuccess(JSONObject result) {
						try {
							Logger.i("PassportLoginManager", "[login.onSuccess] [login sg passport] result=" + result);
							// 存储用户信息
							UserInfoManager.getInstance(context).saveUserInfo(result, false);
							// 存储sgid
							if (result.has("sgid")) {
								PreferenceUtil.setSgid(context, result.getString("sgid"));
							}
							PreferenceUtil.setUserinfo(context, result.toString());
							if (listener != null) {
								listener.onSuccess(result);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							SogouPlus.onException(e);
							if (listener != null) {
								listener.onFail(-8, "json data error");
							}
						}
					}

					@Override
					public void onFail(int errCode, String errMsg) {
						Logger.i("PassportLoginManager",
								"[login.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);
						if (listener != null) {
							listener.onFail(errCode, errMsg);
						}
					}
				});
		api.addParam("client_id", clientId);
		api.addParam("username", account);
		api.addParam("password", password);
		if (!TextUtils.isEmpty(captcha)) {
			api.addParam("captcha", captcha);
		}
		if (!TextUtils.isEmpty(token)) {
			api.addParam("token", token);
		}
		api.execute();
	}

	/**
	 * 注销：通知服务器并清除本地的用户信息和sgid
	 */
	public void logout() {
		String sgid = PreferenceUtil.getSgid(context);
		Logger.i("PassportLoginManager", "##logout## [logout] [call] sgid=" + sgid);
		ApiRequest apiRequestLogout = new ApiRequest(context, PassportInternalConstant.PASSPORT_URL_LOGOUT, 11,
				0, null);
		HashMap<String, String> params = new LinkedHashMap<>();
		params.put("client_id", clientId);
		params.put("instance_id", MobileUtil.getInstanceId(context));
		params.put("sgid", sgid);
		params.put("code", CommonUtil.getParamsMD5(params, clientSecret));
		apiRequestLogout.setParams(params);
		UserInfoManager.getInstance(context).clearSession();
		PreferenceUtil.removeThirdPartOpenId(context);
		PreferenceUtil.removeUserinfo(context);
		PreferenceUtil.removeSgid(context);
		apiRequestLogout.execute();
	}
}
