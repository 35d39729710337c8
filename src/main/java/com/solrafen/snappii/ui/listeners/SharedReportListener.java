package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.ui.view.SharedReport;

import java.util.List;

/**
 * Receives the reports the server returned for a submitted form.
 */
public interface SharedReportListener {

    /**
     * Both implementations loop over the list, so it must not be null.
     */
    void onReportsReceived(List<SharedReport> reports);
}
