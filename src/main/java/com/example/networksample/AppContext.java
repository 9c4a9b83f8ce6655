/*
 * Application class that runs once per app process. When the base context is attached, it installs
 * MultiDex. In onCreate, it turns on WapLink logging, initializes WapLink with this application,
 * and sets the shared builder's back button, hidden navigation, header background color and build
 * number.
 */
package com.example.networksample;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;

import com.lanbevo.waplink.config.AppWapLinkConfig;
import com.lanbevo.waplink.config.ConfigBuilder;
import com.lanrelor.networksample.BuildConfig;
import com.lanrelor.networksample.R;

public class AppContext extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        configureWapLink();
    }

    private void configureWapLink() {
        AppWapLinkConfig.setLogEnabled(true);
        AppWapLinkConfig.init(this, true);
        ConfigBuilder builder = AppWapLinkConfig.getInstance().getBuilder();
        builder.setBackEnabled(true).hideNavigation().setBackgroundColor(R.color.app_header);
        builder.setBuildNumber(BuildConfig.BUILD_NUMBER);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // attachBaseContext runs before onCreate, so secondary dex files are loaded before
        // configureWapLink touches any library class.
        MultiDex.install(this);
    }
}
