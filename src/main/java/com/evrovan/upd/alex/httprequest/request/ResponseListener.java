/*
 * Callback receiving an HTTP or negative error code and the body or error text.
 */
package com.evrovan.upd.alex.httprequest.request;

public interface ResponseListener {

    public void onResult(int statusCode, String body);
}
