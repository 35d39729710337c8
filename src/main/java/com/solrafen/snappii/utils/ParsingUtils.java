/*
 * Turns list-control config JSON into SortOption, WhereItem and ServerRequestParam lists. Each
 * public method takes null or a wrongly typed element and then returns an empty result. Entries
 * that are not objects, or that lack fieldId (sort) or name (array-form params), are skipped
 * rather than failing. Most leaf values pass through string, so numbers and nested JSON reach the
 * model types as text.
 */
package com.solrafen.snappii.utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.ServerRequestParam;
import com.solrafen.snappii.database.SortOption;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Reads the server search and sort options of list controls from the app config.
 * <p>
 * "listSearchOptions": {"isEnabled": true,
 *   "conditions": [{"fieldId": "f1", "condition": "EQUALS", "value": "x" | "variable": "controlId",
 *                   "operator": "AND"}, {"condition": "LEFT_BRACKET"}, ...],
 *   "requestParams": [{"name": "q", "value": "..."}] or {"q": "..."}}
 * <p>
 * "listSortOptions": [{"fieldId": "f1", "sortType": "ASC" | "DESC", "checked": true}, ...], or an
 * object holding that array as "sortOptions".
 */
public class ParsingUtils {

    private ParsingUtils() {
    }

    /** The sort options of a list; none for a missing or null element. */
    public static ServerSortConditions parseServerSortConditions(final JsonElement element) {
        final ServerSortConditions result = new ServerSortConditions();
        JsonArray array = null;
        // Accepts either a bare array or an object holding the array as sortOptions; anything else
        // leaves the result empty.
        if (element != null && element.isJsonArray()) {
            array = element.getAsJsonArray();
        } else if (element != null && element.isJsonObject() && element.getAsJsonObject().has("sortOptions")
                && element.getAsJsonObject().get("sortOptions").isJsonArray()) {
            array = element.getAsJsonObject().getAsJsonArray("sortOptions");
        }
        if (array != null) {
            for (JsonElement item : array) {
                if (!item.isJsonObject()) {
                    continue;
                }
                final JsonObject json = item.getAsJsonObject();
                final String fieldId = string(json, "fieldId");
                if (fieldId == null) {
                    continue;
                }
                String sortType = string(json, "sortType");
                // Only a sortType equal to SortOption.DESC, ignoring case, stays descending. A
                // missing or unknown value becomes ASC, so "desc" gives DESC and "random" gives
                // ASC.
                sortType = SortOption.DESC.equalsIgnoreCase(sortType) ? SortOption.DESC : SortOption.ASC;
                // checked defaults to true when the key is missing or JSON null.
                final boolean checked = !json.has("checked") || json.get("checked").isJsonNull()
                        || json.get("checked").getAsBoolean();
                // Options are added in config order.
                result.serverSortOptions.add(new SortOption(fieldId, sortType, checked));
            }
        }
        return result;
    }

    /** The where items of "listSearchOptions" (see the class comment), on the data source's fields. */
    public static ServerSearchConditions parseServerConditions(final JsonElement element, final DataSource dataSource) {
        final List<WhereItem> items = new ArrayList<>();
        if (element != null && element.isJsonObject()) {
            final JsonElement conditions = element.getAsJsonObject().get("conditions");
            if (conditions != null && conditions.isJsonArray()) {
                // Conditions keep their config order, bracket items included, since WhereItem
                // order carries the grouping.
                for (JsonElement conditionElement : conditions.getAsJsonArray()) {
                    if (conditionElement.isJsonObject()) {
                        items.add(parseWhereItem(conditionElement.getAsJsonObject(), dataSource));
                    }
                }
            }
        }
        return new ServerSearchConditions(items, null);
    }

    /** The web-service request params of "listSearchOptions" (see the class comment). */
    public static List<ServerRequestParam> parseRequestParams(final JsonObject json, final DataSource dataSource) {
        final List<ServerRequestParam> params = new ArrayList<>();
        // With a null json, the method returns the empty list.
        final JsonElement element = json != null ? json.get("requestParams") : null;
        if (element == null || element.isJsonNull()) {
            return params;
        }
        if (element.isJsonArray()) {
            for (JsonElement item : element.getAsJsonArray()) {
                if (item.isJsonObject()) {
                    final String name = string(item.getAsJsonObject(), "name");
                    if (name != null) {
                        // The value may be null when the item has no value.
                        params.add(new ServerRequestParam(name, string(item.getAsJsonObject(), "value")));
                    }
                }
            }
        } else if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                final JsonElement value = entry.getValue();
                // JSON null stays a null value, primitives become their text, and nested JSON
                // becomes its JSON text. For example, {"q":"x","n":5,"o":{"a":1}} gives q=x, n=5
                // and o={"a":1}.
                params.add(new ServerRequestParam(entry.getKey(),
                        value == null || value.isJsonNull() ? null : value.isJsonPrimitive() ? value.getAsString() : value.toString()));
            }
        }
        return params;
    }

    private static WhereItem parseWhereItem(final JsonObject json, final DataSource dataSource) {
        final AdvancedSearchCondition condition = AdvancedSearchCondition.fromString(string(json, "condition"));
        // The operator defaults to "AND" only when the key is absent. An explicit JSON null passes
        // null on through string.
        final String operator = json.has("operator") ? string(json, "operator") : "AND";
        DataField field = null;
        final String fieldId = string(json, "fieldId");
        // Bracket conditions get no field. A lookup happens only when both a fieldId and a data
        // source are present.
        if (!condition.isBracket() && fieldId != null && dataSource != null) {
            field = dataSource.getFieldById(fieldId);
        }
        final WhereItem item = new WhereItem(field, condition, string(json, "value"), operator);
        final String variable = string(json, "variable");
        // The variable is set only when non-empty, and the literal value is passed along either
        // way.
        if (variable != null && !variable.isEmpty()) {
            item.setVariable(variable);
        }
        return item;
    }

    private static String string(final JsonObject json, final String name) {
        final JsonElement element = json.get(name);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        // Primitives come back via getAsString (the number 5 gives "5"), while objects and arrays
        // give their JSON text.
        return element.isJsonPrimitive() ? element.getAsString() : element.toString();
    }

    /** The server sort options of a list control. */
    public static class ServerSortConditions implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Public and mutable: parseServerSortConditions appends to this list directly.
         */
        public List<SortOption> serverSortOptions = new ArrayList<>();
    }
}
