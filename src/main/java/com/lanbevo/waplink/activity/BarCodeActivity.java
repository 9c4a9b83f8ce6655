package com.lanbevo.waplink.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.lanbevo.waplink.config.AppWapLinkConfig;

import java.util.EnumMap;
import java.util.Map;

/**
 * Takes a picture with the system camera and reads the QR code or barcode in it. A code found
 * is returned with result code 200 and extra AppWapLinkConfig.BARCODE_NAME; otherwise the
 * activity finishes without that result.
 */
public class BarCodeActivity extends Activity {
    public static final int RESULT_BARCODE = 200;
    private static final int REQUEST_CAPTURE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAPTURE);
            } catch (ActivityNotFoundException e) {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CAPTURE && resultCode == RESULT_OK && data != null) {
            Bitmap picture = data.getParcelableExtra("data");
            String code = picture == null ? null : decode(picture);
            if (code != null) {
                Intent result = new Intent();
                result.putExtra(AppWapLinkConfig.BARCODE_NAME, code);
                setResult(RESULT_BARCODE, result);
            }
        }
        finish();
    }

    /**
     * The text of the code in the picture, or null when none is found.
     */
    static String decode(Bitmap picture) {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // The camera's "data" picture is a small thumbnail.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new MultiFormatReader().decode(bitmap, hints).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }
}
