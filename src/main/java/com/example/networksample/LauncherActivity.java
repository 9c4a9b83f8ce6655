package com.example.networksample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lanbevo.waplink.activity.WapLinkMainActivity;
import com.lanrelor.networksample.BuildConfig;
import com.lanrelor.networksample.R;

/**
 * The app's start: opens the patient site in WapLinkMainActivity. A link that started the app is
 * passed on as the intent's data.
 */
public class LauncherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, WapLinkMainActivity.class);
        intent.putExtra("url", BuildConfig.PATIENT_WEB_URL);
        intent.putExtra("share_data", getString(R.string.patient_share_text) + "_" + BuildConfig.PATIENT_WEB_URL);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
