/*
 * Implements Baidu sign-in as a process-wide singleton. login remembers the caller's listener in a
 * static field and opens a web-view login screen for this client id. logout sends a signed request
 * to the passport logout endpoint and wipes the locally stored session, open id, user info and
 * sgid. getUserInfo and getThirdPartOpenId only read values already saved in preferences. destroy
 * clears the context, listener and singleton, so a later createInstance builds a fresh manager.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduLoginManager extends AbstractLoginManager {

	private String clientId;
	/**
	 * Within this class the secret is only appended to the end of the logout signature input; it
	 * is never itself added to the posted parameters.
	 */
	private String clientSecret;
	private String instanceId;
	private Context mContext;

	private BaiduLoginManager(Context context, String appId, String appKey,
	                          String appSecret) {
		super(appKey, appSecret, context);
		// Only the application context is kept, so the long-lived singleton does not hold on to
		// the caller's activity.
		mContext = context.getApplicationContext();
		clientId = appKey;
		clientSecret = appSecret;
		instanceId = MobileUtil.getInstanceId(mContext);
		Logger.i("BaiduLoginManager", String.format("[BaiduLoginManager] mContext=%s, mClientId=%s, mClientSecret=%s, mInstanceId=%s",
				mContext, clientId, "***", instanceId));
	}

	/**
	 * The check and the creation run under the class lock. Once an instance exists, later calls
	 * return it and ignore their arguments until destroy resets it.
	 */
	public synchronized static ILoginManager createInstance(Context context,
	                                                        String appId, String appKey, String appSecret) {
		if (instance == null) {
			instance = new BaiduLoginManager(context, appId, appKey, appSecret);
		}
		return instance;
	}

	@Override
	public void destroy() {
        Logger.i("BaiduLoginManager", "[destroy] [call] mContext=" + mContext + ", mListener=" + loginListener + ", mInstance=" + instance);
        // With mContext null, a later logout logs and returns without sending anything.
        mContext = null;
        loginListener = null;
        instance = null;
	}

	@Override
	public void login(Activity activity, String scope,
	                  IResponseUIListener listener, boolean getThirdUser) {

        Logger.i("BaiduLoginManager", "##login## [login] [call] activity=" + activity.getLocalClassName());

		// The listener is static, so each login call replaces the previous one.
		loginListener = listener;
		WebViewLoginActivity.startActivity(activity, clientId,
				LoginManagerFactory.ProviderType.BAIDU, getThirdUser, null);
	}

	@Override
	public void logout() {

        if (mContext == null) {
            Logger.i("BaiduLoginManager", "##logout## [logout] [call] [fail, because context is null]");
            return;
        }
        
		ApiRequest updateRequest = new ApiRequest(mContext,
				PassportInternalConstant.PASSPORT_URL_LOGOUT,
				11, 0, null);

		// The sgid is read before removeSgid runs below, so the request still carries the session
		// that is being ended.
		String sgid = PreferenceUtil.getSgid(mContext);

		Logger.i("BaiduLoginManager", "##logout## [logout] [call] sgid=" + sgid);

		HashMap<String, String> postParams = new LinkedHashMap<String, String>();
		postParams.put("client_id", clientId);
		postParams.put("instance_id", instanceId);
		postParams.put("sgid", sgid);
		// The code is computed over client_id, instance_id and sgid in that insertion order, then
		// added, so it is not part of its own input.
		String code = buildSignature(postParams);
		postParams.put("code", code);

		updateRequest.setParams(postParams);

		// Local session data is cleared before the request is sent, so it is gone whatever the
		// server answers.
		UserInfoManager.getInstance(mContext).clearSession();
		PreferenceUtil.removeThirdPartOpenId(mContext);
		PreferenceUtil.removeUserinfo(mContext);
		PreferenceUtil.removeSgid(mContext);

		updateRequest.execute();
	}

	/**
	 * Joins each pair as key=value with '&' in the map's iteration order, appends the secret, and
	 * hashes the result. For client_id=a, instance_id=b, sgid=c and secret s the input is
	 * client_id=a&instance_id=b&sgid=c&s. A null value becomes the text null through string
	 * concatenation.
	 */
	private String buildSignature(HashMap<String, String> postParams) {
		Set<String> keys = postParams.keySet();
		ArrayList<String> keyList = new ArrayList<String>(keys);

		// 拼接成签名字符串
		StringBuilder sb = new StringBuilder();
		int size = keyList.size();
		for (int i = 0; i < size; i++) {
			String key = keyList.get(i);
			String value = postParams.get(key);
			sb.append("&" + key + "=" + value);
		}
		sb.append("&" + clientSecret);
		// Every piece was prefixed with '&', so removing the first character drops the leading
		// separator.
		sb.deleteCharAt(0);

		// 生成签名
		return CommonUtil.String2MD5(sb.toString());
	}

	@Override
	public void getUserInfo(IResponseUIListener listener) {

		String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i("BaiduLoginManager", "[getUserInfo] [call] userInfo=" + userInfo);

		// A missing or empty value fails with ERR_CODE_USERINFO_NO_CONTENT; text that does not
		// parse as JSON fails with ERR_CODE_RESULT_FORMAT.
		if (null != userInfo && !TextUtils.isEmpty(userInfo)) {

			try {
				JSONObject json = new JSONObject(userInfo);
				listener.onSuccess(json);
			} catch (JSONException e) {
				e.printStackTrace();
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT,
						"用户信息格式不正确");
			}

		} else {
			listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT,
					"没有用户信息");
		}
	}

	@Override
	public String getThirdPartOpenId() {
		String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i("BaiduLoginManager", "[getThirdPartOpenId] [call] openId=" + openId);
		return openId;
	}

    private static BaiduLoginManager instance;
    public static IResponseUIListener loginListener;

}
