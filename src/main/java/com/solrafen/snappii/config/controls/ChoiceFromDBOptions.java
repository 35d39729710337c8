/*
 * Holds, through plain getters and setters, where a choice list loads its options: the data source
 * id, the field inside it, an optional parent choice list, and the server filter and sort order.
 * Only setFieldId changes its input on the way in.
 */
package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * Where a choice list takes its options from: a data source field, optionally filtered and sorted,
 * and optionally depending on a parent choice list.
 */
public class ChoiceFromDBOptions {

    private int dataSourceId;
    /**
     * Null until setFieldId is called; parentMultipleInputId is likewise null until set.
     */
    private String fieldId;
    private String parentMultipleInputId;
    /**
     * Starts as an empty conditions object, and sortOptions as an empty list, so readers get
     * non-null values unless a setter passes null.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    private List<SortOption> sortOptions = new ArrayList<>();

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public String getFieldId() {
        return fieldId;
    }

    public void setFieldId(String fieldId) {
        // Removes every < and > anywhere in the text, so "<City>" is stored as "City" and "a<b>c"
        // as "abc"; null stays null.
        this.fieldId = fieldId != null ? fieldId.replace("<", "").replace(">", "") : null;
    }

    public String getParentMultipleInputId() {
        return parentMultipleInputId;
    }

    public void setParentMultipleInputId(String parentMultipleInputId) {
        this.parentMultipleInputId = parentMultipleInputId;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public void setServerSearchOptions(ServerSearchConditions serverSearchOptions) {
        this.serverSearchOptions = serverSearchOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        this.sortOptions = sortOptions;
    }
}
