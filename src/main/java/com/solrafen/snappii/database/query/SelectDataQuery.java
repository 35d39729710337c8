/*
 * Describes a select or aggregate request and serializes it with toJson, which adds the aggregate
 * function, paging, sort clause and server request parameters to the parent's JSON. Setting an
 * aggregate function whose type is not NONE switches getOperation from select to aggregate and
 * adds a function key to the JSON. The setters copy incoming lists and replace null with an empty
 * list or the default function, so these fields are never null.
 */
package com.solrafen.snappii.database.query;

import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DataSourceEnums;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A select of one page (start is the page index, pageSize its length) of the rows that match the
 * where items, in the order of the checked sort options; or, with an aggregate function, one
 * value computed over all matching rows.
 */
public class SelectDataQuery extends DataQueryWithWhere {

    private static final long serialVersionUID = 1L;

    /**
     * Page length used until setPageSize is called; start begins at 0, the first page.
     */
    public static final int DEFAULT_PAGE_SIZE = 50;

    private int start;
    private int pageSize = DEFAULT_PAGE_SIZE;
    private List<SortOption> sortOptions = new ArrayList<>();
    private List<ServerRequestParam> requestParams = new ArrayList<>();
    private AggregateFunction aggregateFunction = AggregateFunction.none();
    private DatasourceItem parentDataSourceItem;
    /**
     * Both cache flags start true, and toJson writes neither of them into the request.
     */
    private boolean allowSelectFromCache = true;
    private boolean canBePerformedOnCachedData = true;

    @Override
    public String getOperation() {
        // The operation name follows the function type: NONE gives select, anything else gives
        // aggregate; toJson uses the same test to decide whether to send a function key.
        return aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.NONE ? "select" : "aggregate";
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public void setSortOptions(List<SortOption> sortOptions) {
        // The list is copied, so later changes to the caller's list do not reach the query; null
        // gives an empty list.
        this.sortOptions = sortOptions != null ? new ArrayList<>(sortOptions) : new ArrayList<SortOption>();
    }

    public List<ServerRequestParam> getRequestParams() {
        return requestParams;
    }

    public void setRequestParams(List<ServerRequestParam> requestParams) {
        this.requestParams = requestParams != null ? new ArrayList<>(requestParams) : new ArrayList<ServerRequestParam>();
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        // Null falls back to AggregateFunction.none(), the same value the field starts with.
        this.aggregateFunction = aggregateFunction != null ? aggregateFunction : AggregateFunction.none();
    }

    /** The result columns that hold aggregate values, with their functions. */
    public Aggregates getAggregates() {
        // A new Aggregates is built from the current function on each call.
        return new Aggregates(aggregateFunction);
    }

    public DatasourceItem getParentDataSourceItem() {
        return parentDataSourceItem;
    }

    public void setParentDataSourceItem(DatasourceItem parentDataSourceItem) {
        this.parentDataSourceItem = parentDataSourceItem;
    }

    public boolean isAllowSelectFromCache() {
        return allowSelectFromCache;
    }

    public void setAllowSelectFromCache(boolean allowSelectFromCache) {
        this.allowSelectFromCache = allowSelectFromCache;
    }

    /** Whether, offline, the device's shadow copy may answer this select. */
    public boolean isCanBePerformedOnCachedData() {
        return canBePerformedOnCachedData;
    }

    public void setCanBePerformedOnCachedData(boolean canBePerformedOnCachedData) {
        this.canBePerformedOnCachedData = canBePerformedOnCachedData;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = super.toJson();
        if (aggregateFunction.getFunctionType() != DataSourceEnums.AggregateFunctionType.NONE) {
            json.put("function", aggregateFunction.toString());
        }
        // Start and page size are sent for every query, aggregates included.
        json.put("start", start);
        json.put("pageSize", pageSize);
        // orderBy holds JSON text, not a nested object: a one-key object whose orderBy value is
        // the formatted sort clause; the key is left out when there are no sort options.
        if (sortOptions != null && !sortOptions.isEmpty()) {
            json.put("orderBy", new JSONObject().put("orderBy", DataQueryFormatter.formatSortClause(this)).toString());
        }
        // Parameters become one JSON object keyed by name and are sent as its string form; when
        // two parameters share a name, put keeps the later value.
        if (!requestParams.isEmpty()) {
            JSONObject params = new JSONObject();
            for (ServerRequestParam param : requestParams) {
                params.put(param.getName(), param.getValue());
            }
            json.put("requestParams", params.toString());
        }
        return json;
    }
}
