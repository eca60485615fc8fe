/*
 * Stand-in for the Facebook SDK's ShareMediaContent (com.facebook.share.model.ShareMediaContent):
 * photos and videos in one share.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class ShareMediaContent extends ShareContent {

    private final List<ShareMedia> media;

    private ShareMediaContent(Builder builder) {
        media = builder.media;
    }

    public List<ShareMedia> getMedia() {
        return media;
    }

    public static final class Builder {
        private final List<ShareMedia> media = new ArrayList<ShareMedia>();

        /**
         * A null list throws here, unlike the SDK, which skips it.
         */
        public Builder addMedia(List<ShareMedia> media) {
            this.media.addAll(media);
            return this;
        }

        public ShareMediaContent build() {
            return new ShareMediaContent(this);
        }
    }
}
