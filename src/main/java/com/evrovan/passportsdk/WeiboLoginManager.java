/*
 * Implements Weibo sign-in on top of the Weibo SDK, then exchanges the Weibo token for a passport
 * session. login stores the caller's listener and a new AuthListener in static fields and starts
 * WeiboAssistActivity. When authorisation completes, AuthListener saves the Weibo uid as the open
 * id and posts a signed request; a successful reply is stored as user info and sgid in
 * preferences. The singleton, listeners, AuthInfo and SsoHandler are static and shared across
 * calls. saveInstanceState and getInstance(Context, Bundle) carry the configuration through a
 * Bundle so the singleton can be rebuilt.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.evrovan.passportsdk.activity.WeiboAssistActivity;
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

public class WeiboLoginManager extends AbstractLoginManager implements IOtherSettingManager {

    public static final int REQUEST_CODE = 60010;

    private String mobileAppId;
    private String clientId;
    private String clientSecret;
    private String redirectUrl;
    private boolean weiboAppInstalled;
    private String instanceId;
    private Context mContext;
    /**
     * Filled from the token in AuthListener.onComplete and sent as refresh_token only when
     * non-empty.
     */
    private String refreshToken = ""; // 授权刷新令牌

    /**
     * redirectUrl 为空时使用默认回调地址 https://api.weibo.com/oauth2/default.html
     */
    protected WeiboLoginManager(Context context, String appId, String redirectUrl,
                                String appKey, String appSecret, boolean isInstalled) {

        super(appKey, appSecret, context);
        mContext = context.getApplicationContext();
        clientId = appKey;
        clientSecret = appSecret;
        instanceId = MobileUtil.getInstanceId(mContext);

        mobileAppId = appId;
        weiboAppInstalled = isInstalled;

        // The default is chosen before checkArgs runs, so the check sees an empty redirect URL
        // only when both the argument and the default are empty, which cannot happen here.
        if (TextUtils.isEmpty(redirectUrl)) {
            this.redirectUrl = "https://api.weibo.com/oauth2/default.html";
        } else {
            this.redirectUrl = redirectUrl;
        }

        Logger.i("WeiboLoginManager", String.format("[WeiboLoginManager] mContext=%s, mClientId=%s, mClientSecret=%s, mobileAppId=%s, isInstalled=%s, mRedirectUrl=%s, mInstanceId=%s",
                mContext, clientId, "***", appId, isInstalled, this.redirectUrl, instanceId));

        ConfigUtils.checkArgs("[WeiboLoginManager] appId, redirectUrl", appId, this.redirectUrl);

        //创建授权认证信息
        mAuthInfo = new AuthInfo(mContext, appId, this.redirectUrl,
                "allemail,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
    }

    /**
     * Writes nothing when no instance exists. The keys must match the ones read back in
     * getInstance(Context, Bundle).
     */
    public static void saveInstanceState(Bundle bundle) {
        if(mInstance != null) {
            bundle.putString("mobileAppId", mInstance.mobileAppId);
            bundle.putString("redirectUrl", mInstance.redirectUrl);
            bundle.putString("clientId", mInstance.clientId);
            bundle.putString("clientSecret", mInstance.clientSecret);
            bundle.putBoolean("isInstalled", mInstance.weiboAppInstalled);
        }
    }

    /**
     * Rebuilds the manager only when all four strings are present and non-empty, otherwise returns
     * null. A missing isInstalled entry reads as false.
     */
    public static ILoginManager getInstance(Context context, Bundle bundle) {
        String mobileAppId = bundle.getString("mobileAppId");
        String redirectUrl = bundle.getString("redirectUrl");
        String clientId = bundle.getString("clientId");
        String clientSecret = bundle.getString("clientSecret");
        boolean isInstalled = bundle.getBoolean("isInstalled");

        if(!TextUtils.isEmpty(mobileAppId) && !TextUtils.isEmpty(redirectUrl)
                && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(clientSecret)) {
            return createInstance(context, mobileAppId, redirectUrl, clientId, clientSecret, isInstalled);
        }

        return null;

    }

    /**
     * If an instance already exists, it is returned and every argument is ignored.
     */
    private static synchronized ILoginManager createInstance(Context context, String mobileAppId, String redirectUrl, String clientId, String clientSecret, boolean isInstalled) {
        if (mInstance == null) {
            mInstance = new WeiboLoginManager(context, mobileAppId, redirectUrl, clientId, clientSecret, isInstalled);
        }

        return mInstance;
    }

    public static ILoginManager getInstance(Context context, String mobileAppId, String redirectUrl, String clientId, String clientSecret) {

        // Starts with isInstalled false; isInstalled(Activity) refreshes the flag from the
        // SsoHandler.
        return createInstance(context, mobileAppId, redirectUrl, clientId, clientSecret, false);

    }


    public static LoginManagerFactory.ProviderType getProviderType() {
        return LoginManagerFactory.ProviderType.WEIBO;
    }

    private Oauth2AccessToken accessToken;
    public static IResponseUIListener mListener;
    public static WeiboAuthListener mAuthListener;
    public static AuthInfo mAuthInfo;
    public static SsoHandler mSsoHandler;
    public static com.evrovan.passportsdk.WeiboLoginManager mInstance;

    /**
     * Turns Weibo SDK callbacks into IResponseUIListener calls. isDefault is true only for the
     * listener built by getDefaultWeiboListener; in that case WeiboAssistActivity.onFinish() is
     * not called.
     */
    public class AuthListener implements WeiboAuthListener {

        boolean thirdUser;
        private boolean isDefault;
        private IResponseUIListener listener;

        AuthListener(boolean thirdUser, boolean isDefault, IResponseUIListener listener) {
            this.thirdUser = thirdUser;
            this.isDefault = isDefault;
            this.listener = listener;
        }

        public void onComplete(Bundle bundle) {

            Logger.i("WeiboLoginManager", "[AuthListener.onComplete] [login weibo complete]");
            if (!isDefault) WeiboAssistActivity.onFinish();

            // The parsed token is kept in the outer field. The local variable below shadows that
            // field, which is why the outer field is reached through WeiboLoginManager.this.
            accessToken = Oauth2AccessToken.parseAccessToken(bundle);
            if (accessToken.isSessionValid()) {
                String accessToken = WeiboLoginManager.this.accessToken.getToken();
                String openId = WeiboLoginManager.this.accessToken.getUid();
                long expiresTime = WeiboLoginManager.this.accessToken.getExpiresTime();
                // Stored before loginSogouPassport runs, so the refresh token is included in the
                // request it sends.
                refreshToken = WeiboLoginManager.this.accessToken.getRefreshToken(); //刷新Token
                PreferenceUtil.setThirdPartOpenId(mContext, openId);
                loginSogouPassport(openId, accessToken, expiresTime + "", thirdUser, listener);
            } else {
                // An invalid session is reported as ERR_CODE_SIGN_ERROR. The message carries any
                // returned code, for example "授权失败" followed by a newline and "Obtained the code:
                // " plus the code.
                String code = bundle.getString("code");
                String msg = "授权失败";
                if (!TextUtils.isEmpty(code)) {
                    msg = msg + "\nObtained the code: " + code;
                }

                Logger.i("WeiboLoginManager", "[AuthListener.onComplete] [sign error] msg=" + msg);
                if (listener != null) {
                    listener.onFail(PassportConstant.ERR_CODE_SIGN_ERROR, msg);
                }
            }
        }

        public void onCancel() {
            if (!isDefault) WeiboAssistActivity.onFinish();
            Logger.i("WeiboLoginManager", "[AuthListener.onCancel] [login weibo callback]");
            // Cancellation is reported through onFail with ERR_CODE_LOGIN_CANCEL.
            listener.onFail(PassportConstant.ERR_CODE_LOGIN_CANCEL, "操作被取消");
        }

        public void onWeiboException(WeiboException e) {
            Logger.e("WeiboLoginManager", "[AuthListener.onWeiboException] [login weibo] exception=" + e.getMessage());
            if (!isDefault) WeiboAssistActivity.onFinish();
            listener.onFail(PassportConstant.ERR_CODE_AUTH_EXCEPTION, e.getMessage());
        }
    }

    @Override
    public void destroy() {
        Logger.i("WeiboLoginManager", "[destroy] [call] mContext=" + mContext + ", mInstance=" + mInstance + ", mListener=" + mListener + ", mAuthListener=" + mAuthListener + ", mAuthInfo=" + mAuthInfo + ", mSsoHandler=" + mSsoHandler);
        // After this, staticGetWeiboListener returns null and the next createInstance builds a new
        // manager; isInstalled will also build a new SsoHandler.
        mContext = null;
        mInstance = null;
        mListener = null;
        mAuthListener = null;
        mAuthInfo = null;
        mSsoHandler = null;
    }

    @Override
	public void login(Activity activity, String scope, IResponseUIListener listener, boolean getThirdUser) {
        Logger.i("WeiboLoginManager", "##login## [login] [call] activity=" + activity.getLocalClassName() + "," + "getThirdUser" + "=" + getThirdUser);
        // Both fields are static, so only the most recent login's listeners stay reachable.
        mListener = listener;
        mAuthListener = getWeiboListener(getThirdUser, false, listener);
        WeiboAssistActivity.start(activity);
    }

    @Override
    public void logout() {

        logoutSogouPassport();

        if (!weiboAppInstalled)
            return;
    }

    private void logoutSogouPassport() {

        // After destroy the context is null, so nothing is sent and no local data is removed.
        if (mContext == null) {
            Logger.i("WeiboLoginManager", "##logout## [logout] [call] [fail, because context is null]");
            return;
        }

        String sgid = PreferenceUtil.getSgid(mContext);

        Logger.i("WeiboLoginManager", "##logout## [logout] [call] sgid=" + sgid + "," + "clientId" + "=" + clientId);

        ApiRequest updateRequest = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, 11, 0, null);
        HashMap<String, String> postParams = new LinkedHashMap<String, String>();
        postParams.put("client_id", clientId);
        postParams.put("instance_id", instanceId);
        postParams.put("sgid", sgid);
        // The code signs client_id, instance_id and sgid together with clientSecret and is added
        // after them. Unlike the Baidu manager, the request is sent before local data is cleared.
        String code = CommonUtil.getParamsMD5(postParams, clientSecret);
        postParams.put("code", code);
        updateRequest.setParams(postParams);
        updateRequest.execute();

        UserInfoManager.getInstance(mContext).clearSession();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
    }

    @Override
    public void getUserInfo(IResponseUIListener listener) {

        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i("WeiboLoginManager", "[getUserInfo] [call] userInfo=" + userInfo);

        // A missing or empty value fails with ERR_CODE_USERINFO_NO_CONTENT; text that does not
        // parse as JSON fails with ERR_CODE_RESULT_FORMAT.
        if (null != userInfo && !TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject json = new JSONObject(userInfo);
                listener.onSuccess(json);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            }
        } else {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        }

    }

    private void loginSogouPassport(final String openId, String accessToken, String expireIn, final boolean thirdUser,
                                    final IResponseUIListener listener) {
        Logger.i("WeiboLoginManager", "[loginSogouPassport] openId=" + openId + "," + "accessToken" + "=" + "***");

        // On success the reply is saved through UserInfoManager, its sgid is stored if present and
        // the whole JSON text is saved as user info, all before the caller is told. A
        // JSONException during this is reported to SogouPlus and passed on as code -8. Server
        // failures are forwarded unchanged.
        ApiRequest updateRequest = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_WEIBO, 11, 0, new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject result) {
                Logger.i("WeiboLoginManager", "[loginSogouPassport.onSuccess] [login sg passport] result=" + result.toString());
                try {
                    UserInfoManager.getInstance(mContext).saveUserInfo(result, false);

                    if (result.has("sgid")) {
                        PreferenceUtil.setSgid(mContext, result.getString("sgid"));
                    }
                    String userInfo = result.toString();
                    PreferenceUtil.setUserinfo(mContext, userInfo);

                    listener.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                    listener.onFail(-8, e.toString());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("WeiboLoginManager", "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + "," + "errMsg" + "=" + errMsg);
                listener.onFail(errCode, errMsg);
            }
        });

        // The insertion order here is the order the signature sees, so it must not change without
        // matching server-side signing.
        HashMap<String, String> postParams = new LinkedHashMap<String, String>();
        postParams.put("access_token", accessToken);
        postParams.put("client_id", clientId);
        postParams.put("expires_in", expireIn);
        postParams.put("instance_id", instanceId);
        postParams.put("isthird", thirdUser ? "1" : "0");
        postParams.put("openid", openId);

        if (!TextUtils.isEmpty(refreshToken))
            postParams.put("refresh_token", refreshToken);

        // The code covers every parameter added so far, including refresh_token when present.
        // third_appid is added afterwards, so it is sent but not signed.
        postParams.put("code", CommonUtil.getParamsMD5(postParams, clientSecret));
        postParams.put("third_appid", mobileAppId);
        updateRequest.setParams(postParams);
        updateRequest.execute();
    }

    /**
     * True only when isInstalled reports the app and the installed com.sina.weibo package has
     * versionCode 3 or higher. If the package cannot be found, the result stays false.
     */
    @Override
    public boolean isSupportSSOLogin(Activity activity) {

        boolean isSupport = false;
        if (isInstalled(activity)) {
            PackageManager pm = activity.getPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo("com.sina.weibo", 0);
                if (pi.versionCode >= 3) {
                    isSupport = true;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        Logger.i("WeiboLoginManager", "[isSupportSSOLogin] [call] isSupport=" + isSupport);

        return isSupport;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        // The handler is created once, from the first non-null activity and the static mAuthInfo.
        // With a null activity and no handler yet, the stored flag is returned unchanged.
        if (mSsoHandler == null && activity != null) {
            mSsoHandler = new SsoHandler(activity, mAuthInfo);
        }

        if (mSsoHandler != null) {
            weiboAppInstalled = mSsoHandler.isWeiboAppInstalled();
        }

        Logger.i("WeiboLoginManager", "[isInstalled] [call] isInstalled=" + weiboAppInstalled);

        return weiboAppInstalled;
    }


    @Override
    public String getThirdPartOpenId() {

        String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i("WeiboLoginManager", "[getThirdPartOpenId] [call] openId=" + openId);
        return openId;
    }

    /**
     * Does nothing when getFinishResult yields null. On ERR_CODE_OK the result text must parse as
     * JSON, otherwise ERR_CODE_RESULT_FORMAT is reported. Any other result code is passed on as
     * the error code, with the result text as the message.
     */
    public static void onActivityResultData(int resultCode, Intent data, IResponseUIListener listener) {

        String result = WeiboAssistActivity.getFinishResult(resultCode, data);
        if (result != null) {
            if (resultCode == PassportConstant.ERR_CODE_OK) {
                JSONObject jo = null;
                try {
                    jo = new JSONObject(result);
                } catch (Exception e) {
                    listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "登录失败");
                    return;
                }
                listener.onSuccess(jo);
            } else {
                listener.onFail(resultCode, result);
            }
        }

    }

    public static IResponseUIListener getDefaultListener() {
        // Sends both outcomes back through WeiboAssistActivity.onFinish: success as ERR_CODE_OK
        // with the JSON text, which onActivityResultData later parses again.
        IResponseUIListener defaultListener = new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject result) {
                WeiboAssistActivity.onFinish(PassportConstant.ERR_CODE_OK, result.toString());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                WeiboAssistActivity.onFinish(errCode, errMsg);
            }
        };

        return defaultListener;
    }

    /**
     * Prefers the listener set by login. Otherwise it builds a default one from the live instance,
     * and returns null when neither exists, for example after destroy.
     */
    public static WeiboAuthListener staticGetWeiboListener() {

        if (mAuthListener != null)
            return mAuthListener;
        else if (mInstance != null)
            return mInstance.getDefaultWeiboListener();

        return null;
    }

    public WeiboAuthListener getDefaultWeiboListener() {
        // Passes isDefault true, so the listener does not call WeiboAssistActivity.onFinish()
        // directly; the default IResponseUIListener reports the result through onFinish with a
        // code instead.
        return getWeiboListener(false, true, getDefaultListener());
    }

    public WeiboAuthListener getWeiboListener(boolean getUser, boolean isDefault, IResponseUIListener listener) {

        // A new AuthListener is created on each call; none is cached here.
        return new AuthListener(getUser, isDefault, listener);
    }
}
