/*
 * A calculated field whose value comes from a data source query. The constructor reads an
 * aggregate function, data source id, field id, sort options and search options from JSON.
 * getSelectQuery combines these into a SelectDataQuery for a given filter key, using filter values
 * that the ServerFilteredControl methods store per key in the shared serverSearchOptions. The
 * reported data type follows the aggregate: COUNT is always a number; otherwise the type of the
 * affected field is looked up in the application-wide config.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedField extends CalculatedField implements ServerFilteredControl {

    private ParsingUtils.ServerSortConditions serverSortOptions = new ParsingUtils.ServerSortConditions();
    /**
     * Replaced by a freshly parsed object when search is enabled in JSON; every filter method
     * below reads or writes whichever instance is current.
     */
    private ServerSearchConditions serverSearchOptions = new ServerSearchConditions();

    private AggregateFunction aggregateFunction;
    /**
     * Stays 0 when "dataSourceId" is absent.
     */
    private int dataSourceId;

    public DSCalculatedField(SnappiiButton button, JsonObject jsonObject, Config config) {
        super(button, jsonObject, config);
        parseDataSourceFieldFromJson(jsonObject, config);
    }

    private void parseDataSourceFieldFromJson(JsonObject jsonObject, Config config) {
        // A missing "formula" key gives AggregateFunction.none(), so both branches assign
        // aggregateFunction before it is dereferenced in getDsFieldType and getFieldType.
        if (jsonObject.get("formula") != null) {
            aggregateFunction = AggregateFunction.fromString(jsonObject.get("formula").getAsString());
        } else {
            aggregateFunction = AggregateFunction.none();
        }
        // Must be read before the search options, because parseSearchOptions and
        // parseRequestParams both look up the data source by this id.
        if (jsonObject.get("dataSourceId") != null) {
            dataSourceId = jsonObject.get("dataSourceId").getAsInt();
        }
        if (jsonObject.get("fieldId") != null) {
            setFieldId(FieldId.parseFromJson(jsonObject, "fieldId"));
        }
        setTypeCalculatedField(DataType.DATASOURCE);
        JsonElement listSortOptions = jsonObject.get("listSortOptions");
        serverSortOptions = ParsingUtils.parseServerSortConditions(listSortOptions);
        JsonElement listSearchOptions = jsonObject.get("listSearchOptions");
        if (listSearchOptions != null) {
            parseSearchOptions(listSearchOptions, config);
            // Runs whether or not "isEnabled" is set, and after parseSearchOptions on purpose: if
            // the order were swapped, the replacement object would drop these request params.
            serverSearchOptions.requestParams = ParsingUtils.parseRequestParams(listSearchOptions.getAsJsonObject(), config.getDataSourceById(getDataSourceId()));
        }
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String key) {
        this.serverSearchOptions.setSearchFilterValues(values, key);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String key) {
        return this.serverSearchOptions.getSearchFilterValues(key);
    }

    @Override
    public List<String> getFilterVariables() {
        return serverSearchOptions.getVariables();
    }

    @Override
    public boolean isFilterReady(String key) {
        return serverSearchOptions.isFilterReady(key);
    }

    @Override
    public void clearFilterValues() {
        serverSearchOptions.clearValues();
    }

    private void parseSearchOptions(JsonElement listSearchOptions, Config config) {
        JsonObject json = listSearchOptions.getAsJsonObject();
        if (json.get("isEnabled") != null && json.get("isEnabled").getAsBoolean()) {
            DataSource dataSource = config.getDataSourceById(getDataSourceId());
            serverSearchOptions = ParsingUtils.parseServerConditions(listSearchOptions, dataSource);
        }
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    /**
     * Builds a new query on each call. The key picks which stored filter values assignToQuery
     * applies, so different keys can yield different where conditions over the same source and
     * sort.
     */
    public SelectDataQuery getSelectQuery(String key) {
        SelectDataQuery query = new SelectDataQuery();
        query.setAggregateFunction(getAggregateFunction());
        query.setDataSourceId(getDataSourceId());
        query.setSortOptions(serverSortOptions.serverSortOptions);
        getServerFilter().assignToQuery(key, query);
        return query;
    }

    /**
     * With no affected field name, the type is "numeric" for any function type except CUSTOM,
     * which gives "text". Otherwise the named field's type comes from the data source, or "" when
     * the source or field is missing. The lookup uses SnappiiApplication.getConfig(), not the
     * Config passed to the constructor.
     */
    public String getDsFieldType() {
        String fieldType;
        String fieldName = aggregateFunction.getAffectedField();
        if (StringUtils.isEmpty(fieldName)) {
            fieldType = aggregateFunction.getFunctionType() != DataSourceEnums.AggregateFunctionType.CUSTOM ? "numeric" : "text";
        } else {
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(getDataSourceId());
            if (ds == null) {
                fieldType = "";
            } else {
                DataField df = ds.getFieldById(fieldName);
                fieldType = df != null ? df.getFieldType() : "";
            }
        }
        return fieldType;
    }

    @Override
    public DataType getFieldType() {
        DataType type;
        if (aggregateFunction.getFunctionType() == DataSourceEnums.AggregateFunctionType.COUNT) {
            type = DataType.NUMBER;
        } else {
            String typeText = getDsFieldType();
            // Any unrecognised text falls through to TEXT. For example, "numeric" maps to NUMBER,
            // while a missing field gives "" and so TEXT.
            type = typeText.equals("datetime") ? DataType.DATETIME
                    : typeText.equals("date") ? DataType.DATE
                    : typeText.equals("time") ? DataType.TIME
                    : typeText.equals("numeric") ? DataType.NUMBER
                    : typeText.equals("boolean") ? DataType.BOOLEAN
                    : DataType.TEXT;
        }
        return type;
    }

    @Override
    public String getPaymentFieldType() {
        return "_dontuse_";
    }

    public ServerSearchConditions getServerFilter() {
        return this.serverSearchOptions;
    }
}
