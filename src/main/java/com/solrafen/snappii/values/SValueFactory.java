package com.solrafen.snappii.values;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AbstractTableInput;
import com.solrafen.snappii.config.controls.AddToFavoritesButton;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.AudioInput;
import com.solrafen.snappii.config.controls.BooleanInput;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.DrawingInput;
import com.solrafen.snappii.config.controls.FileUploadInput;
import com.solrafen.snappii.config.controls.FormInput;
import com.solrafen.snappii.config.controls.Image;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.RadioInput;
import com.solrafen.snappii.config.controls.ReviewListControl;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TextInput;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.SPDFButtonView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Makes the value a control holds: of the kind its view shows (a list for a choice list, a
 * calendar for a date input, a file for media, rows for a table, a form for a nested form, ...),
 * filled from a data-source record when one is given and the control takes its value from it.
 */
public final class SValueFactory {

    private SValueFactory() {
    }

    public static SValue createControlValue(Control control, DatasourceItem item) {
        return createControlValue(control, item, null);
    }

    /**
     * The value of a control, filled from the record when there is one and the control is bound to
     * a record field (inputs only when their auto-fill is on), otherwise empty. A value made for a
     * form gets that form as its parent. Null only for a null control.
     */
    public static SValue createControlValue(Control control, DatasourceItem item, SFormValue formValue) {
        if (control == null) {
            return null;
        }
        SValue value = createEmptyValue(control);
        if (item != null && takesValueFromRecord(control)) {
            SValue recordValue = getRecordValue(control, item);
            if (recordValue != null) {
                value = fit(recordValue, value, control);
                if (value instanceof SCodeValue && control instanceof CodeInput) {
                    ((SCodeValue) value).setQrCode(((CodeInput) control).isQRCode());
                }
            }
        }
        value.setControlId(control.getControlId());
        if (formValue != null) {
            value.setParentValue(formValue);
        }
        return value;
    }

    /** An empty list value that joins its items with the choice list's delimiter. */
    public static SListValue getSListValue(Control control) {
        String delimiter = control instanceof MultipleChoiceList ? ((MultipleChoiceList) control).getDelimiter() : null;
        return new SListValue(control != null ? control.getControlId() : null, delimiter);
    }

    /** An empty value of the kind the data-source calculated field computes. */
    public static SValue getDSFieldNewValue(DSCalculatedField field) {
        return createCalculatedValue(field);
    }

    private static boolean takesValueFromRecord(Control control) {
        return !(control instanceof FormInput) || ((FormInput) control).isEnableAutoFill();
    }

    private static SValue getRecordValue(Control control, DatasourceItem item) {
        boolean mediaControl = control instanceof CodeInput || control instanceof VideoInput
                || control instanceof VideoPlayer || control instanceof DocumentUploadInput;
        if (mediaControl && !isConfiguredDataSource(item.getDataSourceId())) {
            // Their fields are typed by the record's data source, so a record of no known source
            // (e.g. a new empty one) has nothing to give.
            return null;
        } else if (control instanceof CodeInput) {
            return DataSourceUtils.getCodeValueFromDatasourceItem((CodeInput) control, item);
        } else if (control instanceof VideoInput) {
            return DataSourceUtils.getVideoValueFromDatasourceItem((VideoInput) control, item);
        } else if (control instanceof VideoPlayer) {
            return DataSourceUtils.getVideoValueFromDatasourceItem((VideoPlayer) control, item);
        } else if (control instanceof DocumentUploadInput) {
            return DataSourceUtils.getDocumentValueFromDataSource((DocumentUploadInput) control, item);
        }
        return DataSourceUtils.getValueFromDatasourceItem(item, control);
    }

    private static boolean isConfiguredDataSource(Integer dataSourceId) {
        Config config = SnappiiApplication.getConfig();
        return dataSourceId != null && config != null && config.getDataSourceById(dataSourceId) != null;
    }

    /**
     * Turns a value read from a record into the kind the control holds, e.g. a comma-separated
     * field into a list of choices, a path into a picture or "true" into a yes/no input's yes text.
     */
    private static SValue fit(SValue recordValue, SValue empty, Control control) {
        if (empty instanceof SCalendarValue) {
            SCalendarValue calendar = (SCalendarValue) empty;
            if (recordValue instanceof SCalendarValue) {
                calendar.setCalendar(((SCalendarValue) recordValue).getCalendar());
            } else {
                calendar.setTextValue(recordValue.getTextValue());
            }
            if (recordValue.isEmpty()) {
                calendar.setEmpty(true);
            }
            return calendar;
        }
        if (empty instanceof SBooleanValue && control instanceof BooleanInput) {
            BooleanInput input = (BooleanInput) control;
            String text = recordValue.getTextValue().trim();
            if (text.equalsIgnoreCase(input.getYesValue()) || "true".equalsIgnoreCase(text)) {
                text = input.getYesValue();
            } else if (text.equalsIgnoreCase(input.getNoValue()) || "false".equalsIgnoreCase(text)) {
                text = input.getNoValue();
            }
            empty.setTextValue(text);
            empty.setEmpty(recordValue.isEmpty());
            return empty;
        }
        if (empty.getClass() == SValue.class || empty.getClass().isInstance(recordValue)) {
            return recordValue;
        }
        if (empty instanceof SFileValue) {
            String path = recordValue instanceof SFileValue ? ((SFileValue) recordValue).getPath()
                    : recordValue.getTextValue();
            ((SFileValue) empty).setPath(recordValue.isEmpty() ? null : path);
        } else if (empty instanceof SListValue) {
            List<String> items = new ArrayList<String>();
            if (!recordValue.isEmpty()) {
                for (String item : recordValue.getTextValue().split(",")) {
                    if (!item.trim().isEmpty()) {
                        items.add(item.trim());
                    }
                }
            }
            ((SListValue) empty).setData(items);
        } else if (empty instanceof SRadioInputValue) {
            SRadioInputValue radio = (SRadioInputValue) empty;
            radio.setChecked(!recordValue.isEmpty() && recordValue.getTextValue().equals(radio.getTextValue()));
            radio.setEmpty(!radio.isChecked());
        } else if (!recordValue.isEmpty()) {
            empty.setTextValue(recordValue.getTextValue());
        }
        return empty;
    }

