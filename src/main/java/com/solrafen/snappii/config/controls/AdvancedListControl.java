/*
 * Adds search, sort, permission and display settings to the base view settings. fromJson runs the
 * base parse first, so the data source id is already set when the search options are resolved
 * against that data source. At query time, assignSearchFilter copies the user's advanced search
 * items onto a SelectDataQuery. getSimpleSearchFields reads the data source from the app-wide
 * config rather than the one passed to fromJson.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of data source records with search, sort, add/edit/delete and sharing. JSON keys besides
 * those of AdvancedControlBase: "listSearchOptions", "listSortOptions", "allowAdd", "allowUpdate",
 * "allowDelete", "searchable", "showSimpleSearch", "showAdvancedSearchButton", "showShareButton",
 * "showRefreshButton" (all 1/0), "addFormControlId", "updateFormControlId", "emptyDataMessage",
 * "searchScope" ("local" or "remote").
 */
public abstract class AdvancedListControl extends AdvancedControlBase {

    /**
     * Starts as empty conditions, so a list without "listSearchOptions" still has a non-null
     * object.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();
    private List<SortOption> sortOptions = new ArrayList<>();
    /**
     * Null until setAdvancedSearchWhereItems is called; assignSearchFilter treats null as no
     * conditions.
     */
    private List<WhereItem> advancedSearchWhereItems;
    /**
     * The three permissions default to false, so adding, updating and deleting stay off unless the
     * JSON sets them to 1.
     */
    private boolean userHasAddPermission;
    private boolean userHasUpdatePermission;
    private boolean userHasDeletePermission;
    private boolean searchable = true;
    private boolean showSimpleSearch = true;
    private boolean showAdvancedSearchButton;
    private boolean showShareButton;
    private boolean showRefreshButton = true;
    private String addFormControlId = "";
    private String updateFormControlId = "";
    private String emptyDataMessage = "";
    private DataSource.Scope searchScope;

    public AdvancedListControl(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject json, Config config) {
        // Must come first: the data source lookup below uses the id that the base parse sets.
        super.fromJson(json, config);
        if (json.has("listSearchOptions") && json.get("listSearchOptions").isJsonObject()) {
            JsonObject searchOptions = json.get("listSearchOptions").getAsJsonObject();
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            serverSearchOptions = ParsingUtils.parseServerConditions(searchOptions, dataSource);
            // Overwrites the request parameters on the conditions object just built, using a
            // second parse of the same JSON and data source.
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(searchOptions, dataSource);
        }
        if (json.has("listSortOptions")) {
            // A null result keeps the earlier list. This list is separate from the base class's
            // client sort list, although both come from the same key.
            List<SortOption> parsed = ParsingUtils.parseServerSortConditions(json.get("listSortOptions")).serverSortOptions;
            if (parsed != null) {
                sortOptions = parsed;
            }
        }
        // Each current value is passed in as the default, so an absent key keeps it; a present key
        // is true only for 1, so "allowAdd": 2 gives false.
        userHasAddPermission = flag(json, "allowAdd", userHasAddPermission);
        userHasUpdatePermission = flag(json, "allowUpdate", userHasUpdatePermission);
        userHasDeletePermission = flag(json, "allowDelete", userHasDeletePermission);
        searchable = flag(json, "searchable", searchable);
        showSimpleSearch = flag(json, "showSimpleSearch", showSimpleSearch);
        showAdvancedSearchButton = flag(json, "showAdvancedSearchButton", showAdvancedSearchButton);
        showShareButton = flag(json, "showShareButton", showShareButton);
        showRefreshButton = flag(json, "showRefreshButton", showRefreshButton);
        if (json.has("addFormControlId")) {
            addFormControlId = json.get("addFormControlId").getAsString();
        }
        if (json.has("updateFormControlId")) {
            updateFormControlId = json.get("updateFormControlId").getAsString();
        }
        if (json.has("emptyDataMessage")) {
            emptyDataMessage = json.get("emptyDataMessage").getAsString();
        }
        if (json.has("searchScope")) {
            searchScope = DataSource.Scope.fromValue(json.get("searchScope").getAsString());
        }
    }

    /**
     * A non-numeric value makes getAsInt throw.
     */
    private static boolean flag(JsonObject json, String key, boolean defaultValue) {
        return json.has(key) ? json.get(key).getAsInt() == 1 : defaultValue;
    }

    public ServerSearchConditions getServerSearchOptions() {
        return serverSearchOptions;
    }

    public List<SortOption> getSortOptions() {
        return sortOptions;
    }

    public List<WhereItem> getAdvancedSearchWhereItems() {
        return advancedSearchWhereItems;
    }

    public void setAdvancedSearchWhereItems(List<WhereItem> advancedSearchWhereItems) {
        this.advancedSearchWhereItems = advancedSearchWhereItems;
    }

    /**
     * Puts the user's advanced search conditions on the query; subclasses add their fixed ones.
     */
    public void assignSearchFilter(SelectDataQuery query) {
        // A new list on each call, so the query does not hold the control's own list; addAll
        // copies only the references, so the WhereItem objects are shared.
        List<WhereItem> whereItems = new ArrayList<>();
        if (advancedSearchWhereItems != null) {
            whereItems.addAll(advancedSearchWhereItems);
        }
        query.setWhereItems(whereItems);
    }

    /**
     * The fields the simple search looks in: every field of the list's data source.
     */
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> fields = new ArrayList<>();
        // A missing data source or a null field list gives an empty list rather than null.
        DataSource dataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        if (dataSource != null && dataSource.getFields() != null) {
            fields.addAll(dataSource.getFields());
        }
        return fields;
    }

    public String getLocalizedFieldName(DataField field) {
        // Returns the field's raw name, with no translation at this level.
        return field.getName();
    }

    /**
     * Null means the scope of the data source itself.
     */
    public DataSource.Scope getSearchScope() {
        return searchScope;
    }

    public boolean isUserHasAddPermission() {
        return userHasAddPermission;
    }

    public boolean isUserHasUpdatePermission() {
        return userHasUpdatePermission;
    }

    public boolean isUserHasDeletePermission() {
        return userHasDeletePermission;
    }

    public boolean isSearchable() {
        return searchable;
    }

    public boolean isShowSimpleSearch() {
        return showSimpleSearch;
    }

    public boolean isShowAdvancedSearchButton() {
        return showAdvancedSearchButton;
    }

    public boolean isShowShareButton() {
        return showShareButton;
    }

    public boolean isShowRefreshButton() {
        return showRefreshButton;
    }

    public String getAddFormControlId() {
        return addFormControlId;
    }

    public void setAddFormControlId(String addFormControlId) {
        this.addFormControlId = addFormControlId;
    }

    public String getUpdateFormControlId() {
        return updateFormControlId;
    }

    public void setUpdateFormControlId(String updateFormControlId) {
        this.updateFormControlId = updateFormControlId;
    }

    public String getEmptyDataMessage() {
        return emptyDataMessage;
    }

    public void setEmptyDataMessage(String emptyDataMessage) {
        this.emptyDataMessage = emptyDataMessage;
    }
}
