// Stand-in for the Facebook share SDK's video post (the Facebook app is not to be had here).
package com.facebook.share.model;

/**
 * The builder keeps the last video and hashtag set, null if never set, and build passes both into
 * a content object whose fields are final.
 */
public class ShareVideoContent {
    private final ShareVideo video;
    private final ShareHashtag shareHashtag;

    private ShareVideoContent(ShareVideo video, ShareHashtag shareHashtag) {
        this.video = video;
        this.shareHashtag = shareHashtag;
    }

    public ShareVideo getVideo() {
        return video;
    }

    public ShareHashtag getShareHashtag() {
        return shareHashtag;
    }

    public static class Builder {
        private ShareVideo video;
        private ShareHashtag shareHashtag;

        public Builder setVideo(ShareVideo video) {
            this.video = video;
            return this;
        }

        public Builder setShareHashtag(ShareHashtag shareHashtag) {
            this.shareHashtag = shareHashtag;
            return this;
        }

        public ShareVideoContent build() {
            return new ShareVideoContent(video, shareHashtag);
        }
    }
}
