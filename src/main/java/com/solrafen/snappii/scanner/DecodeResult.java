package com.solrafen.snappii.scanner;

/**
 * A scanned code: the text it holds, its format (a zxing BarcodeFormat name, e.g. "QR_CODE" or
 * "EAN_13") and the path of the image of the code drawn for it (null when none could be drawn).
 */
public class DecodeResult {
    private final String text;
    private final String format;
    private final String imagePath;

    public DecodeResult(String text, String format, String imagePath) {
        this.text = text;
        this.format = format;
        this.imagePath = imagePath;
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }

    public String getImagePath() {
        return imagePath;
    }

    public boolean isQrCode() {
        return "QR_CODE".equals(format);
    }
}
