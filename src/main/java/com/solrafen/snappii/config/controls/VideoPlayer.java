/*
 * Reads a video player's three optional keys once in its constructor; each absent key leaves an
 * empty string.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;

/**
 * Plays the video of a record, or a fixed one. JSON keys: "videoUrl", "mediaFieldId",
 * "thumbnailFieldId".
 */
public class VideoPlayer extends SnappiiButton {

    private String videoUrl = "";
    private String mediaFieldId = "";
    private String thumbnailFieldId = "";

    public VideoPlayer(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("videoUrl")) {
            // Taken as written, while the two field ids below have their angle brackets stripped.
            videoUrl = json.get("videoUrl").getAsString();
        }
        if (json.has("mediaFieldId")) {
            // For example "<clip>" is stored as "clip", the form the field id getters return.
            mediaFieldId = json.get("mediaFieldId").getAsString().replace("<", "").replace(">", "");
        }
        if (json.has("thumbnailFieldId")) {
            thumbnailFieldId = json.get("thumbnailFieldId").getAsString().replace("<", "").replace(">", "");
        }
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public String getMediaFieldId() {
        return mediaFieldId;
    }

    public String getThumbnailFieldId() {
        return thumbnailFieldId;
    }
}
