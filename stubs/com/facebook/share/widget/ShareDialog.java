// Stand-in for the Facebook share SDK's share dialog (the Facebook app is not to be had here):
// show() starts the Facebook app's share screen with the media URI, a read grant and the hashtag.
package com.facebook.share.widget;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.model.ShareVideoContent;

public class ShareDialog {
    public static final String FACEBOOK_PACKAGE = "com.facebook.katana";

    private final Activity activity;

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void show(SharePhotoContent content) {
        // Only the first photo is sent, as a plain SEND to the Facebook app; the SDK's dialog
        // shares every photo in the content.
        share("image/*", content.getPhotos().get(0).getImageUrl(), content.getShareHashtag());
    }

    public void show(ShareVideoContent content) {
        share("video/*", content.getVideo().getLocalUrl(), content.getShareHashtag());
    }

    private void share(String type, Uri media, ShareHashtag hashtag) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(FACEBOOK_PACKAGE);
        intent.setType(type);
        intent.putExtra(Intent.EXTRA_STREAM, media);
        if (hashtag != null) {
            intent.putExtra(Intent.EXTRA_TEXT, hashtag.getHashtag());
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setClipData(ClipData.newRawUri("", media));
        activity.startActivity(intent);
    }
}
