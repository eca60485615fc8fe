package com.evrovan.passportsdk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.evrovan.passportsdk.IResponseUIListener2;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.util.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Facebook登录中转页面：发起Facebook登录，把结果（access_token、expires_in、openid、uniqname、头像）交给回调
 */
public class FacebookAssistActivity extends Activity {

    private static IResponseUIListener2 mCallback;

    private CallbackManager mCallbackManager;

    public static void startActivity(Activity activity) {
        Logger.i("FacebookAssistActivity", "[startActivity] [call] activity=" + activity);
        activity.startActivity(new Intent(activity, FacebookAssistActivity.class));
    }

    public static void setCallback(IResponseUIListener2 callback) {
        mCallback = callback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCallbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(mCallbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Logger.i("FacebookAssistActivity", "[onSuccess] [login facebook complete]");
                finish();
                AccessToken token = loginResult.getAccessToken();
                Profile profile = Profile.getCurrentProfile();
                try {
                    JSONObject result = new JSONObject();
                    result.put("access_token", token.getToken());
                    result.put("expires_in", (token.getExpires().getTime() - System.currentTimeMillis()) / 1000);
                    result.put("openid", token.getUserId());
                    if (profile != null) {
                        result.put("uniqname", profile.getName());
                        result.put("large_avatar", profile.getProfilePictureUri(200, 200).toString());
                        result.put("mid_avatar", profile.getProfilePictureUri(100, 100).toString());
                        result.put("tiny_avatar", profile.getProfilePictureUri(50, 50).toString());
                    }
                    mCallback.onSuccess(result);
                } catch (JSONException e) {
                    mCallback.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, e.toString());
                }
            }

            @Override
            public void onCancel() {
                Logger.i("FacebookAssistActivity", "[onCancel] [login facebook cancel]");
                finish();
                mCallback.onCancel();
            }

            @Override
            public void onError(FacebookException e) {
                Logger.e("FacebookAssistActivity", "[onError] [login facebook] exception=" + e.getMessage());
                finish();
                mCallback.onFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, e.getMessage());
            }
        });
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList("public_profile"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i("FacebookAssistActivity", "[onActivityResult] requestCode=" + requestCode + ",resultCode=" + resultCode);
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
