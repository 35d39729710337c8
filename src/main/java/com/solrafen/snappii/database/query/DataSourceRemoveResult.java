/*
 * Holds a remove's success flag, inherited from the base result, and the primary keys of the
 * records it changed.
 */
package com.solrafen.snappii.database.query;

import java.util.ArrayList;
import java.util.List;

public class DataSourceRemoveResult extends DataSourceOperationResult {

    private List<String> affectedPrimaryKeys = new ArrayList<>();

    /** The keys of the records the operation changed. */
    public List<String> getAffectedPrimaryKeys() {
        return affectedPrimaryKeys;
    }

    public void setAffectedPrimaryKeys(List<String> affectedPrimaryKeys) {
        // Null becomes an empty list, so the getter never returns null; any other list is stored
        // as given, not copied.
        this.affectedPrimaryKeys = affectedPrimaryKeys != null ? affectedPrimaryKeys : new ArrayList<String>();
    }
}
