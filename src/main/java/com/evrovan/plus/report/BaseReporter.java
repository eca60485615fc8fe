/*
 * Tracks the device identity and token used to talk to a stats server, and runs report requests
 * through an authentication retry loop. The udId and token sit in static fields shared by every
 * reporter instance and are mirrored in default SharedPreferences; each constructor reloads both.
 * request() signs up when udId is empty and signs in when token is empty, then hands the call to
 * the subclass's doRequest and maps the reply through handleResponse. Statuses are 4 for success,
 * 1 for retry and 0 for failure. A 401 reply clears the token and a 404 reply clears both, so the
 * next loop pass authenticates again under the class lock.
 */
package com.evrovan.plus.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.evrovan.plus.SogouPlus;
import com.evrovan.plus.model.InvalidAppException;
import com.evrovan.plus.model.Response;
import com.evrovan.plus.model.report.AuthInfo;
import com.evrovan.plus.network.HttpClient;
import com.evrovan.plus.util.DeviceHelper;
import com.evrovan.plus.util.JsonUtils;
import com.evrovan.plus.util.Logger;
import com.evrovan.plus.util.PrefsUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public abstract class BaseReporter {
    private static final String TAG = BaseReporter.class.getCanonicalName();
    static String baseUrl = "https://stats.example";
    Context context;
    HttpClient httpClient;
    /**
     * Static and volatile, so every reporter sees the same identity; sign-up and sign-in write
     * these under the BaseReporter.class lock, and an empty string means "not yet obtained".
     */
    volatile static String udId;
    volatile static String token;
    /**
     * Query parameters sent with every sign-up and sign-in; the fill methods rewrite ts, uid, sgId
     * and udId in this one map before each call.
     */
    private Map<String, String> params = new HashMap<>();
    boolean dnsEnabled = false;

    BaseReporter(Context context) {
        this.context = context;
        this.httpClient = new HttpClient(context);
        SharedPreferences prefs = PrefsUtils.getDefaultPrefs(context);
        udId = prefs.getString("sogouplus_udid", "");
        token = prefs.getString("sogouplus_token", "");
        params.put("appId", SogouPlus.getAppId());
        params.put("channel", SogouPlus.getChannel());
        params.put("osName", DeviceHelper.getInfo(context).getOsName());
        params.put("appVer", DeviceHelper.getInfo(context).getAppVer());
        params.put("sdk", DeviceHelper.getInfo(context).getSdk());
        Logger.debug(TAG, "init ReportManager, appId:" + SogouPlus.getAppId() + ", channel:" + SogouPlus.getChannel() + ", udId:" + udId);
    }

    public static String getUdId() {
        return udId;
    }

    /**
     * Signs up only when no udId is stored; if sign-up fails the empty udId is returned, and an
     * InvalidAppException from a forbidden reply reaches the caller.
     */
    public String obtainUdId() {
        synchronized (BaseReporter.class) {
            if (TextUtils.isEmpty(udId)) {
                signUp();
            }
        }
        return udId;
    }

    /**
     * Registers the device with its info as a JSON body and returns 4 on success or 0 on any
     * failure; a forbidden reply throws instead of returning.
     */
    private int signUp() {
        fillSignUpParams();
        byte[] postData = JsonUtils.toJson(DeviceHelper.getInfo(context)).getBytes();
        // The anonymous TypeToken subclass keeps the generic type Response<AuthInfo> at runtime so
        // the JSON parser can build the nested data object.
        Type respType = new TypeToken<Response<AuthInfo>>() {
        }.getType();
        Response<AuthInfo> resp = httpClient.postObject(baseUrl + "/api/v1/signup", params, postData, respType, dnsEnabled);

        if (resp == null) {
            Logger.error(TAG, "not valid response for signup");
            return 0;
        }

        if (resp.isFail()) {
            Logger.error(TAG, "signup failed. " + resp.getError());
            if (resp.isForbidden()) {
                throw new InvalidAppException("signup failed. " + resp.getError());
            }
            return 0;
        }

        // Both udId and token must be present; a partial reply leaves the fields and preferences
        // unchanged.
        if (resp.getData() == null || TextUtils.isEmpty(resp.getData().getUdId()) || TextUtils.isEmpty(resp.getData().getToken())) {
            Logger.error(TAG, "udId or token empty for signup");
            return 0;
        }

        udId = resp.getData().getUdId();
        token = resp.getData().getToken();
        SharedPreferences.Editor editor = PrefsUtils.getDefaultPrefs(context).edit();
        editor.putString("sogouplus_udid", udId);
        editor.putString("sogouplus_token", token);
        editor.commit();
        return 4;
    }

    /**
     * Gets a fresh token for the current udId and returns 4 on success, 0 on failure, or 1 when
     * the server no longer knows the device. In that last case udId is cleared so request() signs
     * up on its next pass.
     */
    private int signIn() {
        fillSignInParams();
        byte[] postData = JsonUtils.toJson(DeviceHelper.getInfo(context)).getBytes();
        Type respType = new TypeToken<Response<AuthInfo>>() {
        }.getType();
        Response<AuthInfo> resp = httpClient.postObject(baseUrl + "/api/v1/signin", params, postData, respType, dnsEnabled);

        if (resp == null) {
            Logger.error(TAG, "not valid response for signin");
            return 0;
        }

        // Checked before isFail so that a not-found reply becomes a retry instead of a plain
        // failure.
        if (resp.isNotFound()) {
            Logger.error(TAG, "device not exists. try to signup");
            udId = "";
            PrefsUtils.edit(context).remove("sogouplus_udid").commit();
            return 1;
        }
        if (resp.isFail()) {
            Logger.error(TAG, "signin failed. " + resp.getError());
            if (resp.isForbidden()) {
                throw new InvalidAppException("signin failed. " + resp.getError());
            }
            return 0;
        }

        if (resp.getData() == null || TextUtils.isEmpty(resp.getData().getToken())) {
            Logger.error(TAG, "token in signin response empty");
            return 0;
        }
        token = resp.getData().getToken();

        PrefsUtils.putString(context, "sogouplus_token", token);

        return 4;
    }

    /**
     * Turns a doRequest result into a status: null becomes a new Response with 0, 401 clears the
     * token and gives 1, 404 clears udId and token and gives 1, other failures give 0, and success
     * gives 4.
     */
    private Response handleResponse(Response resp) {
        if (resp == null) {
            Logger.error(TAG, "not valid response for send event");
            resp = new Response<>();
            resp.setStatus(0);
            return resp;
        }

        if (resp.isFail()) {
            Logger.error(TAG, "error sent to event api. " + resp.getError());
            if (resp.isUnauthorized()) {
                Logger.debug(TAG, "token expired, try signin");
                token = "";
                PrefsUtils.remove(context, "sogouplus_token");
                resp.setStatus(1);
                return resp;
            }
            if (resp.isNotFound()) {
                Logger.debug(TAG, "udid not found, try signup");
                udId = "";
                token = "";
                PrefsUtils.edit(context).remove("sogouplus_udid").remove("sogouplus_token").commit();
                resp.setStatus(1);
                return resp;
            }
            resp.setStatus(0);
            return resp;
        }

        resp.setStatus(4);
        return resp;
    }

    // status 4 means success, 1 asks for another try, 0 is a failure
    Response request(String uri, Map<String, String> params, byte[] postData, String method) {
        // Each flag lets signUp or signIn run at most once per call. In a trace where the token
        // has expired, pass 1 gets 401 and status 1, pass 2 signs in and retries, and if that also
        // gets 401 then pass 3 finds the token empty with signin set and returns 0, so the loop
        // always ends.
        Response resp;
        boolean signup = false;
        boolean signin = false;

        while (true) {
            // Checked again inside the lock so that when several threads find udId empty, only one
            // of them signs up and the rest reuse its result.
            if (TextUtils.isEmpty(udId)) {
                if (signup) {
                    resp = new Response<>();
                    resp.setStatus(0);
                    return resp;
                }
                synchronized (BaseReporter.class) {
                    if (TextUtils.isEmpty(udId)) {
                        int status = signUp();
                        if (status != 4) {
                            resp = new Response<>();
                            resp.setStatus(0);
                            return resp;
                        }
                        signup = true;
                    }
                }
            }

            if (TextUtils.isEmpty(token)) {
                if (signin) {
                    resp = new Response<>();
                    resp.setStatus(0);
                    return resp;
                }
                synchronized (BaseReporter.class) {
                    if (TextUtils.isEmpty(token)) {
                        int status = signIn();
                        // Set before the status check so that even a not-found reply counts as the
                        // one sign-in. The continue then reaches sign-up with udId cleared, and
                        // signUp also sets a token, so signIn is not needed again.
                        signin = true;
                        if (status == 1) {
                            continue;
                        }

                        if (status != 4) {
                            resp = new Response<>();
                            resp.setStatus(0);
                            return resp;
                        }
                    }
                }
            }

            resp = handleResponse(doRequest(uri, params, postData, method));
            if (resp.getStatus() == 1) {
                continue;
            }

            return resp;

        }
    }

    /**
     * Subclasses send the actual request here; a null return is accepted and handled as status 0.
     */
    abstract protected Response doRequest(String uri, Map<String, String> params, byte[] postData, String method);

    /**
     * Removes udId so that a stale id left by an earlier sign-in is not sent with a new
     * registration.
     */
    private void fillSignUpParams() {
        params.put("ts", String.valueOf(System.currentTimeMillis()));
        params.remove("udId");
        params.put("uid", SogouPlus.getUserId());
        params.put("sgId", SogouPlus.getSgId());
    }

    private void fillSignInParams() {
        params.put("ts", String.valueOf(System.currentTimeMillis()));
        params.put("udId", udId);
        params.put("uid", SogouPlus.getUserId());
        params.put("sgId", SogouPlus.getSgId());
    }

}
