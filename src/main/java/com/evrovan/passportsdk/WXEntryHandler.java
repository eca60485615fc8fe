package com.evrovan.passportsdk;

import android.content.Context;
import android.content.Intent;

import com.evrovan.passportsdk.prefs.LoginPrefs;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.evrovan.passportsdk.util.Logger;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

/**
 * 微信返回的分发：应用的 <包名>.wxapi.WXEntryActivity 把收到的Intent交给handleIntent，
 * 按LoginPrefs中记录的请求类型交给WeChatShareManager（分享）或WeChatLoginManager（登录）
 */
public class WXEntryHandler {

    public static boolean handleIntent(Context context, final Intent intent) {
        LoginPrefs prefs = new LoginPrefs(context);
        if (prefs.getWxReqType() == 2) {
            final WeChatShareManager shareManager = (WeChatShareManager) WeChatShareManager.getInstance(context,
                    prefs.getWxAppId());
            Logger.i("WXEntryHandler", "[handleIntent] [wx share result]");
            return shareManager.iwxapi.handleIntent(intent, new IWXAPIEventHandler() {
                @Override
                public void onResp(BaseResp resp) {
                    shareManager.callback(resp.errCode, resp.errStr);
                }
            });
        }
        if (prefs.getLoginType() == 1) {
            final WeChatLoginManager loginManager = (WeChatLoginManager) WeChatLoginManager.getInstance(context,
                    prefs.getAppId(), null, prefs.getClientId(), prefs.getClientSecret());
            Logger.i("WXEntryHandler", "[handleIntent] [wx login result]");
            return loginManager.iwxapi.handleIntent(intent, new IWXAPIEventHandler() {
                @Override
                public void onResp(BaseResp resp) {
                    loginManager.callback(resp, intent.getExtras());
                }
            });
        }
        Logger.i("WXEntryHandler", "[handleIntent] [no wx request waiting]");
        return false;
    }
}
