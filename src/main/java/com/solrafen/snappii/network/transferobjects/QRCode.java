package com.solrafen.snappii.network.transferobjects;

/**
 * A code the backend keeps for the app: its tag and the content it encodes.
 */
public class QRCode {

    /**
     * Not Serializable, unlike Review, User and the community classes.
     */
    private String tag;
    private String content;

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

}
