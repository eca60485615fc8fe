/*
 * Hosts a WebView for two flows, chosen by whether the intent has a "url" extra. Without it, the
 * Sogou web login page is loaded with client_id, and each navigation is checked for the login
 * callback address; that address's status and userinfo decide what is sent to
 * SogouWebLoginManager.handleResult. With it, that page is loaded, and reaching returnUrl is
 * passed to FindPasswordManager.handleResult. finished makes sure a back press reports cancel only
 * while no result has been sent.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrovan.passportsdk.FindPasswordManager;
import com.evrovan.passportsdk.PassportInternalConstant;
import com.evrovan.passportsdk.SogouWebLoginManager;
import com.evrovan.passportsdk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜狗网页界面：网页登录（extras clientId、clientSecret），结果交给SogouWebLoginManager.handleResult；
 * 带"url"时打开该页面（找回密码），跳转到"returnUrl"时结果交给FindPasswordManager.handleResult
 */
public class SgWebViewLoginActivity extends Activity {

	private WebView webView;
	private String clientId;
	private String clientSecret;
	private String pageUrl;
	private String returnUrl;
	/**
	 * Defaults to true. It decides whether reaching returnUrl in the find-password flow also
	 * closes the screen.
	 */
	private boolean destroyFlag;
	/**
	 * Defaults to false. When true, WebView timers are paused and resumed along with this screen's
	 * onPause and onResume; these timers are shared by all WebViews in the process.
	 */
	private boolean pauseTimers;
	private boolean finished;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		clientId = getIntent().getStringExtra("clientId");
		clientSecret = getIntent().getStringExtra("clientSecret");
		pageUrl = getIntent().getStringExtra("url");
		returnUrl = getIntent().getStringExtra("returnUrl");
		destroyFlag = getIntent().getBooleanExtra("destroyFlag", true);
		pauseTimers = getIntent().getBooleanExtra("pauseTimers", false);

		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return handleUrl(url);
			}
		});
		setContentView(webView);

		// With no page url, the login page address gets a client_id query parameter added, and
		// that address is loaded.
		if (TextUtils.isEmpty(pageUrl)) {
			pageUrl = Uri.parse(PassportInternalConstant.PASSPORT_URL_WEB_LOGIN_SOGOU).buildUpon()
					.appendQueryParameter("client_id", clientId).build().toString();
		}
		Logger.i("SgWebViewLoginActivity", "[onCreate] [load] url=" + pageUrl);
		webView.loadUrl(pageUrl);
	}

	/**
	 * 登录页面最后跳转到回调地址：status=0时userinfo是用户信息，否则由页面显示statusText
	 */
	private boolean handleUrl(String url) {
		Logger.d("SgWebViewLoginActivity", "[handleUrl] url=" + url);
		// Returning true stops the WebView from loading the address. Returning false lets it load
		// normally.
		if (!isFindPassword() && url.startsWith(PassportInternalConstant.PASSPORT_URL_WEB_LOGIN_CALLBACK)) {
			Uri uri = Uri.parse(url);
			// For any status other than "0", the callback page itself is loaded so it can show
			// statusText, and no result is sent yet.
			if (!"0".equals(uri.getQueryParameter("status"))) {
				return false;
			}
			String userinfo = uri.getQueryParameter("userinfo");
			try {
				// Prefixing with "" turns a missing userinfo into the text "null". That is not a
				// JSON object, so it takes the code 3 path carrying "null".
				new JSONObject("" + userinfo);
				// Result codes used here are 1 for valid user JSON and 3 for raw text that is not
				// a JSON object; back press sends 2 for cancel.
				finishWith(1, userinfo);
			} catch (JSONException e) {
				finishWith(3, "" + userinfo);
			}
			return true;
		}
		// The find-password result is code 1 with the full matched url. When destroyFlag is false,
		// this falls through to return false, so the WebView loads returnUrl and the screen stays
		// open.
		if (isFindPassword() && !TextUtils.isEmpty(returnUrl) && url.startsWith(returnUrl)) {
			FindPasswordManager.getInstance(clientId, clientSecret).handleResult(1, url);
			if (destroyFlag) {
				finished = true;
				finish();
				return true;
			}
		}
		return false;
	}

	private boolean isFindPassword() {
		return getIntent().hasExtra("url");
	}

	private void finishWith(int resultCode, String resultMsg) {
		// Set before handleResult, so a back press after this point reports no cancel.
		finished = true;
		SogouWebLoginManager.getInstance(this, clientId, clientSecret).handleResult(resultCode, resultMsg);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Cancel is reported with code 2 to the manager of whichever flow is active, and only
		// once.
		if (!finished) {
			if (isFindPassword()) {
				FindPasswordManager.getInstance(clientId, clientSecret).handleResult(2, "user cancel");
			} else {
				SogouWebLoginManager.getInstance(this, clientId, clientSecret).handleResult(2, "user cancel");
			}
			finished = true;
		}
		super.onBackPressed();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (pauseTimers) {
			webView.resumeTimers();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (pauseTimers) {
			webView.pauseTimers();
		}
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, while the screen is still being torn
		// down.
		webView.destroy();
		super.onDestroy();
	}
}
