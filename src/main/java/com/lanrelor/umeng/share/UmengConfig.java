package com.lanrelor.umeng.share;

import com.umeng.socialize.ShareService;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Sets up the share platforms the share dialog offers.
 */
public class UmengConfig {

    /**
     * Every platform gets the same app keys and site.
     */
    public static void init(String appId, String appSecret, String siteName, String siteUrl) {
        for (SHARE_MEDIA platform : SHARE_MEDIA.values()) {
            ShareService.setPlatform(platform, appId, appSecret, siteName, siteUrl);
        }
    }
}
