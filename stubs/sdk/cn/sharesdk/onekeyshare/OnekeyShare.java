// Stand-in for ShareSDK's one-key share sheet (cn.sharesdk.onekeyshare.OnekeyShare): hands title, text, url and image url to Android's share chooser.
package cn.sharesdk.onekeyshare;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Instead of ShareSDK's own platform panel, show sends plain text (text, then url, then image url)
 * and the title to Android's chooser, and image path, title url and site fields go unused.
 */
public class OnekeyShare {
    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mImagePath;
    private String mImageUrl;
    private String mUrl;
    private String mSite;
    private String mSiteUrl;

    public void disableSSOWhenAuthorize() {
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setSite(String site) {
        mSite = site;
    }

    public void setSiteUrl(String siteUrl) {
        mSiteUrl = siteUrl;
    }

    public void show(Context context) {
        String text = mText == null ? "" : mText;
        if (mUrl != null && !mUrl.equals("")) text += "\n" + mUrl;
        if (mImageUrl != null && !mImageUrl.equals("")) text += "\n" + mImageUrl;

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, mTitle);
        send.putExtra(Intent.EXTRA_TEXT, text);

        Intent chooser = Intent.createChooser(send, mTitle);
        if (!(context instanceof Activity)) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }
}
