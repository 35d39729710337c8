package com.solrafen.snappii.values;

import java.util.ArrayList;
import java.util.List;

/**
 * The records picked in a table selection, each as a form value of the mapped fields, with the
 * hash code of the record it came from, and the where clause that filtered the selection.
 */
public class STableSelectionValue extends STableValueBase {

    private static final long serialVersionUID = 1L;

    private List<SFormValue> rows = new ArrayList<SFormValue>();
    private List<Integer> itemsHashCodes = new ArrayList<Integer>();
    private String whereClouse;

    public STableSelectionValue(String controlId) {
        super(controlId);
    }

    @Override
    public List<SFormValue> getRows() {
        return rows;
    }

    /** Appends a row that is not linked to a picked record. */
    @Override
    public void add(SFormValue row) {
        addRow(row, null);
    }

    /** Appends the row of a picked record, with the record's hash code. */
    public void addRow(SFormValue row, Integer itemHashCode) {
        rows.add(row);
        itemsHashCodes.add(itemHashCode);
        setEmpty(false);
    }

    @Override
    public void set(int position, SFormValue row) {
        rows.set(position, row);
    }

    /** The hash codes of the picked records, in the order of the rows. */
    public List<Integer> getItemsHashCodes() {
        return itemsHashCodes;
    }

    public String getWhereClouse() {
        return whereClouse;
    }

    public void setWhereClouse(String whereClouse) {
        this.whereClouse = whereClouse;
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        List<SFormValue> copies = new ArrayList<SFormValue>(rows.size());
        for (SFormValue row : rows) {
            copies.add(row.clone(row.getControlId()));
        }
        rows = copies;
        itemsHashCodes = new ArrayList<Integer>(itemsHashCodes);
    }

}
