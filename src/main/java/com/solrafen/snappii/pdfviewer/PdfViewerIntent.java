package com.solrafen.snappii.pdfviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The intent that shows a downloaded PDF in a PDF viewer: the file is shared through the app's
 * FileProvider, with read permission granted to the viewer.
 */
public final class PdfViewerIntent {

    public static final String MIME_TYPE = "application/pdf";

    private PdfViewerIntent() {
    }

    /**
     * Builds a view intent for the PDF at path. The authority must be a FileProvider authority
     * whose configured paths cover that file, or getUriForFile throws IllegalArgumentException.
     */
    public static Intent create(Context context, String path, String authority) {
        Uri uri = FileProvider.getUriForFile(context, authority, new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, MIME_TYPE);
        // Without this grant the viewer can't open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
