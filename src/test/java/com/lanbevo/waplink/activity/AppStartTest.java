/*
 * Runs the app's start path under Robolectric with native graphics. The launcher activity is built
 * first, then the activity it starts is built from the very intent it fired. The test then checks
 * the shared AppWapLinkConfig singleton, the web view's first URL and the loading dialog.
 * Afterwards it renders the decor view and every showing dialog into one bitmap and writes it as a
 * PNG, printing the screen name, header title, URL and dialog text on the way; findText supplies
 * that text.
 */
package com.lanbevo.waplink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.example.networksample.LauncherActivity;
import com.lanbevo.waplink.config.AppWapLinkConfig;
import com.lanrelor.networksample.BuildConfig;
import com.lanrelor.networksample.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): launches the launcher as Android would, follows it into WapLinkMainActivity,
 * prints what the screen shows and saves a screenshot to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherOpensThePatientSiteWithTheAppsSettings() throws Exception {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The launcher must start the next screen and finish. Building the main activity from the
        // recorded intent keeps every extra the launcher set, so the screen starts as it would on
        // a device.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        WapLinkMainActivity main = Robolectric.buildActivity(WapLinkMainActivity.class, next).setup().get();
        // Robolectric runs work posted to the main thread only when the looper is idled, so this
        // lets the checks below see the loaded URL and the shown dialog.
        shadowOf(Looper.getMainLooper()).idle();

        AppWapLinkConfig config = AppWapLinkConfig.getInstance();
        assertTrue(config.isBackEnabled());
        assertTrue(config.isNavigationHidden());
        assertEquals(R.color.app_header, config.getBackgroundColor());
        assertEquals(BuildConfig.BUILD_NUMBER.intValue(), config.getBuilder().getBuildNumber());
        WebView web = (WebView) main.findViewById(com.lanbevo.waplink.R.id.wb_main);
        assertEquals(BuildConfig.PATIENT_WEB_URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(main.loadingDialog.isShowing());

        System.out.println("Screen: " + main.getClass().getSimpleName());
        System.out.println("Header title: " + main.header.getTitle());
        System.out.println("Loaded URL: " + shadowOf(web).getLastLoadedUrl());
        View root = main.getWindow().getDecorView();
        // Robolectric may lay the window out at zero size, and Bitmap.createBitmap rejects a width
        // or height of 0, so each side is clamped to at least 1 pixel.
        Bitmap shot = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(shot);
        root.draw(canvas);
        // Dialogs have their own windows and are not inside the activity's decor view, so each one
        // is drawn onto the same canvas, centred and stacked downwards with 8 px between them: a
        // first dialog 200 px tall goes at y 64 and a second at y 272.
        float top = 64;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View view = dialog.getWindow().getDecorView();
                TextView text = findText(view);
                System.out.println("Dialog: " + (text == null ? "" : text.getText()));
                // save and restore keep each translation local, so the next dialog is placed from
                // the canvas origin again.
                canvas.save();
                canvas.translate((shot.getWidth() - view.getWidth()) / 2f, top);
                view.draw(canvas);
                canvas.restore();
                top += view.getHeight() + 8;
            }
        }
        File file = new File("target", "screenshot.png");
        // The path is relative to the working directory; mkdirs creates target when it is missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    /**
     * Searches depth first in child order and returns the first TextView whose text is not empty,
     * or null when the tree has none. An empty TextView does not end the search of its siblings.
     */
    private static TextView findText(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            return (TextView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = findText(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
