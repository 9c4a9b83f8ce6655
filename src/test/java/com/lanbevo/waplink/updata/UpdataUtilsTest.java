/*
 * Checks the update check that runs when the main screen starts, against a StubServer on port
 * 18080 serving update.json and app.apk from a temporary folder. startAndCheck holds AsyncTask
 * work in a paused executor, builds the activity and notes the latest dialog. It then runs the
 * background work and idles the main looper, so a newer latest dialog can only come from the
 * check. Each test starts a server through serveLatest, and tearDown stops it.
 */
package com.lanbevo.waplink.updata;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;

import com.lanbevo.waplink.R;
import com.lanbevo.waplink.activity.WapLinkMainActivity;
import com.lanrelor.networksample.BuildConfig;
import com.lanrelor.stubs.StubServer;
import com.obmerex.collect.download.FileDownloadUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdataUtilsTest {
    @Rule
    public TemporaryFolder root = new TemporaryFolder();
    private StubServer server;
    private WapLinkMainActivity activity;

    @After
    public void tearDown() {
        server.stop();
    }

    private void serveLatest(int buildNumber) throws Exception {
        // The apk URL points back at this same server, so the download is served from the same
        // folder.
        String json = "{\"buildNumber\":" + buildNumber + ",\"apkUrl\":\"http://127.0.0.1:18080/app.apk\"}";
        Files.write(new File(root.getRoot(), "update.json").toPath(), json.getBytes("UTF-8"));
        // The apk is 50000 zero bytes, a size the download test checks again on the saved file.
        Files.write(new File(root.getRoot(), "app.apk").toPath(), new byte[50000]);
        server = new StubServer(18080, root.getRoot());
        server.start();
    }

    /** Starts the app's main screen and runs its update check; returns the dialog it added, or null. */
    private Dialog startAndCheck() {
        PausedExecutorService background = new PausedExecutorService();
        // AsyncTasks queue here instead of running, so the check cannot finish before the dialog
        // baseline is taken.
        ShadowPausedAsyncTask.overrideExecutor(background);
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1:18080/index.html");
        activity = Robolectric.buildActivity(WapLinkMainActivity.class, intent).setup().get();
        Dialog before = ShadowDialog.getLatestDialog();
        background.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        // If the latest dialog is the same object as before, the check added none.
        return ShadowDialog.getLatestDialog() == before ? null : ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerBuildIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One build above the installed number triggers the offer.
        serveLatest(BuildConfig.BUILD_NUMBER + 1);
        AlertDialog offer = (AlertDialog) startAndCheck();
        assertEquals(activity.getString(R.string.update_message), shadowOf(offer).getMessage().toString());
        // Cleared so that only intents started after the click are seen.
        shadowOf(activity).clearNextStartedActivities();
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent install = null;
        long deadline = System.currentTimeMillis() + 10000;
        // The download is not driven by the paused executor, so the test waits in real time for up
        // to 10 s. It idles the main looper every 20 ms and drops any started intent that is not
        // ACTION_VIEW.
        while ((install == null || !Intent.ACTION_VIEW.equals(install.getAction()))
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            install = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        File apk = new File(install.getData().getPath());
        // The file sits in the folder named by FileDownloadUtils.appStoreDirName and has the
        // served size.
        assertEquals(FileDownloadUtils.appStoreDirName, apk.getParentFile().getName());
        assertEquals(50000, apk.length());
        // a phone turns the file-URI death penalty on for targets of 24 and up; the installer gets a file:// apk
        if (activity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        }
        try {
            // prepareToLeaveProcess applies the StrictMode URI checks the platform runs when an
            // intent is sent; the finally block turns the penalty off again for later tests.
            install.prepareToLeaveProcess(activity);
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
    }

    @Test
    public void sameBuildOrNoServerShowsNothing() throws Exception {
        // An equal build number offers nothing, and with the server stopped the failed check shows
        // nothing either.
        serveLatest(BuildConfig.BUILD_NUMBER);
        assertNull(startAndCheck());
        server.stop();
        assertNull(startAndCheck());
    }
}
