package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.database.query.DataSourceRemoveResult;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The user's favourites, kept as rows of a favourites data source. In REFERENCE mode a row points
 * at the record (its data source and primary key) and belongs to a user; otherwise it is a copy of
 * the record's values.
 */
public final class FavoritesUtils {

    /** The field of a reference row holding the favourite record's primary key. */
    public static final String FIELD_ITEM_KEY = "itemPrimaryKey";
    /** The field of a reference row holding the favourite record's data source id. */
    public static final String FIELD_ITEM_DATA_SOURCE = "itemDataSourceId";
    public static final String FIELD_USER_ID = "snappii_userid";

    public enum FavoritesMode {
        REFERENCE
    }

    private FavoritesUtils() {
    }

    /**
     * Selects the user's reference rows for the record from the favourites data source; a total
     * above 0 means the record is a favourite.
     */
    public static void requestFromFavorites(DatasourceItem item, int userId, int favoritesDataSourceId,
                                            AsyncHandler<DataSourceSelectResult> handler) {
        DataSourceManager.getInstance().select(referenceQuery(item, userId, favoritesDataSourceId), handler);
    }

    /** Adds a reference row for the record, owned by the user. */
    public static DataSourceAddResult addReference(DatasourceItem item, int userId, int favoritesDataSourceId) throws IOException {
        return DataSourceManager.getInstance().add(favoritesDataSourceId, referenceValues(item, userId));
    }

    /** Adds a copy of the values, owned by the user. */
    public static DataSourceAddResult addCopy(Map<String, String> values, int userId, int favoritesDataSourceId) throws IOException {
        Map<String, String> row = new HashMap<>(values);
        row.put(FIELD_USER_ID, String.valueOf(userId));
        return DataSourceManager.getInstance().add(favoritesDataSourceId, row);
    }

    /**
     * Removes every reference row of the user for the record.
     *
     * @return true when at least one row was removed
     */
    public static boolean removeReference(DatasourceItem item, int userId, int favoritesDataSourceId) throws IOException {
        DataSourceSelectResult found = DataSourceManager.getInstance().selectSync(referenceQuery(item, userId, favoritesDataSourceId));
        boolean removed = false;
        if (found != null && found.isSuccess()) {
            for (DatasourceItem row : found.getItems()) {
                DataSourceRemoveResult result = DataSourceManager.getInstance().remove(favoritesDataSourceId, row.getPrimaryKey());
                removed |= result != null && result.isSuccess();
            }
        }
        return removed;
    }

    static Map<String, String> referenceValues(DatasourceItem item, int userId) {
        Map<String, String> values = new HashMap<>();
        values.put(FIELD_ITEM_KEY, item.getPrimaryKey());
        values.put(FIELD_ITEM_DATA_SOURCE, String.valueOf(item.getDataSourceId()));
        values.put(FIELD_USER_ID, String.valueOf(userId));
        return values;
    }

    private static SelectDataQuery referenceQuery(DatasourceItem item, int userId, int favoritesDataSourceId) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(favoritesDataSourceId);
        query.setAllowSelectFromCache(false);
        List<WhereItem> where = new ArrayList<>();
        for (Map.Entry<String, String> condition : referenceValues(item, userId).entrySet()) {
            DataField field = new DataField();
            field.setId(condition.getKey());
            field.setName(condition.getKey());
            field.setFieldType("text");
            where.add(new WhereItem(field, AdvancedSearchCondition.EQUALS, condition.getValue(), "AND"));
        }
        query.setWhereItems(where);
        return query;
    }
}
