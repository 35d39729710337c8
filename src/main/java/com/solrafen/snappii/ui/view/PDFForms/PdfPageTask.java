package com.solrafen.snappii.ui.view.PDFForms;

/**
 * Work waiting for a page view to be created.
 */
public interface PdfPageTask {

    /**
     * Called with the page view once it exists.
     */
    void run(PdfPageView page);
}
