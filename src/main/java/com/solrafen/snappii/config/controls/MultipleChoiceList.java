/*
 * Turns a choice-list control's JSON into its settings: single or multiple selection, standard or
 * extended view, and where the choices come from. The choices come either from a static, ordered
 * set of strings or from a data source binding with server search, request and sort conditions.
 * The constructor passes the JSON to the superclass first and then runs parseFromJson, which needs
 * the config to resolve data sources by id. The ServerFilteredControl methods read and write the
 * search conditions held in dbOptions. parseFromJson fills those only in the data-source branch.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.interfaces.ServerFilteredControl;
import com.solrafen.snappii.utils.ParsingUtils;
import com.solrafen.snappii.utils.ServerSearchConditions;
import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class MultipleChoiceList extends LoginSignUpInput implements HasFieldId, HasPaymentField, ServerFilteredControl {
    private static final String TAG = MultipleChoiceList.class.getName();

    public enum ChoiceListSource {
        DATA_SOURCE,
        STATIC_LIST
    }

    public enum SelectionType {
        SINGLE,
        MULTIPLE
    }

    public enum ViewMode {
        STANDARD,
        EXTENDED
    }

    /**
     * Defaults hold until parseFromJson runs, and it always sets selection type, view mode,
     * source, delimiter and payment field type.
     */
    private SelectionType selectionType = SelectionType.SINGLE;
    /**
     * A LinkedHashSet keeps the JSON order and drops repeats, so ["A","B","A"] is stored as A, B.
     */
    private Set<String> options = new LinkedHashSet<String>();
    private boolean allowAddOptions;
    /**
     * Always stored through setDelimiter, which may append a trailing space.
     */
    private String delimiter;
    private FieldId fieldId = FieldId.EMPTY;
    private String placeHolder = "";
    /**
     * A non-null default, so getDbOptions() returns an object even for static lists; the
     * data-source branch replaces it.
     */
    private ChoiceFromDBOptions dbOptions = new ChoiceFromDBOptions();
    private ChoiceListSource choiceListSource = ChoiceListSource.STATIC_LIST;
    private ViewMode viewMode = ViewMode.STANDARD;
    private Instructions instructions;
    private String paymentFieldType = "_dontuse_";

    public MultipleChoiceList(SnappiiButton button, JsonObject ctrlObj, Config config) {
        super(button, ctrlObj);
        parseFromJson(ctrlObj, config);
    }

    public void parseFromJson(JsonObject ctrlObj, Config config) {
        // Any value other than the exact string "single" selects MULTIPLE, for example "multiple"
        // or "Single". A missing key gives SINGLE.
        JsonElement selectionType = ctrlObj.get("selectionType");
        if (selectionType != null) {
            setSelectionType("single".equals(selectionType.getAsString()) ? SelectionType.SINGLE : SelectionType.MULTIPLE);
        }
        else {
            setSelectionType(SelectionType.SINGLE);
        }

        JsonElement viewMode = ctrlObj.get("viewMode");
        if (viewMode != null) {
            // Only the exact text "Extended View" selects EXTENDED; any other value falls back to
            // STANDARD.
            boolean isExtendedMode = "Extended View".equals(viewMode.getAsString());
            setViewMode(isExtendedMode ? ViewMode.EXTENDED : ViewMode.STANDARD);
        }
        else {
            setViewMode(ViewMode.STANDARD);
        }

        //use datasource
        if (ctrlObj.get("useOptionsDataSource") != null && ctrlObj.get("useOptionsDataSource").getAsInt() == 1) {
            // In this branch optionDataSourceId and bindingFieldId are read without checks, so
            // they must be present or get() returns null and the call throws.
            setChoiceListSource(ChoiceListSource.DATA_SOURCE);
            ChoiceFromDBOptions options = new ChoiceFromDBOptions();
            options.setDataSourceId(ctrlObj.get("optionDataSourceId").getAsInt());
            options.setFieldId(ctrlObj.get("bindingFieldId").getAsString());
            if (ctrlObj.get("multiChoiceParentControl") != null) {
                options.setParentMultipleInputId(ctrlObj.get("multiChoiceParentControl").getAsString());
            }
            // Search conditions and request params are parsed against the data source definition
            // that config returns for the id just set on options.
            JsonObject searchOptionsJson = null;
            if (ctrlObj.has("listSearchOptions")) {
                searchOptionsJson = ctrlObj.get("listSearchOptions").getAsJsonObject();
            }
            if (searchOptionsJson != null && !searchOptionsJson.isJsonNull()) {
                options.setServerSearchOptions(ParsingUtils.parseServerConditions(searchOptionsJson,
                                                                                  config.getDataSourceById(options.getDataSourceId())));
                options.getServerSearchOptions().requestParams =
                        ParsingUtils.parseRequestParams(searchOptionsJson, config.getDataSourceById(options.getDataSourceId()));
            }
            // Sort options are parsed and set in every data-source case, whether or not search
            // options were given.
            options.setSortOptions(ParsingUtils.parseServerSortConditions(ctrlObj.get("listSortOptions")).serverSortOptions);
            setDbOptions(options);
        }
        //use options
        else {
            setChoiceListSource(ChoiceListSource.STATIC_LIST);
            // Both allowAddOptions and options are required for static lists. Only the string "1"
            // enables adding options.
            setAllowAddOptions("1".equals(ctrlObj.get("allowAddOptions").getAsString()));
            JsonArray array = ctrlObj.get("options").getAsJsonArray();
            Set<String> choices = new LinkedHashSet<String>();
            for (JsonElement option : array) {
                choices.add(option.getAsString());
            }
            setOptions(choices);
        }

        JsonElement delimiter = ctrlObj.get("delimiter");
        // A missing delimiter defaults to ", "; an explicit one goes through setDelimiter, so ";"
        // becomes "; ".
        setDelimiter(delimiter != null ? delimiter.getAsString() : ", ");
        // Must run after setDbOptions above, because it writes requestParams on the dbOptions
        // field, not on the local options object.
        if (choiceListSource == ChoiceListSource.DATA_SOURCE && ctrlObj.has("listSearchOptions")) {
            JsonObject searchOptionsJson = ctrlObj.get("listSearchOptions").getAsJsonObject();
            dbOptions.getServerSearchOptions().requestParams =
                    ParsingUtils.parseRequestParams(searchOptionsJson, config.getDataSourceById(dbOptions.getDataSourceId()));
        }
        // instructions stays null when the key is absent, so getInstructions callers must allow
        // null.
        if (ctrlObj.has("instructions")) {
            instructions = Instructions.fromJson(ctrlObj.getAsJsonObject("instructions"));
        }
        setPaymentFieldType(PaymentField.parseFromJson(ctrlObj));
    }

    public String getPlaceHolder() {
        return placeHolder;
    }

    public void setPlaceHolder(String placeHolder) {
        this.placeHolder = placeHolder;
    }

    public SelectionType getSelectionType() {
        return selectionType;
    }

    public void setSelectionType(SelectionType selectionType) {
        this.selectionType = selectionType;
    }

    public Set<String> getOptions() {
        return options;
    }

    public void setOptions(Set<String> options) {
        this.options = options;
    }

    public boolean isAllowAddOptions() {
        return allowAddOptions;
    }

    public void setAllowAddOptions(boolean allowAddOptions) {
        this.allowAddOptions = allowAddOptions;
    }

    public void setFieldId(FieldId fieldId) {
        this.fieldId = fieldId;
    }

    @Override
    public FieldId getFieldId() {
        return fieldId;
    }

    public String getDelimiter() {
        return delimiter;
    }

    public void setDelimiter(String delimiter) {
        // A non-empty delimiter without a trailing space gets one, so "|" becomes "| ". An empty
        // string stays empty, and null throws on length().
        if (delimiter.length() > 0 && !delimiter.endsWith(" ")) {
            delimiter += " ";
        }
        this.delimiter = delimiter;
    }

    public ChoiceFromDBOptions getDbOptions() {
        return dbOptions;
    }

    public void setDbOptions(ChoiceFromDBOptions dbOptions) {
        this.dbOptions = dbOptions;
    }

    public void setChoiceListSource(ChoiceListSource choiceListSource) {
        this.choiceListSource = choiceListSource;
    }

    public ChoiceListSource getChoiceListSource() {
        return choiceListSource;
    }

    public ViewMode getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewMode viewMode) {
        this.viewMode = viewMode;
    }

    @Override
    public void setFilterValues(HashMap<String, SValue> values, String inputFieldId) {
        getDbOptions().getServerSearchOptions().setSearchFilterValues(values, inputFieldId);
    }

    @Override
    public HashMap<String, SValue> getFilterValues(String inputFieldId) {
        return getDbOptions().getServerSearchOptions().getSearchFilterValues(inputFieldId);
    }

    @Override
    public List<String> getFilterVariables() {
        return getDbOptions().getServerSearchOptions().getVariables();
    }

    @Override
    public boolean isFilterReady(String excludeInputFieldId) {
        // Checks dbOptions for null but not its server search options, unlike clearFilterValues
        // below.
        return dbOptions != null && dbOptions.getServerSearchOptions().isFilterReady(excludeInputFieldId);
    }

    @Override
    public void clearFilterValues() {
        // Both levels are checked, so on a static list or with no parsed search options this
        // returns without doing anything.
        if (getDbOptions() != null && getDbOptions().getServerSearchOptions() != null) {
            getDbOptions().getServerSearchOptions().clearValues();
        }
    }

    public ServerSearchConditions getServerFilter() {
        return getDbOptions().getServerSearchOptions();
    }

    public Instructions getInstructions() {
        return instructions;
    }

    @Override
    public String getPaymentFieldType() {
        return paymentFieldType;
    }

    public void setPaymentFieldType(String paymentFieldType) {
        this.paymentFieldType = paymentFieldType;
    }
}
