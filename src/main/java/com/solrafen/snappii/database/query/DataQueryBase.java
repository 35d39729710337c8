package com.solrafen.snappii.database.query;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/** A data source operation on one data source (see DataQueryFormatter for its wire form). */
public abstract class DataQueryBase implements Serializable {

    private static final long serialVersionUID = 1L;

    private int dataSourceId;

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    /** The listOperation "operation" value: select, aggregate, add, update or delete. */
    public abstract String getOperation();

    /**
     * The command of a packed request: the same keys and text values as the stand-alone
     * listOperation parameters of this query (operation, datasourceId, whereClause, ...).
     */
    public JSONObject toJson() throws JSONException {
        // Subclasses add their keys to this object; operation and datasourceId are always present.
        JSONObject json = new JSONObject();
        json.put("operation", getOperation());
        // A JSON number, for example 12, not the text "12".
        json.put("datasourceId", dataSourceId);
        return json;
    }
}
