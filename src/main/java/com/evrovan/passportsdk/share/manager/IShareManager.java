/*
 * Contract each platform share manager implements: share takes that platform's BaseShareObject
 * subtype and reports the outcome through the listener. isInstalled checks for the platform
 * client, and destroy releases the manager.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;

import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.share.entity.BaseShareObject;

public interface IShareManager {

    /**
     * One enum covers every platform; each manager reads only its own prefix group, for example
     * FacebookShareManager reads only the SHARE_TO_FB_ entries.
     */
    public static enum ShareType {

        //qq types
        SHARE_TO_QQ_TYPE_IMAGE_TEXT,
        SHARE_TO_QQ_TYPE_IMAGE,
        SHARE_TO_QQ_TYPE_AUDIO,
        SHARE_TO_QQ_TYPE_APP,
        SHARE_TO_QZONE_TYPE_IMAGE_TEXT,
        SHARE_TO_QZONE_TYPE_APP,

        //WECHAT types
        SHARE_TO_WECHAT_TYPE_TEXT,
        SHARE_TO_WECHAT_TYPE_IMAGE,
        SHARE_TO_WECHAT_TYPE_MUSIC,
        SHARE_TO_WECHAT_TYPE_VIDEO,
        SHARE_TO_WECHAT_TYPE_WEBPAGE,
        SHARE_TO_WECHAT_TYPE_APP,
        SHARE_TO_WECHAT_TYPE_EMOJI,

        //WEIBO types
        SHARE_TO_WEIBO_TYPE_TEXT,
        SHARE_TO_WEIBO_TYPE_IMAGE,
        SHARE_TO_WEIBO_TYPE_MUSIC,
        SHARE_TO_WEIBO_TYPE_VIDEO,
        SHARE_TO_WEIBO_TYPE_WEBPAGE,

        //FACEBOOK types
        SHARE_TO_FB_TYPE_WEBPAGE,
        SHARE_TO_FB_TYPE_IMAGE,
        SHARE_TO_FB_TYPE_VIDEO,
        SHARE_TO_FB_TYPE_MEDIA,
    }

    /**
     * 分享状态：发起、成功、取消、失败
     */
    public enum ShareRet {
        SHARE_START,
        SHARE_SUCEE,
        SHARE_CANCEL,
        SHARE_FAIL
    }

    /**
     * share
     * @param shareObject   分享内容
     * @param listener      分享结果回调
     */
    void share(BaseShareObject shareObject, IResponseUIListener listener);

    /**
     * 判断是否安装相应Client
     * @return  true:已安装，false:未安装
     */
    boolean isInstalled(Activity activity);

    /**
     * For FacebookShareManager, this clears the static instance and context, so a later
     * getInstance creates a new manager.
     */
    void destroy();
}
