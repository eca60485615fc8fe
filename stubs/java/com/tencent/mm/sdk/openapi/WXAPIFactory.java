/*
 * Stand-in for com.tencent.mm.sdk.openapi.WXAPIFactory of the WeChat SDK. The IWXAPI it makes does
 * no network work: sendReq starts the WeChat app (com.tencent.mm) with the request in the Intent's
 * extras (plus the app id and the app's package, which WeChat answers through
 * <package>.wxapi.WXEntryActivity); handleIntent reads WeChat's answer from that Intent's extras.
 * isWXAppInstalled looks for WeChat in the PackageManager.
 */
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context, appId);
    }

    private static class WXApi implements IWXAPI {
        private static final String WX_PACKAGE = "com.tencent.mm";
        private final Context context;
        private String appId;

        WXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp(String appId) {
            this.appId = appId;
            return isWXAppInstalled();
        }

        @Override
        public boolean isWXAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!isWXAppInstalled()) {
                return false;
            }
            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            bundle.putString("_wxapi_appid", appId);
            bundle.putString("_wxapi_app_package", context.getPackageName());
            Intent intent = new Intent();
            intent.setClassName(WX_PACKAGE, WX_PACKAGE + ".plugin.base.stub.WXEntryActivity");
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || handler == null || !intent.hasExtra("_wxapi_baseresp_errcode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.fromBundle(intent.getExtras());
            handler.onResp(resp);
            return true;
        }
    }
}
