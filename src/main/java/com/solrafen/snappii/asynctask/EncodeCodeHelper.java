/*
 * Runs an encode task that turns the data of a scan result intent into a code image saved in app
 * storage, then hands the filled code value to an async handler. The four-argument form passes no
 * frame, so the task uses its own size. With a frame, the frame's width and height size the image.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;

import com.solrafen.snappii.config.controls.SnappiiFrame;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.scanner.DecodeResult;
import com.solrafen.snappii.scanner.EncodeCodeAsyncTask;
import com.solrafen.snappii.scanner.ResultHandler;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.values.SCodeValue;

import java.io.File;

public class EncodeCodeHelper {
    private static final String TAG = EncodeCodeHelper.class.getSimpleName();

    /**
     * Package-private, so callers go through the static methods.
     */
    EncodeCodeHelper() {

    }

    public static void encodeFrom(final Context context, final SCodeValue value, final Intent data, final AsyncHandler<SCodeValue> handler) {
        encodeFrom(context, value, data, null, handler);
    }


    public static void encodeFrom(final Context context, final SCodeValue value, final Intent data, SnappiiFrame frame, final AsyncHandler<SCodeValue> handler) {
        // Each call gets a new png file named by the current time in milliseconds, so later
        // encodes do not reuse earlier file names.
        final File qrCodeImageFile = InternalStorageProvider.getInstance().getAppStorage().codes()
                .newFile(Long.toString(System.currentTimeMillis()) + ".png");

        if (qrCodeImageFile == null) {
            // When no file can be created, the handler gets a success with a null value rather
            // than an error.
            handler.onSuccess(null);
        } else {
            final String path = qrCodeImageFile.getPath();
            // The scanned text, its format and the drawn image fill the value, which goes to the
            // given handler; a scan without a code, or an image that cannot be written, is its error.
            ResultHandler resultHandler = new ResultHandler() {
                @Override
                public void onResult(DecodeResult result) {
                    value.setPath(result.getImagePath());
                    value.setTextValue(result.getText());
                    value.setQrCode(result.isQrCode());
                    handler.onSuccess(value);
                }

                @Override
                public void onError(Exception e) {
                    handler.onError(e);
                }
            };
            if (frame == null) {
                new EncodeCodeAsyncTask(context, path, resultHandler).execute(data);
            } else {
                // The casts truncate the frame size to whole pixels; for example, a width of 120.7
                // becomes 120.
                int width = (int) frame.getWidth();
                int height = (int) frame.getHeight();
                new EncodeCodeAsyncTask(context, path, width, height, resultHandler).execute(data);
            }

        }
    }
}
