/*
 * Stores header name/value pairs in a HashMap, lowercasing both on add; setHeaders can replace the
 * map.
 */
package com.evrovan.upd.alex.httprequest.params;

import java.util.HashMap;

public class HeaderMap {
    private HashMap<String, String> headers = null;

    public HeaderMap() {
        headers = new HashMap<String, String>();
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    public void setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
    }

    public void addHeader(String name, String value) {
        // After setHeaders(null), adds are silently dropped.
        if (headers == null) {
            return;
        }
        // "Content-Type"/"Text/HTML" becomes "content-type"/"text/html"; a repeated name
        // overwrites the earlier value.
        headers.put(name.toLowerCase(), value.toLowerCase());
    }
}
