/*
 * Describes one draft row of saved_form_value. The form values are stored as a serialized Java
 * object, and the key column may be null for a draft of a record not yet added.
 */
package com.solrafen.snappii.database.orm;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrafen.snappii.values.SFormValue;

/** A form draft: the form's input values, by form id and the key of the record it edits. */
@DatabaseTable(tableName = "saved_form_value")
public class SaveFormValueRecord {

    /**
     * Column names used by SaveFormValueHelper's queries; they must match the annotations below.
     */
    public static final String FORM_ID = "formId";
    public static final String DATA_SOURCE_ITEM_PRIMARY_KEY = "dataSourceItemPrimaryKey";

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(columnName = FORM_ID, index = true)
    private String formId;

    /**
     * Stored as text; SaveFormValueHelper matches it by equality or by IS NULL.
     */
    @DatabaseField(columnName = DATA_SOURCE_ITEM_PRIMARY_KEY)
    private String dataSourceItemPrimaryKey;

    /**
     * SFormValue must be Serializable to be stored.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private SFormValue formValue;

    public SaveFormValueRecord() {
    }

    public int getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public void setFormId(String formId) {
        this.formId = formId;
    }

    public String getDataSourceItemPrimaryKey() {
        return dataSourceItemPrimaryKey;
    }

    public void setDataSourceItemPrimaryKey(String dataSourceItemPrimaryKey) {
        this.dataSourceItemPrimaryKey = dataSourceItemPrimaryKey;
    }

    public SFormValue getFormValue() {
        return formValue;
    }

    public void setFormValue(SFormValue formValue) {
        this.formValue = formValue;
    }
}
