/*
 * Stand-in for the Facebook SDK's SharePhoto (com.facebook.share.model.SharePhoto): a Bitmap or an
 * image address.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Only a Bitmap or an address is kept here; the SDK's photo also has a caption and a
 * user-generated flag.
 */
public final class SharePhoto extends ShareMedia {

    private final Bitmap bitmap;
    private final Uri imageUrl;

    private SharePhoto(Builder builder) {
        bitmap = builder.bitmap;
        imageUrl = builder.imageUrl;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class Builder {
        private Bitmap bitmap;
        private Uri imageUrl;

        public Builder setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
