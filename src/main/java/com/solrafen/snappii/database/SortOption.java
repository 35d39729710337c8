package com.solrafen.snappii.database;

import java.io.Serializable;

/**
 * One sort key of a list: the field, "ASC" or "DESC", and whether the user has it switched on.
 * Only checked options reach the orderBy text (see DataQueryFormatter).
 */
public class SortOption implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String ASC = "ASC";
    public static final String DESC = "DESC";

    private String fieldId;
    /**
     * Ascending unless told otherwise.
     */
    private String sortType = ASC;
    private boolean checked;

    public SortOption() {
    }

    /**
     * Copies the fields, so later changes to the copy leave the original as it was.
     */
    public SortOption(SortOption other) {
        this.fieldId = other.fieldId;
        this.sortType = other.sortType;
        this.checked = other.checked;
    }

    public SortOption(String fieldId, String sortType, boolean checked) {
        this.fieldId = fieldId;
        // Stored as given: any text other than DESC, in any case, sorts ascending.
        this.sortType = sortType;
        this.checked = checked;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public String getSortType() {
        return sortType;
    }

    public void setSortType(String sortType) {
        this.sortType = sortType;
    }

    public boolean isDescending() {
        // A null sortType counts as ascending.
        return DESC.equalsIgnoreCase(sortType);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
