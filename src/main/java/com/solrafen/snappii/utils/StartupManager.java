/*
 * Handles an app launch from an external intent that carries a data URI, such as opening a PDF. It
 * unwraps nested "intent" extras to reach the innermost intent and looks up the config's default
 * control for application/pdf. It then builds a form value holding the file's location and pushes
 * it onto the form manager. A PdfFormControl is wrapped in a new SnappiiButton registered in the
 * config. A UniversalForm gets the file in its first PDF DocumentUploadInput.
 */
package com.solrafen.snappii.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.util.Log;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.SnappiiButton;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.FormManager;
import com.solrafen.snappii.values.SDocumentValue;
import com.solrafen.snappii.values.SFormValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class StartupManager {

    /**
     * A null intent gives false. Otherwise the check uses the data of the innermost wrapped
     * intent, not of the outer one.
     */
    public static boolean isCustomStartup(Intent incomingIntent) {
        return incomingIntent != null && getInitialIntent(incomingIntent).getData() != null;
    }

    /**
     * Follows "intent" extras repeatedly and returns the deepest intent. Example: A holding B
     * holding C returns C.
     */
    private static Intent getInitialIntent(Intent finalIntent) {
        Intent intent = finalIntent;
        if (finalIntent != null) {
            // The application's class loader is set so that parcelables in the extras can be
            // unparceled.
            finalIntent.setExtrasClassLoader(SnappiiApplication.class.getClassLoader());
            if (finalIntent.hasExtra("intent")) {
                Parcelable parcelableExtra = finalIntent.getParcelableExtra("intent");
                // An "intent" extra that is not an Intent is ignored, and the current intent is
                // kept.
                if (parcelableExtra != null && parcelableExtra instanceof Intent) {
                    intent = getInitialIntent((Intent) parcelableExtra);
                }
            }
        }
        return intent;
    }

    public static void doStartup(Context context, Intent incomingIntent, NewSnappiiRequestor requestor) {
        StartupImpl startup = new StartupImpl(context, incomingIntent, requestor);
        startup.doStartup();
    }

    private static class StartupImpl {
        private static final String TAG = StartupImpl.class.getSimpleName();

        private Context context;
        private Intent intent;
        private NewSnappiiRequestor requestor;

        public StartupImpl(Context context, Intent incomingIntent, NewSnappiiRequestor requestor) {
            this.context = context;
            // The intent is unwrapped once here, and every later getData call uses this innermost
            // intent.
            this.intent = getInitialIntent(incomingIntent);
            this.requestor = requestor;
        }

        public void doStartup() {
            // Nothing happens if there is no config, no default PDF control, or no form value
            // could be built.
            if (SnappiiApplication.getConfig() != null) {
                String controlId = SnappiiApplication.getConfig().getDefaultControlForMimeType("application/pdf");
                if (!org.apache.commons.lang3.StringUtils.isEmpty(controlId)) {
                    Control controlToStart = SnappiiApplication.getConfig().getControlById(controlId);
                    SFormValue formValue = getFormValue(controlToStart);
                    if (formValue != null) {
                        // Only reached with a non-null form value, so a failed file lookup leaves
                        // the current form untouched.
                        SnappiiApplication.getFormManager().resetCurrentForm();
                        SnappiiApplication.getFormManager().pushForm(formValue, FormManager.NavigationAction.FROM_EXTERNAL_APP);
                    }
                }
            }
        }

        private SFormValue getFormValue(Control controlToStart) {
            SFormValue formValue = null;
            if (controlToStart instanceof PdfFormControl) {
                SnappiiButton wrapper = new SnappiiButton();
                // The wrapper id is the control id plus "editor-container", so "pdf1" becomes
                // "pdf1editor-container". This id names both the form and the folder passed to
                // openFile.
                wrapper.setControlId(controlToStart.getControlId() + "editor-container");
                wrapper.setControl(controlToStart);
                wrapper.setAdSettings(controlToStart.getAdSettings());

                // Registered so that later lookups by the wrapper's id can find it in the config.
                SnappiiApplication.getConfig().addControlToControlMap(wrapper);

                // The value is built from the original PDF control looked up by its own id, not
                // from the wrapper.
                SValue controlValue = SValueFactory.createControlValue(SnappiiApplication.getConfig().getControlById(controlToStart.getControlId()), null);
                formValue = new SFormValue(wrapper.getControlId());
                File fileToOpen = openFile(intent.getData(), wrapper.getControlId(), "");
                if (fileToOpen == null) {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                    formValue = null;
                } else {
                    String path = getPathFromFile(fileToOpen);
                    setValue(controlValue, path);
                    formValue.addControlValue(controlValue);
                }
            } else if (controlToStart instanceof UniversalForm) {
                DocumentUploadInput inputForPdf = null;
                // Pages and controls are searched in order, and the first PDF input wins. The
                // inner break only leaves the inner loop, so the outer check below is needed.
                for (List<Control> formPage : controlToStart.getPages()) {
                    for (Control formControl : formPage) {
                        if (formControl instanceof DocumentUploadInput) {
                            DocumentUploadInput documentInput = (DocumentUploadInput) formControl;
                            if (documentInput.getDocumentType() == DocumentUploadInput.DocumentType.PDF) {
                                inputForPdf = documentInput;
                                break;
                            }
                        }
                    }
                    if (inputForPdf != null) {
                        break;
                    }
                }
                if (inputForPdf == null) {
                    // A form without a PDF input yields null, so nothing is pushed.
                    return null;
                }

                formValue = new SFormValue(controlToStart.getControlId());
                SValue controlValue = SValueFactory.createControlValue(SnappiiApplication.getConfig().getControlById(inputForPdf.getControlId()), null);
                File fileToOpen = openFile(intent.getData(), inputForPdf.getControlId(), "pdf");
                if (fileToOpen == null) {
                    Log.e(TAG, "Unable to resolve pdf file to open");
                    return null;
                }
                String path = getPathFromFile(fileToOpen);
                setValue(controlValue, path);
                formValue.addControlValue(controlValue);
            }
            return formValue;
        }

        private File openFile(Uri fileUri, String dir, String ext) {
            if (fileUri == null) {
                return null;
            }
            if ("file".equals(fileUri.getScheme())) {
                // A file link may not point into the app's own data folder.
                File file = new File(fileUri.getPath());
                try {
                    // Canonical paths resolve ".." and symbolic links, so a path that only reaches
                    // the data folder through them is still caught. The appended separator keeps a
                    // sibling folder whose name merely begins with the data folder's name from
                    // matching. A failure to canonicalize gives null.
                    String dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
                    return file.getCanonicalPath().startsWith(dataDir) ? null : file;
                } catch (IOException e) {
                    return null;
                }
            }
            // Other schemes, such as content URIs, are handed to FileUtils with the target folder
            // and extension.
            return FileUtils.resolveContent(context, dir, ext, fileUri);
        }

        private String getPathFromFile(File file) {
            return Uri.fromFile(file).toString();
        }

        /**
         * Value types other than these two are left unchanged.
         */
        private void setValue(SValue sValue, String stringValue) {
            if (sValue instanceof SPdfFormValue) {
                SPdfFormValue pdfFormValue = (SPdfFormValue) sValue;
                pdfFormValue.setPath(stringValue);
                pdfFormValue.setEmpty(false);
            } else if (sValue instanceof SDocumentValue) {
                SDocumentValue documentValue = (SDocumentValue) sValue;
                documentValue.setPath(stringValue);
                documentValue.setEmpty(false);
            }
        }
    }
}
