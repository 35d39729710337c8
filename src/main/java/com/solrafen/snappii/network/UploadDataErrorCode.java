package com.solrafen.snappii.network;

/**
 * What went wrong with a data-source write or a spreadsheet upload, as the backend reports it.
 */
public enum UploadDataErrorCode {
    /**
     * NONE is the value meaning no error occurred.
     */
    NONE,
    TOKEN_EXPIRED,
    DUBLICATE_COLUMN,
    NO_COLUMN,
    INCORRECT_FILE_FORMAT,
    INCORRECT_COLUMN_FORMAT
}
