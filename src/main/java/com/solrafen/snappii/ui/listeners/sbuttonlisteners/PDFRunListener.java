/*
 * Opens the PDF behind a button, downloading it first when no cached copy exists. The url is
 * mapped to a cache file in app storage. An existing file goes to an external viewer through a
 * file-provider intent. Otherwise a PDFDownloadTask fetches it when the device is online and then
 * refreshes the button, and offline the user gets an error dialog. Each run also writes the url
 * into the button's value.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.solrafen.snappii.asynctask.PDFDownloadTask;
import com.solrafen.snappii.pdfviewer.PdfViewerIntent;
import com.solrafen.snappii.storage.InternalStorageProvider;
import com.solrafen.snappii.ui.view.SPDFButtonView;
import com.solrafen.snappii.ui.view.SView;
import com.solrafen.snappii.utils.FileUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.File;

public class PDFRunListener implements Executor {
    private static final String TAG = PDFRunListener.class.getName();
    private Context context;
    private String url;
    private SView view;

    public PDFRunListener(Context context, String pdfUrl, SView view) {
        this.url = pdfUrl;
        this.context = context;
        this.view = view;
    }

    @Override
    public void execute() {
        // Whether this file exists decides between opening it and downloading it.
        File resultFile = InternalStorageProvider.getInstance().getAppStorage().downloads().newCachedFile(url, "pdf");
        ((SPDFButtonView) view).getValue().setPdfUrl(url);

        if (resultFile.exists()) {
            Intent target = PdfViewerIntent.create(context, resultFile.getAbsolutePath(),
                    FileUtils.FILE_PROVIDER_AUTHORITY);
            // resolveActivity returns null when no installed app handles the intent; starting it
            // anyway would throw ActivityNotFoundException.
            if (target.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(target);
            } else {
                Log.e(TAG, "No PDF viewers found on device");
                Toast.makeText(context, "No PDF viewers found on device", Toast.LENGTH_LONG).show();
            }
        } else {
            if (Utils.isConnected()) {
                PDFDownloadTask pdfDownloader = new PDFDownloadTask(context, url, true, true) {
                    @Override
                    protected void onPostExecute(File resultFile) {
                        // The base task handling runs before the button view is refreshed.
                        super.onPostExecute(resultFile);
                        if (view instanceof SPDFButtonView) {
                            ((SPDFButtonView) view).refresh();
                        }
                    }
                };
                pdfDownloader.execute();
            } else {
                // Offline with no cached copy, only an error dialog appears; OK just dismisses it
                // and nothing is retried.
                AlertDialog alertDialog = new AlertDialog.Builder(context).create();
                alertDialog.setTitle(Utils.getLocalString("alertErrorTitle", "Error"));
                alertDialog.setMessage(Utils.getLocalString("pdfLoadingErrorMessage", "Can't download PDF."));
                alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, Utils.getLocalString("okButton", "OK"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                alertDialog.show();
            }
        }
    }
}
