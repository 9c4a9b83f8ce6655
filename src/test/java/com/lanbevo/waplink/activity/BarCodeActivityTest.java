/*
 * Drives the scan round trip. A page link ending in ?action=scan makes WapLinkMainActivity start
 * BarCodeActivity for a result, and BarCodeActivity asks the camera for a picture. The test hands
 * a bitmap back as the camera's "data" extra, forwards the scanner's result to the main screen and
 * reads the URL the page loaded last. A QR code in the picture turns into a javascript call
 * carrying its text, while a blank picture or a cancelled camera leaves the page on HOME.
 */
package com.lanbevo.waplink.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** A page link ending in action=scan, the camera's picture, and the code back on the page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BarCodeActivityTest {
    static final String HOME = WapLinkMainActivityTest.HOME;

    /** Follows the scan from the page link through the camera; returns the page's last URL. */
    static String scan(int cameraResult, Intent picture) {
        WapLinkMainActivity main = WapLinkMainActivityTest.start(
                WapLinkMainActivityTest.intent().putExtra("url", HOME));
        // Calling the page client's shouldOverrideUrlLoading is how a tapped link reaches the
        // activity; the main screen must answer by starting the scanner for a result.
        WapLinkMainActivityTest.page(main).shouldOverrideUrlLoading(main.webView, HOME + "?action=scan");
        Intent toScan = shadowOf(main).getNextStartedActivityForResult().intent;
        BarCodeActivity scanner = Robolectric.buildActivity(BarCodeActivity.class, toScan).setup().get();
        ShadowActivity.IntentForResult camera = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The scanner must finish after any camera result, found code or not, because its own
        // result is what the main screen receives next.
        shadowOf(scanner).receiveResult(camera.intent, cameraResult, picture);
        assertTrue(scanner.isFinishing());
        // The request intent, result code and data are passed back exactly as the scanner set
        // them, so the main screen handles them as it would on a device.
        shadowOf(main).receiveResult(toScan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        return WapLinkMainActivityTest.loaded(main);
    }

    static Intent picture(int[] pixels, int size) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888);
        return new Intent().putExtra("data", bitmap);
    }

    @Test
    public void qrCodeInThePictureReachesThePage() throws Exception {
        // The matrix is copied pixel by pixel into ARGB, set modules black and the rest white, at
        // the same 160 by 160 size that picture is given.
        BitMatrix matrix = new QRCodeWriter().encode("COURSE-42", BarcodeFormat.QR_CODE, 160, 160);
        int[] pixels = new int[160 * 160];
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                pixels[y * 160 + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        assertEquals("javascript:getCourseId(\"COURSE-42\")", scan(Activity.RESULT_OK, picture(pixels, 160)));
    }

    @Test
    public void pictureWithoutCodeReturnsNothing() {
        int[] pixels = new int[160 * 160];
        Arrays.fill(pixels, Color.WHITE);
        // A white picture and a cancelled camera must both leave the page on HOME, so no
        // javascript call is made when there is no code.
        assertEquals(HOME, scan(Activity.RESULT_OK, picture(pixels, 160)));
    }

    @Test
    public void cancelledCameraReturnsNothing() {
        assertEquals(HOME, scan(Activity.RESULT_CANCELED, null));
    }
}
