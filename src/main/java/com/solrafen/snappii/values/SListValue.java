package com.solrafen.snappii.values;

import com.solrafen.snappii.database.DatasourceItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The items picked in a choice list. The text shows them joined with the list's delimiter
 * ("a, b"); submit and data-source writes send them joined with commas ("a,b"), which is how
 * data-source fields hold several choices. For a list fed by a data source, the picked records
 * are kept too.
 */
public class SListValue extends SValue {

    private static final long serialVersionUID = 1L;

    private static final String DEFAULT_DELIMITER = ", ";

    private final String delimiter;
    private List<String> data = new ArrayList<String>();
    private List<DatasourceItem> dataSourceItems;

    public SListValue(String controlId, String delimiter) {
        super(controlId);
        // A null delimiter falls back to ", ".
        this.delimiter = delimiter != null ? delimiter : DEFAULT_DELIMITER;
    }

    /** The picked items; changes to this list change the value. */
    public List<String> getData() {
        return data;
    }

    public void setData(List<String> data) {
        // The list is copied, so the caller's list is not tied to this value; null gives no items.
        this.data = data != null ? new ArrayList<String>(data) : new ArrayList<String>();
        setEmpty(this.data.isEmpty());
    }

    public List<DatasourceItem> getDataSourceItems() {
        return dataSourceItems;
    }

    public void setDataSourceItems(List<DatasourceItem> dataSourceItems) {
        // Null is kept as null, which stays distinct from an empty list of records.
        this.dataSourceItems = dataSourceItems != null ? new ArrayList<DatasourceItem>(dataSourceItems) : null;
    }

    /** A list is empty exactly when it holds no items. */
    @Override
    public boolean isEmpty() {
        // This depends on the items alone, so edits made through getData() change emptiness too.
        return data.isEmpty();
    }

    @Override
    public String getTextValue() {
        return join(delimiter);
    }

    /** Text (e.g. from a formula) is split on the delimiter, or on commas, into items. */
    @Override
    public void setTextValue(String textValue) {
        List<String> items = new ArrayList<String>();
        if (textValue != null) {
            // Splits on the trimmed delimiter, so ", " splits on "," and a blank delimiter falls
            // back to ",". For example, "a, b,,c" gives a, b and c, because empty pieces are
            // dropped.
            String separator = delimiter.trim().isEmpty() ? "," : delimiter.trim();
            for (String item : textValue.split(java.util.regex.Pattern.quote(separator))) {
                String trimmed = item.trim();
                if (!trimmed.isEmpty()) {
                    items.add(trimmed);
                }
            }
        }
        // Goes through setData so that emptiness follows the items.
        setData(items);
    }

    @Override
    public SListValue clone(String controlId) {
        return (SListValue) super.clone(controlId);
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        // New lists keep a clone's picks apart, but the records in them are shared.
        data = new ArrayList<String>(data);
        if (dataSourceItems != null) {
            dataSourceItems = new ArrayList<DatasourceItem>(dataSourceItems);
        }
    }

    @Override
    public String toString() {
        return isEmpty() ? "" : join(",");
    }

    private String join(String separator) {
        StringBuilder text = new StringBuilder();
        for (String item : data) {
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(item);
        }
        return text.toString();
    }

}
