package com.solrafen.snappii.values;

/**
 * A video file and the picture shown for it.
 */
public class SVideoValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    private String thumbnail;

    public SVideoValue() {
    }

    public SVideoValue(String controlId) {
        super(controlId);
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

}
