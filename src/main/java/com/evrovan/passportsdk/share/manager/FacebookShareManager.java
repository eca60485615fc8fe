/*
 * Shares to Facebook. share checks the network and the activity, builds one of four Facebook
 * ShareContent kinds from shareType and confirms that ShareDialog can show it. It then passes the
 * content to FacebookShareAssistActivity and adapts that activity's callbacks to the caller's
 * listener. The manager is an application-context singleton; destroy clears it, so the next
 * getInstance builds a new one.
 */
package com.evrovan.passportsdk.share.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.internal.NativeProtocol;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;
import com.facebook.share.widget.ShareDialog;
import com.evrovan.passportsdk.IResponseUIListener;
import com.evrovan.passportsdk.IResponseUIListener2;
import com.evrovan.passportsdk.PassportConstant;
import com.evrovan.passportsdk.activity.FacebookShareAssistActivity;
import com.evrovan.passportsdk.share.entity.BaseShareObject;
import com.evrovan.passportsdk.share.entity.FacebookShareObject;
import com.evrovan.passportsdk.util.Logger;
import com.evrovan.passportsdk.util.NetworkUtil;

import java.util.ArrayList;

import org.json.JSONObject;

public class FacebookShareManager extends ShareManagerImpl {

    private Context context;
    private static FacebookShareManager instance;

    private FacebookShareManager(Context context) {
        this.context = context;
    }

    public static synchronized FacebookShareManager getInstance(Context context) {
        if(instance == null) {
            // Keeps the application context, so the static instance never holds an Activity.
            instance = new FacebookShareManager(context.getApplicationContext());
        }

        return instance;
    }

    @Override
    public void share(BaseShareObject baseShareObject, final IResponseUIListener listener) {
        // The network is checked first, so an offline call fails with ERR_CODE_NO_NETWORK even
        // when the payload itself is invalid.
        if(!NetworkUtil.isNetworkAvailable(context)) {
            Logger.i("FacebookShareManager", "##share## [share] [fail, no network]");
            listener.onFail(PassportConstant.ERR_CODE_NO_NETWORK, "网络不可用");
            return;
        }

        ShareContent shareContent = null;
        // The cast requires a FacebookShareObject; any other BaseShareObject subtype throws
        // ClassCastException here.
        FacebookShareObject object = (FacebookShareObject) baseShareObject;

        if(object.activity == null) {
            listener.onFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "BaseShareObject中activity不能为空");
            return;
        }

        ShareType type = object.shareType;
        Logger.i("FacebookShareManager", "##share## [share] type=" + type);

        // A shareType outside the four FB types leaves shareContent null, and that case reaches
        // the failure branch below.
        if(type == ShareType.SHARE_TO_FB_TYPE_WEBPAGE) {
            shareContent = buildLinkContent(object);

        }else if(type == ShareType.SHARE_TO_FB_TYPE_IMAGE) {
            shareContent = buildPhotoContent(object);

        }else if(type == ShareType.SHARE_TO_FB_TYPE_VIDEO) {
            shareContent = buildVideoContent(object);

        }else if(type == ShareType.SHARE_TO_FB_TYPE_MEDIA) {
            shareContent = buildMediaContent(object);
        }

