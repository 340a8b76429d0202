// Stand-in for ShareSDK's OnekeyShare (the share sheet), which no registry serves. There are no
// social platforms here: show() shares to the chosen platform, or to DEFAULT_PLATFORM when none is
// set, lets the customize callback change the parameters, and reports the share as complete to the
// callback with the parameters that were shared.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import java.util.HashMap;

public class OnekeyShare {

    public static final String DEFAULT_PLATFORM = "WechatMoments";
    /** The action code reported for a share. */
    public static final int ACTION_SHARE = 9;

    private final HashMap<String, Object> params = new HashMap<String, Object>();
    private String platform;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setImagePath(String imagePath) {
        params.put("imagePath", imagePath);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    /**
     * Ignored, unlike OnekeyShare, where silent skips the sheet.
     */
    public void setSilent(boolean silent) {
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback customizeCallback) {
        this.customizeCallback = customizeCallback;
    }

    public void show(Context context) {
        Platform target = new Platform(platform != null ? platform : DEFAULT_PLATFORM);
        Platform.ShareParams shareParams = new Platform.ShareParams(params);
        if (customizeCallback != null) {
            customizeCallback.onShare(target, shareParams);
        }
        if (callback != null) {
            // Runs before show() returns, unlike OnekeyShare, which waits for the share to finish.
            callback.onComplete(target, ACTION_SHARE, shareParams.toMap());
        }
    }
}
