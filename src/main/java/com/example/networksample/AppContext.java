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
        AppWapLinkConfig.a(true);
        AppWapLinkConfig.a(this, true);
        ConfigBuilder builder = AppWapLinkConfig.a().b();
        builder.a(true).a().a(R.color.app_header);
        builder.b(BuildConfig.BUILD_NUMBER);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate runs, so classes kept in secondary dex
        // files can load when application code first uses them.
        MultiDex.install(this);
    }
}
