/*
 * Stand-in for com.tencent.mm.sdk.modelbase.BaseResp of the WeChat SDK: WeChat's answer, read by
 * IWXAPI.handleIntent from the extras "_wxapi_command_type" (the type of the request answered:
 * 1 login, 2 share), "_wxapi_baseresp_errcode" and "_wxapi_baseresp_errstr".
 */
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {
    /**
     * Lacks the SDK's ERR_COMM (-1) and ERR_UNSUPPORT (-5).
     */
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_SENT_FAILED = -3;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    private int type;

    public int getType() {
        return type;
    }

    public void fromBundle(Bundle bundle) {
        type = bundle.getInt("_wxapi_command_type");
        errCode = bundle.getInt("_wxapi_baseresp_errcode");
        errStr = bundle.getString("_wxapi_baseresp_errstr");
    }
}
