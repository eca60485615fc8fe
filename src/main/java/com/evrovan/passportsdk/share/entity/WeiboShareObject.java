/*
 * Payload for Weibo shares; shareType selects among the WEIBO entries of IShareManager.ShareType.
 */
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

public class WeiboShareObject extends BaseShareObject {

    public IShareManager.ShareType shareType;  //分享类型

    public Activity activity;
    public String title;
    public String text;
    public String description;

    public Bitmap imageBmp;
	public String imagePath;
    public Bitmap thumbBmp;

    /**
     * Starts at 10 unless the caller sets it.
     */
    public int duration = 10;
    public String musicUrl;
    public String videoUrl;
    public String webpageUrl;
    public String dataUrl;
    public String dataHdUrl;
    public String defaultText;

}
