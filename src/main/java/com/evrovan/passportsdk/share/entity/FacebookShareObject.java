/*
 * Payload for FacebookShareManager.share, where shareType decides which fields are read. Bitmaps
 * take precedence over imagePaths whenever both are set.
 */
package com.evrovan.passportsdk.share.entity;

import android.app.Activity;
import android.graphics.Bitmap;

import com.evrovan.passportsdk.share.manager.IShareManager;

import java.util.ArrayList;

/**
 * VIDEO shares use only the first entry of localVideoPaths, MEDIA shares use all of them, and
 * photos plus videos together may not exceed six.
 */
public class FacebookShareObject extends BaseShareObject {

    // 发起分享的activity，不能为空
    public Activity activity;

    // 类型
    public IShareManager.ShareType shareType;

    // 标题
    public String title;

    // 网页url
    public String webpageUrl;

    // video title
    public String videoTitle;
    // video description
    public String videoDescription;

    // bitmap list, 目前限制最多6个bitmap、video
    public ArrayList<Bitmap> bitmaps;

    // 当bitmap为null，使用该list
    public ArrayList<String> imagePaths;

    // video文件list
    public ArrayList<String> localVideoPaths;

    public void setBitmaps(ArrayList<Bitmap> bitmaps) {
        this.bitmaps = bitmaps;
    }

    public void setImagePaths(ArrayList<String> imagePaths) {
        this.imagePaths = imagePaths;
    }
}
