package com.solrafen.snappii.config;

/**
 * Kind of content of an uploaded or generated file; picks the storage folder of the upload.
 */
public enum ContentType {
    /**
     * Constant order fixes each ordinal() value, so new kinds belong at the end.
     */
    UNKNOWN,
    IMAGE,
    PDF_REPORT,
    AUDIO,
    VIDEO
}
