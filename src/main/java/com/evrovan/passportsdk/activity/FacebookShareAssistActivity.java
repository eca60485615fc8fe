package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.passportsdk.IResponseUIListener2;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.util.Logger;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.widget.ShareDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook分享中转页面：用ShareDialog分享startShare给出的内容，并把结果交给分享监听
 */
public class FacebookShareAssistActivity extends Activity {

    private static ShareContent mShareContent;

    private static IResponseUIListener2 mShareListener;

    private CallbackManager mCallbackManager;

    public static void startShare(Activity activity, ShareContent shareContent) {
        Logger.i("FacebookShareAssistActivity", "[startShare] [call] activity=" + activity);
        mShareContent = shareContent;
        activity.startActivity(new Intent(activity, FacebookShareAssistActivity.class));
    }

    public static void setShareListener(IResponseUIListener2 listener) {
        mShareListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(this);
        shareDialog.registerCallback(mCallbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Logger.i("FacebookShareAssistActivity", "[onSuccess] [share success] postId=" + result.getPostId());
                finish();
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
                    response.put("post_id", result.getPostId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mShareListener.onSuccess(response);
            }

            @Override
            public void onCancel() {
                Logger.i("FacebookShareAssistActivity", "[onCancel] [share cancel]");
                finish();
                mShareListener.onCancel();
            }

            @Override
            public void onError(FacebookException e) {
                Logger.i("FacebookShareAssistActivity", "[onError] [share fail] msg=" + e.getMessage());
                finish();
                mShareListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, e.getMessage());
            }
        });
        shareDialog.show(mShareContent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("FacebookShareAssistActivity", "[onActivityResult] requestCode=" + requestCode + ",resultCode=" + resultCode);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
