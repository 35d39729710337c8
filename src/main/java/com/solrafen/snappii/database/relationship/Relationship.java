package com.solrafen.snappii.database.relationship;

import com.google.gson.JsonObject;

import java.io.Serializable;

/**
 * A link between a parent and a child data source: a child row belongs to the parent row whose
 * parentIdField value equals the child's childIdField value.
 */
public class Relationship implements Serializable {

    private static final long serialVersionUID = 1L;

    private int parentDataSourceId;
    private int childDataSourceId;
    private String parentIdField;
    private String childIdField;

    public Relationship(int parentDataSourceId, int childDataSourceId, String parentIdField, String childIdField) {
        this.parentDataSourceId = parentDataSourceId;
        this.childDataSourceId = childDataSourceId;
        this.parentIdField = parentIdField;
        this.childIdField = childIdField;
    }

    /**
     * Reads {"parentDataSourceId": 1, "childDataSourceId": 2, "parentIdField": "id",
     * "childIdField": "parentId"}.
     */
    public static Relationship fromJson(JsonObject json) {
        // All four keys must be present. Gson's get returns null for a missing key, and the call
        // then throws NullPointerException. A value of the wrong type makes getAsInt or
        // getAsString throw.
        return new Relationship(json.get("parentDataSourceId").getAsInt(), json.get("childDataSourceId").getAsInt(),
                json.get("parentIdField").getAsString(), json.get("childIdField").getAsString());
    }

    public int getParentDataSourceId() {
        return parentDataSourceId;
    }

    public int getChildDataSourceId() {
        return childDataSourceId;
    }

    public String getParentIdField() {
        return parentIdField;
    }

    public String getChildIdField() {
        return childIdField;
    }
}
