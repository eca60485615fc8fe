/*
 * Signs a user in through the Facebook SDK and exchanges the resulting token for a session on the
 * passport server. login remembers the caller's listener and opens FacebookAssistActivity, whose
 * outcome arrives in FacebookUiCallback. A success there leads to loginWithSogouPassport, which
 * posts the token and profile fields, stores the returned sgid, user info and openid, and then
 * notifies the remembered listener. logout ends the SDK session, clears the local session and
 * posts a signed logout request. getUserInfo and getThirdPartOpenId only read what these steps
 * stored, and destroy drops the listener, context and singleton.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.internal.NativeProtocol;
import com.facebook.login.LoginManager;
import com.evrovan.passportsdk.activity.FacebookAssistActivity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：facebook登录
 */
public class FacebookLoginManager extends AbstractLoginManager implements IOtherSettingManager {

    private static final String tag = "FacebookLoginManager";
    /**
     * Kept here as well because the parent's copies are private; both are used to sign the login
     * and logout requests.
     */
    private String clientId;
    private String clientSecret;
    /**
     * Checked in the constructor and sent as third_appid at login. It is put after the code is
     * computed, so it is not part of the signed input.
     */
    private String appId;
    //facebook登录回调
    private FacebookUiCallback uiCallback;
    //顶层回调
    private IResponseUIListener mListener;
    /**
     * getInstance passes the application context here. destroy sets it to null, after which logout
     * stops before sending anything.
     */
    private Context mContext;

    private static FacebookLoginManager mInstance;

    private FacebookLoginManager(Context context, String clientId, String clientSecret, String appId) {
        super(clientId, clientSecret, context);
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.appId = appId;
        this.mContext = context;

        Logger.i(tag, String.format("[FacebookLoginManager] clientId=%s, clientSecret=%s, appId=%s",
                clientId, "***", appId));

        ConfigUtils.checkArgs("[FacebookLoginManager] appId", appId);
    }

    /**
     * 获取单例
     */
    public synchronized static FacebookLoginManager getInstance(Context context, String clientId, String clientSecret, String appId) {
        // The arguments are used only when no instance exists. Later calls return the existing
        // manager with its first settings until destroy clears it.
        if (mInstance == null) {
            mInstance = new FacebookLoginManager(context.getApplicationContext(), clientId, clientSecret, appId);
        }
        return mInstance;
    }

    /**
     * Facebook登录
     * @param activity 业务方的activity
     * @param listener 登录回调
     */
    @Override
    public void login(Activity activity, String scope, IResponseUIListener listener, boolean getThirdUser) {
        Logger.i(tag, "##login## [login] [call]");

        // Each call replaces mListener, so only the most recent caller is told the outcome.
        mListener = listener;
        FacebookAssistActivity.startActivity(activity);

        // A fresh callback is registered on every login; it reaches the caller only through
        // mListener.
        uiCallback = new FacebookUiCallback();
        FacebookAssistActivity.setCallback(uiCallback);
        //注意：scope 未生效
    }

    /**
     * Bridges the assist activity's outcome to mListener. A success goes on to the server
     * exchange, a cancel is reported as ERR_CODE_LOGIN_CANCEL, and a failure passes its own code
     * and message through.
     */
    private class FacebookUiCallback implements IResponseUIListener2 {
        @Override
        public void onSuccess(JSONObject result) {
            // Only a non-null result continues to the server exchange; with null, nothing further
            // happens on this path.
            if (result != null) {
                Logger.i(tag, "[UICallback.onComplete]");
                //设置用户信息
                loginWithSogouPassport(result);
            }
        }

        @Override
        public void onCancel() {
            Logger.i(tag, "[UICallback.onCancel]");
            // mListener is null after destroy, so a late result is only logged.
            if (mListener != null) {
                mListener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "facebook login cancel");
            }
        }

        @Override
        public void onFail(int errCode, String errMsg) {
            Logger.i(tag, "[UICallback.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
            if (mListener != null) {
                mListener.onFail(errCode, errMsg);
            }
        }
    }

    /**
     * 查询facebook协议版本的支持，为-1则表示不支持ssoLogin；否则判断平台服务intent是否存在
     * @return 是否支持SSO登录
     */
    @Override
    public boolean isSupportSSOLogin(Activity activity) {
        // Asks the SDK for the latest protocol version available for the given minimum. A value of
        // -1 means none, which ends the check before any intent is built.
        int protocolVersion = NativeProtocol.getLatestAvailableProtocolVersionForService(NativeProtocol.PROTOCOL_VERSION_20121101);
        if (protocolVersion == -1) {
            return false;
        }
        Intent pfiService = NativeProtocol.createPlatformServiceIntent(activity);
        // Support needs both an available protocol version and a platform service intent for this
        // activity.
        boolean isSupport = pfiService != null;
        Logger.i(tag, "[isSupportSSOLogin] [call] isSupport=" + isSupport);
        return isSupport;
    }

    /**
     * 检查FacebookSDK是否正常加载
     */
    @Override
    public boolean isInstalled(Activity activity) {
        // Reuses the SSO check as the only test of whether the SDK is usable.
        boolean isInstalled = isSupportSSOLogin(activity);
        Logger.i(tag, "[isInstalled] [call] isInstalled=" + isInstalled);
        return isInstalled;
    }