        // shareContent is null here when the type matched no branch or when buildMediaContent
        // exceeded six items.
        if(shareContent == null) {
            Logger.i("FacebookShareManager", "##share## [share] [create content fail]");
            listener.onFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "build share content fail");
            return;
        }

        ShareDialog shareDialog = new ShareDialog(object.activity);
        // The dialog is built only to test whether the content is supported; the share itself runs
        // in FacebookShareAssistActivity.
        if(!shareDialog.canShow(shareContent)) {
            Logger.i("FacebookShareManager", "##share## [share] [no support share this content] type=" + type);
            listener.onFail(PassportConstant.ERR_CODE_FACEBOOK_PARAM_ERR, "share fail, no support this type");
            return;
        }

        FacebookShareAssistActivity.startShare(object.activity, shareContent);
        // Maps the assist activity's results onto the caller's listener; a cancel is reported as
        // onFail with ERR_CODE_USER_SHARE_CANCEL, because IResponseUIListener has no cancel
        // callback.
        FacebookShareAssistActivity.setShareListener(new IResponseUIListener2() {
            @Override
            public void onSuccess(JSONObject returnObject) {
                Logger.i("FacebookShareManager", "[share.onComplete]");
                if(listener != null) {
                    listener.onSuccess(returnObject);
                }
            }

            @Override
            public void onCancel() {
                Logger.i("FacebookShareManager", "[share.onCancel]");
                if(listener != null) {
                    listener.onFail(PassportConstant.ERR_CODE_USER_SHARE_CANCEL, "user cancel facebook share");
                }
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Logger.i("FacebookShareManager", "[share.onFail]");
                if(listener != null) {
                    listener.onFail(errCode, errMsg);
                }
            }
        });
    }

    /**
     * webpage
     */
    private ShareLinkContent buildLinkContent(FacebookShareObject object) {
        // The title becomes the quote text, and webpageUrl is parsed into the content URL.
        ShareLinkContent.Builder builder = new ShareLinkContent.Builder()
                .setQuote(object.title)
                .setContentUrl(Uri.parse(object.webpageUrl));
        return builder.build();
    }

    /**
     * image
     */
    private ArrayList<SharePhoto> buildPhotos(FacebookShareObject object) {
        ArrayList<SharePhoto> photos = new ArrayList<SharePhoto>();

        // Bitmaps win whenever the list is non-empty, and imagePaths are read only otherwise: 2
        // bitmaps and 3 paths yield 2 photos, and both empty or null yields an empty list.
        if(object.bitmaps != null && !object.bitmaps.isEmpty()) {
            for(Bitmap b : object.bitmaps) {
                SharePhoto photo = new SharePhoto.Builder().setBitmap(b).build();
                photos.add(photo);
            }

        }else if(object.imagePaths != null && !object.imagePaths.isEmpty()) {
            for(String url : object.imagePaths) {
                SharePhoto photo = new SharePhoto.Builder().setImageUrl(Uri.parse(url)).build();
                photos.add(photo);
            }
        }

        return photos;
    }

    private SharePhotoContent buildPhotoContent(FacebookShareObject object) {
        ArrayList<SharePhoto> photos = buildPhotos(object);
        SharePhotoContent content = new SharePhotoContent.Builder().addPhotos(photos).build();
        return content;
    }

    private ShareVideoContent buildVideoContent(FacebookShareObject object) {
        // Only the first local video path is shared; any further entries are ignored.
        String path = object.localVideoPaths.get(0);
        ShareVideo shareVideo = new ShareVideo.Builder().setLocalUrl(Uri.parse(path)).build();
        ShareVideoContent videoContent = new ShareVideoContent.Builder()
                .setContentDescription(object.videoDescription)
                .setContentTitle(object.videoTitle)
                .setVideo(shareVideo)
                .build();
        return videoContent;
    }

    private ShareMediaContent buildMediaContent(FacebookShareObject object) {
        ArrayList<ShareMedia> mediaList = new ArrayList<ShareMedia>();
        ArrayList<SharePhoto> photos = buildPhotos(object);
        mediaList.addAll(photos);

        // Videos are appended after the photos, so the photos come first in the media list.
        for(String string : object.localVideoPaths) {
            ShareVideo video = new ShareVideo.Builder().setLocalUrl(Uri.parse(string)).build();
            mediaList.add(video);
        }

        // Example: 4 photos and 3 videos make 7 items, so this returns null and share fails with
        // "build share content fail".
        if(mediaList.size() > 6) {
            Logger.i("FacebookShareManager", "[createMediaContent] [media size > 6]");
            return null;
        }

        ShareMediaContent mediaContent = new ShareMediaContent.Builder().addMedia(mediaList).build();
        return mediaContent;
    }

    @Override
    public boolean isInstalled(Activity activity) {

        // With no Facebook app supporting this protocol version the result is false; otherwise it
        // depends on whether a platform service intent can be created.
        if (NativeProtocol.getLatestAvailableProtocolVersionForService(NativeProtocol.PROTOCOL_VERSION_20121101) == -1) {
            return false;
        }

        Intent facebookAppIntent = NativeProtocol.createPlatformServiceIntent(activity);
        boolean isInstalled= (facebookAppIntent != null);
        Logger.i("FacebookShareManager", "[isInstalled] [call] isInstalled =" + isInstalled);
        return isInstalled;
    }

    @Override
    public void destroy() {
        Logger.i("FacebookShareManager", "[destroy] [call] mContext =" + context + ",manager=" + instance);
        context = null;
        // Clearing instance makes the next getInstance build a new manager with a fresh context.
        instance = null;
    }
}
