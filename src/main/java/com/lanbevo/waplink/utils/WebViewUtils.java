package com.lanbevo.waplink.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.IOException;

/**
 * Link handling of the WebView. currentUrl is the page that the header's home action returns to.
 */
public class WebViewUtils {
    private static final String TAG = WebViewUtils.class.getSimpleName();
    public String currentUrl;
    WebView webView;

    public void attach(WebView webView) {
        this.webView = webView;
    }

    /**
     * Web links load in the WebView; tel:, mailto: and any other scheme go to the system.
     */
    public void handleUrl(WebJSUtils jsUtils, WebView view, String url) {
        String lower = url.toLowerCase();
        if (lower.startsWith("http:") || lower.startsWith("https:") || lower.startsWith("file:")) {
            view.loadUrl(url);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            view.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + url);
        }
    }

    /**
     * Returns the response given: pages are loaded from the network as they are.
     */
    public WebResourceResponse interceptRequest(Context context, WebResourceResponse response, String url) throws IOException {
        return response;
    }
}
