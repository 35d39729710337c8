package com.solrafen.snappii.interfaces;

/**
 * Follows a file upload: its start, end or cancel, and the bytes sent so far.
 */
public interface UploadProgressListener {

    enum UploadEvent {
        STARTED,
        FINISHED,
        CANCELED
    }

    void uploadEvent(UploadEvent event);

    /**
     * Bytes sent so far out of the total, for a progress display.
     */
    void uploadProgressChanged(long bytesCurrent, long bytesTotal);

}
