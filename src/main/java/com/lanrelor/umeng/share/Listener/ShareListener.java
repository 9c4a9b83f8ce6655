/*
 * Declares callbacks for a share action: one for its start, one for completion with platform,
 * status code and entity.
 */
package com.lanrelor.umeng.share.Listener;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

/**
 * ShareListener
 * 分享通用
 */
public interface ShareListener {

    void onShareStart();

    void onComplete(SHARE_MEDIA platform, int stCode, SocializeEntity entity);
}
