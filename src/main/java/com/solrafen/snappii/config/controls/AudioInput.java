/*
 * Holds the recording settings of an audio input, read from its JSON config. parseFromJson first
 * lets FormInput read the required, auto-fill and input-history flags. It then replaces this
 * class's defaults only for keys that are present, so a missing key keeps the field initializer's
 * value.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;

/**
 * Records audio. JSON keys: "maxDuration" (seconds, 0 for no limit), "recordQuality" ("low" or
 * "high"), "fieldId".
 */
public class AudioInput extends FormInput implements HasFieldId {

    public enum RecordQuality {
        LOW,
        HIGH;

        /**
         * "high" (any case) gives HIGH, anything else LOW.
         */
        public static RecordQuality fromValue(String value) {
            // A null or any other text such as "medium" falls through to LOW, because
            // equalsIgnoreCase returns false for a null argument.
            return "high".equalsIgnoreCase(value) ? HIGH : LOW;
        }
    }

    /**
     * Stays 0 when "maxDuration" is absent, which the class doc reads as no limit.
     */
    private int maxDuration;
    private RecordQuality recordQuality = RecordQuality.HIGH;
    private FieldId fieldId = FieldId.EMPTY;

    public AudioInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        super.parseFromJson(json, config);
        if (json.has("maxDuration")) {
            maxDuration = json.get("maxDuration").getAsInt();
        }
        if (json.has("recordQuality")) {
            // An absent key keeps the HIGH initializer, but a key present with any value other
            // than "high" gives LOW through fromValue.
            recordQuality = RecordQuality.fromValue(json.get("recordQuality").getAsString());
        }
        fieldId = FieldId.parseFromJson(json, "fieldId");
    }

    public int getMaxDuration() {
        return maxDuration;
    }

    public RecordQuality getRecordQuality() {
        return recordQuality;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }
}
