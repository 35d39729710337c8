package com.solrafen.snappii.soundrecorder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Builds the intent of the app's sound recorder ({@link SoundRecorderActivity}): the file to
 * record into, the longest recording in seconds (0 for no limit) and the quality (the ordinal of
 * AudioInput.RecordQuality: 0 low, 1 high). The recorder returns the file's URI as the result data.
 */
public class SoundRecorderIntentBuilder {
    static final String EXTRA_MAX_DURATION = "maxDuration";
    static final String EXTRA_QUALITY = "quality";

    private final Context context;
    /**
     * The duration is in seconds; the default 0 means no limit.
     */
    private int maxDuration;
    /**
     * The default 0 means low quality, whereas the recorder treats a missing quality extra as
     * high.
     */
    private int quality;
    private Uri file;

    public SoundRecorderIntentBuilder(Context context) {
        this.context = context;
    }

    public SoundRecorderIntentBuilder setMaxDuration(int maxDurationSeconds) {
        this.maxDuration = maxDurationSeconds;
        return this;
    }

    public SoundRecorderIntentBuilder setQuality(int quality) {
        this.quality = quality;
        return this;
    }

    public SoundRecorderIntentBuilder setFile(Uri file) {
        this.file = file;
        return this;
    }

    /**
     * The recorder's intent, or null without a file to record into.
     */
    public Intent build() {
        // Callers must check for null; an intent without data would make the recorder cancel at
        // once.
        if (file == null) {
            return null;
        }
        Intent intent = new Intent(context, SoundRecorderActivity.class);
        intent.setData(file);
        // Both extras are always set, so the recorder's own defaults never apply to intents built
        // here.
        intent.putExtra(EXTRA_MAX_DURATION, maxDuration);
        intent.putExtra(EXTRA_QUALITY, quality);
        return intent;
    }
}
