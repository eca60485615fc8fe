/*
 * Shares text, images, or music, video and web page links to Weibo through one lazily created,
 * statically held instance and a shared IWeiboShareAPI. share() checks the input, builds a
 * WeiboMultiMessage into mRequest, keeps the caller's listener and starts
 * WeiboShareAssistActivity. sendRequest() then sends that stored request, so it needs share() to
 * have run first. Results come back through onResponse(), which maps 0/1/2 to success, cancel and
 * failure on mListener. ensureListener() and onActivityResultData() carry results that go through
 * the assist activity instead, and saveInstanceState() and getInstance(Context, Bundle) save and
 * rebuild the configuration.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.WeiboShareAssistActivity;
import com.evrovan.passportsdk.prefs.SharePrefsStore;
import com.evrovan.passportsdk.share.ShareManagerFactory;
import com.evrovan.passportsdk.share.entity.AppidObject;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.WeiboShareObject;
import com.evrovan.passportsdk.util.ConfigUtils;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 新浪微博分享实现类
 *
 */

public class WeiboShareManager extends ShareManagerImpl {

    private static final String TAG = "WeiboShareManager";

    public static final int REQUEST_CODE = 60011;

    /**
     * Instance
     */
    public static WeiboShareManager mInstance;

    /**
     * 微博 OpenSDK 接口实例
     */
    public static IWeiboShareAPI mWeiboShareAPI;

    /**
     * app context
     */
    private Context mContext;

    /**
     * plugin listener
     */
    private IResponseUIListener mListener;

    /**
     * auth info obj
     */
    private AuthInfo mAuthInfo;

    /**
     * 微博AppId
     */
    private String mAppId;

    /**
     * 微博申请的回调页
     */
    private String mRedirectUrl;

    /**
     * 微博授权范围
     */
    private String mScope;

    /**
     * share request
     */
    private SendMultiMessageToWeiboRequest mRequest;


    /**
     * Keeps the application context rather than the caller's context, so the static instance holds
     * no Activity. It passes the three config values to ConfigUtils.checkArgs before it creates
     * the API, and builds the AuthInfo that sendRequest uses.
     */
    private WeiboShareManager(Context context, AppidObject appidObject) {
        // init field
        mContext = context.getApplicationContext();
        mAppId = appidObject.appid;
        mRedirectUrl = appidObject.redirectUrl;
        mScope = appidObject.scope;
        Logger.i(TAG, String.format("[WeiboShareManager] mContext=%s, mobileAppId=%s, redirectUrl=%s, scope=%s",
                mContext, mAppId, mRedirectUrl, mScope));
        ConfigUtils.checkArgs("[WeiboShareManager] appKey, redirectUrl, scope",mAppId, mRedirectUrl, mScope);

        // create IWeiboAPI
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(mContext, mAppId);
        // mWeiboShareAPI is static, so each construction replaces the API used by
        // isSupportClientShare and sendRequest.
        mWeiboShareAPI.registerApp();

        // create auth info
        mAuthInfo = new AuthInfo(mContext, mAppId, mRedirectUrl, mScope);
    }


    /**
     * 不要保存 ShareManager 实例!!
     */
    public static void saveInstanceState(Bundle state) {
        // Writes nothing when no instance exists. The keys "appKey", "redirectUrl" and "scope"
        // must match the ones read by getInstance(Context, Bundle).
        if (mInstance != null) {
            state.putString("appKey", mInstance.mAppId);
            state.putString("redirectUrl", mInstance.mRedirectUrl);
            state.putString("scope", mInstance.mScope);
        }
    }

    /**
     * 从 bundle 中获取类的实例
     */
    public static IShareManager getInstance(Context context, Bundle state) {
        // The values read here only matter when no instance exists yet. Otherwise the overload
        // below returns the existing instance and the bundle is ignored.
        AppidObject appidObject = new AppidObject();
        appidObject.appid = state.getString("appKey");
        appidObject.redirectUrl = state.getString("redirectUrl");
        appidObject.scope = state.getString("scope");
        return getInstance(context, appidObject);
    }

    /**
     * 获取一个实例
     */
    public static synchronized IShareManager getInstance(Context context, AppidObject appidObject) {
        // Lazy and synchronized. The first AppidObject wins, and later calls with other values get
        // the same instance until destroy() sets mInstance back to null.
        if (mInstance == null) {
            mInstance = new WeiboShareManager(context, appidObject);
        }
        return mInstance;
    }

