package com.solrafen.snappii.values;

/**
 * A scanned or generated bar code or QR code: the data it encodes (the text) and the path of its
 * image. Submit sends the data.
 */
public class SCodeValue extends SFileValue {

    private static final long serialVersionUID = 1L;

    private boolean qrCode;

    public SCodeValue() {
    }

    public SCodeValue(String controlId) {
        super(controlId);
    }

    public boolean isQrCode() {
        return qrCode;
    }

    public void setQrCode(boolean qrCode) {
        this.qrCode = qrCode;
    }

    /**
     * Sends the encoded data rather than the image path that SFileValue would send. An empty value
     * sends "".
     */
    @Override
    public String toString() {
        return isEmpty() ? "" : getTextValue();
    }

}
