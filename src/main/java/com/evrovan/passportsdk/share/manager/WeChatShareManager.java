/*
 * Shares text, images, music, video, web pages, app data or emoji to WeChat through the WeChat
 * open SDK, with one manager per process held as a static singleton. The constructor stores the
 * app id in LoginPrefs and registers it with a new IWXAPI. share checks the network and the
 * install state, stores the listener, builds a WXMediaMessage for the share type, writes a
 * request-type mark to LoginPrefs and sends the request. The result reaches the listener through
 * the public callback, which clears that mark and maps a WeChat error code to success, cancel or
 * failure; a refused sendReq also ends there.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.prefs.LoginPrefs;
import com.evrovan.passportsdk.share.ShareManagerFactory;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.WeChatShareObject;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXEmojiObject;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class WeChatShareManager extends ShareManagerImpl {
    /**
     * Created and registered in the constructor and set to null by destroy; isInstalled checks it
     * for null, share does not.
     */
    public IWXAPI iwxapi;

    private Context context;
    private static WeChatShareManager instance;
    /**
     * Listener of the current share: share sets it after its network and install checks,
     * setIResponseUIListener fills it only when empty, the builders and callback read it, and only
     * destroy clears it.
     */
    private IResponseUIListener listener;

    /**
     * The first call's context and app id win; later calls get the same manager whatever app id
     * they pass, until destroy resets instance.
     */
    public static synchronized IShareManager getInstance(Context context, String mobileAppId) {
        if (instance == null) {
            instance = new WeChatShareManager(context, mobileAppId);
        }
        return instance;
    }

    private WeChatShareManager(Context context, String mobileAppId) {
        this.context = context.getApplicationContext();
        Logger.i("WeChatShareManager", "[WeChatShareManager] mContext=" + this.context + ", mobileAppId=" + mobileAppId);
        ConfigUtils.checkArgs("[WeChatShareManager] appId", mobileAppId);

        // The app id is saved to LoginPrefs and registered with WeChat before any share can go out
        // through iwxapi.
        new LoginPrefs(this.context).saveWxAppId(mobileAppId);
        iwxapi = WXAPIFactory.createWXAPI(this.context, mobileAppId, false);
        iwxapi.registerApp(mobileAppId);
    }

    @Override
    public void share(BaseShareObject baseObject, final IResponseUIListener listener) {
        // check network
        if (!NetworkUtil.isNetworkAvailable(context)) {
            Logger.i("WeChatShareManager", "##share## [share] [fail, no network]");
            listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        if (!iwxapi.isWXAppInstalled()) {
            Logger.i("WeChatShareManager", "##share## [share] [fail, wechat not installed]");
            listener.onFail(PassportConstant.ERR_CODE_NOT_INSTALL, "微信客户端未安装");
            return;
        }

        WXMediaMessage mediaMessage = null;
        WeChatShareObject shareObject = null;
        // Must be stored before the builders run, since they report parameter errors through this
        // field and return null.
        this.listener = listener;

        // The cast throws ClassCastException if the caller passes a BaseShareObject of another
        // subtype.
        shareObject = (WeChatShareObject) baseObject;
        ShareType shareType = shareObject.shareType;
        Logger.i("WeChatShareManager", "##share## [share] type=" + shareType);

        if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_TEXT) {
            mediaMessage = buildTextMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_IMAGE) {
            mediaMessage = buildImageMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_MUSIC) {
            mediaMessage = buildMusicMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_VIDEO) {
            mediaMessage = buildVideoMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_WEBPAGE) {
            mediaMessage = buildWebpageMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_APP) {
            mediaMessage = buildAppMessage(shareObject);
        } else if (shareType == ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
            mediaMessage = buildEmojiMessage(shareObject);
        }

        // A null message means the builder already reported the failure, or the type is not one of
        // the WeChat types; nothing is sent and no request-type mark is written.
        if (mediaMessage != null) {
            // The mark is written before sendReq so it is in place when the response arrives;
            // callback clears it whatever the result.
            new LoginPrefs(context).saveWxReqType(2);
            SendMessageToWX.Req req = new SendMessageToWX.Req();
            // The current time in milliseconds serves as the request's transaction id.
            req.transaction = String.valueOf(System.currentTimeMillis());
            req.message = mediaMessage;

            // App and emoji messages keep the default scene
            if (shareType != ShareType.SHARE_TO_WECHAT_TYPE_APP
                    && shareType != ShareType.SHARE_TO_WECHAT_TYPE_EMOJI) {
                // true gives scene 1 and false gives scene 0.
                req.scene = shareObject.scene ? 1 : 0;
            }

            // WeChat refusing the request ends the share as a send failure, which clears the mark.
            if (!iwxapi.sendReq(req)) {
                callback(BaseResp.ErrCode.ERR_SENT_FAILED, "微信分享请求发送失败");
            }
        }
    }

    @Override
    public boolean isInstalled(Activity activity) {
        // The activity is ignored; after destroy iwxapi is null and the answer is false.
        if (iwxapi != null)
            return iwxapi.isWXAppInstalled();

        return false;
    }

    /**
     * Fills the listener only when none is held, so it never replaces the one a running share
     * stored.
     */
    public void setIResponseUIListener(IResponseUIListener listener) {
        if (this.listener == null) {
            this.listener = listener;
        }
    }

    @Override
    public void destroy() {
        Logger.i("WeChatShareManager", "[destroy] [call] " + "mContext=" + context + ", mListener="
                + listener + ", mInstance=" + instance + ", iwxapi=" + iwxapi);
        // After this, callback reaches no listener, and the next getInstance builds a new manager
        // with a new IWXAPI.
        context = null;
        listener = null;
        iwxapi = null;
        instance = null;
    }

    /**
     * Needs both a non-empty text and a non-empty description; if either is missing, a parameter
     * error is reported and null is returned.
     */
    private WXMediaMessage buildTextMessage(final WeChatShareObject shareObject) {
        WXTextObject textObj = new WXTextObject();
        if (!TextUtils.isEmpty(shareObject.text))
            textObj.text = shareObject.text;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "文本不能为空");
            return null;
        }

        WXMediaMessage msg = null;
        if (!TextUtils.isEmpty(shareObject.description))
            msg = new WXMediaMessage();
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "描述不能为空");
            return null;
        }
        msg.mediaObject = textObj;
        msg.description = shareObject.description;
        return msg;
    }

    private WXMediaMessage buildImageMessage(final WeChatShareObject shareObject) {
        WXImageObject imgObj = null;

        // A non-null local path wins over the bitmap; with neither, or without thumbnail bytes,
        // the builder reports an error and returns null.
        if (shareObject.imageLocalPath != null) {
            imgObj = new WXImageObject();
            imgObj.setImagePath(shareObject.imageLocalPath);
        } else if (shareObject.imageBmp != null) {
            imgObj = new WXImageObject(shareObject.imageBmp);
        } else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "图片不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;
        if (shareObject.thumbByte != null)
            msg.thumbData = shareObject.thumbByte;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }
        return msg;
    }

    /**
     * The music URL and the thumbnail must be non-null, though an empty URL passes; title and
     * description are copied as they are.
     */
    private WXMediaMessage buildMusicMessage(final WeChatShareObject shareObject) {
        WXMusicObject musicObj = new WXMusicObject();
        if (shareObject.musicUrl != null)
            musicObj.musicUrl = shareObject.musicUrl;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "音频url不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = musicObj;
        msg.title = shareObject.title;
        msg.description = shareObject.description;

        if (shareObject.thumbByte != null)
            msg.thumbData = shareObject.thumbByte;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }
        return msg;
    }

    /**
     * Same checks as the music message, applied to the video URL.
     */
    private WXMediaMessage buildVideoMessage(final WeChatShareObject shareObject) {
        WXVideoObject videoObj = new WXVideoObject();
        if (shareObject.videoUrl != null)
            videoObj.videoUrl = shareObject.videoUrl;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "视频url不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = videoObj;
        msg.title = shareObject.title;
        msg.description = shareObject.description;
        if (shareObject.thumbByte != null)
            msg.thumbData = shareObject.thumbByte;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }
        return msg;
    }

    /**
     * Requires a non-null URL and a title; description and thumbnail are optional and copied when
     * present.
     */
    private WXMediaMessage buildWebpageMessage(final WeChatShareObject shareObject) {
        WXWebpageObject webpageObj = new WXWebpageObject();
        if (shareObject.webpageUrl != null)
            webpageObj.webpageUrl = shareObject.webpageUrl;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "网页url不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = webpageObj;
        if (shareObject.title != null) {
            msg.title = shareObject.title;
            msg.description = shareObject.description;
        } else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "标题不能为空");
            return null;
        }

        if (shareObject.thumbByte != null)
            msg.thumbData = shareObject.thumbByte;
        return msg;
    }

    /**
     * Never returns null: a non-empty file path wins over file data, extInfo is set only when
     * non-empty, and with no file source the object carries none.
     */
    private WXMediaMessage buildAppMessage(final WeChatShareObject shareObject) {
        WXAppExtendObject appObj = new WXAppExtendObject();
        if (!TextUtils.isEmpty(shareObject.appLocalFilePath))
            appObj.filePath = shareObject.appLocalFilePath;
        else if (shareObject.appFileData != null) {
            appObj.fileData = shareObject.appFileData;
        }

        if (!TextUtils.isEmpty(shareObject.extInfo))
            appObj.extInfo = shareObject.extInfo;

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = appObj;
        msg.title = shareObject.title;
        msg.description = shareObject.description;

        if (shareObject.thumbByte != null)
            msg.thumbData = shareObject.thumbByte;
        return msg;
    }

    /**
     * Needs an emoji path or, failing that, emoji data, plus thumbnail bytes; if one is missing, a
     * parameter error is reported and null is returned.
     */
    private WXMediaMessage buildEmojiMessage(final WeChatShareObject shareObject) {
        WXEmojiObject emojiObj = new WXEmojiObject();
        if (!TextUtils.isEmpty(shareObject.emojiPath))
            emojiObj.emojiPath = shareObject.emojiPath;
        else if (shareObject.emojiData != null) {
            emojiObj.emojiData = shareObject.emojiData;
        } else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "表情不能为空");
            return null;
        }

        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = emojiObj;
        msg.title = shareObject.title;
        msg.description = shareObject.description;

        if (shareObject.thumbByte != null)
            msg.thumbData = shareObject.thumbByte;
        else {
            listener.onFail(PassportConstant.ERR_CODE_WECHAT_PARAM_ERR, "缩略图不能为空");
            return null;
        }
        return msg;
    }

    /**
     * Ends a share: the request-type mark is cleared first, even with no listener, then the WeChat
     * error code picks the listener call. ERR_OK gives a JSON success plus the WeChat analytics
     * event; user cancel and auth denied both map to ERR_CODE_USER_SHARE_CANCEL; a send failure or
     * any other code maps to ERR_CODE_USER_SHARE_FAIL, with errMsg passed on. The listener stays
     * set afterwards.
     */
    public void callback(int errCode, String errMsg) {
        new LoginPrefs(context).clearWxReqType();

        if (listener == null) {
            Logger.i("WeChatShareManager", "[callback] [share listener is null]");
            return;
        }

        switch (errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // The success JSON has a single ret field holding ERR_CODE_USER_SHARE_SUCC.
                JSONObject json = new JSONObject();
                try {
                    json.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                reportShareEvent(context, ShareManagerFactory.ProviderType.WECHAT.name());

                Logger.i("WeChatShareManager", "[callback] [share success]");
                listener.onSuccess(json);
                break;
            case BaseResp.ErrCode.ERR_USER_CANCEL:
                Logger.i("WeChatShareManager", "[callback] [share cancel]");
                listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, errMsg);
                break;
            case BaseResp.ErrCode.ERR_SENT_FAILED:
                Logger.i("WeChatShareManager", "[callback] [share send fail]");
                listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, errMsg);
                break;
            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                Logger.i("WeChatShareManager", "[callback] [share auth denied]");
                listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, errMsg);
                break;
            default:
                Logger.i("WeChatShareManager", "[callback] [share fail] errCode=" + errCode + ",errMsg"
                        + errMsg);
                listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, errMsg);
                break;
        }
    }
}
