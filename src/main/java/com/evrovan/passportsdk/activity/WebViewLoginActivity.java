/*
 * Runs Baidu, Renren or QQ web login in a WebView. startActivity puts the client id, provider
 * type, getThirdUser flag and optional wapAppId in the intent. onCreate picks the provider's login
 * page and appends client_id, isthird and, when given, appid. Each navigation is checked for the
 * shared callback address. On status 0 the userinfo JSON is saved through UserInfoManager and
 * PreferenceUtil and handed to the provider's static listener, which getListener selects. finished
 * ensures that listener hears only one outcome: success, format error or cancel.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.passportsdk.BaiduLoginManager;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.LoginManagerFactory.ProviderType;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.QQWapLoginManager;
import com.evrovan.passportsdk.RenLoginManager;
import com.evrovan.passportsdk.UserInfoManager;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 第三方网页登录（百度、人人、QQ网页）：打开对应的登录页面，页面最后跳转到回调地址时保存用户并回调对应的管理类
 */
public class WebViewLoginActivity extends Activity {

	private WebView webView;
	private ProviderType providerType;
	private boolean finished;

	/**
	 * Started without a request code, so the outcome reaches the caller only through the provider
	 * manager's static listener.
	 */
	public static void startActivity(Activity activity, String clientId, ProviderType type, boolean getThirdUser,
			String wapAppId) {
		Logger.i("WebViewLoginActivity", "[startActivity] [call] type=" + type + ",clientId=" + clientId);
		Intent intent = new Intent(activity, WebViewLoginActivity.class);
		intent.putExtra("clientId", clientId);
		intent.putExtra("type", type);
		intent.putExtra("getThirdUser", getThirdUser);
		intent.putExtra("wapAppId", wapAppId);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		// Null when the extra is missing; null then selects the QQ wap page and
		// QQWapLoginManager.callback.
		providerType = (ProviderType) intent.getSerializableExtra("type");

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}
		});
		setContentView(webView);

		String page;
		// Any type other than BAIDU or RENREN, including null, loads the QQ wap page.
		if (providerType == ProviderType.BAIDU) {
			page = PassportInternalConstant.PASSPORT_URL_WEB_LOGIN_BAIDU;
		} else if (providerType == ProviderType.RENREN) {
			page = PassportInternalConstant.PASSPORT_URL_WEB_LOGIN_RENREN;
		} else {
			page = PassportInternalConstant.PASSPORT_URL_WEB_LOGIN_QQWAP;
		}
		Uri.Builder url = Uri.parse(page).buildUpon()
				.appendQueryParameter("client_id", intent.getStringExtra("clientId"))
				.appendQueryParameter("isthird", intent.getBooleanExtra("getThirdUser", false) ? "1" : "0");
		// appid is added only for a non-null wapAppId; an empty string is still added.
		if (intent.getStringExtra("wapAppId") != null) {
			url.appendQueryParameter("appid", intent.getStringExtra("wapAppId"));
		}
		Logger.i("WebViewLoginActivity", "[onCreate] [load] url=" + url);
		webView.loadUrl(url.build().toString());
	}

	/**
	 * 回调地址：status=0时userinfo是用户信息，否则由页面显示statusText
	 */
	private boolean handleUrl(String url) {
		Logger.d("WebViewLoginActivity", "[handleUrl] url=" + url);
		if (!url.startsWith(PassportInternalConstant.PASSPORT_URL_WEB_LOGIN_CALLBACK)) {
			return false;
		}
		Uri uri = Uri.parse(url);
		// For a non-zero status the callback page loads and shows statusText. finished stays
		// false, so a back press still reports cancel.
		if (!"0".equals(uri.getQueryParameter("status"))) {
			return false;
		}
		// Set before the listener runs, so a back press during or after it cannot send a second
		// outcome.
		finished = true;
		IResponseUIListener listener = getListener();
		try {
			// A missing userinfo becomes the text "null". That fails to parse as an object, so the
			// listener gets ERR_CODE_RESULT_FORMAT.
			JSONObject result = new JSONObject("" + uri.getQueryParameter("userinfo"));
			Context context = getApplicationContext();
			// 存储用户信息
			UserInfoManager.getInstance(context).saveUserInfo(result, false);
			// sgid and openid are stored only when present; the full JSON is always stored as user
			// info.
			if (result.has("sgid")) {
				PreferenceUtil.setSgid(context, result.getString("sgid"));
			}
			if (result.has("openid")) {
				PreferenceUtil.setThirdPartOpenId(context, result.getString("openid"));
			}
			PreferenceUtil.setUserinfo(context, result.toString());
			if (listener != null) {
				listener.onSuccess(result);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			if (listener != null) {
				listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "返回结果格式错误");
			}
		}
		// The screen closes after both success and a format error; returning true keeps the
		// WebView from loading the callback.
		finish();
		return true;
	}

	/**
	 * The static listener fields are read at call time and may be null, which is why every caller
	 * checks for null.
	 */
	private IResponseUIListener getListener() {
		if (providerType == ProviderType.BAIDU) {
			return BaiduLoginManager.loginListener;
		} else if (providerType == ProviderType.RENREN) {
			return RenLoginManager.loginListener;
		}
		return QQWapLoginManager.callback;
	}

	@Override
	public void onBackPressed() {
		// Cancel is reported only when no result has been sent yet; the screen closes either way
		// through super.
		if (!finished) {
			finished = true;
			IResponseUIListener listener = getListener();
			if (listener != null) {
				listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "user cancel");
			}
		}
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		webView.destroy();
		super.onDestroy();
	}
}
