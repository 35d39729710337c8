/*
 * Holds the settings for a PDF form control that its parse step reads from JSON. These are the
 * template, the id of a URL field with angle brackets stripped, whether users may upload their own
 * PDF, the help mode and URL, and a map of submit mappings keyed by input field id. The static
 * getPdfControl finds the PDF control in one of three places: the control itself, its only child,
 * or the first fullscreen PDF control on the first page of a UniversalForm. isPdfFormControl wraps
 * it with a null check. getActions returns the inherited actions without email actions, and format
 * choice is always disabled.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FormAction;
import com.solrafen.snappii.config.HelpMessageMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PdfFormControl extends UniversalFormControl {
    private String pdfFormTemplate;
    private String pdfUrlFieldId;
    private HelpMessageMode helpMessageMode;
    private String helpMessageUrl;
    /**
     * Both flags keep these defaults when the JSON lacks the matching keys.
     */
    private boolean importFormAnotherApp = false;
    private boolean showDefaultControlAction = true;

    /**
     * Stays null unless the JSON has dataSourceSubmitMapping, so getPdfFormDataMappings callers
     * must handle null.
     */
    private Map<String, PdfFormDataMapping> pdfFormDataMappings = null;

    /**
     * Leaves every field at its default and sets no button.
     */
    public PdfFormControl() {
    }

    public PdfFormControl(SnappiiButton button, JsonObject ctrlObj) {
        super(button);
        parse(ctrlObj);
    }

    private void parse(JsonObject ctrlObj) {
        if (ctrlObj.has("pdfFormTemplate")) {
            setPdfFormTemplate(ctrlObj.get("pdfFormTemplate").getAsString());
        }
        if (ctrlObj.has("pdfUrlFieldId")) {
            String fieldId = ctrlObj.get("pdfUrlFieldId").getAsString();
            // Removes every angle bracket, not only the outer pair, so "<a<b>" becomes "ab".
            fieldId = fieldId.replace("<", "");
            fieldId = fieldId.replace(">", "");
            setPdfUrlFieldId(fieldId);
        }
        if (ctrlObj.has("allowToUploadOwnPdf")) {
            // Only the integer 1 allows the user to upload their own PDF.
            setImportFormAnotherApp(ctrlObj.get("allowToUploadOwnPdf").getAsInt() == 1);
        }
        if (ctrlObj.has("helpMode")) {
            setHelpMessageMode(HelpMessageMode.fromInt(ctrlObj.get("helpMode").getAsInt()));
            // helpMessageUrl is read without a check whenever helpMode exists, so the two keys
            // must appear together.
            setHelpMessageUrl(ctrlObj.get("helpMessageUrl").getAsString());
        }
        if (ctrlObj.has("dataSourceSubmitMapping")) {
            pdfFormDataMappings = new HashMap<>();
            JsonArray dataMappingJson = ctrlObj.getAsJsonArray("dataSourceSubmitMapping");
            for (int i = 0; i < dataMappingJson.size(); i++) {
                PdfFormDataMapping mapping = PdfFormDataMapping.fromJson(dataMappingJson.get(i).getAsJsonObject());
                // Mappings flagged dontUse are skipped. If two entries share an input field id,
                // the later one replaces the earlier one in the map.
                if (!mapping.dontUse()) {
                    pdfFormDataMappings.put(mapping.getInputFieldId(), mapping);
                }
            }
        }
    }

    public String getPdfFormTemplate() {
        return pdfFormTemplate;
    }

    public void setPdfFormTemplate(String pdfFormTemplate) {
        this.pdfFormTemplate = pdfFormTemplate;
    }

    public String getPdfUrlFieldId() {
        return pdfUrlFieldId;
    }

    public void setPdfUrlFieldId(String pdfUrlFieldId) {
        this.pdfUrlFieldId = pdfUrlFieldId;
    }

    public static boolean isPdfFormControl(Control control) {
        // The null check matters because getPdfControl calls control.getControls() on anything
        // that is not already a PdfFormControl.
        return control != null && PdfFormControl.getPdfControl(control) != null;
    }

    @Override
    public List<FormAction> getActions() {
        // Filters a new ArrayList, so removing entries does not change the list returned by the
        // superclass.
        List<FormAction> result = new ArrayList<FormAction>(super.getActions());
        Iterator<FormAction> it = result.iterator();
        while (it.hasNext()) {
            FormAction action = it.next();
            // Exact, case-sensitive match on "email"; getActionType must not return null.
            if (action.getActionType().equals("email")) {
                it.remove();
            }
        }
        return result;
    }

    public static PdfFormControl getPdfControl(Control control) {
        PdfFormControl resultControl = null;
        // Checks run in order. A control with exactly one PdfFormControl child returns that child
        // in the second branch without any frame-type check, even if the control is a
        // UniversalForm.
        if (control instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control;
        } else if (control.getControls() != null && control.getControls().size() == 1 && control.getControls().get(0) instanceof PdfFormControl) {
            resultControl = (PdfFormControl) control.getControls().get(0);
        } else if (control instanceof UniversalForm) {
            resultControl = getFullscreenPdfForm((UniversalForm) control);
        }
        return resultControl;
    }

    private static PdfFormControl getFullscreenPdfForm(UniversalForm control) {
        // Looks only at the first page and returns the first PDF control there with
        // FULLSCREEN_VIEW. An empty page list or no match gives null.
        if (!control.getPages().isEmpty()) {
            List<Control> firstPage = control.getPages().get(0);
            for (Control pageControl : firstPage) {
                if (pageControl instanceof PdfFormControl && ((PdfFormControl) pageControl).getFrameType() == UniversalForm.FrameType.FULLSCREEN_VIEW) {
                    return (PdfFormControl) pageControl;
                }
            }
            return null;
        }
        return null;
    }

    public void matchDataSourceTypes(Config config) {
    }

    @Override
    public boolean isAllowUserChooseFormat() {
        // Always false, so users can never pick an output format for this control.
        return false;
    }

    private boolean isControlForEdit = false;

    public void setControlForEdit(boolean value) {
        isControlForEdit = value;
    }

    public boolean isImportFormAnotherApp() {
        return importFormAnotherApp;
    }

    public void setImportFormAnotherApp(boolean importFormAnotherApp) {
        this.importFormAnotherApp = importFormAnotherApp;
    }

    public HelpMessageMode getHelpMessageMode() {
        return helpMessageMode;
    }

    public void setHelpMessageMode(HelpMessageMode helpMessageMode) {
        this.helpMessageMode = helpMessageMode;
    }

    public String getHelpMessageUrl() {
        return helpMessageUrl;
    }

    public void setHelpMessageUrl(String helpMessageUrl) {
        this.helpMessageUrl = helpMessageUrl;
    }

    public boolean isShowDefaultControlAction() {
        return showDefaultControlAction;
    }

    public void setShowDefaultControlAction(boolean showDefaultControlAction) {
        this.showDefaultControlAction = showDefaultControlAction;
    }

    public Map<String, PdfFormDataMapping> getPdfFormDataMappings() {
        return pdfFormDataMappings;
    }
}
