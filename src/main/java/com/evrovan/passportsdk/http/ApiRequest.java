/*
 * Wraps one form-style HTTP call. The constructor builds a URL-encoded header summarising the
 * device and app. Callers then add params and headers, and execute merges in device info, checks
 * connectivity and hands everything to an HttpRequester. The requester's callback returns to
 * onResponse, which reads a JSON envelope and calls either onSuccess with the data object or
 * onFail with a code and message. Params and headers must be added before execute, because they
 * are passed to the requester there. A RequestStats instance receives the HTTP code and envelope
 * status.
 */
package com.evrovan.passportsdk.http;

import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.MobileUtil;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.evrovan.plus.SogouPlus;
import com.evrovan.upd.alex.httprequest.request.HttpRequester;
import com.evrovan.upd.alex.httprequest.request.ResponseListener;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Http请求封装，主要进行header设置、参数设置及返回结果处理
 */

public class ApiRequest {

    private static final String TAG = ApiRequest.class.getSimpleName();

    private String baseUrl;

    /**
     * LinkedHashMap keeps insertion order, so form params are handed over in the order they were
     * added. setParams replaces this map with the caller's own, which then receives later addParam
     * and device-info entries.
     */
    private HashMap<String, String> params = new LinkedHashMap<String, String>();

    private HashMap<String, String> headers = new LinkedHashMap<String, String>();

    private int httpMethod;

    private HttpRequester request;

    private IResponseUIListener listener;

    private int asyncMode;

    private long startTime = 0L;

    private String cacheKey;

    /**
     * The value -1 leaves the requester's retry limit untouched; any other value goes to
     * setMaxRetries in execute.
     */
    private int retryCount = -1;

    private boolean cacheEnabled = false;

    private Context context;

    private RequestStats stats;

    private boolean started = false;

    public ApiRequest(Context context, String baseUrl, int httpMethod,
                      int asyncMode, IResponseUIListener listener) {
        this.baseUrl = baseUrl;
        this.httpMethod = httpMethod;
        this.asyncMode = asyncMode;
        this.listener = listener;
        stats = new RequestStats();
        StringBuilder headerInfo = new StringBuilder();
        // cinfo packs device and app details into one query-style string. URLEncoder then escapes
        // the whole string with the platform default charset, so "op=X&pm=Y" is sent as
        // "op%3DX%26pm%3DY".
        headerInfo.append("op=").append(MobileUtil.getOperatorName(context))
                .append("&pm=").append(MobileUtil.getPhoneModel())
                .append("&sdkVersion=").append(MobileUtil.getSDKVersion())
                .append("&resolution=").append(MobileUtil.getResolution(context)).append("&platform=")
                .append("android").append("&platformV=").append(MobileUtil.getSDKRelease())
                .append("&udid=").append(MobileUtil.getInstanceId(context))
                .append("&passportSdkV=").append("1.4.3.9")
                .append("&clientId=").append("1120")
                .append("&appV=").append(CommonUtil.getAppVersion(context))
                .append("&network=").append(NetworkUtil.getNetType(context));
        addHeader("cinfo", URLEncoder.encode(headerInfo.toString()));
        // Stored after the header is built, since the constructor uses the parameter directly;
        // execute and its checks read this field.
        this.context = context;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    public void addParam(String name, String value) {
        this.params.put(name, value);
    }

    public void addHeader(String name, String value) {
        this.headers.put(name, value);
    }

    public void execute() {
        HashMap<String, String> deviceInfo = CommonUtil.getDeviceInfoFromPlus(context);
        if (deviceInfo != null) {
            // Merged before the cache key is computed, so the key reflects these entries. putAll
            // overwrites any param of the same name.
            params.putAll(deviceInfo);
        }
        // Concatenates the URL with the decimal hash codes of both maps. For example, base "u"
        // with hashes 42 and -7 gives "u42-7". The same URL, params and headers give the same key.
        cacheKey = baseUrl + params.hashCode() + headers.hashCode();
        // Without a network no requester is created, and the listener gets ERR_CODE_NO_NETWORK at
        // once.
        if (!NetworkUtil.isNetworkAvailable(context)) {
            if (null != listener) {
                listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "请检查您的网络状况");
            }
            return;
        }
        request = new HttpRequester(asyncMode, httpMethod, baseUrl,
                new ResponseListener() {
                    @Override
                    public void onResult(int statusCode, String response) {
                        onResponse(statusCode, response);
                    }
                });

        request.setHeaders(headers);
        request.setFormParams(params);
        if (retryCount != -1)
            request.setMaxRetries(retryCount);

        try {
            request.setTimeTracker(stats).execute();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(TAG, "[execute] exception:" + e.getMessage());
            if (null != listener) {
                listener.onFail(-10,
                        e.getMessage());
            }
        } catch (Error e) {
            e.printStackTrace();
            Logger.e(TAG, "[execute] error:" + e.getMessage());
            if (null != listener) {
                listener.onFail(-10,
                        e.getMessage());
            }
        }
    }

    protected void onResponse(int statusCode, String result) {
        // Recorded before the listener check, so the code is stored even when there is no
        // listener.
        stats.setCode(statusCode + "");
        if (null == listener) {
            return;
        }
        // Only 200 is parsed. Any other code, including other 2xx codes, goes to onFail unchanged,
        // with the raw body appended to the message.
        if (statusCode == 200) {
            try {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject root = new JSONObject(result);
                    // isNull is true both for a missing key and for a JSON null; either is
                    // reported as ERR_CODE_RESULT_FORMAT.
                    if (!root.isNull("status")) {
                        String strStatus = root.getString("status");
                        stats.setStatus(strStatus);
                        if (!TextUtils.isEmpty(strStatus)) {
                            // A non-numeric status such as "ok" throws NumberFormatException,
                            // which ends in onFail(-11). A missing data object or statusText
                            // throws JSONException, which ends in onFail(-5).
                            int status = Integer.valueOf(strStatus);
                            if (status == 0) {
                                JSONObject data = root.getJSONObject("data");
                                if (null != data) {
                                    listener.onSuccess(data);
                                } else {
                                    listener.onFail(-4, "返回结果格式错误");
                                }
                            } else {
                                String statusText = root.getString("statusText");
                                listener.onFail(status, statusText);
                            }
                        } else {
                            listener.onFail(PassportConstant.ERR_CODE_RESULT_FORMAT,
                                    "返回结果格式错误");
                        }
                    } else {
                        listener.onFail(
                                PassportConstant.ERR_CODE_RESULT_FORMAT,
                                "Empty Data Field!");
                    }
                } else {
                    listener.onFail(-3, "Response Is Null!");
                }
            } catch (JSONException e) {
                e.printStackTrace();
                SogouPlus.onException(e);
                listener.onFail(-5,
                        "result can't format to json!" + result);
            } catch (Exception e) {
                e.printStackTrace();
                SogouPlus.onException(e);
                listener.onFail(-11, e.toString());
            }
        } else {
            listener.onFail(statusCode, "请求失败---" + result);
        }
    }
}
