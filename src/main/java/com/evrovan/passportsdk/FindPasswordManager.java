package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.SgWebViewLoginActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码：在SDK的网页界面中打开找回密码页面
 */
public class FindPasswordManager {

	private static FindPasswordManager instance = null; // 单例

	private String clientId;
	private IResponseUIListener listener;

	public static synchronized FindPasswordManager getInstance(String clientId, String clientSecret) {
		if (instance == null) {
			instance = new FindPasswordManager(clientId, clientSecret);
		}
		return instance;
	}

	private FindPasswordManager(String clientId, String clientSecret) {
		this.clientId = clientId;
		Logger.i("FindPasswordManager", String.format("[FindPasswordManager] mClientId=%s", clientId));
	}

	/**
	 * 打开找回密码页面。页面跳转到UserEntity的findPasswordReturnUrl时算作找回完成；
	 * findPasswordDestroyFlag决定此时是否关闭页面，findPasswordPauseTimers决定页面不可见时是否暂停WebView的计时器
	 */
	public void findPswOnUI(Activity activity, IResponseUIListener listener) {
		Logger.i("FindPasswordManager", "[findPswOnUI] [call] activity=" + activity.getLocalClassName());
		this.listener = listener;
		UserEntity entity = LoginManagerFactory.userEntity;
		Uri.Builder url = Uri.parse(PassportInternalConstant.PASSPORT_URL_FIND_PASSWORD).buildUpon()
				.appendQueryParameter("client_id", clientId);
		Intent intent = new Intent(activity, SgWebViewLoginActivity.class);
		if (entity != null) {
			if (!TextUtils.isEmpty(entity.getFindPasswordReturnUrl())) {
				url.appendQueryParameter("ru", entity.getFindPasswordReturnUrl());
			}
			if (!TextUtils.isEmpty(entity.getWebViewSkin())) {
				url.appendQueryParameter("skin", entity.getWebViewSkin());
			}
			intent.putExtra("returnUrl", entity.getFindPasswordReturnUrl());
			intent.putExtra("destroyFlag", entity.isFindPasswordDestroyFlag());
			intent.putExtra("pauseTimers", entity.isFindPasswordPauseTimers());
		}
		intent.putExtra("clientId", clientId);
		intent.putExtra("url", url.build().toString());
		activity.startActivity(intent);
	}

	/**
	 * 网页界面的结果：1 已跳转到返回地址（找回完成），2 用户取消
	 */
	public void handleResult(int resultCode, String resultMsg) {
		Logger.i("FindPasswordManager", "[handleResult] resultCode=" + resultCode + ",resultMsg=" + resultMsg);
		if (listener == null) {
			return;
		}
		if (resultCode == 1) {
			try {
				listener.onSuccess(new JSONObject().put("url", resultMsg));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, resultMsg);
		}
		listener = null;
	}
}
