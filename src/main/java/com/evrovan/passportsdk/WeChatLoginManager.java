/*
 * Implements WeChat login. A singleton registers the app id with the WeChat API. login checks that
 * WeChat is installed and new enough, stores app info and login type in LoginPrefs, and sends an
 * auth request with a fixed state. WeChat's answer arrives through callback, which clears those
 * prefs, pulls the auth code from the response URL and exchanges it with the passport server. On
 * success the returned user JSON, sgid and openid are saved in preferences, where getUserInfo,
 * getThirdPartOpenId and logout read or remove them. callback uses the listener and third-user
 * flag stored by login, so login must come first.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.prefs.LoginPrefs;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;
import com.evrovan.plus.SogouPlus;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登陆管理类
 */
public class WeChatLoginManager extends AbstractLoginManager implements IOtherSettingManager {
    private static WeChatLoginManager mInstance;
    private Context mContext;
    public IWXAPI iwxapi;
    private IResponseUIListener mListener;
    private String mClientId;
    private String mClientSecret;
    private String mInstanceId;
    private boolean getThirdUser;
    private String mMobileAppId = "";

    /**
     * Computes the instance id once, validates the app id and the manifest entries, then creates
     * and registers the WeChat API object that login and the install checks use.
     */
    protected WeChatLoginManager(Context context, String appId, String clientId, String clientSecret) {
        super(clientId, clientSecret, context);
        this.mContext = context.getApplicationContext();
        this.mMobileAppId = appId;
        this.mClientId = clientId;
        this.mClientSecret = clientSecret;

        mInstanceId = MobileUtil.getInstanceId(mContext);

        Logger.i("WeChatLoginManager", String.format("[WeChatLoginManager] mContext=%s, mClientId=%s, mClientSecret=%s, mobileAppId=%s, mInstanceId=%s", mContext, clientId, clientSecret, mMobileAppId, mInstanceId));

        ConfigUtils.checkArgs("[WeChatLoginManager] appId", appId);
        ConfigUtils.checkWeChatManifestConfig(context);

        this.iwxapi = WXAPIFactory.createWXAPI(this.mContext, appId, false);
        this.iwxapi.registerApp(appId);
    }

    /**
     * As in other singletons here, only the first call's arguments are used; appKey is not passed
     * to the constructor.
     */
    public static synchronized ILoginManager getInstance(Context context, String appId, String appKey, String clientId, String clientSecret) {
        if (mInstance == null) {
            mInstance = new WeChatLoginManager(context, appId, clientId, clientSecret);
        }
        return mInstance;
    }

    public static LoginManagerFactory.ProviderType getProviderType() {
        return LoginManagerFactory.ProviderType.WECHAT;
    }

    @Override
    public void destroy() {
        Logger.i("WeChatLoginManager", "[destroy] [call] mContext=" + mContext + ", mInstance=" + mInstance + ", mListener=" + mListener + ", iwxapi=" + iwxapi);
        mContext = null;
        mListener = null;
        iwxapi = null;
        mInstance = null;
    }

    @Override
    public void login(Activity activity, String scope, IResponseUIListener listener, boolean getThirdUser) {
        // Both fields are stored before the checks, so early failures and the later callback use
        // this listener and flag.
        this.mListener = listener;
        this.getThirdUser = getThirdUser;

        // Checked before the version test, so a missing WeChat always yields ERR_CODE_NOT_INSTALL
        // rather than the version error.
        if (!this.iwxapi.isWXAppInstalled()) {
            failResult(PassportConstant.ERR_CODE_NOT_INSTALL, "未安装微信", this.mListener);
            return;
        }

        if (!isSupportSSOLogin(activity)) {
            failResult(PassportConstant.ERR_CODE_WEIXIN_NOT_SUPPORT_SSO, "微信版本太低，不支持登陆", this.mListener);
            return;
        }

        Logger.i("WeChatLoginManager", "##login## [login] [call] activity=" + activity.getLocalClassName() + ", getThirdUser=" + getThirdUser);

        LoginPrefs prefs = new LoginPrefs(this.mContext);
        prefs.saveAppInfo(this.mMobileAppId, this.mClientId, this.mClientSecret);
        // These prefs are cleared by callback on any response, success or not.
        prefs.saveLoginType(1);

        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_timeline";
        // parseAuthCode rejects any response whose state differs from this value.
        req.state = "sogou_sdk";
        this.iwxapi.sendReq(req);
    }

    /**
     * Sets the listener only when none is stored, so a listener set by login is never replaced
     * here.
     */
    public void setIResponseUIListener(IResponseUIListener listener) {
        if (mListener == null) {
            mListener = listener;
        }
    }

