/*
 * Starts a web-page login for the QQWAP provider and keeps the caller's listener in a public
 * static field. The login itself runs inside WebViewLoginActivity; this class only launches it.
 * logout posts a signed logout request and clears the stored sgid, user info and openid, and
 * getUserInfo and getThirdPartOpenId read those stored values back. Both the SSO check and the
 * installed check always report false for this mode.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.WebViewLoginActivity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;

import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述：QQwapLogin的登录管理类
 */
public class QQWapLoginManager extends AbstractLoginManager implements IOtherSettingManager {

    private static final String tag = "QQWapLoginManager";
    private String clientId;
    private String clientSecret;
    /**
     * Handed to WebViewLoginActivity on every login.
     */
    private String wapAppId;

    private Context mContext;

    private static QQWapLoginManager mInstance;
    /**
     * Static, so it belongs to the class rather than one instance. Each login overwrites it and
     * destroy clears it.
     */
    public static IResponseUIListener callback;  // 顶级回调

    private QQWapLoginManager(Context context, String wapAppId, String clientId, String clientSecret) {
        super(clientId, clientSecret, context);
        // getInstance passes the application context, so no Activity is held here.
        this.mContext = context;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.wapAppId = wapAppId;
        Logger.i(tag, String.format("[QQWapLoginManager] mContext=%s, mClientId=%s, mClientSecret=%s, wapAppId=%s",
                mContext, this.clientId, "***", wapAppId));
    }

    /**
     * 获取单例
     */
    public synchronized static QQWapLoginManager getInstance(Context context, String wapAppId, String clientId, String clientSecret) {
        // The arguments are used only when no instance exists; later calls get the first manager
        // until destroy clears it.
        if (mInstance == null) {
            mInstance = new QQWapLoginManager(context.getApplicationContext(), wapAppId, clientId, clientSecret);
        }
        return mInstance;
    }

    /**
     * 一键登录服务器
     * @param context 业务方activity
     * @param listener 登录回调，返回 {@link IResponseUIListener#onSuccess(JSONObject)}时处理用户信息
     */
    @Override
    public void login(Activity context, String scope, IResponseUIListener listener, boolean silence) {
        Logger.i(tag, "##login## [login] [call] activity=" + context.getLocalClassName() + ",getThirdUser=" + silence);
        //登录回调
        callback = listener;
        // scope is not passed on; silence and wapAppId go to the web login activity together with
        // the client id and provider type.
        WebViewLoginActivity.startActivity(context, clientId, LoginManagerFactory.ProviderType.QQWAP, silence, wapAppId);
    }

    /**
     * 登出
     */
    @Override
    public void logout() {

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
        // Signed over client_id, instance_id and sgid in insertion order. The sgid was read before
        // it is removed below.
        String code = CommonUtil.getParamsMD5(params, clientSecret);
        params.put("code", code);

        apiRequest.setParams(params);

        // Local state is cleared whatever the server replies, since the request has no listener.
        UserInfoManager.getInstance(mContext).clearSession();
        PreferenceUtil.removeThirdPartOpenId(mContext);
        PreferenceUtil.removeUserinfo(mContext);
        PreferenceUtil.removeSgid(mContext);
        apiRequest.execute();

    }

    /**
     * 获取本地用户信息
     */
    @Override
    public void getUserInfo(IResponseUIListener listener) {
        // After destroy the context is null, so this reports -9 instead of reading preferences.
        if (mContext == null) {
            Logger.i(tag, "[getUserInfo] [call] [fail, because context is null]");
            listener.onFail(-9, "context is null");
            return;
        }
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i(tag, "[getUserInfo] [call] userInfo=" + userInfo);
        // A null or empty stored string reports ERR_CODE_USERINFO_NO_CONTENT, and unparsable text
        // reports ERR_CODE_RESULT_FORMAT.
        if (null != userInfo && !TextUtils.isEmpty(userInfo)) {
            try {
                JSONObject userJson = new JSONObject(userInfo);
                listener.onSuccess(userJson);
            } catch (JSONException e) {
                e.printStackTrace();
                listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
                return ;
            }
        } else {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
        }

    }

    /**
     * 获取本地保存的第三方openId
     * @return openId
     */
    @Override
    public String getThirdPartOpenId() {
        String openId = PreferenceUtil.getThirdPartOpenId(mContext);
        Logger.i(tag, "[getThirdPartOpenId] [call] openId=" + openId);
        return openId;
    }

    /**
     * 注销sdk
     */
    @Override
    public void destroy() {
        Logger.i(tag, "[destroy] [call] mContext=" + mContext + ", mInstance=" + mInstance + ", mListener=" + callback);
        // callback is static, so clearing it here clears the listener for the whole class.
        this.callback = null;
        this.mContext = null;
        this.mInstance = null;
    }

    /**
     * 检查是否支持SSO登录，此方式始终不支持
     * @return false
     */
    @Override
    public boolean isSupportSSOLogin(Activity context) {
        Logger.i(tag, "[isSupportSSOLogin] [call] isSupport=false");
        return false;
    }

    /**
     * 检查SDK是否正常加载，此方式始终返回false
     * @return false
     */
    @Override
    public boolean isInstalled(Activity context) {
        Logger.i(tag, "[isInstalled] [call] isInstalled=false");
        return false;
    }
}
