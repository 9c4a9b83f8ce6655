/*
 * Checks the share board of WapLinkMainActivity with a ShareService that records each share and
 * answers with a status set per test. Starting fx.html or ghfx.html opens shareDialog when
 * share_data was passed, and a click on a platform shares. A share answered 200 is reported by a
 * POST to /share/finish on the StubServer. tearDown puts the static answer status back to 200 so
 * it does not carry into the next test.
 */
package com.lanbevo.waplink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.example.networksample.LauncherActivity;
import com.lanbevo.waplink.R;
import com.lanrelor.networksample.BuildConfig;
import com.lanrelor.stubs.StubServer;
import com.umeng.socialize.ShareService;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fx.html and ghfx.html pages show the share board; a share answered 200 is reported with its type. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer(18080, tmp.getRoot());
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
        ShareService.setAnswerStatus(200);
    }

    private static WapLinkMainActivity start(String shareData) {
        return Robolectric.buildActivity(WapLinkMainActivity.class, new Intent()
                .putExtra("url", "http://127.0.0.1:18080/index.html").putExtra("share_data", shareData)).setup().get();
    }

    private static void pageStarted(WapLinkMainActivity main, String page) {
        // Calls the activity's own client with the page URL, the same event a page load raises.
        shadowOf(main.webView).getWebViewClient().onPageStarted(main.webView, "http://127.0.0.1:18080/" + page, null);
    }

    private static void share(WapLinkMainActivity main, String page, int platformId) {
        pageStarted(main, page);
        assertTrue(main.shareDialog.isShowing());
        main.shareDialog.findViewById(platformId).performClick();
    }

    @Test
    public void fromTheAppsStartSharePagesShowTheBoardAndOnlyA200ShareIsReported() throws Exception {
        // Starting from the launcher gives the main screen the share_data the app itself sets, not
        // a value made up in the test.
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        WapLinkMainActivity main = Robolectric.buildActivity(WapLinkMainActivity.class,
                shadowOf(launcher).getNextStartedActivity()).setup().get();
        ShareService.setAnswerStatus(500);
        // Answered 500, this QQ share must not be reported, so the first post checked below must
        // belong to the WeChat share.
        share(main, "ghfx.html", com.lanrelor.umeng.share.R.id.share_3);

        ShareService.setAnswerStatus(200);
        share(main, "fx.html", com.lanrelor.umeng.share.R.id.share_1);
        List<SocializeEntity> shared = ShareService.shared();
        SocializeEntity entity = shared.get(shared.size() - 1);
        assertEquals(SHARE_MEDIA.WEIXIN, entity.platform);
        // The share must carry the app name, the patient share text, the patient web URL and the
        // launcher icon.
        assertEquals(main.getString(R.string.app_name), entity.title);
        assertEquals(main.getString(com.lanrelor.networksample.R.string.patient_share_text), entity.text);
        assertEquals(BuildConfig.PATIENT_WEB_URL, entity.url);
        assertEquals(R.drawable.ic_launcher, entity.iconRes);
        share(main, "ghfx.html", com.lanrelor.umeng.share.R.id.share_3);
        assertEquals(SHARE_MEDIA.QQ, ShareService.shared().get(shared.size()).platform);

        // reports run one after another: one left by the 500 share would come first
        long end = System.currentTimeMillis() + 10000;
        while (server.posts().size() < 2 && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        List<StubServer.Request> posts = server.posts();
        assertEquals(2, posts.size());
        // share_1 and share_3 are reported as shareType 0 and 1, in the order they were shared.
        assertEquals("/share/finish", posts.get(0).path);
        assertEquals("{\"shareType\":\"0\"}", posts.get(0).body);
        assertEquals("{\"shareType\":\"1\"}", posts.get(1).body);
    }

    @Test
    public void noShareDataNoBoard() {
        // null, an empty string and a value with no separator must each leave shareDialog null, so
        // a share page then shows no board.
        for (String data : new String[] {null, "", "no-separator"}) {
            WapLinkMainActivity main = start(data);
            pageStarted(main, "fx.html");
            assertNull(main.shareDialog);
        }
    }
}
