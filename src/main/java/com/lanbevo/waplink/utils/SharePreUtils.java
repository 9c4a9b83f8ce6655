package com.lanbevo.waplink.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The welcome flag in the app's preferences: 0 until the welcome dialog has been shown.
 */
public class SharePreUtils {
    private static final String PREFS_NAME = "waplink";
    private static final String KEY_FLAG = "welcome_flag";

    public static int getFlag(Context context) {
        return prefs(context).getInt(KEY_FLAG, 0);
    }

    public static void setFlag(Context context, int flag) {
        prefs(context).edit().putInt(KEY_FLAG, flag).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
