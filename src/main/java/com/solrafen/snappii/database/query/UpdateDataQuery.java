/*
 * Builds an update request: create targets one record through a primary key condition, the new
 * field values are held in a map, and toJson adds them to the parent's JSON as a set clause.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Sets the given field values on every record the where items select. */
public class UpdateDataQuery extends DataQueryWithWhere {

    private static final long serialVersionUID = 1L;

    private HashMap<String, String> newValues = new HashMap<>();

    /** An update of the one record with this key. */
    public static UpdateDataQuery create(Integer dataSourceId, String primaryKey, Map<String, String> data) {
        UpdateDataQuery query = new UpdateDataQuery();
        query.setDataSourceId(dataSourceId);
        query.setNewValues(data);
        query.setWhereItems(Collections.singletonList(primaryKeyEquals(primaryKey)));
        return query;
    }

    /**
     * Package-private so RemoveDataQuery.create reuses the same condition: the primary key field
     * compared with EQUALS and joined with AND.
     */
    static WhereItem primaryKeyEquals(String primaryKey) {
        DataField keyField = new DataField();
        keyField.setId(DataQueryFormatter.PRIMARY_KEY_FIELD);
        return new WhereItem(keyField, AdvancedSearchCondition.EQUALS, primaryKey, "AND");
    }

    @Override
    public String getOperation() {
        return "update";
    }

    public Map<String, String> getNewValues() {
        return newValues;
    }

    public void setNewValues(Map<String, String> newValues) {
        // The map is copied, so later changes to the caller's map do not alter the query; null
        // gives an empty map.
        this.newValues = newValues != null ? new HashMap<>(newValues) : new HashMap<String, String>();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // put returns the same object, so the parent's JSON is returned with setClause added.
        return super.toJson().put("setClause", DataQueryFormatter.formatSetClause(newValues));
    }
}
