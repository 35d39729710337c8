package com.solrafen.snappii.utils;

import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The server filter of a list, choice list or calculated field: where items and web-service
 * request params from the app config. A where item whose {@link WhereItem#getVariable()} names a
 * form control takes that control's current value; the values are stored per key (one form
 * context each) by setSearchFilterValues, by control id.
 */
public class ServerSearchConditions implements Serializable {

    private static final long serialVersionUID = 1L;

    public List<WhereItem> whereItems = new ArrayList<>();
    public List<ServerRequestParam> requestParams = new ArrayList<>();

    /**
     * Keyed by form context, then by control id. Each map is copied when stored, so later changes
     * to the caller's map do not reach the filter.
     */
    private final Map<String, HashMap<String, SValue>> searchFilterValues = new HashMap<>();

    public ServerSearchConditions() {
    }

    public ServerSearchConditions(List<WhereItem> whereItems, List<ServerRequestParam> requestParams) {
        if (whereItems != null) {
            this.whereItems = new ArrayList<>(whereItems);
        }
        if (requestParams != null) {
            this.requestParams = new ArrayList<>(requestParams);
        }
    }

    /** The ids of the controls whose values the where items need, in order, without repeats. */
    public List<String> getVariables() {
        Set<String> variables = new LinkedHashSet<>();
        for (WhereItem item : whereItems) {
            if (item.getVariable() != null && !item.getVariable().isEmpty()) {
                variables.add(item.getVariable());
            }
        }
        return new ArrayList<>(variables);
    }

    public void setSearchFilterValues(HashMap<String, SValue> values, String key) {
        // A null map still stores an empty one, so the key counts as stored and a null key then
        // gets no merge in valuesFor.
        searchFilterValues.put(key, values != null ? new HashMap<>(values) : new HashMap<String, SValue>());
    }

    /** The values stored under the key; null when none are stored. */
    public HashMap<String, SValue> getSearchFilterValues(String key) {
        return searchFilterValues.get(key);
    }

    /** Every stored key's values; null when nothing is stored. */
    public Map<String, HashMap<String, SValue>> getSearchFilterValues() {
        // Null rather than an empty map, so callers must check for null before iterating.
        return searchFilterValues.isEmpty() ? null : searchFilterValues;
    }

    public void clearValues() {
        searchFilterValues.clear();
    }

    /** The values for the key; for a null key with none stored, all stored values together. */
    private Map<String, SValue> valuesFor(String key) {
        HashMap<String, SValue> values = searchFilterValues.get(key);
        // The merge happens only for a null key with nothing stored under null. When two contexts
        // hold the same control id, the one iterated later wins, and HashMap order is not fixed.
        if (values == null && key == null) {
            values = new HashMap<>();
            for (HashMap<String, SValue> stored : searchFilterValues.values()) {
                values.putAll(stored);
            }
        }
        // Never null, so callers can look up variables without checking.
        return values != null ? values : new HashMap<String, SValue>();
    }

    private static String textOf(SValue value) {
        // An empty value, or blank text, counts as no value. toString stands in when the text is
        // null.
        if (value == null || value.isEmpty()) {
            return null;
        }
        String text = value.getTextValue();
        if (text == null) {
            text = value.toString();
        }
        return text == null || text.isEmpty() ? null : text;
    }

    /** Whether every variable has a non-empty value under the key. */
    public boolean isFilterReady(String key) {
        Map<String, SValue> values = valuesFor(key);
        // With no variables the filter is always ready.
        for (String variable : getVariables()) {
            if (textOf(values.get(variable)) == null) {
                return false;
            }
        }
        return true;
    }

    /** A copy whose where items carry the key's variable values. */
    public ServerSearchConditions replaceVariables(String key) {
        Map<String, SValue> values = valuesFor(key);
        List<WhereItem> items = new ArrayList<>();
        for (WhereItem item : whereItems) {
            // Copies keep the stored where items unfilled, so they can be filled again for another
            // key.
            WhereItem copy = new WhereItem(item);
            if (item.getVariable() != null && !item.getVariable().isEmpty()) {
                String text = textOf(values.get(item.getVariable()));
                // A missing value becomes "" rather than null. Call isFilterReady first when a
                // missing value must block the query.
                copy.setValue(text != null ? text : "");
            }
            items.add(copy);
        }
        return new ServerSearchConditions(items, requestParams);
    }

    /** Adds this filter (with the key's values) to the query's where items and request params. */
    public void assignToQuery(String key, SelectDataQuery query) {
        ServerSearchConditions replaced = replaceVariables(key);
        // The query's own where items and params stay first. This filter's items are appended,
        // never replacing them.
        List<WhereItem> items = new ArrayList<>(query.getWhereItems());
        items.addAll(replaced.whereItems);
        query.setWhereItems(items);
        List<ServerRequestParam> params = new ArrayList<>(query.getRequestParams());
        params.addAll(replaced.requestParams);
        query.setRequestParams(params);
    }
}
