package com.solrafen.snappii.database.relationship;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.database.DataSource;

public final class RelationshipUtils {

    private RelationshipUtils() {
    }

    /**
     * The relationship whose child is childDataSourceId and whose parent is parentDataSourceId,
     * as either data source's config declares it; null when there is none.
     */
    public static Relationship getCommonRelationship(int childDataSourceId, int parentDataSourceId) {
        Config config = SnappiiApplication.getConfig();
        // Without a config there are no data sources, so there is no relationship.
        if (config == null) {
            return null;
        }
        // The child's relationships are searched first, so when both sides declare the link the
        // child's instance is returned.
        for (DataSource ds : new DataSource[]{config.getDataSourceById(childDataSourceId), config.getDataSourceById(parentDataSourceId)}) {
            // An unknown id is skipped and the other data source is still searched.
            if (ds == null) {
                continue;
            }
            for (Relationship relationship : ds.getRelationships()) {
                // Direction matters: a relationship with parent and child swapped does not match.
                if (relationship.getChildDataSourceId() == childDataSourceId
                        && relationship.getParentDataSourceId() == parentDataSourceId) {
                    return relationship;
                }
            }
        }
        return null;
    }
}
