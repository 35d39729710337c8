package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.WhereItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** A query that applies to the rows its where items select (all rows when there are none). */
public abstract class DataQueryWithWhere extends DataQueryBase {

    private static final long serialVersionUID = 1L;

    private List<WhereItem> whereItems = new ArrayList<>();

    public List<WhereItem> getWhereItems() {
        // The query's own list; changes to it change the query.
        return whereItems;
    }

    public void setWhereItems(List<WhereItem> whereItems) {
        // Copied, so later changes to the caller's list do not reach the query; null becomes an
        // empty list.
        this.whereItems = whereItems != null ? new ArrayList<>(whereItems) : new ArrayList<WhereItem>();
    }

    /** The "where" array of the whereClause (see DataQueryFormatter). */
    public JSONArray formatWhereClauses() throws JSONException {
        return DataQueryFormatter.formatWhereClauses(whereItems);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        JSONArray where = formatWhereClauses();
        // No items: whereClause is left out, which selects every row.
        if (where.length() > 0) {
            json.put("whereClause", DataQueryFormatter.formatWhereClause(whereItems));
        }
        return json;
    }
}
