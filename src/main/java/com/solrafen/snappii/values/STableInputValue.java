package com.solrafen.snappii.values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a table or multiline-entry input. Rows copied in by a table selection remember which
 * selected record they came from, so a new selection can replace them.
 */
public class STableInputValue extends STableValueBase {

    private static final long serialVersionUID = 1L;

    private List<TableRow> tableRows = new ArrayList<TableRow>();

    public STableInputValue(String controlId) {
        super(controlId);
    }

    /** The rows with where each came from, for recalculating their formulas. */
    public List<TableRow> getTableRows() {
        return tableRows;
    }

    @Override
    public List<SFormValue> getRows() {
        List<SFormValue> rows = new ArrayList<SFormValue>(tableRows.size());
        for (TableRow tableRow : tableRows) {
            rows.add(tableRow.getRow());
        }
        return rows;
    }

    @Override
    public void add(SFormValue row) {
        tableRows.add(new TableRow(row, null));
        setEmpty(false);
    }

    @Override
    public void set(int position, SFormValue row) {
        tableRows.set(position, new TableRow(row, tableRows.get(position).selectionHashCode));
    }

    /** Appends a row copied from the selected record with this hash code. */
    public void addRowFromTableSelection(SFormValue row, Integer selectionHashCode) {
        tableRows.add(new TableRow(row, selectionHashCode));
        setEmpty(false);
    }

    /** Removes the rows an earlier table selection added, keeping rows the user entered. */
    public void clearRowsFromTableSelection() {
        for (int i = tableRows.size() - 1; i >= 0; i--) {
            if (tableRows.get(i).selectionHashCode != null) {
                tableRows.remove(i);
            }
        }
        setEmpty(tableRows.isEmpty());
    }

    /** Removes every row. */
    public void clear() {
        tableRows.clear();
        setEmpty(true);
    }

    @Override
    protected void copyContents() {
        super.copyContents();
        List<TableRow> copies = new ArrayList<TableRow>(tableRows.size());
        for (TableRow tableRow : tableRows) {
            copies.add(new TableRow(tableRow.row.clone(tableRow.row.getControlId()), tableRow.selectionHashCode));
        }
        tableRows = copies;
    }

    public static class TableRow implements Serializable {

        private static final long serialVersionUID = 1L;

        private final SFormValue row;
        private final Integer selectionHashCode;

        TableRow(SFormValue row, Integer selectionHashCode) {
            this.row = row;
            this.selectionHashCode = selectionHashCode;
        }

        public SFormValue getRow() {
            return row;
        }

    }

}
