/*
 * Stand-in for the Umeng social SDK's platform list (com.umeng.socialize.bean.SHARE_MEDIA), which
 * no Maven registry serves: the platforms the share dialog offers.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    WEIXIN,
    WEIXIN_CIRCLE,
    QQ,
    QZONE
}
