/*
 * Stand-in for the Umeng social sharing service, which no Maven registry serves and whose servers
 * and platform apps can't be had here. It keeps the platforms set up and every share it is given,
 * reports the share's start and then its completion with a status code: 200 unless a run or test
 * asks it to answer another one.
 */
package com.umeng.socialize;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class ShareService {

    /** Told when a share starts and when it is done. */
    public interface Callback {
        void onStart();

        void onComplete(SHARE_MEDIA platform, int status, SocializeEntity entity);
    }

    private static final String TAG = "ShareService";
    private static final Map<SHARE_MEDIA, String[]> platforms = new EnumMap<SHARE_MEDIA, String[]>(SHARE_MEDIA.class);
    private static final List<SocializeEntity> shared = new ArrayList<SocializeEntity>();
    private static int answerStatus = 200;

    private ShareService() {
    }

    /** Sets up one platform with the app's keys and site: appId, appSecret, siteName, siteUrl. */
    public static synchronized void setPlatform(SHARE_MEDIA platform, String... keys) {
        platforms.put(platform, keys);
    }

    /** The status every following share is answered with. */
    public static synchronized void setAnswerStatus(int status) {
        answerStatus = status;
    }

    /** Every share so far, oldest first. */
    public static synchronized List<SocializeEntity> shared() {
        return new ArrayList<SocializeEntity>(shared);
    }

    public static void share(Context context, SocializeEntity entity, Callback callback) {
        callback.onStart();
        int status;
        synchronized (ShareService.class) {
            shared.add(entity);
            status = answerStatus;
        }
        Log.i(TAG, "share to " + entity.platform + ": " + entity.title + " / " + entity.text + " / "
                + entity.url + " -> " + status);
        callback.onComplete(entity.platform, status, entity);
    }
}
