/*
 * No-op ResponseListener that HttpRequester uses when given no listener.
 */
package com.evrovan.upd.alex.httprequest.request;

public class DefaultResponseListener implements ResponseListener {

    public DefaultResponseListener() {
    }

    public void onResult(int statusCode,String body){
        
    }
}
