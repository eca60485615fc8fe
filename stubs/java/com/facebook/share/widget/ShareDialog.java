/*
 * Stand-in for the Facebook SDK's ShareDialog (com.facebook.share.widget.ShareDialog). It does no
 * network work: show() hands the content over to the Facebook app (package com.facebook.katana)
 * with startActivityForResult (extras: link and quote; photos; video, title and description; or
 * media, each photo as its Bitmap or image address and each video as its local address), and the
 * answer, given to the CallbackManager, becomes the callback: RESULT_OK gives onSuccess with the
 * "postId" extra, or onError for an "error" extra, or onCancel for completionGesture "cancel";
 * anything else gives onCancel. The real SDK's web dialogs are not stood in for, so canShow is
 * true only when the Facebook app is there.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.NativeProtocol;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.ShareMedia;
import com.facebook.share.model.ShareMediaContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideo;
import com.facebook.share.model.ShareVideoContent;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog {

    private static final int REQUEST_CODE_SHARE = 64207;

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public boolean canShow(ShareContent content) {
        return NativeProtocol.createPlatformServiceIntent(activity) != null;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE_SHARE, new CallbackManagerImpl.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                if (resultCode != Activity.RESULT_OK || data == null
                        || "cancel".equals(data.getStringExtra("completionGesture"))) {
                    callback.onCancel();
                } else if (data.getStringExtra("error") != null) {
                    callback.onError(new FacebookException(data.getStringExtra("error")));
                } else {
                    callback.onSuccess(new Sharer.Result(data.getStringExtra("postId")));
                }
                return true;
            }
        });
    }

    public void show(ShareContent content) {
        Intent intent = new Intent("com.facebook.platform.PLATFORM_ACTIVITY");
        intent.setPackage("com.facebook.katana");
        if (content instanceof ShareLinkContent) {
            ShareLinkContent link = (ShareLinkContent) content;
            intent.putExtra("link", String.valueOf(link.getContentUrl()));
            intent.putExtra("quote", link.getQuote());
        } else if (content instanceof SharePhotoContent) {
            intent.putParcelableArrayListExtra("photos", toParcelables(((SharePhotoContent) content).getPhotos()));
        } else if (content instanceof ShareVideoContent) {
            ShareVideoContent video = (ShareVideoContent) content;
            intent.putExtra("video", video.getVideo().getLocalUrl());
            intent.putExtra("title", video.getContentTitle());
            intent.putExtra("description", video.getContentDescription());
        } else if (content instanceof ShareMediaContent) {
            intent.putParcelableArrayListExtra("media", toParcelables(((ShareMediaContent) content).getMedia()));
        }
        activity.startActivityForResult(intent, REQUEST_CODE_SHARE);
    }

    private static ArrayList<Parcelable> toParcelables(List<? extends ShareMedia> media) {
        ArrayList<Parcelable> list = new ArrayList<Parcelable>();
        for (ShareMedia m : media) {
            if (m instanceof SharePhoto) {
                SharePhoto photo = (SharePhoto) m;
                list.add(photo.getBitmap() != null ? photo.getBitmap() : photo.getImageUrl());
            } else {
                list.add(((ShareVideo) m).getLocalUrl());
            }
        }
        return list;
    }
}
