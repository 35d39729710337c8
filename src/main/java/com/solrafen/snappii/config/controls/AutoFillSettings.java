/*
 * Builds a form's auto-fill settings from JSON in one static step. The class has no setters, so
 * fromJson is the only place its fields are set.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

/**
 * How a form fills itself from a data source record: the data source and the search conditions
 * that pick the record, {"dataSourceId": 3, "listSearchOptions": {...}}.
 */
public class AutoFillSettings {

    private int dataSourceId;
    private ServerSearchConditions filterOptions = new ServerSearchConditions();

    public static AutoFillSettings fromJson(JsonObject json, Config config) {
        AutoFillSettings settings = new AutoFillSettings();
        if (json.has("dataSourceId")) {
            settings.dataSourceId = json.get("dataSourceId").getAsInt();
        }
        // Search options are parsed only when the key holds a JSON object; otherwise filterOptions
        // stays a fresh, empty ServerSearchConditions instead of null.
        if (json.has("listSearchOptions") && json.get("listSearchOptions").isJsonObject()) {
            JsonObject searchOptions = json.get("listSearchOptions").getAsJsonObject();
            // dataSourceId must be read first because both parsers look the data source up by it;
            // when "dataSourceId" is absent the lookup is made with 0.
            settings.filterOptions = ParsingUtils.parseServerConditions(searchOptions,
                    config.getDataSourceById(settings.dataSourceId));
            // Assigned after parseServerConditions, so it overwrites any requestParams the
            // returned conditions already held.
            settings.filterOptions.requestParams =
                    ParsingUtils.parseRequestParams(searchOptions, config.getDataSourceById(settings.dataSourceId));
        }
        return settings;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public ServerSearchConditions getFilterOptions() {
        return filterOptions;
    }
}
