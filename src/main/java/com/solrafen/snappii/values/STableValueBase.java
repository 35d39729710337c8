package com.solrafen.snappii.values;

import java.util.List;

/**
 * A value made of rows, each row a form value with the row's cells.
 */
public abstract class STableValueBase extends SValue {

    private static final long serialVersionUID = 1L;

    protected STableValueBase(String controlId) {
        super(controlId);
    }

    /** The rows in order. */
    public abstract List<SFormValue> getRows();

    /** Appends a row. */
    public abstract void add(SFormValue row);

    /** Replaces the row at this position. */
    public abstract void set(int position, SFormValue row);

    /**
     * The rows as a JSON array of objects, each mapping a cell's control id to its submit text,
     * e.g. [{"qty":"2","item":"Tea"}].
     */
    @Override
    public String toString() {
        org.json.JSONArray rows = new org.json.JSONArray();
        for (SFormValue row : getRows()) {
            rows.put(row.toJson());
        }
        return isEmpty() ? "" : rows.toString();
    }

}
