package com.lanbevo.waplink.utils;

import android.view.View;

public class ViewUtils {

    /**
     * gone true hides the view without keeping its space; false shows it.
     */
    public static void setGone(View view, boolean gone) {
        view.setVisibility(gone ? View.GONE : View.VISIBLE);
    }
}
