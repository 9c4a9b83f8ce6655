/*
 * Covers the PDF-link path of WapLinkMainActivity against a local StubServer. setUp writes a
 * three-page PDF padded to about 200 KB into the served docs folder and deletes any local copy in
 * the downloader's default folder. A link goes through the web view client, and the download shows
 * DefaultDownloadDialog. When the download completes, the main screen starts PDFClientActivity
 * with the local path, and the viewer's back result returns to the page as a javascript call.
 * server.hold and release pause the transfer part-way, so tests can watch progress or cancel
 * mid-download.
 */
package com.lanbevo.waplink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.lanbevo.waplink.R;
import com.lanrelor.stubs.StubServer;
import com.obmerex.collect.download.FileDownloadUtils;
import com.obmerex.collect.download.view.DefaultDownloadDialog;

import java.io.File;
import java.util.concurrent.Callable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import is.arontibo.library.ProgressDownloadView;

/** A PDF link downloads with the progress dialog, opens the viewer, and the read result reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class PdfLinkTest {
    private static final String LINK = "http://127.0.0.1:18080/docs/x.pdf";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;
    private File pdf;
    private File local;
    private WapLinkMainActivity main;

    @Before
    public void setUp() throws Exception {
        pdf = new File(tmp.newFolder("docs"), "x.pdf");
        PDDocument doc = new PDDocument();
        for (int i = 0; i < 3; i++) {
            doc.addPage(new PDPage());
        }
        // 200 KB, so the download reports progress (every 20 KB) and can be held part-way
        doc.getDocumentInformation().setCustomMetadataValue("pad", new String(new char[200000]).replace('\0', 'x'));
        doc.save(pdf);
        doc.close();
        server = new StubServer(18080, tmp.getRoot());
        server.start();
        // The local copy's path depends only on the file name, so deleting it keeps a file left by
        // an earlier test from passing for this test's download.
        local = new File(FileDownloadUtils.getDefaultDir(), "x.pdf");
        local.delete();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CALL_PHONE);
        main = Robolectric.buildActivity(WapLinkMainActivity.class,
                new Intent().putExtra("url", "http://127.0.0.1:18080/index.html")).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls every 10 ms and fails with "timed out" after 10 s. Idling the main looper each round
     * lets work the download posts there run.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void openLink(String url) {
        // shouldOverrideUrlLoading must return true, meaning the activity handles the link itself
        // instead of letting the web view load it.
        assertTrue(shadowOf(main.webView).getWebViewClient().shouldOverrideUrlLoading(main.webView, url));
    }

    private Intent awaitViewer() throws Exception {
        Intent[] started = new Intent[1];
        // getNextStartedActivity takes the intent off the shadow's queue, so the lambda keeps it
        // in the array for the checks below.
        waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(PDFClientActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals(local.getAbsolutePath(), started[0].getStringExtra("pdf_file_path"));
        return started[0];
    }

    private static boolean downloadShowsProgress() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // True only while the latest dialog is the download dialog, is showing, and has a progress
        // bar above 0. The padded file keeps the transfer running long enough for that to happen
        // while the server holds it.
        return dialog instanceof DefaultDownloadDialog && dialog.isShowing() && ((ProgressDownloadView)
                dialog.findViewById(is.arontibo.library.R.id.progress_download_view)).getProgress() > 0;
    }

    private static PDFClientActivity viewer(Intent intent) {
        PDFClientActivity viewer = Robolectric.buildActivity(PDFClientActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return viewer;
    }

    private static String pageText(PDFClientActivity viewer) {
        return ((TextView) viewer.findViewById(R.id.pdf_page_num)).getText().toString();
    }

    @Test
    public void linkDownloadsOpensTheViewerAndTheReadResultReachesThePage() throws Exception {
        server.hold(100000);
        openLink(LINK);
        waitFor(PdfLinkTest::downloadShowsProgress);
        // Releasing lets the transfer finish. The local copy must then have the served file's
        // length, and the dialog must be closed before the viewer is checked.
        server.release();
        Intent intent = awaitViewer();
        assertEquals(pdf.length(), local.length());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        PDFClientActivity viewer = viewer(intent);
        assertEquals("1/3", pageText(viewer));
        // Seeking to 100 moves to the last page. Back then returns 200, and the main screen turns
        // the result into changPdfStatus('1');
        // seekBarFollowsPagesAndBackBeforeTheLastPageReportsUnread shows 0 is reported when back
        // comes earlier.
        viewer.onProgressChanged(viewer.progressSeekBar, 100, true);
        assertEquals("3/3", pageText(viewer));
        viewer.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(200, shadowOf(viewer).getResultCode());
        shadowOf(main).receiveResult(intent, 200, shadowOf(viewer).getResultIntent());
        assertEquals("javascript:changPdfStatus('1')", shadowOf(main.webView).getLastLoadedUrl());
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        server.hold(100000);
        openLink(LINK);
        waitFor(PdfLinkTest::downloadShowsProgress);
        // The cancel comes while the server still holds the transfer, so the partial file exists.
        // After release, downloading goes false, the partial file is removed and no viewer starts.
        ShadowDialog.getLatestDialog().findViewById(com.obmerex.collect.R.id.download_cancel).performClick();
        assertTrue(local.exists());
        server.release();
        waitFor(() -> !main.downloading);
        assertFalse(local.exists());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aDownloaderStartsAgainAfterACancelAndAfterASuccess() throws Exception {
        // A cancel before any start, and a start after a finished download, must both still
        // download. The idles let the finish callbacks run before the next start.
        FileDownloadUtils utils = FileDownloadUtils.with(main).init(LINK, "x.pdf");
        utils.cancel();
        utils.start();
        waitFor(() -> !utils.isDownloading());
        assertEquals(pdf.length(), local.length());
        shadowOf(Looper.getMainLooper()).idle();
        utils.start();
        waitFor(() -> !utils.isDownloading());
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedDownloadToastsAndASecondLinkDownloads() throws Exception {
        // A missing file toasts the failure, and a good link afterwards must still reach the
        // viewer.
        openLink("http://127.0.0.1:18080/docs/none.pdf");
        waitFor(() -> ShadowToast.showedToast("下载失败，请稍后重试"));
        openLink(LINK);
        awaitViewer();
    }

    @Test
    public void seekBarFollowsPagesAndBackBeforeTheLastPageReportsUnread() {
        PDFClientActivity viewer = viewer(new Intent().putExtra("pdf_file_path", pdf.getPath()));
        // Jumping to page 2 of 3 must update both the counter and the seek bar. Back before the
        // last page still returns 200, but with pdf_read_result 0.
        viewer.pdfView.jumpTo(2);
        assertEquals("2/3", pageText(viewer));
        assertEquals(66, viewer.progressSeekBar.getProgress());
        assertTrue(viewer.findViewById(R.id.pdf_back).performClick());
        assertEquals(200, shadowOf(viewer).getResultCode());
        assertEquals(0, shadowOf(viewer).getResultIntent().getIntExtra("pdf_read_result", -1));
    }

    @Test
    public void missingFileShowsNothing() {
        // With no file at the path, the page counter stays empty. performClick returns false,
        // meaning the back button has no click listener.
        PDFClientActivity viewer = viewer(new Intent().putExtra("pdf_file_path", new File(tmp.getRoot(), "none.pdf").getPath()));
        assertEquals("", pageText(viewer));
        assertFalse(viewer.findViewById(R.id.pdf_back).performClick());
    }
}
