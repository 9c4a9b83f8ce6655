/*
 * Gives a WebView file chooser and full-screen video handling while passing the page's other
 * WebChromeClient calls on to the host's client. init installs the inner Chrome through
 * super.setWebChromeClient, and the overridden setWebChromeClient only stores the host's client,
 * so Chrome stays installed. A chooser's callback waits in filePathCallback until the host
 * activity passes its result to handleActivityResult. A full-screen view is added to the window's
 * decor view and removed by exitFullScreen.
 */
package com.lanbevo.waplink.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * WebView that opens the page's file chooser and shows the page's full-screen video over the
 * activity. The WebChromeClient given to setWebChromeClient is wrapped: the page's other calls
 * go on to it.
 */
public class AdvancedWebView extends WebView {
    /**
     * The host's onActivityResult must pass results with this code to handleActivityResult, or the
     * page's chooser is never answered.
     */
    public static final int REQUEST_FILE_CHOOSER = 1200;
    private WebChromeClient client;
    private ValueCallback<Uri[]> filePathCallback;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        super.setWebChromeClient(new Chrome());
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        // This is not passed to super: Chrome keeps receiving the calls and forwards them to this
        // client.
        this.client = client;
    }

    /**
     * Hands the file chooser's result to the page; other requests are not ours.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_FILE_CHOOSER || filePathCallback == null) {
            return;
        }
        Uri[] result = null;
        // Only a single picked item is returned; a cancelled or empty result gives null, which
        // tells the page nothing was chosen.
        if (resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            result = new Uri[] { intent.getData() };
        }
        // The callback is answered once and cleared, so a later result with the same code stops at
        // the null check above.
        filePathCallback.onReceiveValue(result);
        filePathCallback = null;
    }

    public boolean isFullScreen() {
        return customView != null;
    }

    public void exitFullScreen() {
        if (customView == null) {
            return;
        }
        View view = customView;
        // Cleared before the callback runs, so isFullScreen is already false while
        // onCustomViewHidden runs.
        customView = null;
        if (view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        customViewCallback.onCustomViewHidden();
    }

    private class Chrome extends WebChromeClient {

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
                                         FileChooserParams params) {
            // The host's client gets the first say; only when it returns false does this view
            // start its own chooser.
            if (client != null && client.onShowFileChooser(webView, callback, params)) {
                return true;
            }
            if (!(getContext() instanceof Activity)) {
                return false;
            }
            // The page's earlier chooser request is answered with null before its callback is
            // replaced.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
            }
            filePathCallback = callback;
            ((Activity) getContext()).startActivityForResult(params.createIntent(), REQUEST_FILE_CHOOSER);
            return true;
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            // A second full-screen view while one is shown, or a context that is not an Activity,
            // is refused at once by hiding it.
            if (customView != null || !(getContext() instanceof Activity)) {
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            // Added to the decor view at match-parent size, so the video covers the whole window,
            // header included.
            ViewGroup decor = (ViewGroup) ((Activity) getContext()).getWindow().getDecorView();
            decor.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public void onHideCustomView() {
            exitFullScreen();
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (client != null) {
                client.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onReceivedIcon(WebView view, Bitmap icon) {
            if (client != null) {
                client.onReceivedIcon(view, icon);
            }
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (client != null) {
                client.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // Dialogs are left to the host's client; returning false lets the WebView show its
            // default dialog.
            return client != null && client.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return client != null && client.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue,
                                  JsPromptResult result) {
            return client != null && client.onJsPrompt(view, url, message, defaultValue, result);
        }
    }
}
