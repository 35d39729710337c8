package com.solrafen.snappii.utils.filter;

import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.database.query.SelectDataQuery;

public final class QueryUtils {

    private QueryUtils() {
    }

    /** The select of a table selection control's rows, filtered with the key's filter values. */
    public static SelectDataQuery createQueryForControl(TableSelectionControl control, String key) {
        SelectDataQuery query = new SelectDataQuery();
        // The query reads the control's own data source and uses its sort options.
        query.setDataSourceId(control.getDataSourceId());
        query.setSortOptions(control.getSortOptions());
        if (control.getServerSearchOptions() != null) {
            // Without server search options the query is unfiltered. A null key merges every
            // stored context's values.
            control.getServerSearchOptions().assignToQuery(key, query);
        }
        return query;
    }
}
