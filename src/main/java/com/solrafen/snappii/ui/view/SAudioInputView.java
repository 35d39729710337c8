package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.net.Uri;

import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;

import java.io.File;

/**
 * The view of an audio input: its title until a sound is recorded, then the recording's file name.
 * The sound recorder returns the recorded file's URI, which becomes the value's path.
 */
public class SAudioInputView extends SCaptureInputView<SAudioValue> {

    public SAudioInputView(Context context, AudioInput control) {
        super(context, control);
    }

    @Override
    protected SAudioValue takeResult(SBundle bundle) {
        // A result with no intent or no URI passes a null URI on.
        Uri uri = bundle.getData() != null ? bundle.getData().getData() : null;
        File file = FileUtils.resolveContent(getContext(), "media", "mp4", uri);
        // Null means no value comes from this capture.
        if (file == null) {
            return null;
        }
        SAudioValue value = new SAudioValue(getControlId());
        value.setPath(file.getPath());
        return value;
    }

    @Override
    protected String getValueText(SAudioValue value) {
        // Only the file's name is shown, not its folder.
        return Utils.getLocalString("audioRecordedLabel", "Audio") + ": " + new File(value.getPath()).getName();
    }
}