    private static SValue createEmptyValue(Control control) {
        String controlId = control.getControlId();
        if (control instanceof PdfFormControl) {
            SPdfFormValue pdf = new SPdfFormValue(controlId);
            pdf.setPath(SnappiiApplication.getInstance().resolveUrl(((PdfFormControl) control).getPdfFormTemplate()));
            return pdf;
        } else if (control instanceof UniversalForm) {
            return new SFormValue(controlId);
        } else if (TableSelectionControl.isTableSelectionControl(control)) {
            return new STableSelectionValue(controlId);
        } else if (control instanceof AbstractTableInput) {
            return new STableInputValue(controlId);
        } else if (control instanceof MultipleChoiceList) {
            return getSListValue(control);
        } else if (control instanceof RadioInput) {
            SRadioInputValue radio = new SRadioInputValue(controlId, ((RadioInput) control).getGroupId());
            radio.setTextValue(((RadioInput) control).getValue());
            radio.setEmpty(true);
            return radio;
        } else if (control instanceof BooleanInput) {
            return new SBooleanValue(controlId);
        } else if (control instanceof DatetimeInput) {
            SCalendarValue calendar = new SCalendarValue(controlId);
            calendar.setFormat(((DatetimeInput) control).getFormat());
            return calendar;
        } else if (control instanceof CalculatedField) {
            return createCalculatedValue((CalculatedField) control);
        } else if (control instanceof TextInput
                && (((TextInput) control).getDataType() == DataType.NUMBER
                || ((TextInput) control).getDataType() == DataType.CURRENCY)) {
            return new SNumericValue(controlId);
        } else if (control instanceof LocationInput) {
            SLocationValue location = SLocationValue.createEmpty();
            location.setControlId(controlId);
            return location;
        } else if (control instanceof AddressInput) {
            return new SAddressInputValue(controlId);
        } else if (control instanceof CardInput) {
            return new SCardInputValue(controlId);
        } else if (control instanceof CodeInput) {
            SCodeValue code = new SCodeValue(controlId);
            code.setQrCode(((CodeInput) control).isQRCode());
            return code;
        } else if (control instanceof VideoInput || control instanceof VideoPlayer) {
            return new SVideoValue(controlId);
        } else if (control instanceof AudioInput) {
            return new SAudioValue(controlId);
        } else if (control instanceof DocumentUploadInput) {
            return ((DocumentUploadInput) control).getDocumentType() == DocumentUploadInput.DocumentType.PDF
                    ? new SPdfFormValue(controlId) : new SDocumentValue(controlId);
        } else if (control instanceof FileUploadInput) {
            return new SDataUploadValue(controlId, ((FileUploadInput) control).getDocumentType(), null,
                    new HashMap<String, String>());
        } else if (control instanceof DrawingInput) {
            return new SImageValue(controlId);
        } else if (control instanceof ReviewListControl) {
            return new SBusinessValue(controlId, ((ReviewListControl) control).getBusiness());
        } else if (control instanceof FormInput || control instanceof Label) {
            return new SValue(controlId);
        } else if ("PDFButton".equals(control.getControlTypeConfig())) {
            return new SPDFButtonView.PdfButtonValue(controlId);
        }
        // Images and buttons show a picture with a caption.
        SImageValue picture = new SImageValue(controlId);
        String imageUrl = control.getImageUrl();
        if (imageUrl != null && !imageUrl.isEmpty()) {
            picture.setPath(imageUrl);
        }
        if (!(control instanceof Image) && !(control instanceof AddToFavoritesButton)) {
            String title = control.getTitle();
            if (title != null && !title.isEmpty()) {
                picture.setTextValue(title);
            }
        }
        return picture;
    }

    private static SValue createCalculatedValue(CalculatedField field) {
        String controlId = field.getControlId();
        DataType type = field.getFieldType();
        if (type == DataType.DATE || type == DataType.TIME || type == DataType.DATETIME) {
            SCalendarValue calendar = new SCalendarValue(controlId);
            calendar.setFormat(type);
            return calendar;
        } else if (type == DataType.NUMBER || type == DataType.CURRENCY) {
            return new SNumericValue(controlId);
        }
        return new SValue(controlId);
    }

}
