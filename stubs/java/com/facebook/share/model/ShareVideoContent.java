/*
 * Stand-in for the Facebook SDK's ShareVideoContent (com.facebook.share.model.ShareVideoContent).
 */
package com.facebook.share.model;

/**
 * No preview photo is kept here, unlike the SDK's class, whose builder also has setPreviewPhoto.
 */
public final class ShareVideoContent extends ShareContent {

    private final String contentTitle;
    private final String contentDescription;
    private final ShareVideo video;

    private ShareVideoContent(Builder builder) {
        contentTitle = builder.contentTitle;
        contentDescription = builder.contentDescription;
        video = builder.video;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private ShareVideo video;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(this);
        }
    }
}
