/*
 * Stand-in for com.tencent.mm.sdk.modelbase.BaseReq of the WeChat SDK: a request an app sends to
 * WeChat; toBundle writes it into the extras of the Intent that starts WeChat.
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("_wxapi_command_type", getType());
        bundle.putString("_wxapi_basereq_transaction", transaction);
    }
}
