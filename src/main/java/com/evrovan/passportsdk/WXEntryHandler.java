package com.evrovan.passportsdk;

import android.content.Context;
import android.content.Intent;

import com.evrovan.passportsdk.prefs.LoginPrefs;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.evrovan.passportsdk.util.Logger;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信返回的分发：应用的 <包名>.wxapi.WXEntryActivity 把收到的Intent交给handleIntent，
 * 按返回的类型交给WeChatLoginManager（登录，1）或WeChatShareManager（分享，2）
 */
public class WXEntryHandler {

    public static boolean handleIntent(final Context context, final Intent intent) {
        final LoginPrefs prefs = new LoginPrefs(context);
        return WXAPIFactory.createWXAPI(context.getApplicationContext(), null, false).handleIntent(intent,
                new IWXAPIEventHandler() {
            @Override
            public void onResp(BaseResp resp) {
                if (resp.getType() == 2 && prefs.getWxReqType() == 2) {
                    Logger.i("WXEntryHandler", "[handleIntent] [wx share result]");
                    ((WeChatShareManager) WeChatShareManager.getInstance(context, prefs.getWxAppId()))
                            .callback(resp.errCode, resp.errStr);
                } else if (resp.getType() == 1 && prefs.getLoginType() == 1) {
                    Logger.i("WXEntryHandler", "[handleIntent] [wx login result]");
                    ((WeChatLoginManager) WeChatLoginManager.getInstance(context, prefs.getAppId(), null,
                            prefs.getClientId(), prefs.getClientSecret())).callback(resp, intent.getExtras());
                } else {
                    Logger.i("WXEntryHandler", "[handleIntent] [no wx request waiting] type=" + resp.getType());
                }
            }
        });
    }
}
