/*
 * Holds one process-wide configuration object that wraps a ConfigBuilder, and passes the builder's
 * UI options through matching getters. Static helpers set the patient flag, switch off crash
 * reporting, control SDK logging and build storage paths under the external storage root. The
 * builder is fixed when the instance is first created.
 */
package com.lanbevo.waplink.config;

import android.content.Context;
import android.os.Environment;
import android.view.View;

import com.tencent.TIMLogLevel;
import com.tencent.TIMManager;
import com.tencent.bugly.imsdk.crashreport.CrashReport;
import com.tencent.qcloud.sdk.ManagerConstant;

import java.io.File;

public class AppWapLinkConfig {
    public static final long DELAY_MILLIS = 3000;
    public static final String INTERNET_HOSPITAL_NAME = "InternetHospital";
    /**
     * Volatile so the double-checked locking in initInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile AppWapLinkConfig instance = null;
    public static String appPackage = "com.lanbevo.waplink";
    /**
     * Read by configureReporting, so it has to be set before init to have any effect.
     */
    public static boolean logEnabled = false;
    public static final String BARCODE_NAME = "barcode";
    ConfigBuilder builder;

    public static AppWapLinkConfig getInstance() {
        // If this runs before initInstance, the instance gets a default ConfigBuilder, and any
        // builder passed later is ignored.
        return initInstance(null);
    }

    /**
     * Only the first call creates the instance. Later calls return it and leave their builder
     * argument unused.
     */
    public static AppWapLinkConfig initInstance(ConfigBuilder builder) {
        if (instance == null) {
            synchronized (AppWapLinkConfig.class) {
                if (instance == null) {
                    instance = new AppWapLinkConfig(builder);
                }
            }
        }
        return instance;
    }

    private AppWapLinkConfig(ConfigBuilder builder) {
        if (builder == null) {
            this.builder = new ConfigBuilder();
        } else {
            this.builder = builder;
        }
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, boolean isPatient) {
        configureReporting(isPatient, false);
    }

    /**
     * Stores the patient flag in ManagerConstant and turns off Bugly crash and native reporting.
     * It silences the IM SDK's log level and printing only while logEnabled is false.
     */
    private static void configureReporting(boolean isPatient, boolean enableBugly) {
        ManagerConstant.IS_PATIENT = isPatient;
        CrashReport.enableBugly(false);
        CrashReport.closeNativeReport();
        CrashReport.closeCrashReport();
        if (!logEnabled) {
            TIMManager.getInstance().setLogLevel(TIMLogLevel.OFF);
            TIMManager.getInstance().setLogPrintEnable(false);
        }
    }

    public ConfigBuilder getBuilder() {
        return this.builder;
    }

    public boolean isBackEnabled() {
        // All these getters read the stored builder live, so setter calls made on it after
        // initialization are seen.
        return this.builder.isBackEnabled();
    }

    public boolean isShareEnabled() {
        return this.builder.isShareEnabled();
    }

    public boolean isNavigationHidden() {
        return this.builder.isNavigationHidden();
    }

    public int getBackgroundColor() {
        return this.builder.getBackgroundColor();
    }

    public boolean isRefreshEnabled() {
        return this.builder.isRefreshEnabled();
    }

    public boolean isZoomEnabled() {
        return this.builder.isZoomEnabled();
    }

    public int getTitleColor() {
        return this.builder.getTitleColor();
    }

    public String getSubtitle() {
        return this.builder.getSubtitle();
    }

    public View.OnClickListener getRightClickListener() {
        return this.builder.getRightClickListener();
    }

    public WebJSUIListener getJsUiListener() {
        return this.builder.getJsUiListener();
    }

    public String getTitle() {
        return this.builder.getTitle();
    }

    /**
     * Both directories sit under the external storage root and appPackage, e.g.
     * <root>/com.lanbevo.waplink/resource. Changing appPackage changes the paths returned by later
     * calls.
     */
    public static String getResourceDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + appPackage + File.separator + "resource";
    }

    public static String getImageDir() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + appPackage + File.separator + "image";
    }
}
