/*
 * Stand-in for com.tencent.mm.sdk.modelmsg.SendMessageToWX of the WeChat SDK: the share request
 * (scene 0 chat, 1 timeline) with its WXMediaMessage.
 */
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("_wxapi_sendmessagetowx_req_scene", scene);
            // A null message throws here, while the SDK's checkArgs rejects it before sending.
            message.toBundle(bundle);
        }
    }
}
