package com.solrafen.snappii.ui.listeners;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.asynctask.SharedReportDownloadTask;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import java.util.EnumSet;
import java.util.List;

/**
 * For submissions sent in the background: each report is downloaded and noted in the reports data
 * source, without any dialog or viewer.
 */
public class SilentReportListener implements SharedReportListener {

    private final SFormValue formValue;

    public SilentReportListener(SFormValue formValue) {
        this.formValue = formValue;
    }

    @Override
    public void onReportsReceived(List<SharedReport> reports) {
        for (SharedReport report : reports) {
            // A report without a form id takes the submitted form's id. With no form value, the id
            // stays null.
            if (report.formId == null && formValue != null) {
                report.formId = formValue.getControlId();
            }
            // Saves only, never views, and passes false where the visible listener passes true.
            new SharedReportDownloadTask(SnappiiApplication.getContext(), report,
                    EnumSet.of(SharedReport.Action.SAVE), false).execute();
        }
    }
}
