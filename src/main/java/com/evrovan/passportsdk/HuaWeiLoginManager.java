/*
 * Exchanges third-party account data held in a BaseExtraEntity for a passport server session
 * without opening any UI. login posts the entity's access token, uid and uniqname, signed with the
 * client secret. On success it stores the returned sgid, the user info and the entity's uid as
 * openid before notifying the caller. logout posts a signed logout request and clears the same
 * preferences, which getUserInfo and getThirdPartOpenId read back. The manager is a singleton
 * built from the first getInstance arguments until destroy clears it.
 */
package com.evrovan.passportsdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.entity.BaseExtraEntity;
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
 * 类描述：华为登录
 */
public class HuaWeiLoginManager extends AbstractLoginManager {

    private static final String tag = "HuaWeiLoginMananger";
    private String clientId;
    private String clientSecret;

    private Context mContext;
    /**
     * Supplies the token, uid and uniqname for every login. It is fixed at construction, so each
     * login sends whatever values this object holds at that moment.
     */
    private BaseExtraEntity extraEntity;
    /**
     * Computed once in the constructor and reused for signing both login and logout.
     */
    private String instanceId;
    private String mobileAppId;

    private static HuaWeiLoginManager mInstance;

    private HuaWeiLoginManager(Context context, String mobileAppId, String clientId, String clientSecret, BaseExtraEntity entity) {
        super(clientId, clientSecret, context);
        // The parent keeps its own application context; this copy is the one destroy sets to null.
        this.mContext = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.extraEntity = entity;
        this.mobileAppId = mobileAppId;
        this.instanceId = MobileUtil.getInstanceId(mContext);
        Logger.i(tag, String.format("[HuaWeiLoginMananger] mContext=%s, mClientId=%s, mClientSecret=%s, mobileAppId=%s, mInstanceId=%s",
                mContext, this.clientId, "***", mobileAppId, this.instanceId));
    }

    /**
     * 获取单例
     */
    public synchronized static HuaWeiLoginManager getInstance(Context context, String mobileAppId, String clientId, String clientSecret, BaseExtraEntity entity) {
        // Later calls ignore their arguments, including a different entity, until destroy clears
        // the instance.
        if (mInstance == null) {
            mInstance = new HuaWeiLoginManager(context, mobileAppId, clientId, clientSecret, entity);
        }
        return mInstance;
    }

    /**
     * 注销
     */
    @Override
    public void destroy() {
        Logger.i(tag, "[destroy] [call] mContext=" + mContext + ", mInstance=" + mInstance);
        this.mContext = null;
        this.mInstance = null;
    }

    /**
     * 一键登录服务器
     * @param context 业务方activity
     * @param listener 登录回调，返回 {@link IResponseUIListener#onSuccess(JSONObject)}时处理用户信息
     */
    @Override
    public void login(final Activity context, String scope, final IResponseUIListener listener, boolean silence) {
        // The activity is used only for logging, and silence is only logged; the request runs on
        // the application context.
        Logger.i(tag, "##login## [login] [call] activity=" + context.getLocalClassName() + ", getThirdUser=" + silence);

        ApiRequest apiRequest = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_AUTH_HUAWEI,
                11, 0, new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject result) {
                try {
                    Logger.i(tag, "[login.onSuccess] [login sg passport] result=" + result);
                    //保存用户信息
                    UserInfoManager.getInstance(mContext).saveUserInfo(result, false);

                    // The sgid is written only when the result contains one.
                    if (result.has("sgid")) {
                        String sgid = result.getString("sgid");
                        PreferenceUtil.setSgid(mContext, sgid);
                    }
                    String userinfo = result.toString();

                    // The openid saved is the entity's uid, the same value sent as openid in the
                    // request.
                    PreferenceUtil.setThirdPartOpenId(mContext, extraEntity.getUid());
                    PreferenceUtil.setUserinfo(mContext, userinfo);
                    listener.onSuccess(result);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i(tag, "[login.onFail] [login sg passport] errCode=" + errCode + ", errMsg=" + errMsg);
                listener.onFail(errCode, errMsg);
            }
        });

        // 发送登录请求
        HashMap<String, String> params = new LinkedHashMap<>();

        params.put("access_token", extraEntity.getAccessToken());
        params.put("client_id", clientId);
        // expires_in is a fixed string rather than a value taken from the entity.
        params.put("expires_in", "7776000");
        params.put("instance_id", instanceId);
        params.put("isthird", "1");
        params.put("openid", extraEntity.getUid());

        // Signed over the six entries above in insertion order. uniqname and third_appid are added
        // after the code, so they are not part of its input.
        String code = CommonUtil.getParamsMD5(params, clientSecret);
        params.put("code", code);
        params.put("uniqname", extraEntity.getUniqname());
        params.put("third_appid", mobileAppId);

        apiRequest.setParams(params);
        apiRequest.execute();
    }

    /**
     * 登出操作
     */
    @Override
    public void logout() {

        // After destroy the context is null, and logout returns without sending a request or
        // clearing preferences.
        if (mContext == null) {
            Logger.i(tag, "##logout## [logout] [call] [fail, because context is null]");
            return;
        }
        ApiRequest apiRequest = new ApiRequest(mContext, PassportInternalConstant.PASSPORT_URL_LOGOUT,
                11, 0, null);

        // Read before the preferences are cleared below, so the logout request still carries the
        // sgid.
        String sgid = PreferenceUtil.getSgid(mContext);
        Logger.i(tag, "##logout## [logout] [call] sgid=" + sgid + ", clientId=" + clientId);

        // 发送登出请求
        HashMap<String, String> params = new LinkedHashMap<>();

        params.put("client_id", clientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgid);
        String code = CommonUtil.getParamsMD5(params, clientSecret);
        params.put("code", code);

        apiRequest.setParams(params);

        // Local state is cleared before sending and whatever the server replies, since the request
        // has no listener.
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
        String userInfo = PreferenceUtil.getUserinfo(mContext);
        Logger.i(tag, "[getUserInfo] [call] userInfo=" + userInfo);
        // A null or empty stored string reports ERR_CODE_USERINFO_NO_CONTENT, and unparsable text
        // reports ERR_CODE_RESULT_FORMAT.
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
}
