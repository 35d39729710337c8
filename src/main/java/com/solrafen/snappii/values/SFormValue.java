package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.ui.view.StateBundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A whole form's values, one per control id, in the order they were added. It also carries the
 * form's mode (2 = editing an existing data-source record), the data-source record the form shows
 * or edits, the form's view state, and a key that tells this form instance apart (autofill and the
 * formula managers keep their per-form state under it). It is itself a value, so forms can nest.
 */
public class SFormValue extends SValue {

    private static final long serialVersionUID = 1L;

    private ArrayList<SValue> values = new ArrayList<SValue>();
    private int mode;
    /**
     * Each instance gets a fresh random key, and copyContents gives a copy a new one, so a copy
     * does not share this form's autofill or formula state.
     */
    private String key = UUID.randomUUID().toString();
    private DatasourceItem datasourceItem;
    private StateBundle stateBundle;
    private String parentControlId;

    public SFormValue() {
    }

    public SFormValue(String controlId) {
        super(controlId);
    }

    /** The values of the form; changes to this list change the form. */
    public List<SValue> getValues() {
        return values;
    }

    /**
     * Puts a value under its control id: it replaces the value the form holds for that control (in
     * the same place) or is appended. A null value is ignored.
     */
    public void addControlValue(SValue value) {
        if (value == null) {
            return;
        }
        // Replacing in place keeps the control's position, so the order stays the order in which
        // controls were first added.
        int index = indexOf(value.getControlId());
        if (index >= 0) {
            values.set(index, value);
        } else {
            values.add(value);
        }
    }

    /**
     * A null list is ignored. Entries go through addControlValue, so null entries are skipped and
     * a repeated id keeps its last value.
     */
    public void addControlValues(List<SValue> controlValues) {
        if (controlValues != null) {
            for (SValue value : controlValues) {
                addControlValue(value);
            }
        }
    }

    /** The value of this control, or null when the form has none. */
    public SValue getValueByControlId(String controlId) {
        int index = indexOf(controlId);
        return index >= 0 ? values.get(index) : null;
    }

    /**
     * This is a linear scan where the first match wins. Null ids match each other, so a value
     * without a control id is found with null.
     */
    private int indexOf(String controlId) {
        for (int i = 0; i < values.size(); i++) {
            String id = values.get(i).getControlId();
            if (id == null ? controlId == null : id.equals(controlId)) {
                return i;
            }
        }
        return -1;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public String getKey() {
        return key;
    }

    public DatasourceItem getDatasourceItem() {
        return datasourceItem;
    }

    public void setDatasourceItem(DatasourceItem datasourceItem) {
        this.datasourceItem = datasourceItem;
    }

    public StateBundle getStateBundle() {
        return stateBundle;
    }

    public void setStateBundle(StateBundle stateBundle) {
        this.stateBundle = stateBundle;
    }

    /** The control that opened this form (e.g. a list whose record it shows), if known. */
    public String getParentControlId() {
        return parentControlId;
    }

    public void setParentControlId(String parentControlId) {
        this.parentControlId = parentControlId;
    }

    /** A form is empty when none of its values holds anything. */
    @Override
    public boolean isEmpty() {
        // A form with no values counts as empty too.
        for (SValue value : values) {
            if (!value.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A copy of the form under another control id: every value is copied (and belongs to the
     * copy), so the copy can be filled without changing this form. The copy gets a key of its
     * own and shares the data-source record.
     */
    @Override
    public SFormValue clone(String controlId) {
        return (SFormValue) super.clone(controlId);
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        ArrayList<SValue> copies = new ArrayList<SValue>(values.size());
        for (SValue value : values) {
            // Each value is cloned under its own id, so the copy owns it.
            SValue copy = value.clone(value.getControlId());
            // Values that had a parent are pointed at the copy; values without one are left
            // without.
            if (copy.getParentValue() != null) {
                copy.setParentValue(this);
            }
            copies.add(copy);
        }
        values = copies;
        key = UUID.randomUUID().toString();
    }

    /** The submit text of each value by control id, e.g. {"name":"Ann","age":"30"}. */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        for (SValue value : values) {
            // Values without a control id have no key and are left out.
            if (value.getControlId() != null) {
                try {
                    // If getValues() was edited directly and holds an id twice, the later value
                    // wins.
                    json.put(value.getControlId(), value.toString());
                } catch (JSONException e) {
                    // With a non-null key and string values, put is not expected to fail; if it
                    // does, the error is raised unchecked rather than dropped.
                    throw new IllegalStateException(e);
                }
            }
        }
        return json;
    }

    @Override
    public String toString() {
        // An all-empty form sends "" rather than a JSON object of empty strings.
        return isEmpty() ? "" : toJson().toString();
    }

}
