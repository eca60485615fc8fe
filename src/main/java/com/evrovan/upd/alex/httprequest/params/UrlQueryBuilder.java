/*
 * Appends its params map to a base URL as a query string, skipping null or empty values and
 * URL-encoding only the values.
 */
package com.evrovan.upd.alex.httprequest.params;

import java.net.URLEncoder;
import java.util.HashMap;

public class UrlQueryBuilder {
    private RequestConfig store;
    private HashMap<String, String> params = null;
    private boolean enabled = false;

    public UrlQueryBuilder() {
        store = new RequestConfig();
        params = new HashMap<String, String>();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public RequestConfig getStore() {
        return this.store;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public void setParams(HashMap<String, String> params) {
        this.params = params;
    }

    //自己拼接url参数,跳过空值
    public String buildUrl(String oriUrl) {
        String destURL = oriUrl;
        if (params.isEmpty()) {
            return destURL;
        }
        destURL = destURL + (destURL.contains("?") ? "&" : "?");
        boolean isFirst = true;
        String value = "";
        // Pair order follows HashMap iteration, not insertion order.
        for (String outKey : params.keySet()) {
            value = params.get(outKey);
            // isFirst stays true until a value is actually written, so only the first emitted pair
            // lacks a leading "&".
            if (isFirst) {
                if (value != null && !value.equals("")) {
                    destURL = destURL + (outKey + "=" + URLEncoder.encode(value));
                    isFirst = false;
                }
            } else if (value != null && !value.equals("")) {
                destURL = destURL + ("&" + outKey + "=" + URLEncoder.encode(value));
            }
        }

        return destURL;
    }
}
