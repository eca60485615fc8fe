/*
 * Payload for QQ shares; shareType selects among the QQ and Qzone entries of
 * IShareManager.ShareType.
 */
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;

import com.evrovan.passportsdk.share.manager.IShareManager;

public class QQShareObject extends BaseShareObject {

    public IShareManager.ShareType shareType; //分享类型

    public Activity activity;
    public String title;    //标题
    public String summary;  //摘要
    public String targetUrl;    //链接地址
    public String imageUrl;    //图片地址
    public String audioUrl;    //音频链接地址

}
