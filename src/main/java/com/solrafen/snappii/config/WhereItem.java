package com.solrafen.snappii.config;

import com.solrafen.snappii.database.DataField;

import java.io.Serializable;

/**
 * One condition of a where clause: field, condition, value and the operator ("AND"/"OR") that
 * joins it to the previous item. Brackets have no field. A value may instead come from a form
 * control: {@link #getVariable()} names that control, and ServerSearchConditions.replaceVariables
 * puts its value in.
 */
public class WhereItem implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null for bracket items, which carry no field.
     */
    private DataField field;
    private AdvancedSearchCondition condition;
    private String value;
    private String operator;
    /**
     * Null unless set; the four-argument constructor leaves it null and only the copy constructor
     * carries it over.
     */
    private String variable;

    public WhereItem(DataField field, AdvancedSearchCondition condition, String value, String operator) {
        this.field = field;
        this.condition = condition;
        this.value = value;
        this.operator = operator;
    }

    /**
     * The copy shares the field and condition objects; only setValue and setVariable changes stay
     * local to it.
     */
    public WhereItem(WhereItem other) {
        this(other.field, other.condition, other.value, other.operator);
        this.variable = other.variable;
    }

    public DataField getField() {
        return field;
    }

    public String getFieldId() {
        // Null for brackets.
        return field != null ? field.getId() : null;
    }

    public AdvancedSearchCondition getCondition() {
        return condition;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getOperator() {
        return operator;
    }

    public String getVariable() {
        return variable;
    }

    public void setVariable(String variable) {
        this.variable = variable;
    }
}
