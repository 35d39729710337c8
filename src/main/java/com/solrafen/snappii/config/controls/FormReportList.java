/*
 * A list of reports produced for one form. fromJson reads the form id and a group-by-date flag,
 * and sets the data source id to -1. Every search query is limited to that form and to reports
 * belonging to the current app or to no app, with any advanced-search conditions appended
 * afterwards. Sorting puts date descending first when grouping by date; the search scope is local,
 * delete is permitted, and both simple and advanced search are shown.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.SortOption;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormReportList extends AdvancedListControl {

    private String formId;
    private boolean groupByDate;

    public FormReportList(Control button) {
        super(button);
        this.formId = "";
        this.groupByDate = false;
    }

    @Override
    public void fromJson(JsonObject json, Config config) {
        super.fromJson(json, config);
        // Set after super.fromJson so that it overrides any id the base parse assigned.
        // getSimpleSearchFields then calls getFieldById on the source found under -1, so the
        // config must hold one there.
        setDataSourceId(-1);
        // Both "formId" and "groupByDate" are required, since a missing key makes get return null
        // before getAsString. Only the value "1" turns grouping on; "0" or "true" leave it off.
        formId = json.get("formId").getAsString();
        groupByDate = "1".equals(json.get("groupByDate").getAsString());
    }

    public String getFormId() {
        return formId;
    }

    @Override
    protected List<DataField> getSimpleSearchFields() {
        List<DataField> simpleSearchFields = new ArrayList<>();
        DataSource reportsDataSource = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
        simpleSearchFields.add(reportsDataSource.getFieldById("reportName"));
        simpleSearchFields.add(reportsDataSource.getFieldById("reportContentType"));
        return simpleSearchFields;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        List<WhereItem> result = new ArrayList<>();
        DataField formIdField = new DataField();
        formIdField.setId("formId");
        result.add(new WhereItem(formIdField, AdvancedSearchCondition.EQUALS, this.getFormId(), "AND"));
        DataField appDbIdField = new DataField();
        appDbIdField.setId("appDbId");
        Integer appDbId = SnappiiApplication.getConfig().getAppDbId();
        // reports of this app or without any app
        result.add(new WhereItem(null, AdvancedSearchCondition.LEFT_BRACKET, "", "AND"));
        // getAppDbId must not be null, or unboxing it for Integer.toString throws.
        result.add(new WhereItem(appDbIdField, AdvancedSearchCondition.EQUALS, Integer.toString(appDbId), "OR"));
        result.add(new WhereItem(appDbIdField, AdvancedSearchCondition.IS_NULL, "", "OR"));
        result.add(new WhereItem(null, AdvancedSearchCondition.RIGHT_BRACKET, "", "AND"));

        // Advanced conditions come after the fixed form and app filters, so they can only narrow
        // those results.
        List<WhereItem> advancedSearch = getAdvancedSearchWhereItems();
        if (advancedSearch != null) {
            result.addAll(advancedSearch);
        }
        query.setWhereItems(result);
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public DataSource.Scope getSearchScope() {
        return DataSource.Scope.LOCAL;
    }

    public boolean isGroupByDate() {
        return groupByDate;
    }

    @Override
    public List<SortOption> getSortOptions() {
        // The returned list is never null. With grouping on and a parent list of [name ASC], the
        // result is [date DESC, name ASC]; with grouping off and a null parent list, it is empty.
        List<SortOption> result = new ArrayList<>();
        if (isGroupByDate()) {
            SortOption dateSort = new SortOption();
            dateSort.setChecked(true);
            dateSort.setFieldId("date");
            dateSort.setSortType("DESC");
            result.add(dateSort);
        }

        List<SortOption> parentSortOptions = super.getSortOptions();
        if (parentSortOptions != null) {
            result.addAll(parentSortOptions);
        }
        return result;
    }

    @Override
    public boolean isShowAdvancedSearchButton() {
        return true;
    }

    @Override
    public boolean isShowSimpleSearch() {
        return true;
    }

    /**
     * Maps three field ids to localization keys, e.g. "timestamp" to "reportDate", and passes the
     * field's own name along. Any other field goes to the base implementation.
     */
    @Override
    public String getLocalizedFieldName(DataField field) {
        String localizationStringId = "";
        if ("reportName".equals(field.getId())) {
            localizationStringId = "reportName";
        } else if ("timestamp".equals(field.getId())) {
            localizationStringId = "reportDate";
        } else if ("reportContentTypeEnum".equals(field.getId())) {
            localizationStringId = "reportFormat";
        }
        return StringUtils.isNotBlank(localizationStringId) ? Utils.getLocalString(localizationStringId, field.getName()) : super.getLocalizedFieldName(field);
    }
}
