/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.SendAuth of the WeChat SDK: the login (OAuth) request.
 * WeChat answers with "_wxapi_sendauth_resp_url" (a URL carrying code and state).
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendAuth {
    private SendAuth() {
    }

    /**
     * Has no checkArgs, unlike the SDK's, which rejects an empty scope.
     */
    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getType() {
            return 1;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("_wxapi_sendauth_req_scope", scope);
            bundle.putString("_wxapi_sendauth_req_state", state);
        }
    }
}
