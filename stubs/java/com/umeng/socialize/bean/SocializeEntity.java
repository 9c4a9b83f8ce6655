/*
 * Stand-in for the Umeng social SDK's share entity (com.umeng.socialize.bean.SocializeEntity), which
 * no Maven registry serves: what one share carried and to which platform.
 */
package com.umeng.socialize.bean;

public class SocializeEntity {
    public final SHARE_MEDIA platform;
    public final String title;
    public final String text;
    public final String url;
    public final int iconRes;

    public SocializeEntity(SHARE_MEDIA platform, String title, String text, String url, int iconRes) {
        this.platform = platform;
        this.title = title;
        this.text = text;
        this.url = url;
        this.iconRes = iconRes;
    }
}
