package com.solrafen.snappii.utils;

import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;

import java.io.Serializable;

/**
 * An aggregate over the rows of a select. Text form (the app config's "formula"/"aggregateFunction"
 * and the listOperation "function" parameter): "COUNT", "COUNT(field)", "SUM(field)",
 * "AVG(field)", "MIN(field)", "MAX(field)" (name in any case); "" is none; any other text is a
 * CUSTOM function that the backend evaluates, sent as given.
 */
public class AggregateFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    private final DataSourceEnums.AggregateFunctionType functionType;
    private final String affectedField;
    private final String text;

    private AggregateFunction(DataSourceEnums.AggregateFunctionType functionType, String affectedField, String text) {
        this.functionType = functionType;
        this.affectedField = affectedField;
        this.text = text;
    }

    public static AggregateFunction none() {
        return new AggregateFunction(DataSourceEnums.AggregateFunctionType.NONE, null, "");
    }

    public static AggregateFunction fromString(String value) {
        if (value == null || value.trim().isEmpty()) {
            return none();
        }
        String text = value.trim();
        int open = text.indexOf('(');
        String name = open >= 0 ? text.substring(0, open) : text;
        DataSourceEnums.AggregateFunctionType type = DataSourceEnums.AggregateFunctionType.fromValue(name);
        boolean wellFormed = open < 0 || text.endsWith(")");
        if (type == null || type == DataSourceEnums.AggregateFunctionType.CUSTOM
                || type == DataSourceEnums.AggregateFunctionType.NONE || !wellFormed) {
            return new AggregateFunction(DataSourceEnums.AggregateFunctionType.CUSTOM, null, text);
        }
        String field = open >= 0 ? text.substring(open + 1, text.length() - 1).trim() : "";
        if (field.isEmpty() || "*".equals(field)) {
            field = null;
        }
        if (field == null && type != DataSourceEnums.AggregateFunctionType.COUNT) {
            return new AggregateFunction(DataSourceEnums.AggregateFunctionType.CUSTOM, null, text);
        }
        return new AggregateFunction(type, field, text);
    }

    public DataSourceEnums.AggregateFunctionType getFunctionType() {
        return functionType;
    }

    /** The field the function reads, or null (COUNT of rows, custom functions). */
    public String getAffectedField() {
        return affectedField;
    }

    /**
     * The data source field type of the result: numeric for COUNT, text for a custom function,
     * else the type of the affected field (numeric when the field is unknown).
     */
    public String getFieldType(DataSource dataSource) {
        switch (functionType) {
            case NONE:
                return null;
            case COUNT:
                return "numeric";
            case CUSTOM:
                return "text";
            default:
                DataField field = dataSource != null ? dataSource.getFieldById(affectedField) : null;
                return field != null && field.getFieldType() != null ? field.getFieldType() : "numeric";
        }
    }

    @Override
    public String toString() {
        switch (functionType) {
            case NONE:
                return "";
            case CUSTOM:
                return text;
            default:
                return functionType.name() + "(" + (affectedField != null ? affectedField : "") + ")";
        }
    }
}
