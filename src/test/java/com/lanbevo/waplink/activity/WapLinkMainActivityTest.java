/*
 * Drives WapLinkMainActivity under Robolectric by calling the WebViewClient and WebChromeClient it
 * registered on its WebView. Each test plays the page's events (start, finish, error, title, link,
 * full screen, file chooser) and then checks loaded URLs, view visibility, dialogs, toasts and
 * started intents. The static helpers build the activity through setup() and drain the main looper
 * after startup and after each click, so posted work has run before any assertion.
 * AppWapLinkConfig is a shared singleton, so the one test that changes it restores it in a finally
 * block.
 */
package com.lanbevo.waplink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.example.networksample.LauncherActivity;
import com.lanbevo.waplink.R;
import com.lanbevo.waplink.config.AppWapLinkConfig;
import com.lanbevo.waplink.model.WaplinkEnterModel;
import com.tencent.qcloud.suixinbo.manager.ActionManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen driven as the app runs it; the tests play the page's part. */
@RunWith(RobolectricTestRunner.class)
public class WapLinkMainActivityTest {
    /**
     * The shadow WebView records URLs instead of fetching them, so nothing has to listen on this
     * port for these tests.
     */
    static final String HOST = "http://127.0.0.1:18080/";
    static final String HOME = HOST + "index.html";

