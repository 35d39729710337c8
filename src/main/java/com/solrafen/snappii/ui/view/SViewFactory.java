/*
 * Turns a control configuration into the view that shows it. Its class is tested in a fixed order
 * and the first match wins, so for a control that is an instance of several of these types the
 * order decides its view. Text and multiple-choice inputs also get an instructions presenter. PDF
 * forms, forms, drawing buttons, maps and advanced lists get their own view only when framed, that
 * is, when wrapped or when their control type is not BUTTON. Otherwise they fall through to a PDF
 * button or a generic custom button. The wrapped flag is shared state: setWrapped affects every
 * later createView call.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;

import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AdvancedControl;
import com.solrafen.snappii.config.controls.AdvancedMapControl;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.ControlType;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingButton;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Instructions;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.StopTrackingButton;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.PDFForms.PdfViewer;
import com.solrafen.snappii.ui.view.advanced.list.view.SAdvancedListView;
import com.solrafen.snappii.ui.view.advanced.map.AdvancedMapView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.values.SValue;

import org.apache.commons.lang3.StringUtils;

/**
 * Creates the view of a control.
 * <p>
 * Inputs get their input view; forms, PDF forms, drawings, lists and maps shown framed in a page
 * get their own view, and shown as a button (view type "button") a button that opens them. Any
 * other control (plain, navigation, share, calculate, select buttons, video player, card
 * input...) is a {@link SCustomButtonView}, whose click runs the control's action.
 */
public class SViewFactory {
    /**
     * Passed to every view created.
     */
    private final Context context;
    /**
     * Handed only to the views that take it: multiple-choice, review list, map and advanced list.
     */
    private final NewSnappiiRequestor requestor;
    /**
     * False until setWrapped changes it, and it then holds for all later views.
     */
    private boolean wrapped;

    public SViewFactory(Context context, NewSnappiiRequestor requestor) {
        this.context = context;
        this.requestor = requestor;
    }

    /**
     * The views are of a form that wraps one control on a screen of its own (a list, map or drawing
     * opened from its button): the control shows framed there, whatever its view type.
     */
    public void setWrapped(boolean wrapped) {
        this.wrapped = wrapped;
    }

    public boolean isWrapped() {
        return wrapped;
    }

    /**
     * @param item the data source item the page shows (for views bound to it), or null
     */
    public SView createView(Control control, DatasourceItem item) {
        // Worked out once, before any test. A form whose type is BUTTON on a plain page gives
        // false and falls through to a custom button. The same form on a wrapped screen gives true
        // and gets FormView.
        boolean framed = wrapped || control.getControlType() != ControlType.BUTTON;
        // DSCalculatedField is tested before CalculatedField. Moving a test can change the view a
        // control gets.
        if (control instanceof DSCalculatedField) {
            return DSCalculatedFieldView.createView(context, (DSCalculatedField) control);
        }
        if (control instanceof CalculatedField) {
            return SCalculatedFieldView.createView(context, (CalculatedField) control);
        }
        if (control instanceof TextInput) {
            SView view = STextInputView.createView(context, (TextInput) control);
            // Instructions are attached only when the view is an SEditTextView and the
            // instructions have non-blank text.
            addInstructions(view, ((TextInput) control).getInstructions());
            return view;
        }
        if (control instanceof DatetimeInput) {
            return new SDatetimeInputView(context, (DatetimeInput) control);
        }
        if (control instanceof BooleanInput) {
            return new SBooleanInputView(context, (BooleanInput) control);
        }
        if (control instanceof RadioInput) {
            return SRadioInputView.createView(context, (RadioInput) control);
        }
        if (control instanceof MultipleChoiceList) {
            SView view = SMultiChoiceView.createView(context, (MultipleChoiceList) control, requestor);
            addInstructions(view, ((MultipleChoiceList) control).getInstructions());
            return view;
        }
        if (control instanceof AbstractTableInput) {
            return STableInputView.createView(context, (AbstractTableInput) control);
        }
        if (control instanceof AddressInput) {
            // The address view gets its own presenter, built for the same control.
            return SAddressInputView.createView(context, (AddressInput) control, new AddressInputPresenter(context, (AddressInput) control));
        }
        if (control instanceof Label) {
            return new SLabelView(context, (Label) control);
        }
        // Passed as a plain Control, since SImageView reads only Control's getters.
        if (control instanceof Image) {
            return new SImageView(context, control);
        }
        if (control instanceof LocationInput) {
            return new SLocationInputView(context, (LocationInput) control);
        }
        if (control instanceof AudioInput) {
            return new SAudioInputView(context, (AudioInput) control);
        }
        if (control instanceof VideoInput) {
            return new SVideoInputView(context, (VideoInput) control);
        }
        if (control instanceof DrawingInput) {
            return new SImageInputView(context, (DrawingInput) control);
        }
        if (control instanceof DocumentUploadInput) {
            return new SDocumentInputView(context, (DocumentUploadInput) control);
        }
        if (control instanceof FileUploadInput) {
            return new SDataUploadInputView(context, (FileUploadInput) control);
        }
        if (control instanceof CodeInput) {
            return new SCodeInputView(context, (CodeInput) control);
        }
        if (control instanceof AddToFavoritesButton) {
            // Only this view receives the page's data source item, which may be null.
            return SAddToFavoritesButtonView.createView(context, (AddToFavoritesButton) control, item);
        }
        if (control instanceof StopTrackingButton) {
            return new STrackingButtonView(context, (StopTrackingButton) control);
        }
        if (control instanceof ReviewListControl) {
            // The review list gets no control, only the context and the requestor.
            return ReviewListView.createView(context, requestor);
        }
        // The inputs above get their view whatever their type. Only the tests below depend on
        // framed.
        if (framed) {
            if (control instanceof PdfFormControl) {
                // The PDF viewer is given only the control's id.
                return new PdfViewer(context, control.getControlId());
            }
            if (control instanceof UniversalForm) {
                return FormView.createView(context, control);
            }
            if (control instanceof DrawingButton) {
                return SDrawView.createView(context, control);
            }
            // Tested before AdvancedControl, so a control matching both gets the map view.
            if (control instanceof AdvancedMapControl) {
                return new AdvancedMapView(context, (AdvancedMapControl) control, requestor);
            }
            if (control instanceof AdvancedControl) {
                return new SAdvancedListView(context, (AdvancedControl) control, requestor);
            }
        }
        // Reached by every control not matched above, including unframed forms and lists. A null
        // type config fails this test.
        if ("PDFButton".equals(control.getControlTypeConfig())) {
            return new SPDFButtonView(context, control);
        }
        // The fallback for every other control. Its click runs the control's action.
        return new SCustomButtonView<SValue, Control>(context, control);
    }

    private void addInstructions(SView view, Instructions instructions) {
        // A null instructions object, blank text or a view that is not an SEditTextView leaves the
        // view unchanged.
        if (view instanceof SEditTextView && instructions != null && StringUtils.isNotBlank(instructions.getText())) {
            ((SEditTextView) view).setInstructionsPresenter(new InstructionsPresenter(context, instructions));
        }
    }
}
