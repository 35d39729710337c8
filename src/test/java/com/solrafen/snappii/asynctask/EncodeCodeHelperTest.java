/*
 * Runs EncodeCodeHelper.encodeFrom on a barcode-scan result and checks the stored image. It uses
 * the plain Application and inits internal storage, because the helper writes the image to a file.
 * The main looper is polled until the handler receives the code value, whose text, QR flag and
 * file path are checked. Finally ZXing reads the saved bitmap back to the same text and format.
 */
package com.solrafen.snappii.asynctask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.storage.StorageConfiguration;
import com.solrafen.snappii.values.SCodeValue;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode gives bitmaps real pixels, which the ZXing decode below needs. The plain
 * Application class keeps the app's own start-up out of this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EncodeCodeHelperTest {

    /** A scan becomes a code value whose image, drawn in the scanned format, reads back as its text. */
    @Test
    public void scannedCodeImageDecodesToItsText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is inited with app key "test" before encoding, since the result's path points
        // into it.
        InternalStorageProvider.getInstance().init(new StorageConfiguration.Builder(app).setAppKey("test").build());
        // The scan arrives as the SCAN_RESULT and SCAN_RESULT_FORMAT extras; the format name must
        // match a ZXing BarcodeFormat such as QR_CODE.
        Intent scan = new Intent().putExtra("SCAN_RESULT", "Lot 42/B").putExtra("SCAN_RESULT_FORMAT", "QR_CODE");
        final SCodeValue[] got = new SCodeValue[1];
        EncodeCodeHelper.encodeFrom(app, new SCodeValue("code"), scan, new AsyncHandler<SCodeValue>() {
            @Override
            public void onSuccess(SCodeValue result) {
                got[0] = result;
            }

            @Override
            public void onError(Exception e) {
                // Turns an encoding error into a test failure on whichever thread calls it.
                throw new AssertionError(e);
            }
        });
        // At most 600 passes of 50 ms, about 30 s of real time. If no result comes, got[0] stays
        // null and the next line throws a NullPointerException.
        for (int i = 0; i < 600 && got[0] == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals("Lot 42/B", got[0].getTextValue());
        assertTrue(got[0].isQrCode());
        Bitmap image;
        try (InputStream in = new FileInputStream(got[0].getPath())) {
            image = BitmapFactory.decodeStream(in);
        }
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        // Rows are packed with a stride equal to the width, which is the layout RGBLuminanceSource
        // expects.
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // MultiFormatReader tries every format it knows and throws NotFoundException if it finds
        // no code in the image.
        Result read = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels))));
        assertEquals("Lot 42/B", read.getText());
        assertEquals(BarcodeFormat.QR_CODE, read.getBarcodeFormat());
    }
}
