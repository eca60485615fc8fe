/*
 * Renren login provider, kept as a single process-wide instance. login puts the caller's listener
 * in the static loginListener and opens WebViewLoginActivity for the RENREN provider. logout
 * builds a request signed with the client secret from the client id, instance id and stored sgid.
 * It clears the local session and stored values, then sends the request. getUserInfo and
 * getThirdPartOpenId only read what earlier logins stored in preferences.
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RenLoginManager extends AbstractLoginManager {

    /**
     * Built on the first getInstance call and cleared by destroy. While it exists, the arguments
     * of later getInstance calls are ignored.
     */
    private static RenLoginManager instance = null; // 单例
    private Context context;
    private String clientId;
    private String clientSecret;
    private String instanceId;
    /**
     * Public and static, so it can be reached without the manager instance. destroy clears it.
     */
    public static IResponseUIListener loginListener;

    // 私有构造函数，初始化上下文
    private RenLoginManager(Context context, String extra, String clientId, String clientSecret) {
        super(clientId, clientSecret, context);
        // Keeps the application context, so the long-lived singleton never holds the Activity
        // passed in.
        this.context = context.getApplicationContext();
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.instanceId = MobileUtil.getInstanceId(this.context);
        Logger.i("RenLoginManager", String.format("[RenLoginManager] mContext=%s, mClientId=%s, mInstanceId=%s", this.context, this.clientId, instanceId));
    }

    /**
     * 获取单例对象
     */
    public synchronized static ILoginManager getInstance(Context context, String extra, String clientId, String clientSecret) {
        // Being synchronized keeps concurrent first calls from building two instances.
        if (instance == null)
            instance = new RenLoginManager(context, extra, clientId, clientSecret);
        return instance;
    }

    @Override
    public void destroy() {
        Logger.i("RenLoginManager",
                "[destroy] [call] " + "mContext=" + context + ", " + "mInstance=" + instance + ", "
                        + "mListener=" + loginListener);
        context = null;
        loginListener = null;
        // After this the next getInstance call builds a fresh manager with new arguments.
        instance = null;
    }

    /**
     * 用户登录
     */
    @Override
    public void login(Activity activity, String extra, IResponseUIListener listener, boolean hasWx) {
        Logger.i("RenLoginManager", "##login## [login] [call]" + " activity=" + activity.getLocalClassName());
        loginListener = listener;
        WebViewLoginActivity.startActivity(activity, clientId, LoginManagerFactory.ProviderType.RENREN, hasWx, null);
    }

    /**
     * 注销
     */
    @Override
    public void logout() {
        ApiRequest apiRequestLogout = new ApiRequest(context, PassportInternalConstant.PASSPORT_URL_LOGOUT, 11, 0, null);
        String sgid = PreferenceUtil.getSgid(context);
        Logger.i("RenLoginManager", "##logout## [logout] [call]" + " sgid=" + sgid + ",clientId=" + clientId);

        // LinkedHashMap keeps insertion order, and computeSign relies on that order to build the
        // signed string.
        HashMap<String, String> params = new LinkedHashMap<>();
        params.put("client_id", clientId);
        params.put("instance_id", instanceId);
        params.put("sgid", sgid);
        // The code is computed over the three entries above before it is added, so it never signs
        // itself.
        params.put("code", computeSign(params));
        apiRequestLogout.setParams(params);

        // Local state is cleared before the request is executed, so the user counts as logged out
        // locally whatever the server answers.
        UserInfoManager.getInstance(context).clearSession();
        PreferenceUtil.removeThirdPartOpenId(context);
        PreferenceUtil.removeUserinfo(context);
        PreferenceUtil.removeSgid(context);
        apiRequestLogout.execute();
    }

    /**
     * 计算HashMap的签名
     */
    private String computeSign(HashMap<String, String> params) {
        // Example with client_id=c, instance_id=i, sgid=s and secret S: the builder holds
        // "&client_id=c&instance_id=i&sgid=s&S". deleteCharAt(0) drops the leading "&", and the
        // MD5 of "client_id=c&instance_id=i&sgid=s&S" is returned. A null value is concatenated as
        // the text "null".
        Set<String> keySet;
        keySet = params.keySet();
        List<String> keyList = new ArrayList<>(keySet);
        StringBuilder signStrBulider = new StringBuilder();
        int keyListSize = keyList.size();
        for (int i = 0; i < keyListSize; i++) {
            String key = keyList.get(i);
            signStrBulider.append("&" + key + "=" + params.get(key));
        }
        signStrBulider.append("&" + clientSecret);
        signStrBulider.deleteCharAt(0);
        String signStr = signStrBulider.toString();
        return CommonUtil.String2MD5(signStr);
    }

    /**
     * 获取用户信息
     */
    @Override
    public void getUserInfo(IResponseUIListener listener) {
        String userinfo = PreferenceUtil.getUserinfo(context);
        Logger.i("RenLoginManager", "[getUserInfo] [call]" + " userInfo=" + userinfo);
        // No stored info gives ERR_CODE_USERINFO_NO_CONTENT. Stored text that is not valid JSON
        // gives ERR_CODE_RESULT_FORMAT.
        if (null == userinfo || TextUtils.isEmpty(userinfo)) {
            listener.onFail(PassportConstant.ERR_CODE_USERINFO_NO_CONTENT, "没有用户信息");
            return;
        }
        try {
            listener.onSuccess(new JSONObject(userinfo));
        } catch (JSONException e) {
            e.printStackTrace();
            listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT, "用户信息格式不正确");
        }

    }

    @Override
    public String getThirdPartOpenId() {
        // Only reads what an earlier login stored. logout removes it.
        String openId = PreferenceUtil.getThirdPartOpenId(context);
        Logger.i("RenLoginManager", "[getThirdPartOpenId] [call]" + " openId=" + openId);
        return openId;
    }
}
