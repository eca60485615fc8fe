/*
 * Stand-in for the Weibo SDK's SsoHandler (com.sina.weibo.sdk.auth.sso.SsoHandler). It does no
 * network work: authorize() hands over to the Weibo app (package com.sina.weibo) with
 * startActivityForResult, and authorizeCallBack() turns the app's answer into the listener call:
 * RESULT_OK with the extras access_token, uid, expires_in (seconds), refresh_token gives
 * onComplete(extras); an "error" extra gives onWeiboException; anything else gives onCancel.
 * The real SDK's web login page for a phone without Weibo is not stood in for: authorize() then
 * reports onWeiboException.
 */
package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class SsoHandler {

    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    private static final int REQUEST_CODE_SSO_AUTH = 32973;

    private final Activity mActivity;
    private final AuthInfo mAuthInfo;
    private WeiboAuthListener mAuthListener;

    public SsoHandler(Activity activity, AuthInfo authInfo) {
        mActivity = activity;
        mAuthInfo = authInfo;
    }

    public void authorize(WeiboAuthListener listener) {
        mAuthListener = listener;
        if (!isWeiboAppInstalled()) {
            listener.onWeiboException(new WeiboException("Weibo app is not installed"));
            return;
        }
        Intent intent = new Intent();
        intent.setClassName(WEIBO_PACKAGE, "com.sina.weibo.SSOActivity");
        intent.putExtra("appKey", mAuthInfo.getAppKey());
        intent.putExtra("redirectUri", mAuthInfo.getRedirectUrl());
        intent.putExtra("scope", mAuthInfo.getScope());
        intent.putExtra("packagename", mActivity.getPackageName());
        mActivity.startActivityForResult(intent, REQUEST_CODE_SSO_AUTH);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE_SSO_AUTH || mAuthListener == null) {
            return;
        }
        if (resultCode != Activity.RESULT_OK || data == null) {
            mAuthListener.onCancel();
        } else if (data.getStringExtra("error") != null) {
            mAuthListener.onWeiboException(new WeiboException(data.getStringExtra("error")));
        } else {
            mAuthListener.onComplete(data.getExtras());
        }
    }

    public boolean isWeiboAppInstalled() {
        try {
            mActivity.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