    /**
     * 拿access_token传给矩阵服务器登录
     */
    private void loginWithSogouPassport(JSONObject jsonResult) {
        Logger.i(tag, "[loginSogouPassport]");
        // The openid is stored before the server request, so it stays saved even if the exchange
        // fails.
        PreferenceUtil.setThirdPartOpenId(mContext, jsonResult.optString("openid"));

        //请求矩阵生成sgid
        ApiRequest apiRequest = new ApiRequest(mContext,
                PassportInternalConstant.PASSPORT_URL_AUTH_FACEBOOK, 11,
                0, new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject jsonResult) {
                // A JSONException from getString is passed to the exception hook and reported to
                // mListener as onFail with code -8.
                try {
                    Logger.i(tag, "[loginSogouPassport.onSuccess] [login sg passport] result="
                            + jsonResult.toString());

                    //保存用户信息
                    UserInfoManager.getInstance(mContext).saveUserInfo(jsonResult, false);

                    // The sgid is stored only when the result contains one, but the full result is
                    // cached as user info either way.
                    if (jsonResult.has("sgid")) {
                        String sgid = jsonResult.getString("sgid");
                        PreferenceUtil.setSgid(mContext, sgid);
                    }
                    String userinfo = jsonResult.toString();
                    PreferenceUtil.setUserinfo(mContext, userinfo);
                    mListener.onSuccess(jsonResult);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                    mListener.onFail(-8, e.toString());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(tag, "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);
                mListener.onFail(errCode, errMsg);
            }
        });
        // 发送登录请求
        HashMap<String, String> params = new LinkedHashMap<>();
        String instanceId = MobileUtil.getInstanceId(mContext);
        params.put("access_token", jsonResult.optString("access_token"));
        params.put("client_id", clientId);
        params.put("expires_in", jsonResult.optString("expires_in"));
        params.put("instance_id", instanceId);
        params.put("isthird", "1");
        params.put("openid", jsonResult.optString("openid"));
        // The code is computed while the map holds only access_token, client_id, expires_in,
        // instance_id, isthird and openid. The code itself and every entry put after it are not
        // part of its input.
        String code = CommonUtil.getParamsMD5(params, clientSecret);
        params.put("code", code);
        params.put("third_appid", appId);
        params.put("uniqname", jsonResult.optString("uniqname"));
        params.put("large_avatar", jsonResult.optString("large_avatar"));
        params.put("mid_avatar", jsonResult.optString("mid_avatar"));
        params.put("tiny_avatar", jsonResult.optString("tiny_avatar"));
        apiRequest.setParams(params);
        apiRequest.execute();
    }

    /**
     * FacebookSDK登出，并清除本地userinfo
     */
    @Override
    public void logout() {
        // The SDK session is ended before the context check, so it ends even after destroy has
        // run.
        LoginManager.getInstance().logOut();
        if (mContext == null) {
            Logger.i(tag, "##logout## [logout] [call] [fail, because context is null]");
            return;
        }
        String sgId = PreferenceUtil.getSgid(mContext);

        Logger.i(tag, "##logout## [logout] [call] sgid=" + sgId + ",clientId=" + clientId);

        ApiRequest apiRequest = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT,
                11, 0, null);

        // 发送登出请求
        HashMap<String, String> params = new LinkedHashMap<>();
        String instanceId = MobileUtil.getInstanceId(mContext);
        params.put("client_id", clientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgId);
        // Signed over client_id, instance_id and sgid. The sgid was read before local state is
        // cleared below, so the request still carries it.
        String code = CommonUtil.getParamsMD5(params, clientSecret);
        params.put("code", code);

        apiRequest.setParams(params);

        // Local state is cleared before the request is sent and whatever the server replies, since
        // the request has no listener.
        UserInfoManager.getInstance(mContext).clearSession();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
        apiRequest.execute();
    }

    @Override
    public void getUserInfo(IResponseUIListener listener) {
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i(tag, "[getUserInfo] [call] userInfo=" + userInfo);
        // A null or empty stored string reports ERR_CODE_USERINFO_NO_CONTENT, and text that fails
        // to parse reports ERR_CODE_RESULT_FORMAT.
        if (null != userInfo && !TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject userInfoJson = new JSONObject(userInfo);
                listener.onSuccess(userInfoJson);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
                return ;
            }
        } else {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        }
    }

    @Override
    public String getThirdPartOpenId() {
        // Returns the openid saved at the start of loginWithSogouPassport; after logout it is
        // whatever PreferenceUtil yields for a removed entry.
        String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i(tag, "[getThirdPartOpenId] [call] openId=" + openId);
        return openId;
    }

    @Override
    public void destroy() {
        Logger.i(tag, "[destroy] [call] listener=" + mListener + ",mContext=" + mContext + ",manager=" + mInstance);

        // Clearing mInstance lets the next getInstance call build a new manager with the arguments
        // given then.
        this.mListener = null;
        this.mContext = null;
        this.mInstance = null;
    }
}
