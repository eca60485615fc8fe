/*
 * Supports single sign-on for this SDK. A lazily created singleton holds the application context,
 * client id and client secret. fastLogin wraps the caller's callback into the shared listener
 * field, asks SessionHelper for user JSON from another app and, when some comes back, starts
 * SSOActivity with it. doListenerOnSucc and doListenerOnFail deliver results through that stored
 * wrapper, so they only reach a caller after fastLogin has run. obtainToken and obtainNewSgid each
 * send a request carrying the client id, a millisecond timestamp and an encrypted payload. destroy
 * clears the singleton so that the next getInstance builds a fresh manager.
 */
package com.evrovan.passportsdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.text.TextUtils;

import com.evrovan.passportsdk.activity.SSOActivity;
import com.evrovan.passportsdk.entity.UserEntity;
import com.evrovan.passportsdk.http.ApiRequest;
import com.evrovan.passportsdk.util.EnOrDecryped;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MD5;
import com.evrovan.passportsdk.util.MobileUtil;

import org.json.JSONObject;

/**
 * sso管理类,提供sso服务。
 */
public class SSOManager {
    private static SSOManager instance;
    private Context context;
    private String clientId;
    private String clientSecret;
    private IResponseUIListener listener;

    private SSOManager(Context context, String clientId, String clientSecret) {
        // The application context is kept rather than the caller's, so the static singleton does
        // not hold on to an activity.
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        Logger.i("SSOManager", String.format("[SSOManager] mContext=%s, mClientId=%s, mClientSecret=%s", this.context, this.clientId, this.clientSecret));
    }

    /**
     * Only the first call's arguments take effect; later calls return the existing instance
     * whatever they pass, until destroy resets the field.
     */
    public static synchronized SSOManager getInstance(Context context, String clientId, String clientSecret) {
        if (instance == null) {
            instance = new SSOManager(context, clientId, clientSecret);
        }
        return instance;
    }

    private boolean isSsoEnabled() {
        return true;
    }

    private boolean isOfficialApp() {
        return true;
    }

    /**
     * Returns the hex MD5 of this app's first signing certificate, or the empty string when no
     * signatures are listed or the package lookup throws.
     */
    private String getSignatureMd5() {
        String packageSign = "";
        try {
            PackageInfo info = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] sigs = info.signatures;
            if(sigs != null && sigs.length != 0) {
                packageSign = MD5.hexdigest(sigs[0].toByteArray());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageSign;
    }

    /**
     * 获取其他应用的登录状态,外部调用
     */
    public void fastLogin(final IResponseUIListener callback) {
        Logger.i("SSOManager", "##login## [fastLogin] [call]");
        // Each call replaces the previous wrapper; a null callback turns both wrapper methods into
        // no-ops.
        listener = new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject obj) {
                if (callback != null) {
                    callback.onSuccess(obj);
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                if (callback != null) {
                    callback.onFail(errCode, errMsg);
                }
            }
        };
        if (!isSsoEnabled()) {
            return;
        }
        if (!isOfficialApp()) {
            listener.onFail(0, "非官方应用");
            return;
        }
        // Reads the user entity from a static field of LoginManagerFactory and hands it to
        // SessionHelper unchanged.
        UserEntity userEntity = LoginManagerFactory.userEntity;

        SessionHelper sessionHelper = new SessionHelper();
        sessionHelper.fetchUserInfo(this.context, userEntity, new SessionHelper.ResultCallback() {
            @Override
            public void onResult(String userJson) {
                Logger.i("SSOManager", "[fastLogin] [get user info from other app] userJson=" + userJson);
                // A null or empty result is reported through the stored wrapper, which forwards it
                // to this call's callback.
                if (TextUtils.isEmpty(userJson)) {
                    doListenerOnFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "无用户信息");
                    return;
                }

                // 启动sso 页面,登录账号
                SSOActivity.start(SSOManager.this.context, userJson);

            }
        });
    }

    /**
     * 获取互联互通的token
     */
    public void obtainToken(IResponseUIListener listener) {
        ApiRequest request = new ApiRequest(this.context, PassportInternalConstant.PASSPORT_URL_SSO_CHECKAPP, 11, 0,
                listener);
        // The same timestamp goes inside the encrypted sign and into the plain "ct" parameter, so
        // both carry one value.
        long ct = System.currentTimeMillis();
        String sign = "";
        try {
            Logger.d("SSOManager", "[obtainToken] packageName=" + this.context.getPackageName() + ",packageSign=" + getSignatureMd5());
            // The payload is client id, package name, signature MD5 and timestamp joined with '|',
            // encrypted with the client secret; if encryption throws, sign stays empty and the
            // request is still sent.
            sign = EnOrDecryped.encryptSSO(this.clientId + "|" + this.context.getPackageName() + "|" + getSignatureMd5() + "|" + ct, this.clientSecret);
        } catch (Exception e) {
            e.printStackTrace();
        }
        request.addParam("client_id", this.clientId);
        request.addParam("ct", ct + "");
        request.addParam("sign", sign);
        request.execute();
    }

    /**
     * 获取互联互通的sgid
     */
    public void obtainNewSgid(String sgid, String publickey, String thirdToken, IResponseUIListener listener) {
        ApiRequest request = new ApiRequest(this.context, PassportInternalConstant.PASSPORT_URL_SSO_SWAPSGID, 11, 0, listener);

        long ct = System.currentTimeMillis();
        String encodeSgid = "";
        try {
            // The payload is client id, instance id, sgid and timestamp joined with '|', encrypted
            // with the caller's public key; an exception leaves it empty.
            encodeSgid = EnOrDecryped.encryptSSO(this.clientId + "|" + MobileUtil.getInstanceId(this.context) + "|" + sgid + "|" + ct, publickey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        request.addParam("client_id", this.clientId);
        request.addParam("ct", ct + "");
        // The stoken value joins the encrypted payload and the third-party token with '|'.
        request.addParam("stoken", encodeSgid + "|" + thirdToken);
        request.execute();
    }

    /**
     * 执行成功回调
     */
    public void doListenerOnSucc(JSONObject obj) {
        Logger.i("SSOManager", "[doListenerOnSucc] obj=" + obj);
        // Before any fastLogin, or after destroy, the listener is null and the result is dropped.
        if (listener != null) {
            listener.onSuccess(obj);
        }
    }

    /**
     * 执行失败回调
     */
    public void doListenerOnFail(int errCode, String errMsg) {
        Logger.i("SSOManager", "[doListenerOnFail] code=" + errCode + ",msg=" + errMsg);
        if (listener != null) {
            listener.onFail(errCode, errMsg);
        }
    }

    /**
     * 清除数据
     */
    public void destroy(){
        Logger.i("SSOManager", "[destroy] [call] mContext=" + context + ", mInstance=" + instance + ", mListener=" + listener);
        // After this, any reference still held to this object has a null context, while
        // getInstance builds a new one.
        context = null;
        listener = null;
        instance = null;
    }

}
