/*
 * Payload for WeChat shares; shareType selects among the WECHAT entries of
 * IShareManager.ShareType, and each type reads only the fields it needs.
 */
package com.evrovan.passportsdk.share.entity;

import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

public class WeChatShareObject extends BaseShareObject {

    public IShareManager.ShareType shareType;  //分享类型
    public String text;
    public Bitmap imageBmp;
    public byte[] emojiData;

    public String title;

    //media object
    public String webpageUrl;
    public String musicUrl;
    public String videoUrl;

    public String extInfo;
    public String appLocalFilePath;
    public byte[] appFileData;

    // 公共类型
    public String description;
    public String imageLocalPath;
    public String emojiPath;
    public byte[] thumbByte;

    // 分享场景
    public boolean scene;

}
