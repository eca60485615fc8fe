/*
 * Holds what the login managers share: the client id, secret and application context, plus two
 * server calls that need only the stored session: fetching user info and verifying an sgid. Both
 * calls build an ApiRequest with sgid, client_id, a millisecond timestamp ct and a code hashed
 * from instance id, client id, secret and ct. Each hands the server result to a wrapping listener
 * that logs it before passing it on. requestUserInfo also caches a successful result through
 * PreferenceUtil. The sgid is read from preferences, which the subclasses write after their own
 * login succeeds.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.PreferenceUtil;

import org.json.JSONObject;

/**
 * 类描述：登录管理类的抽象类，作用：放置各登录管理类的相同方法、成员变量定义
 */
public abstract class AbstractLoginManager implements ILoginManager {

    /**
     * Private, so subclasses that also sign requests with the id and secret keep their own copies.
     */
    private String clientId;
    private String clientSecret;
    private Context context;

    /**
     * 抽象类的构造器
     */
    public AbstractLoginManager(String clientId, String clientSecret, Context context) {
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        // Only the application context is kept, so a manager that subclasses hold as a singleton
        // does not retain the caller's Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * 获取用户信息方法(sgid方式)
     * @param fields 用户信息的field
     * @param listener 回调，返回 {@link IResponseUIListener#onSuccess(JSONObject)}时处理用户信息
     */
    @Override
    public void requestUserInfo(String[] fields, final IResponseUIListener listener) {

        Logger.i("LoginManagerImpl", "[requestUserInfo] [call]");

        //回调
        IResponseUIListener myListener = new IResponseUIListener() {

            @Override
            public void onSuccess(JSONObject jsonResult) {
                Logger.i("LoginManagerImpl", "[requestUserInfo.onSuccess] result=" + jsonResult);

                // A null result is passed to the caller but not cached, so any previously stored
                // user info stays as it was.
                if (jsonResult != null) {
                    String userInfo = jsonResult.toString();
                    // Stored as the full JSON text, which the subclasses' getUserInfo reads back
                    // and parses.
                    PreferenceUtil.setUserinfo(context, userInfo);
                }
                listener.onSuccess(jsonResult);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("LoginManagerImpl", "[requestUserInfo.onFail] errCode=" + errCode + ",errMsg=" + errMsg);
                listener.onFail(errCode, errMsg);
            }
        };

        ApiRequest apiRequest = new ApiRequest(context, PassportInternalConstant.PASSPORT_URL_GETUSERINFO,
                11, 0, myListener);
        // The same ct goes into both the ct parameter and the hashed code, so the two match. For
        // example, with instance id "i", client id "c", secret "s" and ct 1000, the hashed input
        // is "ics1000".
        long ct = System.currentTimeMillis();
        apiRequest.addParam("sgid", getSgid());
        apiRequest.addParam("client_id", clientId);
        apiRequest.addParam("ct", ct + "");
        apiRequest.addParam("code", CommonUtil.String2MD5(MobileUtil.getInstanceId(context) + clientId + clientSecret + ct));
        String fieldsStr = ILoginManager.FieldsUtil.join(fields);
        // When the joined string is empty, no fields parameter is sent at all.
        if (!TextUtils.isEmpty(fieldsStr)) {
            apiRequest.addParam("fields", fieldsStr);
        }
        String mobileAppId = getThirdAppId();
        // third_appid is sent only when getThirdAppId finds a non-empty app id.
        if (!TextUtils.isEmpty(mobileAppId)) {
            apiRequest.addParam("third_appid", mobileAppId);
        }
        apiRequest.execute();
    }

    /**
     * 获取qq、微信的第三方appId
     */
    private String getThirdAppId() {
        // Chooses by substring match on the stored user id. "qq" is tested first, so an id
        // containing both strings gets the QQ app id, and an id containing neither yields null.
        String userId = LoginManagerFactory.getUserId(context);
        String mobileAppId = null;
        if (userId.contains("qq")) {
            mobileAppId = LoginManagerFactory.userEntity.getQqMobileAppId();
        } else if (userId.contains("weixin")) {
            mobileAppId = LoginManagerFactory.userEntity.getWeChatMobileAppId();
        }
        return mobileAppId;
    }

    /**
     * 获取sgid
     * @return sgid
     */
    @Override
    public String getSgid() {
        // Read from preferences on every call rather than held in a field, so a logout that
        // removes the sgid takes effect at once.
        String sgId = PreferenceUtil.getSgid(context);
        Logger.i("LoginManagerImpl", "[getSgid] [call] sgId=" + sgId);
        return sgId;
    }

    /**
     * 验证sgid
     * @param listener 回调函数
     * @param sgid 第三方指定的sgid，为空时使用本地sgid
     */
    @Override
    public void verifySgid(String sgid, IResponseUIListener listener) {

        // 回调
        IResponseUIListener callback = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject jsonObjectResult) {
                Logger.i("LoginManagerImpl", "[verifySgid.onSuccess] result=" + jsonObjectResult);
                // A null result, or one whose text is empty, is turned into a format error instead
                // of a success.
                if (jsonObjectResult ==  null || TextUtils.isEmpty(jsonObjectResult.toString())) {
                    listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "返回结果格式错误");
                    return;
                }

                if (listener != null) {
                    listener.onSuccess(jsonObjectResult);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("LoginManagerImpl", "[verifySgid.onFail] errCode=" + errCode + ", errMsg=" + errMsg);
                if (listener != null) {
                    listener.onFail(errCode, errMsg);
                }
            }
        };

        String sgId = sgid;
        // A null or empty argument falls back to the locally stored sgid.
        if (TextUtils.isEmpty(sgId)) {
            sgId = getSgid();
        }
        Logger.i("LoginManagerImpl", "[verifySgid] [call] sgid=" + sgId);

        long ct = System.currentTimeMillis();

        StringBuilder unEncode = new StringBuilder();
        // 拼接规则：instance_id+ client_id+client_secret+ct 字符串MD5加密
        unEncode.append(MobileUtil.getInstanceId(context)).append(clientId).append(clientSecret).append(Long.toString(ct));
        // This is the same hash input as in requestUserInfo; ct is rendered with Long.toString
        // here and in the ct parameter, so both carry the same digits.
        String code = CommonUtil.String2MD5(unEncode.toString());

        ApiRequest apiRequest = new ApiRequest(context, PassportInternalConstant.PASSPORT_URL_VERIFY_SGID,
                11, 0, callback);

        apiRequest.addParam("sgid", sgId);
        apiRequest.addParam("client_id", clientId);
        apiRequest.addParam("ct", Long.toString(ct));
        apiRequest.addParam("code", code);

        Logger.d("LoginManagerImpl", "[verifySgid] sgid=" + sgId + ",code=" + code);

        apiRequest.execute();
    }


}
