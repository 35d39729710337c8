package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SVideoValue;

import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The view of a video input: its title until a video is recorded, then the video's picture and
 * file name. The camera app returns the video's URI; its content is copied into the app's media
 * folder, which becomes the value's path, and a picture of its first frame is kept beside it as the
 * thumbnail.
 */
public class SVideoInputView extends SCaptureInputView<SVideoValue> {
    private static final String TAG = SVideoInputView.class.getSimpleName();

    public SVideoInputView(Context context, VideoInput control) {
        super(context, control);
    }

    @Override
    protected SVideoValue takeResult(SBundle bundle) {
        Uri uri = bundle.getData() != null ? bundle.getData().getData() : null;
        // The recorded video is copied into the "media" folder with an "mp4" extension. With no
        // file there is no value.
        File file = FileUtils.resolveContent(getContext(), "media", "mp4", uri);
        if (file == null) {
            return null;
        }
        SVideoValue value = new SVideoValue(getControlId());
        value.setPath(file.getPath());
        // The thumbnail path may be null; the value is still made without it.
        value.setThumbnail(makeThumbnail(file));
        return value;
    }

    private static String makeThumbnail(File video) {
        // Null when no frame can be read from the file.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(video.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (bitmap == null) {
            return null;
        }
        // Written beside the video, e.g. "clip.mp4" → "clip.mp4.png". An existing file of that
        // name is overwritten.
        File thumbnail = new File(video.getParentFile(), video.getName() + ".png");
        OutputStream out = null;
        try {
            out = new FileOutputStream(thumbnail);
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return thumbnail.getPath();
        } catch (IOException e) {
            // A failed write leaves the value without a thumbnail instead of failing the capture.
            Log.w(TAG, "No thumbnail for " + video, e);
            return null;
        } finally {
            // Closes the stream even when it was never opened.
            IOUtils.closeQuietly(out);
        }
    }

    @Override
    protected String getValueText(SVideoValue value) {
        // The value's path must not be null here, since new File(null) throws. The label text
        // falls back to "Video".
        return Utils.getLocalString("videoRecordedLabel", "Video") + ": " + new File(value.getPath()).getName();
    }

    @Override
    protected String getPicture(SVideoValue value) {
        // An empty value shows no picture.
        return value.isEmpty() ? null : value.getThumbnail();
    }
}
