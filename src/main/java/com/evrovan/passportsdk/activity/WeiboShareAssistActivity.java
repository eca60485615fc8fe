/*
 * Sends a Weibo share request from a helper screen and routes Weibo's answer back. start launches
 * the screen with WeiboShareManager.REQUEST_CODE. onCreate makes sure the manager has a listener,
 * then sends the prepared request. Weibo's reply arrives in onActivityResult, and
 * handleWeiboResponse passes it to this screen's onResponse; both that path and the no-reply
 * fallback report the code and message to WeiboShareManager.mInstance.onResponse. The static
 * finishAssist and deliverResult close the running helper, and deliverResult first sets a result
 * that parseResult reads back.
 */
package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.evrovan.passportsdk.share.manager.WeiboShareManager;
import com.evrovan.passportsdk.util.Logger;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;

/**
 * 微博分享中转页面：发送WeiboShareManager准备好的分享请求，并把微博的返回交给WeiboShareManager.onResponse
 */
public class WeiboShareAssistActivity extends Activity implements IWeiboHandler.Response {

    private static final String EXTRA_RESULT = "result";

    /**
     * Holds only the latest helper. onDestroy clears it only while it still points to that screen.
     */
    private static WeiboShareAssistActivity mInstance;

    public static void start(Activity activity) {
        Logger.i("WeiboShareAssistActivity", "[start] [call] activity=" + activity);
        activity.startActivityForResult(new Intent(activity, WeiboShareAssistActivity.class),
                WeiboShareManager.REQUEST_CODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mInstance = this;
        // ensureListener runs before sendRequest, so a listener is in place before Weibo can
        // answer.
        WeiboShareManager.ensureListener();
        WeiboShareManager.mInstance.sendRequest(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("WeiboShareAssistActivity", "[onActivityResult] requestCode=" + requestCode + ",resultCode=" + resultCode);
        // 微博没有返回结果（如在微博中按了返回）时按取消处理
        if (!WeiboShareManager.mWeiboShareAPI.handleWeiboResponse(data, this)) {
            // The fallback sends code 1 with a null message. When handleWeiboResponse returns
            // true, the reply instead goes to this screen's onResponse below.
            WeiboShareManager.mInstance.onResponse(1, null, false);
        }
    }

    @Override
    public void onResponse(BaseResponse baseResponse) {
        Logger.i("WeiboShareAssistActivity", "[onResponse] errCode=" + baseResponse.errCode + ",errMsg=" + baseResponse.errMsg);
        // Weibo's own errCode and errMsg are passed unchanged, with the same false third argument
        // as the fallback.
        WeiboShareManager.mInstance.onResponse(baseResponse.errCode, baseResponse.errMsg, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mInstance == this) {
            mInstance = null;
        }
    }

    /**
     * 关闭中转页面。关闭放到主线程下一轮执行，这样紧接着deliverResult给出的结果仍能返回给启动页面
     */
    public static void finishAssist() {
        // Copied into a local so the posted task closes this screen even if mInstance is cleared
        // or replaced before it runs. isFinishing prevents a second finish, for example after
        // deliverResult has already closed it.
        final Activity activity = mInstance;
        if (activity != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (!activity.isFinishing()) {
                        activity.finish();
                    }
                }
            });
        }
    }

    /**
     * 把结果作为resultCode和"result"返回给启动页面，并关闭中转页面
     */
    public static void deliverResult(int resultCode, String result) {
        Logger.i("WeiboShareAssistActivity", "[deliverResult] resultCode=" + resultCode + ",result=" + result);
        if (mInstance != null) {
            Intent data = new Intent();
            data.putExtra(EXTRA_RESULT, result);
            // Unlike finishAssist, this closes at once and leaves mInstance set until onDestroy
            // clears it.
            mInstance.setResult(resultCode, data);
            mInstance.finish();
        }
    }

    /**
     * deliverResult返回的结果，无数据时为null
     */
    public static String parseResult(int resultCode, Intent data) {
        // resultCode is not consulted; only data and its "result" extra decide the return.
        if (data == null) {
            return null;
        }
        return data.getStringExtra(EXTRA_RESULT);
    }
}
