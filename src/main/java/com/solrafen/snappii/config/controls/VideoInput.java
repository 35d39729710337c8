/*
 * Reads a video input's settings in parseFromJson after FormInput has read the shared input keys,
 * and exposes them through getters.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * Records a video. JSON keys: "maxDuration" (seconds, 0 for no limit), "recordQuality" ("low" or
 * "high"), "fieldId" (the video file), "thumbnailFieldId".
 */
public class VideoInput extends FormInput implements HasFieldId {

    private int maxDuration;
    /**
     * High quality unless "recordQuality" is present; its text is then mapped by
     * AudioInput.RecordQuality.fromValue.
     */
    private AudioInput.RecordQuality recordQuality = AudioInput.RecordQuality.HIGH;
    private FieldId fieldId = FieldId.EMPTY;
    private String thumbnailFieldId = "";

    public VideoInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        // Runs first so the common form input keys are read before the video-specific ones.
        super.parseFromJson(json, config);
        if (json.has("maxDuration")) {
            maxDuration = json.get("maxDuration").getAsInt();
        }
        if (json.has("recordQuality")) {
            recordQuality = AudioInput.RecordQuality.fromValue(json.get("recordQuality").getAsString());
        }
        // Reassigned on every parse, unlike the other fields, which keep their defaults when their
        // key is absent.
        fieldId = FieldId.parseFromJson(json, "fieldId");
        if (json.has("thumbnailFieldId")) {
            // Angle brackets are removed, so "<thumb>" becomes "thumb".
            thumbnailFieldId = json.get("thumbnailFieldId").getAsString().replace("<", "").replace(">", "");
        }
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public AudioInput.RecordQuality getRecordQuality() {
        return recordQuality;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }
}
