/*
 * A mutable holder for the web page's UI options: back and share buttons, navigation, colours,
 * titles, refresh, zoom, a right-button listener and a JS UI listener. Every setter returns this
 * so calls can be chained. AppWapLinkConfig reads the values through the getters. Fields not set
 * keep Java defaults (false, 0, null), except that zoom starts enabled.
 */
package com.lanbevo.waplink.config;

import android.view.View;

import com.lanrelor.umeng.share.UmengConfig;

public class ConfigBuilder {
    private boolean backEnabled;
    private int backgroundColor;
    private WebJSUIListener jsUiListener;
    private boolean navigationHidden;
    private View.OnClickListener rightClickListener;
    private boolean shareEnabled;
    private String title;
    private String subtitle;
    private int titleColor;
    /**
     * The only two fields given explicit defaults: refresh starts off and zoom starts on.
     */
    private boolean refreshEnabled = false;
    private boolean zoomEnabled = true;
    private int buildNumber;

    public ConfigBuilder setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
        return this;
    }

    public ConfigBuilder setShareEnabled(boolean shareEnabled) {
        this.shareEnabled = shareEnabled;
        return this;
    }

    /**
     * One-way: no method clears navigationHidden once it is set.
     */
    public ConfigBuilder hideNavigation() {
        this.navigationHidden = true;
        return this;
    }

    /**
     * Colours default to 0 until set.
     */
    public ConfigBuilder setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }

    public ConfigBuilder setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        return this;
    }

    public ConfigBuilder setZoomEnabled(boolean zoomEnabled) {
        this.zoomEnabled = zoomEnabled;
        return this;
    }

    public ConfigBuilder setRightClickListener(View.OnClickListener rightClickListener) {
        this.rightClickListener = rightClickListener;
        return this;
    }

    public ConfigBuilder setJsUiListener(WebJSUIListener listener) {
        this.jsUiListener = listener;
        return this;
    }

    /**
     * Hands the four values straight to UmengConfig.init when called. None of them is stored in
     * this builder.
     */
    public ConfigBuilder setShareConfig(String appId, String appSecret, String siteName, String siteUrl) {
        UmengConfig.init(appId, appSecret, siteName, siteUrl);
        return this;
    }

    /**
     * The installed build number, which the update check compares with the latest one.
     */
    public ConfigBuilder setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
        return this;
    }

    public ConfigBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public ConfigBuilder setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        return this;
    }

    public ConfigBuilder setSubtitle(String subtitle) {
        this.subtitle = subtitle;
        return this;
    }

    /**
     * Returns 0 unless setBuildNumber was called.
     */
    public int getBuildNumber() {
        return this.buildNumber;
    }

    public int getTitleColor() {
        return this.titleColor;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public boolean isBackEnabled() {
        return this.backEnabled;
    }

    public boolean isShareEnabled() {
        return this.shareEnabled;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    public boolean isNavigationHidden() {
        return this.navigationHidden;
    }

    public boolean isRefreshEnabled() {
        return this.refreshEnabled;
    }

    public boolean isZoomEnabled() {
        return this.zoomEnabled;
    }

    public View.OnClickListener getRightClickListener() {
        // Null unless a listener was set.
        return this.rightClickListener;
    }

    public WebJSUIListener getJsUiListener() {
        return this.jsUiListener;
    }

    public String getTitle() {
        return this.title;
    }
}
