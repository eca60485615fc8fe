/*
 * Stand-in for the Weibo SDK's WeiboShareSDK (com.sina.weibo.sdk.api.share.WeiboShareSDK) and the
 * share API it creates. It does no network work: sendRequest hands the message over to the Weibo
 * app (package com.sina.weibo) with startActivityForResult, its fields as "_weibo_*" extras, and
 * handleWeiboResponse turns the app's answer (extras _weibo_resp_errcode, _weibo_resp_errstr) into
 * Response.onResponse. The supported API level is the Weibo app's versionCode (-1 without it).
 * The real SDK's web share page for a phone without Weibo is not stood in for: sendRequest then
 * reports onWeiboException to the auth listener.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;

public class WeiboShareSDK {

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new WeiboShareAPIImpl(context, appKey);
    }

    private static class WeiboShareAPIImpl implements IWeiboShareAPI {

        private static final String WEIBO_PACKAGE = "com.sina.weibo";
        private static final int REQUEST_CODE_SHARE = 765;

        private final Context mContext;
        private final String mAppKey;

        WeiboShareAPIImpl(Context context, String appKey) {
            mContext = context;
            mAppKey = appKey;
        }

        /**
         * Nothing is registered here, unlike the SDK, whose registerApp registers the app key with
         * Weibo; this only reports whether the Weibo app is installed.
         */
        @Override
        public boolean registerApp() {
            return getWeiboAppSupportAPI() != -1;
        }

        @Override
        public int getWeiboAppSupportAPI() {
            try {
                return mContext.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                return -1;
            }
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                   String token, WeiboAuthListener authListener) {
            if (getWeiboAppSupportAPI() == -1) {
                authListener.onWeiboException(new WeiboException("Weibo app is not installed"));
                return false;
            }
            Intent intent = new Intent("com.sina.weibo.sdk.action.ACTION_WEIBO_ACTIVITY");
            intent.setPackage(WEIBO_PACKAGE);
            intent.putExtra("_weibo_appKey", mAppKey);
            intent.putExtra("_weibo_appPackage", activity.getPackageName());
            intent.putExtra("_weibo_transaction", request.transaction);
            WeiboMultiMessage message = request.multiMessage;
            if (message.textObject != null) {
                intent.putExtra("_weibo_message_text", message.textObject.text);
            }
            if (message.imageObject != null) {
                intent.putExtra("_weibo_message_image_path", message.imageObject.imagePath);
                intent.putExtra("_weibo_message_image_data", message.imageObject.imageData);
            }
            BaseMediaObject media = message.mediaObject;
            if (media != null) {
                intent.putExtra("_weibo_message_media_type", media.getClass().getSimpleName());
                intent.putExtra("_weibo_message_media_url", media.actionUrl);
                intent.putExtra("_weibo_message_media_identify", media.identify);
                intent.putExtra("_weibo_message_media_title", media.title);
                intent.putExtra("_weibo_message_media_description", media.description);
                intent.putExtra("_weibo_message_media_thumb", media.thumbData);
                if (media instanceof MusicObject) {
                    MusicObject music = (MusicObject) media;
                    putData(intent, music.dataUrl, music.dataHdUrl, music.duration, music.defaultText);
                } else if (media instanceof VideoObject) {
                    VideoObject video = (VideoObject) media;
                    putData(intent, video.dataUrl, video.dataHdUrl, video.duration, video.defaultText);
                }
            }
            activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
            return true;
        }

        private static void putData(Intent intent, String dataUrl, String dataHdUrl, int duration, String defaultText) {
            intent.putExtra("_weibo_message_media_data_url", dataUrl);
            intent.putExtra("_weibo_message_media_data_hd_url", dataHdUrl);
            intent.putExtra("_weibo_message_media_duration", duration);
            intent.putExtra("_weibo_message_media_default_text", defaultText);
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response response) {
            if (intent == null || !intent.hasExtra("_weibo_resp_errcode")) {
                return false;
            }
            BaseResponse baseResponse = new BaseResponse();
            baseResponse.errCode = intent.getIntExtra("_weibo_resp_errcode", 0);
            baseResponse.errMsg = intent.getStringExtra("_weibo_resp_errstr");
            response.onResponse(baseResponse);
            return true;
        }
    }
}