    static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), WapLinkMainActivity.class);
    }

    static ActivityController<WapLinkMainActivity> controller(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle then runs
        // whatever was posted to the main looper meanwhile.
        ActivityController<WapLinkMainActivity> c = Robolectric.buildActivity(WapLinkMainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    static WapLinkMainActivity start(Intent intent) {
        return controller(intent).get();
    }

    static WebViewClient page(WapLinkMainActivity a) {
        // Tests call this client's callbacks directly to stand in for page events.
        return shadowOf(a.webView).getWebViewClient();
    }

    static String loaded(WapLinkMainActivity a) {
        // This also catches javascript: URLs passed to loadUrl, which the image callback test
        // relies on.
        return shadowOf(a.webView).getLastLoadedUrl();
    }

    static void tap(WapLinkMainActivity a, int id) {
        a.findViewById(id).performClick();
        // Click handlers may post work, and the idle runs it before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void back(WapLinkMainActivity a) {
        // Only the down event is delivered, through the activity's own onKeyDown.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /**
     * The "pay" warn pattern, act.html and done.html are the URLs that headerAndBackRules matches
     * against.
     */
    static WaplinkEnterModel model() {
        WaplinkEnterModel m = new WaplinkEnterModel();
        m.url = HOME;
        m.warnUrls = new String[] { "pay" };
        m.actionUrl = "act.html";
        m.finishUrl = "done.html";
        return m;
    }

    @Test
    public void loadsUrlOrModel_keepsModelOnRecreate_rejectsNoUrl() {
        assertEquals(HOME, loaded(start(intent().putExtra("url", HOME))));
        // The model goes through a Parcel and CREATOR, as it would between processes, so the test
        // also checks that its fields survive parceling.
        Parcel parcel = Parcel.obtain();
        model().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        WaplinkEnterModel copy = WaplinkEnterModel.CREATOR.createFromParcel(parcel);
        ActivityController<WapLinkMainActivity> c = controller(intent().putExtra("model", copy));
        assertEquals(HOME, loaded(c.get()));
        // After recreate the model still carries its warn URLs, and the home page is loaded again.
        c.recreate();
        assertEquals("pay", c.get().model.warnUrls[0]);
        assertEquals(HOME, loaded(c.get()));
        // With neither a "url" nor a "model" extra, creation throws.
        assertThrows(IllegalArgumentException.class, () -> start(intent()));
    }

    @Test
    public void loadingDialogFollowsThePage_titleOrDefault() {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        assertTrue(a.loadingDialog.isShowing());
        // The dialog follows the page: it hides on finish and shows again when the next page
        // starts.
        page(a).onPageFinished(a.webView, HOME);
        assertFalse(a.loadingDialog.isShowing());
        page(a).onPageStarted(a.webView, HOST + "b.html", null);
        assertTrue(a.loadingDialog.isShowing());
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        chrome.onReceivedTitle(a.webView, "Clinic");
        assertEquals("Clinic", a.header.getTitle());
        // A blank title falls back to the default header title string.
        chrome.onReceivedTitle(a.webView, " ");
        assertEquals(a.getString(R.string.interhos_header_title), a.header.getTitle());
    }

    @Test
    public void failedLoadShowsErrorView_tapReloads() {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        // An error followed by the finish of the same page swaps the WebView for the error view;
        // the next clean start and finish swap them back.
        page(a).onReceivedError(a.webView, -2, "no host", HOME);
        page(a).onPageFinished(a.webView, HOME);
        assertEquals(View.GONE, a.webView.getVisibility());
        assertEquals(View.VISIBLE, a.errorView.getVisibility());
        // Tapping the error image reloads exactly once.
        tap(a, R.id.iv_error);
        assertEquals(1, shadowOf(a.webView).getReloadInvocations());
        page(a).onPageStarted(a.webView, HOME, null);
        page(a).onPageFinished(a.webView, HOME);
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        assertEquals(View.GONE, a.errorView.getVisibility());
    }

    @Test
    public void headerAndBackRules() {
        WapLinkMainActivity a = start(intent().putExtra("model", model()));
        // canGoBack is forced true so that going back stays inside the page history.
        shadowOf(a.webView).setCanGoBack(true);
        // This URL contains "pay", one of the model's warnUrls, so the header back button asks for
        // confirmation before going back.
        page(a).onPageFinished(a.webView, HOST + "pay.html");
        tap(a, R.id.interhos_header_back);
        assertTrue(a.confirmDialog.isShowing());
        ((AlertDialog) a.confirmDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());

        // A page with action=gohome makes the header back button load the home URL, even after
        // another page has been loaded.
        page(a).onPageFinished(a.webView, HOST + "x?action=gohome");
        a.webView.loadUrl(HOST + "other.html");
        tap(a, R.id.interhos_header_back);
        assertEquals(HOME, loaded(a));
        // The actionUrl page hides the header back button.
        page(a).onPageFinished(a.webView, HOST + "act.html");
        assertEquals(View.GONE, a.findViewById(R.id.interhos_header_back).getVisibility());

        // With action=none the home button shows, and the back key does not call goBack although
        // canGoBack is still true. The first press only shows the exit tip toast, and the second
        // press finishes.
        page(a).onPageFinished(a.webView, HOST + "x?action=none");
        assertEquals(View.VISIBLE, a.findViewById(R.id.interhos_header_home).getVisibility());
        back(a);
        assertEquals(1, shadowOf(a.webView).getGoBackInvocations());
        assertEquals(a.getString(R.string.interhos_exit_tip), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        back(a);
        assertTrue(a.isFinishing());

        // On an ordinary page the back key goes back in the WebView instead.
        WapLinkMainActivity b = start(intent().putExtra("model", model()));
        page(b).onPageFinished(b.webView, HOST + "b.html");
        shadowOf(b.webView).setCanGoBack(true);
        back(b);
        assertEquals(1, shadowOf(b.webView).getGoBackInvocations());
        // The start of the finishUrl page alone is enough to finish the activity.
        page(b).onPageStarted(b.webView, HOST + "done.html", null);
        assertTrue(b.isFinishing());
    }

    @Test
    public void withRefreshEnabledTheHeaderButtonsStillWork() {
        // The config is a process-wide singleton, so the finally block turns refresh off again and
        // other tests see the default.
        AppWapLinkConfig.getInstance().getBuilder().setRefreshEnabled(true);
        try {
            WapLinkMainActivity a = start(intent().putExtra("url", HOME));
            a.webView.loadUrl(HOST + "other.html");
            // With refresh on, the left header button still loads the home URL.
            tap(a, R.id.interhos_header_left);
            assertEquals(HOME, loaded(a));
        } finally {
            AppWapLinkConfig.getInstance().getBuilder().setRefreshEnabled(false);
        }
    }

    @Test
    public void webLinksLoadInPage_otherSchemesGoToSystem() {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        // An http link returns true and is loaded into the same WebView.
        assertTrue(page(a).shouldOverrideUrlLoading(a.webView, HOST + "c.html"));
        assertEquals(HOST + "c.html", loaded(a));
        // A tel: link leaves the WebView and goes out as an ACTION_VIEW intent with the URI as its
        // data.
        page(a).shouldOverrideUrlLoading(a.webView, "tel:10086");
        Intent call = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals(Uri.parse("tel:10086"), call.getData());
    }

    @Test
    public void welcomeOnFirstStartOnly_permissionsRequested() {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        // The latest alert dialog is the welcome one, not the loading dialog.
        AlertDialog welcome = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(a.loadingDialog, welcome);
        assertEquals(a.getString(R.string.interhos_welcome_mes), shadowOf(welcome).getMessage().toString());
        // All three permissions are asked for in one request, in this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CALL_PHONE), Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions));
        // On a second start the latest dialog is that activity's loading dialog, so no welcome was
        // shown; the first start's state carries over within the test.
        WapLinkMainActivity second = start(intent().putExtra("url", HOME));
        assertSame(second.loadingDialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void linksIntoTheApp() throws Exception {
        // The launcher reads the page from the "to" parameter, starts the main screen with it and
        // finishes itself.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("lanrelor://open?to=" + HOST + "news.html"));
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, link).setup().get();
        assertTrue(launcher.isFinishing());
        ActivityController<WapLinkMainActivity> c = controller(shadowOf(launcher).getNextStartedActivity());
        assertEquals(HOST + "news.html", loaded(c.get()));

        // The JSON after "?" is handed to ActionManager, which records the class id 7 and the data
        // object.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("lanrelor://video?{\"classid\":7,\"room\":\"r1\"}")));
        ActionManager video = ActionManager.getInstance(c.get());
        assertEquals(7, video.getStartedClassId());
        assertEquals("r1", video.getStartedData().getString("room"));

        // An intent with this action replaces the page with the "new_url" extra.
        c.newIntent(new Intent("com.lanbevo.waplink.activity.WapLinkMainActivity.ACTION_NEW_URL")
                .putExtra("new_url", HOST + "new.html"));
        assertEquals(HOST + "new.html", loaded(c.get()));
    }

    @Test
    public void callbackWithImage_andSetCurrentUrlForGoHome() throws Exception {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        // The callback becomes a javascript: URL that calls onImage with a JSON object holding R
        // 200 and the image URL.
        a.callbackWithImage(HOST + "img.png", "onImage");
        String js = loaded(a);
        assertTrue(js, js.startsWith("javascript:onImage({") && js.endsWith("})"));
        // Stripping "javascript:onImage(" and the trailing ")" leaves just the JSON argument.
        JSONObject arg = new JSONObject(js.substring("javascript:onImage(".length(), js.length() - 1));
        assertEquals(200, arg.getInt("R"));
        assertEquals(HOST + "img.png", arg.getString("imageUrl"));
        // setCurrentUrl changes what the left header button loads.
        a.setCurrentUrl(HOST + "mine.html");
        tap(a, R.id.interhos_header_left);
        assertEquals(HOST + "mine.html", loaded(a));
    }

    @Test
    public void buttonOpensHealthForce() {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        tap(a, R.id.button);
        assertEquals(HealthForceActivity.class.getName(),
                shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
    @Test
    public void fullScreenVideoAndFileChooserWorkBesideTheActivitysChromeClient() {
        WapLinkMainActivity a = start(intent().putExtra("url", HOME));
        WebChromeClient chrome = shadowOf(a.webView).getWebChromeClient();
        // One-element arrays let the lambdas record what the chrome client hands back.
        final boolean[] hidden = { false };
        // Showing a custom view puts the WebView into full screen. The back key then leaves full
        // screen by calling the hide callback and does not finish the activity.
        chrome.onShowCustomView(new View(a), () -> hidden[0] = true);
        assertTrue(a.webView.isFullScreen());
        back(a);
        assertTrue(hidden[0]);
        assertFalse(a.webView.isFullScreen() || a.isFinishing());

        final Uri[][] chosen = { null };
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
        // The chooser starts the params' intent for a result, and the picked URI reaches the
        // callback as the first element of its array.
        chrome.onShowFileChooser(a.webView, value -> chosen[0] = value, new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return pick; }
        });
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/a.png")));
        assertEquals(Uri.parse("file:///sdcard/a.png"), chosen[0][0]);
    }
}
