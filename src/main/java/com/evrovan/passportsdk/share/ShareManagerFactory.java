/*
 * Process-wide factory that first checks that the SDK is initialized and that PassportService is
 * declared, then maps a ProviderType to that platform's singleton IShareManager. It also sends
 * Weibo and QQ activity results back to those managers' static handlers. Host activities must
 * therefore forward onActivityResult to onActivityResultData for those shares to report a result.
 */
package com.evrovan.passportsdk.share;

import android.content.Context;
import android.content.Intent;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.service.PassportService;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.manager.FacebookShareManager;
import com.evrovan.passportsdk.share.manager.IShareManager;
import com.evrovan.passportsdk.share.manager.QQShareManager;
import com.evrovan.passportsdk.share.manager.WeChatShareManager;
import com.evrovan.passportsdk.share.manager.WeiboShareManager;
import com.evrovan.passportsdk.util.CommonUtil;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.plus.SogouPlus;

public class ShareManagerFactory {

    /**
     * Holds the application context, so the cached static instance never keeps an Activity alive.
     */
    private Context context;
	private static ShareManagerFactory instance;

    public static enum ProviderType {
        QQ, WEIBO, WECHAT, FACEBOOK
    }

	private ShareManagerFactory() {}

    public ShareManagerFactory(Context context) {
        this.context = context.getApplicationContext();
    }

	/**
	 * Both checks run on every call, even after instance exists; only the first call's context is
	 * stored, and later contexts are ignored.
	 */
	public static synchronized ShareManagerFactory getInstance(Context context) {
        if (!SogouPlus.hasInitialized()) {
            throw new RuntimeException("passport sdk not initialized yet");
        }

        if (!CommonUtil.checkPassportServiceConfig(context)) {
            throw new RuntimeException("Unable to find " + PassportService.class.getSimpleName()
                    + ", have you declared this service in your AndroidManifest.xml?");
        }

		if (null == instance) {
			instance = new ShareManagerFactory(context);
		}
		return instance;
	}

    /**
     * 获取分享实例
     *
     * @param appidObject   appid、redirectUrl
     * @param providerType  供应商类型
     * @return IShareManager
     *
     * 注意：
     *      1.appidObject不能为null
     *      2.分享到QQ时，appidObject的 appid必须是QQ类型
     */
    public IShareManager createShareManager(AppidObject appidObject, ProviderType providerType) {
        ConfigUtils.syncIsDebug(context);
        IShareManager shareManager = null;
        // appidObject is checked here before the branches below read its fields.
        ConfigUtils.checkArgs("[createShareManager] appidObject", appidObject);


        // QQ and WeChat get only the appid, Weibo gets the whole object with its scope and
        // redirectUrl, and Facebook uses none of it.
        if(providerType == ProviderType.QQ) {
            shareManager = QQShareManager.getInstance(context, appidObject.appid);
        }else if(providerType == ProviderType.WECHAT) {
            shareManager = WeChatShareManager.getInstance(context, appidObject.appid);
        }else if(providerType == ProviderType.WEIBO) {
            shareManager = WeiboShareManager.getInstance(context, appidObject);
        }else if(providerType == ProviderType.FACEBOOK) {
            shareManager = FacebookShareManager.getInstance(context);
        }

        // A null or unmatched providerType leaves shareManager null, and that null is returned to
        // the caller.
        return shareManager;
    }

    /**
     * 分享结果onActivityResult
     * @param requestCode 请求码
     * @param resultCode  结果码
     * @param data  返回数据
     * @param listener 分享结果回调
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data,
                                            IResponseUIListener listener) {
        // Static, so it works without getInstance; request codes other than Weibo's REQUEST_CODE,
        // QQ's SHARE_REQUEST_CODE or 10104 are ignored and the listener is not called.
        if(requestCode == WeiboShareManager.REQUEST_CODE) {//微博分享
            WeiboShareManager.onActivityResultData(resultCode, data, listener);
        }else if(requestCode == QQShareManager.SHARE_REQUEST_CODE
                || requestCode == 10104) {//QQ分享
            QQShareManager.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

}
