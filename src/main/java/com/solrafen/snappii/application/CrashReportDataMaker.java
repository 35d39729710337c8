package com.solrafen.snappii.application;

/**
 * Puts what identifies the loaded app into the crash reports.
 */
public interface CrashReportDataMaker {
    /**
     * This may add nothing, as when crash reporting has not been started.
     */
    void make();
}
