package com.solrafen.snappii.submit.tasks;

import android.net.Uri;

import com.solrafen.snappii.config.ContentType;
import com.solrafen.snappii.interfaces.UploadProgressListener;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.activities.ActionResult;
import com.solrafen.snappii.ui.view.SharedReport;
import com.solrafen.snappii.values.SFormValue;

import org.apache.commons.lang3.StringUtils;

import java.io.IOException;
import java.util.List;

/**
 * Work done on a form value before its actions are submitted (for example making a PDF on the
 * server). {@link #run()} does the work and records whether it succeeded and, on failure, the
 * result to show; the reports the server returned are kept for the report listener.
 */
public abstract class FormPrepareTask implements Runnable {

    private final SFormValue formValue;
    private final UploadProgressListener logger;
    /**
     * This stays false unless a subclass sets it, so a run that never sets it counts as failed.
     */
    private boolean successfullyFinished = false;
    private ActionResult actionResult;
    private NewSnappiiRequestor requestor;

    protected FormPrepareTask(SFormValue formValue, UploadProgressListener logger) {
        this.formValue = formValue;
        this.logger = logger;
    }

    public abstract boolean hasReports();

    public abstract List<SharedReport> getReports();

    public SFormValue getFormValue() {
        return formValue;
    }

    public boolean isSuccessfullyFinished() {
        return successfullyFinished;
    }

    protected void setSuccessfullyFinished(boolean successfullyFinished) {
        this.successfullyFinished = successfullyFinished;
    }

    /** The result of a failed run, or null. */
    public ActionResult getActionResult() {
        return actionResult;
    }

    protected void setActionResult(ActionResult actionResult) {
        this.actionResult = actionResult;
    }

    /**
     * The shared requestor is fetched on first use and reused for every later upload of this task.
     */
    protected NewSnappiiRequestor getRequestor() {
        if (requestor == null) {
            requestor = NewSnappiiRequestor.getSharedInstance();
        }
        return requestor;
    }

    /**
     * Uploads a local file (a path or a file:// URI) and returns its URL; a blank path or one that
     * is already a http(s) URL is returned as it is.
     */
    protected String uploadIfNeeded(String path, String controlId, ContentType contentType) throws IOException {
        // Anything starting with "http", https included, counts as already uploaded. A null or
        // blank path is returned unchanged.
        if (StringUtils.isBlank(path) || path.startsWith("http")) {
            return path;
        }
        String localPath = path.startsWith("file:") ? Uri.parse(path).getPath() : path;
        return getRequestor().uploadFile(localPath, controlId, contentType, logger);
    }
}
