/*
 * Downloads a PDF into a cached file fixed at construction. When the task finishes, it shows an
 * error toast or, if asked to, opens the file in a PDF viewer through the app's file provider.
 */
package com.solrafen.snappii.asynctask;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.BuildConfig;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class PDFDownloadTask extends FileDownloadTask {
    private static final String TAG = PDFDownloadTask.class.getName();
    private boolean showPDFAfterDownload = false;

    public PDFDownloadTask(final Context context, final String url, final boolean showDlg, final boolean showPDFAfterDownload) {
        super(context, url, showDlg);
        // Setting the destination here means the base task never makes its own cached file; this
        // file is keyed by the URL and has a pdf extension.
        final File dst = InternalStorageProvider.getInstance().getAppStorage().downloads()
                .newCachedFile(url, "pdf");
        setDst(dst);
        this.showPDFAfterDownload = showPDFAfterDownload;
    }

    @Override
    protected void onPostExecute(File result) {
        // The base call dismisses the progress dialog first.
        super.onPostExecute(result);
        if (isHasErrors()) {
            Toast.makeText(context, Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."), Toast.LENGTH_LONG).show();
        } else if (showPDFAfterDownload) {
            // Opens only a downloaded file.
            Intent pdfViewIntent = PdfViewerIntent.create(context, result.getAbsolutePath(),
                    BuildConfig.APPLICATION_ID + ".fileprovider");

            // Checks for a handling activity first, because starting an intent that nothing can
            // handle throws an exception.
            if (pdfViewIntent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(pdfViewIntent);
            } else {
                Log.e(TAG, "No PDF viewers found on device");
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        }
    }

}
