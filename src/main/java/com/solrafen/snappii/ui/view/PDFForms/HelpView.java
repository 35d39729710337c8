/*
 * Shows a dialog whose only view is a WebView loading the help page at the path set by
 * setHelpPath, with an OK button. The path is also saved in the instance state, so a recreated
 * fragment that was given no path loads the same page again.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.solrafen.snappii.utils.Utils;

/**
 * Shows the help of a PDF form: the page at the help path (the index.html of the unzipped help).
 */
public class HelpView extends DialogFragment {

    private static final String HELP_PATH = "help-path";

    private String helpPath;

    public void setHelpPath(String helpPath) {
        this.helpPath = helpPath;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A path set through setHelpPath after recreation wins over the saved one; the saved one
        // fills in only when none was set.
        if (savedInstanceState != null && helpPath == null) {
            helpPath = savedInstanceState.getString(HELP_PATH);
        }
        WebView webView = new WebView(getActivity());
        // With a WebViewClient set, links open inside this WebView rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        // Lets the WebView load the local file URLs of the unzipped help.
        webView.getSettings().setAllowFileAccess(true);
        // With no path the dialog shows an empty WebView.
        if (helpPath != null) {
            webView.loadUrl(helpPath);
        }
        return new AlertDialog.Builder(getActivity())
                .setView(webView)
                .setPositiveButton(Utils.getLocalString("okButton", "OK"), null)
                .create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(HELP_PATH, helpPath);
    }
}