    public void onActivityResultData(int requestCode, int resultCode, Intent data,
                                     IResponseUIListener listener) {
        // do nothing
    }

    public void callback(BaseResp resp, Bundle bundle) {
        LoginPrefs prefs = new LoginPrefs(this.mContext);
        // Prefs are cleared before the null-listener check, so they are cleared even when the
        // result goes nowhere.
        prefs.clear();
        int errCode = resp.errCode;
        Logger.i("WeChatLoginManager", "[callback] [wx result] errCode=" + errCode + ",errStr=" + resp.errStr);
        if (this.mListener == null) {
            Logger.i("WeChatLoginManager", "[callback] [fail because login listener is null]");
            return;
        }
        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                String code = parseAuthCode(bundle);
                // An empty code means parseAuthCode has already reported the failure, so nothing
                // more is sent.
                if (!TextUtils.isEmpty(code)) {
                    this.loginSogouPassport(code, this.getThirdUser, this.mListener);
                }
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                failResult(PassportConstant.ERR_CODE_AUTH_DENIED, "用户拒绝", this.mListener);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                failResult(PassportConstant.ERR_CODE_LOGIN_CANCEL, "用户取消1", this.mListener);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                failResult(PassportConstant.ERR_CODE_LOGIN_SENT_FAILED, "登陆请求失败", this.mListener);
                break;

            // Unknown codes are reported the same as a failed send.
            default:
                failResult(PassportConstant.ERR_CODE_LOGIN_SENT_FAILED, "登陆请求失败", this.mListener);
                break;
        }
    }


    private String parseAuthCode(Bundle bundle) {
        String code = "";
        String url = bundle.getString("_wxapi_sendauth_resp_url");
        if (url == null) {
            failResult(PassportConstant.ERR_CODE_WEIXIN_NOT_SUPPORT_SSO, "微信版本太低，请升级", this.mListener);
            return "";
        }
        // Only the text between the first and a possible second '?' is used.
        String paramsT[] = url.split("\\?");
        if (paramsT == null || paramsT.length < 2) {
            failResult(PassportConstant.ERR_CODE_REQUEST_CODE_FAILED, "code解析错误", this.mListener);
            return "";
        }
        paramsT = paramsT[1].split("&");
        // Fewer than two parameters fails at once, since both code and state are required.
        if (paramsT == null || paramsT.length < 2) {
            failResult(PassportConstant.ERR_CODE_REQUEST_CODE_FAILED, "code解析错误", this.mListener);
            return "";
        }
        JSONObject object = new JSONObject();
        for (int i = 0; i < paramsT.length; i++) {
            // A pair with no '=' or more than one is skipped; a repeated key keeps its last value.
            String temp[] = paramsT[i].split("=");
            if (temp.length == 2) {
                try {
                    object.put(temp[0], temp[1]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (object.has("state")) {
            try {
                if (!"sogou_sdk".equals(object.getString("state"))) {
                    failResult(PassportConstant.ERR_CODE_REQUEST_CODE_FAILED, "state错误", this.mListener);
                    return "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            failResult(PassportConstant.ERR_CODE_REQUEST_CODE_FAILED, "state错误", this.mListener);
            return "";
        }
        // A missing code reports failure and returns the empty initial value.
        if (object.has("code")) {
            try {
                code = object.getString("code");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            failResult(PassportConstant.ERR_CODE_REQUEST_CODE_FAILED, "code解析错误", this.mListener);
        }
        return code;
    }

    /**
     * 通过用户的code 进行sogou的用户登陆.
     */
    private void loginSogouPassport(String code, boolean getThirdUser, IResponseUIListener listener) {
        Logger.i("WeChatLoginManager", "[loginSogouPassport] code=" + code + ",isThird=" + getThirdUser);
        ApiRequest request = new ApiRequest(this.mContext, PassportInternalConstant.PASSPORT_URL_AUTH_WEIXIN, 11,
                0, new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObj) {
                Logger.i("WeChatLoginManager", "[loginSogouPassport.onSuccess] [login sg passport] result=" + jsonObj.toString());
                try {
                    // 保存用户信息到本地
                    UserInfoManager.getInstance(mContext).saveUserInfo(jsonObj, false);
                    // 第三方用户，存储sgid
                    if (jsonObj.has("sgid")) {
                        PreferenceUtil.setSgid(mContext, jsonObj.getString("sgid"));
                    }
                    // 第三方用户，存储openid
                    if (jsonObj.has("openid")) {
                        PreferenceUtil.setThirdPartOpenId(mContext, jsonObj.getString("openid"));
                    }
                    String userInfo = jsonObj.toString();
                    PreferenceUtil.setUserinfo(mContext, userInfo);
                    listener.onSuccess(jsonObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SogouPlus.onException(e);
                    listener.onFail(-8, e.toString());
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("WeChatLoginManager", "[loginSogouPassport.onFail] [login sg passport] errCode=" + errCode + ",errMsg=" + errMsg);
                listener.onFail(errCode, errMsg);
            }
        });

        // LinkedHashMap keeps the parameters in insertion order when the request sends them.
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("tcode", code);
        params.put("appid_type", "1");
        params.put("client_id", this.mClientId);
        params.put("instance_id", mInstanceId);
        params.put("isthird", getThirdUser ? "1" : "0");
        params.put("third_appid", this.mMobileAppId);
        request.setParams(params);
        request.execute();
    }

    private void failResult(int errCode, String errMsg, IResponseUIListener listener) {
        Logger.i("WeChatLoginManager", "[failResult] [login wx fail] errCode=" + errCode + ",errMsg=" + errMsg);
        if (listener != null) {
            listener.onFail(errCode, errMsg);
        }
    }

    /**
     * 退出登录
     * 需要清除的数据：
     * 1.账号数据： 用户信息、服务器信息、用户渠道账号信息
     *
     */
    @Override
    public void logout() {
        // The context is null after destroy, so logout does nothing then.
        if(mContext == null){
            Logger.i("WeChatLoginManager", "##logout## [logout] [call] [fail, because context is null]");
            return;
        }
        // 从本地获取用户等信息
        String sgid = PreferenceUtil.getSgid(mContext);
        Logger.i("WeChatLoginManager", "##logout## [logout] [call] sgid=" + sgid + ",clientId=" + this.mClientId);
        // The request has no listener; local session data is removed straight away, whatever the
        // server answers.
        ApiRequest request = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT, 11,
                0, null);
        HashMap<String, String> params = new LinkedHashMap<String, String>();
        params.put("client_id", this.mClientId);
        params.put("instance_id", this.mInstanceId);
        params.put("sgid", sgid);
        // code的md5验证
        String md5Sign = CommonUtil.getParamsMD5(params, this.mClientSecret);
        params.put("code", md5Sign);
        request.setParams(params);
        request.execute();

        UserInfoManager.getInstance(mContext).clearSession();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
    }

    /**
     * 获取用户信息
     */
    @Override
    public void getUserInfo(IResponseUIListener listener) {

        // Reads the JSON saved by the passport exchange; empty gives ERR_CODE_USERINFO_NO_CONTENT,
        // unparsable gives ERR_CODE_RESULT_FORMAT. The listener must not be null.
        String userinfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i("WeChatLoginManager", "[getUserInfo] [call] userInfo=" + userinfo);
        if (TextUtils.isEmpty(userinfo)) {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        } else {
            try {
                JSONObject object = new JSONObject(userinfo);
                listener.onSuccess(object);
            } catch (JSONException e) {
                e.printStackTrace();
                // 成功，但用户信息格式不正确
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
            }
        }
    }

    /**
     * 获取对应的渠道Id ，如：微信的openid等
     *
     */
    @Override
    public String getThirdPartOpenId() {
        String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i("WeChatLoginManager", "[getThirdPartOpenId] [call] openId=" + openId);
        // Never returns null; a missing id becomes "".
        return TextUtils.isEmpty(openId) ? "" : openId;
    }

    @Override
    public boolean isSupportSSOLogin(Activity activity) {
        boolean isSupport = this.iwxapi.isWXAppInstalled();
        if (isSupport) {
            try {
                PackageInfo pInfo = activity.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                String version = "";
                if (pInfo != null) {
                    version = pInfo.versionName;
                }
                String[] verArray;
                if (!TextUtils.isEmpty(version)
                        && (verArray = version.split("\\.")) != null
                        && (verArray.length >= 2)
                        && CommonUtil.isNumeric(verArray[0])
                        && CommonUtil.isNumeric(verArray[1])) {
                    if (Integer.valueOf(verArray[0]) < 4) {
                        // 大版本小于传送的标准值
                        isSupport = false;
                    } else if (Integer.valueOf(verArray[0]) == 4 && Integer.valueOf(verArray[1]) <= 5) {
                        isSupport = false;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                isSupport = false;
            }
        }
        Logger.i("WeChatLoginManager", "[isSupportSSOLogin] [call] isSupport=" + isSupport);
        return isSupport;
    }

    @Override
    public boolean isInstalled(Activity activity) {
        // Asks only the WeChat API and does not check the version.
        boolean isInstalled = this.iwxapi.isWXAppInstalled();
        Logger.i("WeChatLoginManager", "[isInstalled] [call] isInstalled=" + isInstalled);
        return isInstalled;
    }


}
