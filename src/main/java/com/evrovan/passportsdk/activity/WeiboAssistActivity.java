/*
 * Runs Weibo authorization from a helper screen. start launches it with
 * WeiboLoginManager.REQUEST_CODE. onCreate builds an SsoHandler from the shared
 * WeiboLoginManager.mAuthInfo and authorizes with the manager's listener. Weibo's reply in
 * onActivityResult goes back through the same handler's authorizeCallBack. The static mInstance
 * lets the two static onFinish methods close the screen, optionally setting a result first, which
 * getFinishResult then reads in the launching screen.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.passportsdk.WeiboLoginManager;
import com.evrovan.passportsdk.util.Logger;
import com.sina.weibo.sdk.auth.sso.SsoHandler;

/**
 * 微博登录中转页面：用WeiboLoginManager.mAuthInfo发起微博授权，并把微博的返回交给当前微博监听
 */
public class WeiboAssistActivity extends Activity {

    private static final String EXTRA_RESULT = "result";

    /**
     * Holds only the latest helper. onDestroy clears it only while it still points to that screen.
     */
    private static WeiboAssistActivity mInstance;

    /**
     * authorizeCallBack must be called on the same handler that called authorize, so it is kept
     * for onActivityResult.
     */
    private SsoHandler mSsoHandler;

    public static void start(Activity activity) {
        Logger.i("WeiboAssistActivity", "[start] [call] activity=" + activity);
        activity.startActivityForResult(new Intent(activity, WeiboAssistActivity.class),
                WeiboLoginManager.REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        // WeiboLoginManager.mAuthInfo must be set before this screen starts.
        mSsoHandler = new SsoHandler(this, WeiboLoginManager.mAuthInfo);
        mSsoHandler.authorize(WeiboLoginManager.staticGetWeiboListener());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("WeiboAssistActivity", "[onActivityResult] requestCode=" + requestCode + ",resultCode=" + resultCode);
        mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * 关闭中转页面
     */
    public static void onFinish() {
        if (mInstance != null) {
            mInstance.finish();
            // Cleared at once, so a repeated call does nothing even before onDestroy runs.
            mInstance = null;
        }
    }

    /**
     * 把结果作为resultCode和"result"返回给启动页面，并关闭中转页面
     */
    public static void onFinish(int resultCode, String result) {
        Logger.i("WeiboAssistActivity", "[onFinish] resultCode=" + resultCode + ",result=" + result);
        if (mInstance != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, result);
            // setResult runs before the close so the code reaches the launching screen; when no
            // helper is running, nothing is returned.
            mInstance.setResult(resultCode, data);
            onFinish();
        }
    }

    /**
     * onFinish返回的结果，无数据时为null
     */
    public static String getFinishResult(int resultCode, Intent data) {
        // resultCode is not consulted; only data and its "result" extra decide the return.
        if (data == null) {
            return null;
        }
        return data.getStringExtra(EXTRA_RESULT);
    }
}
