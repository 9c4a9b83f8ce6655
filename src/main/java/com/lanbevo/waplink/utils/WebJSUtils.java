package com.lanbevo.waplink.utils;

import android.app.Activity;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Calls the page's JavaScript functions.
 */
public class WebJSUtils {
    private final Activity activity;
    private final WebView webView;

    public WebJSUtils(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    /**
     * Runs name(json) in the page, on the UI thread as the WebView requires.
     */
    public void callback(String name, JSONObject object) {
        final String script = "javascript:" + name + "(" + object.toString() + ")";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.loadUrl(script);
            }
        });
    }
}
