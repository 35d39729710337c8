/*
 * Turns a scanner result into an image off the main thread. doInBackground reads the intent,
 * parseFormat maps the format name, encode builds a BitMatrix and writePng saves it, and success
 * returns a DecodeResult. Any failure returns null and keeps the exception in the error field,
 * which onPostExecute hands to onError. An AsyncTask instance runs only once, so each scan needs a
 * new task.
 */
package com.solrafen.snappii.scanner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Draws the image of a scanned code: from the scanner's result intent (the text in "SCAN_RESULT",
 * the format in "SCAN_RESULT_FORMAT") it encodes the text with zxing in the same format (CODE_128
 * for a bar-code format zxing cannot write, or a text the format does not take) and writes it as a
 * PNG of the given size (by default 400x400 for a 2D code, 600x200 for a bar code) to the file.
 * The result goes to the ResultHandler on the main thread.
 */
public class EncodeCodeAsyncTask extends AsyncTask<Intent, Void, DecodeResult> {
    private static final String TAG = EncodeCodeAsyncTask.class.getSimpleName();
    /**
     * Formats given the square default size and a small margin. An encoding failure in these is
     * rethrown instead of being redrawn as CODE_128.
     */
    private static final Set<BarcodeFormat> TWO_D = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.AZTEC, BarcodeFormat.PDF_417, BarcodeFormat.MAXICODE);
    /**
     * Formats handed straight to MultiFormatWriter; any other format goes to the fallback in
     * encode.
     */
    private static final Set<BarcodeFormat> WRITABLE = EnumSet.of(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX,
            BarcodeFormat.AZTEC, BarcodeFormat.PDF_417, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A,
            BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128,
            BarcodeFormat.ITF, BarcodeFormat.CODABAR);

    private final String filePath;
    private final int width;
    private final int height;
    private final ResultHandler resultHandler;
    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs after
     * doInBackground has finished.
     */
    private Exception error;

    public EncodeCodeAsyncTask(Context context,
                               String filePath,
                               int width,
                               int height,
                               ResultHandler resultHandler) {
        this.filePath = filePath;
        this.width = width;
        this.height = height;
        this.resultHandler = resultHandler;
    }

    public EncodeCodeAsyncTask(Context context,
                               String filePath,
                               ResultHandler resultHandler) {
        // Width and height 0 make encode pick the default size for the format.
        this(context, filePath, 0, 0, resultHandler);
    }

    @Override
    protected DecodeResult doInBackground(Intent... params) {
        Intent data = params.length > 0 ? params[0] : null;
        String text = data != null ? data.getStringExtra(ScannerIntentBuilder.EXTRA_RESULT) : null;
        // No intent, or an empty text (for example when the scanner was left without a scan), ends
        // the task with an error.
        if (text == null || text.isEmpty()) {
            error = new IllegalArgumentException("No code was scanned");
            return null;
        }
        BarcodeFormat format = parseFormat(data.getStringExtra(ScannerIntentBuilder.EXTRA_RESULT_FORMAT));
        try {
            BitMatrix matrix = encode(text, format);
            writePng(matrix, new File(filePath));
            return new DecodeResult(text, format.name(), filePath);
        } catch (WriterException | IOException | RuntimeException e) {
            Log.e(TAG, "Cannot draw the code image", e);
            error = e;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DecodeResult result) {
        // Without a handler the result or error is dropped.
        if (resultHandler == null) {
            return;
        }
        if (result != null) {
            resultHandler.onResult(result);
        } else {
            resultHandler.onError(error);
        }
    }

    /** The scanned format; one not given or unknown counts as QR_CODE. */
    private static BarcodeFormat parseFormat(String name) {
        if (name != null) {
            try {
                return BarcodeFormat.valueOf(name);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown code format " + name);
            }
        }
        return BarcodeFormat.QR_CODE;
    }

    private BitMatrix encode(String text, BarcodeFormat format) throws WriterException {
        boolean twoD = TWO_D.contains(format);
        // Trace: EAN_13 with size 0x0 gives 600x200 with margin 10; QR_CODE gives 400x400 with
        // margin 2.
        int w = width > 0 ? width : (twoD ? 400 : 600);
        int h = height > 0 ? height : (twoD ? 400 : 200);
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, twoD ? 2 : 10);
        MultiFormatWriter writer = new MultiFormatWriter();
        // A text a bar-code format rejects, such as letters for EAN_13, fails here and falls
        // through to CODE_128.
        if (WRITABLE.contains(format)) {
            try {
                return writer.encode(text, format, w, h, hints);
            } catch (IllegalArgumentException | WriterException e) {
                if (twoD) {
                    throw e;
                }
                Log.w(TAG, "Text does not fit " + format + ", drawn as CODE_128", e);
            }
        }
        // A 2D format that is not writable, such as MAXICODE, is drawn as QR_CODE, while the
        // DecodeResult still reports the scanned format's name.
        return writer.encode(text, twoD ? BarcodeFormat.QR_CODE : BarcodeFormat.CODE_128, w, h, hints);
    }

    private static void writePng(BitMatrix matrix, File file) throws IOException {
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        // Row-major layout: module (x, y) goes to index y*w + x.
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        File dir = file.getParentFile();
        // The result of mkdirs is not checked; if the directory is missing, the FileOutputStream
        // below throws.
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        OutputStream out = new FileOutputStream(file);
        try {
            // compress returning false becomes an IOException, so the caller reports an error
            // rather than a path to a bad file.
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot write " + file);
            }
        } finally {
            // The stream is closed and the bitmap freed even when compress fails.
            out.close();
            bitmap.recycle();
        }
    }
}
