/*
 * Builds the add command: create sets the data source id and copies the values, and toJson adds
 * them as setClause to the base keys.
 */
package com.solrafen.snappii.database.query;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/** Adds one record with the given field values. */
public class AddDataQuery extends DataQueryBase {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> values = new HashMap<>();

    public static AddDataQuery create(int dataSourceId, Map<String, String> values) {
        AddDataQuery query = new AddDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setValues(values);
        return query;
    }

    @Override
    public String getOperation() {
        return "add";
    }

    public Map<String, String> getValues() {
        return values;
    }

    public void setValues(Map<String, String> values) {
        // A null map becomes empty, so the setClause is then {}.
        this.values = values != null ? new HashMap<>(values) : new HashMap<String, String>();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // setClause is a string holding JSON text, not a nested object.
        return super.toJson().put("setClause", DataQueryFormatter.formatSetClause(values));
    }
}