    /**
     * 处理分享辅助Activity返回的结果
     */
    public static void onActivityResultData(int resultCode, Intent data, IResponseUIListener listener) {
        // When parseResult returns null, the listener is not called at all. Under ERR_CODE_OK the
        // result must be JSON text. Unparsable text becomes ERR_CODE_USER_SHARE_FAIL, and any
        // other code is passed through with the result as the message.
        String result = WeiboShareAssistActivity.parseResult(resultCode, data);
        if (result != null) {
            if (resultCode == PassportConstant.ERR_CODE_OK) {
                JSONObject response = null;
                try {
                    response = new JSONObject(result);
                } catch (Exception ex) {
                    Logger.i(TAG, "[onActivityResultData] [share fail] ex=" + ex.getMessage());
                    listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_FAIL, "分享失败");
                    return;
                }
                Logger.i(TAG, "[onActivityResultData] [share success]");
                listener.onSuccess(response);
            } else {
                Logger.i(TAG, "[onActivityResultData] [share fail] errCode=" + resultCode + ",errMsg=" + result);
                listener.onFail(resultCode, result);
            }
        }
    }


    /**
     * listener为空时，创建一个把结果转给辅助Activity的listener
     */
    public static void ensureListener() {
        // Acts only when an instance exists and has no listener, for example when share() was
        // never called on a rebuilt instance. Without this, onResponse would log and drop the
        // result. The listener installed here forwards results to the assist activity.
        if (mInstance != null && mInstance.mListener == null) {
            mInstance.mListener = mInstance.createUIListener();
        }
    }

    /**
     * Validates the input in order: network, activity, then the fields each type needs. Each
     * failure is reported once through onFail, and the method returns without starting the assist
     * activity.
     */
    @Override
    public void share(BaseShareObject obj, IResponseUIListener listener) {
        // 判断网络状态
        if (!NetworkUtil.isNetworkAvailable(mContext)) {
            // This check runs before mListener is set, so a no-network failure goes only to the
            // listener passed in.
            Logger.i(TAG, "##share## [share] [fail, no network]");
            listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        // Stored before validation, so the later failures below reach the same listener through
        // mListener, and so does the final result in onResponse.
        this.mListener = listener;
        // Any BaseShareObject that is not a WeiboShareObject throws ClassCastException here.
        WeiboShareObject shareObject = (WeiboShareObject) obj;

        if (shareObject.activity == null) {
            Logger.i(TAG, "##share## [share] [fail, because context is null]");
            listener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "BaseShareObject中activity不能为空");
            return;
        }

        WeiboMultiMessage message = new WeiboMultiMessage();

        Logger.i(TAG, "##share## [share] type=" + shareObject.shareType);
        // The text type requires non-empty text.
        if (shareObject.shareType == IShareManager.ShareType.SHARE_TO_WEIBO_TYPE_TEXT) {
            if (TextUtils.isEmpty(shareObject.text)) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "文本不能为空");
                return;
            }
            message.textObject = createTextObject(shareObject); // 设置文本对象
        } else if (shareObject.shareType == IShareManager.ShareType.SHARE_TO_WEIBO_TYPE_IMAGE) {
            // For the image type, text is optional only when isSupportClientShare() is true;
            // otherwise empty text fails. The image itself is always required.
            if (!TextUtils.isEmpty(shareObject.text)) {
                message.textObject = createTextObject(shareObject); // 设置文本对象
            } else {
                if (!isSupportClientShare()) {
                    mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "文本不能为空");
                    return;
                }
            }

            // This call only tests whether a bitmap or path is present. The object kept in the
            // message comes from the second call.
            if (createImageObject(shareObject) == null) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "图片不能为空");
                return;
            }

            message.imageObject = createImageObject(shareObject); // 设置图片对象
        } else {
            // Every other type takes the media path. Text and image are attached when present,
            // while title, description and thumbnail are required.
            if (!TextUtils.isEmpty(shareObject.text)) {
                message.textObject = createTextObject(shareObject); // 设置文本对象
            }

            if (createImageObject(shareObject) != null) {
                message.imageObject = createImageObject(shareObject); // 设置图片对象
            }

            // Only null is rejected, so an empty title passes here. Description, by contrast, must
            // be non-empty.
            if (shareObject.title == null) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "标题不能为空");
                return;
            }

            if (shareObject.description == null || shareObject.description.equals("")) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "描述不能为空");
                return;
            }

            if (shareObject.thumbBmp == null) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "缩略图不能为空");
                return;
            }

            // createMediaObject reports its own failure through mListener before returning null,
            // so this method just stops.
            message.mediaObject = createMediaObject(shareObject);
            if (message.mediaObject == null) {
                return;
            }
        }

        // 初始化请求对象
        mRequest = new SendMultiMessageToWeiboRequest();
        // The transaction is the current time in milliseconds.
        mRequest.transaction = String.valueOf(System.currentTimeMillis());
        // The request is only stored here. It is sent later by sendRequest, which reads mRequest.
        mRequest.multiMessage = message;

        // 启动Assist Activity
        WeiboShareAssistActivity.start(shareObject.activity);
    }


    @Override
    public boolean isInstalled(Activity activity) {
        // Being installed is treated as the same thing as the client reporting enough API support.
        return isSupportClientShare();
    }


    public boolean isSupportClientShare() {
        boolean isSupport = false;
        if (mWeiboShareAPI != null) {
            // Compares the client's reported support level with 10351. A null API, as after
            // destroy(), gives false.
            isSupport = mWeiboShareAPI.getWeiboAppSupportAPI() >= 10351;
        }

        Logger.i(TAG, "[isSupportClientShare] isSupport=" + isSupport);
        return isSupport;
    }

    /**
     * 清除授权信息
     */
    public void clearInfo() {
        // Also removes the stored token, so the next sendRequest sends an empty token.
        SharePrefsStore.getInstance(mContext).clear();
    }


    /**
     * 释放资源
     */
    @Override
    public void destroy() {
        // mAuthInfo and the config fields are not cleared. Because mInstance becomes null, the
        // next getInstance builds a fresh instance and a new API.
        Logger.i(TAG, "[destroy] [call] mContext="+ mContext + ", mListener=" + mListener
                + ", mInstance=" + mInstance + ", mRequest=" + mRequest + ", mWeiboShareAPI=" + mWeiboShareAPI);

        mContext = null;
        mListener = null;
        mRequest = null;
        mWeiboShareAPI = null;
        mInstance = null;
    }

    /**
     * 发送微博分享
     */
    public void sendRequest(Activity activity) {
        // A null or empty stored token is normalized to "" before it is passed to the SDK.
        String token = SharePrefsStore.getInstance(mContext).getToken();
        if (TextUtils.isEmpty(token)) {
            token = "";
        }

        // Sends the mRequest built by share(). An exception maps to onResponse code 2 and a cancel
        // to code 1, while onComplete only stores the returned token and does not call onResponse.
        mWeiboShareAPI.sendRequest(activity, mRequest, mAuthInfo, token, new WeiboAuthListener() {

            @Override
            public void onWeiboException(WeiboException e) {
                // Passing false makes onResponse call WeiboShareAssistActivity.finishAssist().
                WeiboShareManager.this.onResponse(2, e.getMessage(), false);
            }

            @Override
            public void onComplete(Bundle values) {
                // The token is saved only when it is non-empty, so an empty one leaves the earlier
                // token in place.
                Oauth2AccessToken accessToken = Oauth2AccessToken.parseAccessToken(values);
                String token = accessToken.getToken();
                if (!TextUtils.isEmpty(token)) {
                    SharePrefsStore.getInstance(mContext).saveToken(token);
                }
            }

            @Override
            public void onCancel() {
                WeiboShareManager.this.onResponse(1, null, false);
            }
        });
    }


    /**
     * 创建文本消息对象。
     *
     * @return 文本消息对象。
     */
    private TextObject createTextObject(WeiboShareObject shareObject) {
        TextObject textObject = new TextObject();
        textObject.text = shareObject.text;
        return textObject;
    }

    /**
     * 创建图片消息对象。
     *
     * @return 图片消息对象。
     */
    private ImageObject createImageObject(WeiboShareObject shareObject) {
        // A bitmap takes precedence over imagePath. Returning null when neither is set is the "no
        // image" signal that share() checks.
        ImageObject imageObject = new ImageObject();
        if (shareObject.imageBmp != null) {
            imageObject.setImageObject(shareObject.imageBmp);
        } else {
            if (TextUtils.isEmpty(shareObject.imagePath)) {
                return null;
            }
            imageObject.imagePath = shareObject.imagePath;
        }
        return imageObject;
    }


    /**
     * 创建多媒体（音乐、视频、网页）消息对象。
     *
     * @return 多媒体消息对象。
     */
    private BaseMediaObject createMediaObject(WeiboShareObject shareObject) {
        BaseMediaObject mediaObject = null;
        if (shareObject.shareType == IShareManager.ShareType.SHARE_TO_WEIBO_TYPE_MUSIC) {
            mediaObject = new MusicObject();
            // A missing music URL is reported through mListener, and the null return tells share()
            // to stop.
            if (TextUtils.isEmpty(shareObject.musicUrl)) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "音乐地址不能为空");
                return null;
            }

            // musicUrl becomes actionUrl. Optional fields are copied only when set, and duration
            // only when it is above 0.
            mediaObject.actionUrl = shareObject.musicUrl;
            if (!TextUtils.isEmpty(shareObject.dataUrl)) {
                ((MusicObject) mediaObject).dataUrl = shareObject.dataUrl;
            }
            if (!TextUtils.isEmpty(shareObject.dataHdUrl)) {
                ((MusicObject) mediaObject).dataHdUrl = shareObject.dataHdUrl;
            }
            if (shareObject.duration > 0) {
                ((MusicObject) mediaObject).duration = shareObject.duration;
            }
            if (!TextUtils.isEmpty(shareObject.defaultText)) {
                ((MusicObject) mediaObject).defaultText = shareObject.defaultText;
            }


        } else if (shareObject.shareType == IShareManager.ShareType.SHARE_TO_WEIBO_TYPE_VIDEO) {
            mediaObject = new VideoObject();
            // Same rules as music, with videoUrl required and used as actionUrl.
            if (TextUtils.isEmpty(shareObject.videoUrl)) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "视频地址不能为空");
                return null;
            }

            mediaObject.actionUrl = shareObject.videoUrl;
            if (!TextUtils.isEmpty(shareObject.dataUrl)) {
                ((VideoObject) mediaObject).dataUrl = shareObject.dataUrl;
            }
            if (!TextUtils.isEmpty(shareObject.dataHdUrl)) {
                ((VideoObject) mediaObject).dataHdUrl = shareObject.dataHdUrl;
            }
            if (shareObject.duration > 0) {
                ((VideoObject) mediaObject).duration = shareObject.duration;
            }
            if (!TextUtils.isEmpty(shareObject.defaultText)) {
                ((VideoObject) mediaObject).defaultText = shareObject.defaultText;
            }


        } else if (shareObject.shareType == IShareManager.ShareType.SHARE_TO_WEIBO_TYPE_WEBPAGE) {
            mediaObject = new WebpageObject();
            // A web page only needs webpageUrl, which becomes actionUrl.
            if (TextUtils.isEmpty(shareObject.webpageUrl)) {
                mListener.onFail(PassportConstant.ERR_CODE_WB_PARAM_ERR, "网页地址不能为空");
                return null;
            }
            mediaObject.actionUrl = shareObject.webpageUrl;
        }

        // Each call assigns a fresh GUID as identify, even for the same share object.
        mediaObject.identify = Utility.generateGUID();
        // Title and description are copied only when non-empty, even though share() lets an empty
        // title through.
        if (!TextUtils.isEmpty(shareObject.title)) {
            mediaObject.title = shareObject.title;
        }
        if (!TextUtils.isEmpty(shareObject.description)) {
            mediaObject.description = shareObject.description;
        }

        if (shareObject.thumbBmp != null) {
            mediaObject.setThumbImage(shareObject.thumbBmp);
        }

        return mediaObject;
    }

    /**
     * Success is sent to the assist activity with ERR_CODE_OK and the response's JSON text. That
     * is the form onActivityResultData turns back into a JSONObject.
     */
    private IResponseUIListener createUIListener() {
        return new IResponseUIListener() {
            @Override
            public void onSuccess(JSONObject response) {
                WeiboShareAssistActivity.deliverResult(PassportConstant.ERR_CODE_OK, response.toString());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                WeiboShareAssistActivity.deliverResult(errCode, errMsg);
            }
        };
    }


    /**
     * 微博分享的回调方法 <br/>
     * errCode: 0 成功, 1 取消, 2 失败 <br/>
     * IMPORTANT: mListener 可能为 null 注意判空
     */
    public void onResponse(int errCode, String errMsg, boolean isNeedFinish) {
        // Despite the name, false is the case that finishes the assist activity. Both callers in
        // sendRequest pass false, and it runs even when no listener is set.
        if (!isNeedFinish) {
            WeiboShareAssistActivity.finishAssist(); // 做清理工作(强制调用)
        }

        // With no listener, the result is only logged, and the assist activity has already been
        // finished above.
        if (mListener == null) {
            Logger.e(TAG, "[onResponse] [listener is null]");
            return;
        }

        switch (errCode) {
            case 0: {
                // The success body is {"ret": ERR_CODE_USER_SHARE_SUCC}. A JSONException is only
                // printed, so onSuccess still receives the object.
                JSONObject response = new JSONObject();
                try {
                    response.put("ret", PassportConstant.ERR_CODE_USER_SHARE_SUCC);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The share event is reported under the provider name "WEIBO", only on success.
                reportShareEvent(mContext, ShareManagerFactory.ProviderType.WEIBO.name());

                Logger.i(TAG, "[onResponse] [share success]");
                mListener.onSuccess(response);
                break;
            }
            case 1: {
                Logger.i(TAG, "[onResponse] [share cancel]");
                // A cancel is reported as ERR_CODE_USER_SHARE_CANCEL, whatever errMsg holds.
                mListener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "用户取消");
                break;
            }
            case 2: {
                Logger.i(TAG, "[onResponse] [share fail] errCode=" + errCode + ",errMsg=" + errMsg);
                // Here errCode is always 2, which is passed as-is rather than as a
                // PassportConstant code. errMsg is the SDK exception's message.
                mListener.onFail(errCode, errMsg);
                break;
            }
            // Codes other than 0, 1 and 2 reach no listener.
            default:
                break;
        }
    }

}
