/*
 * Background task that fetches a file from a URL into a destination file, copying instead when the
 * URL is a local path, and can show a blocking progress dialog meanwhile. Subclasses may set the
 * destination beforehand through setDst; otherwise a cached download file is made for the URL.
 * Errors are caught and only recorded in a flag, which subclasses read in onPostExecute to decide
 * what to do with the returned file.
 */
package com.solrafen.snappii.asynctask;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.solrafen.snappii.network.FileDownloader;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

public class FileDownloadTask extends AsyncTask<Void, Void, File> {
    private static final String TAG = FileDownloadTask.class.getName();

    protected String url = "";
    protected ProgressDialog dlg = null;
    protected boolean showProgressDlg = true;
    protected boolean permanentStorage = false;
    private boolean forceReplace = false;

    protected Context context;

    /**
     * Null until a subclass sets it, in which case doInBackground makes its own target.
     */
    private File dst = null;

    /**
     * Reset in onPreExecute and set by doInBackground; read after the task finishes.
     */
    private boolean hasErrors = false;

    public FileDownloadTask(final Context context, final String url, final boolean showProgressDlg) {
        this.showProgressDlg = showProgressDlg;
        this.url = url;
        this.context = context;
    }

    @Override
    protected void onPreExecute() {
        hasErrors = false;
        if (showProgressDlg) {
            dlg = ProgressDialog.show(context, "", Utils.getLocalString("loadingLabel"), true);
        }
    }

    @Override
    protected File doInBackground(final Void... params) {
        File dstFile = getDst();
        try {
            if (dstFile == null) {
                dstFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, 2);
            }
            // An existing file is reused as it is, so a second run for the same destination does
            // nothing unless isForceReplace returns true, which subclasses may override.
            if (!dstFile.exists() || isForceReplace()) {
                final URI uri = URI.create(url);

                // A URL with no scheme, or with the file scheme, is copied from its path on the
                // device; any other scheme is downloaded. For example, "/sdcard/a.pdf" is copied
                // and an http URL is downloaded.
                if (StringUtils.isEmpty(uri.getScheme()) || "file".equals(uri.getScheme())) {
                    File srcFile = new File(uri.getPath());
                    FileUtils.copy(srcFile, dstFile);
                } else {
                    FileDownloader.download(url, dstFile);
                }
            }
        } catch (final Exception exc) {
            // The file is still returned on failure and may be partial, or null if creating it
            // failed, so callers must check isHasErrors.
            hasErrors = true;
            Log.e(TAG, "On file save", exc);
            return dstFile;
        }
        return dstFile;
    }

    public boolean isHasErrors() {
        return hasErrors;
    }

    @Override
    protected void onPostExecute(File file) {
        // Failures while dismissing are logged, so they cannot stop a subclass's post-execute
        // work.
        try {
            if (showProgressDlg && (dlg != null) && dlg.isShowing()) {
                dlg.dismiss();
            }
        } catch (final Exception exc) {
            Log.e(TAG, "onPostExecute", exc);
        }
    }

    protected File getDst() {
        return dst;
    }

    protected void setDst(File dst) {
        this.dst = dst;
    }

    public boolean isForceReplace() {
        return forceReplace;
    }

}
