package com.solrafen.snappii.database.query;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;

import java.util.Collections;

/** Deletes every record the where items select (all records when there are none). */
public class RemoveDataQuery extends DataQueryWithWhere {

    private static final long serialVersionUID = 1L;

    /** Removes the one record with this key. */
    public static RemoveDataQuery create(int dataSourceId, String primaryKey) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(dataSourceId);
        // Uses the same primary key where item that an update by key uses.
        query.setWhereItems(Collections.singletonList(UpdateDataQuery.primaryKeyEquals(primaryKey)));
        return query;
    }

    /** Removes the child records whose childIdField holds the parent's value. */
    public static RemoveDataQuery createForChildren(int childDataSourceId, String childIdField, String parentIdFieldValue) {
        RemoveDataQuery query = new RemoveDataQuery();
        query.setDataSourceId(childDataSourceId);
        DataField field = new DataField();
        field.setId(childIdField);
        query.setWhereItems(Collections.singletonList(
                new WhereItem(field, AdvancedSearchCondition.EQUALS, parentIdFieldValue, "AND")));
        return query;
    }

    @Override
    public String getOperation() {
        // A delete has no data of its own to send beyond the where items.
        return "delete";
    }
}
