/*
 * Converts data between data source records and form control values, in both directions. Incoming
 * field strings are typed into SValue objects by fillDataSourceItem, getSValueForField and
 * createSValueForField and kept on a DatasourceItem. getSValues and the private get*Value helpers
 * then map those item values onto controls through data mappings, merging several fields into one
 * value for location, video, code, multiple choice and document controls. getDatasourceValues and
 * its variants go the other way, flattening control values into maps of field id (or control name)
 * to string, with dates formatted as UTC. The remaining helpers build queries, handle OAuth logout
 * and list local data sources to sync; many methods read the shared config from
 * SnappiiApplication.
 */
package com.solrafen.snappii.database;

import android.util.Log;

import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.FieldId;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.CodeInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataMapping;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.DatetimeInput;
import com.solrafen.snappii.config.controls.DocumentUploadInput;
import com.solrafen.snappii.config.controls.HasFieldId;
import com.solrafen.snappii.config.controls.Label;
import com.solrafen.snappii.config.controls.LocationInput;
import com.solrafen.snappii.config.controls.MultipleChoiceList;
import com.solrafen.snappii.config.controls.PdfFormControl;
import com.solrafen.snappii.config.controls.PdfFormDataMapping;
import com.solrafen.snappii.config.controls.TableSelectionControl;
import com.solrafen.snappii.config.controls.TableSelectionDataMapping;
import com.solrafen.snappii.config.controls.VideoInput;
import com.solrafen.snappii.config.controls.VideoPlayer;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.database.query.UpdateDataQuery;
import com.solrafen.snappii.network.NewSnappiiRequestor;
import com.solrafen.snappii.ui.view.PDFForms.FieldType;
import com.solrafen.snappii.ui.view.PDFForms.PdfField;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.Aggregates;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.LocationUtils;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAudioValue;
import com.solrafen.snappii.values.SBooleanValue;
import com.solrafen.snappii.values.SCalendarValue;
import com.solrafen.snappii.values.SCodeValue;
import com.solrafen.snappii.values.SFileValue;
import com.solrafen.snappii.values.SImageValue;
import com.solrafen.snappii.values.SListValue;
import com.solrafen.snappii.values.SLocationValue;
import com.solrafen.snappii.values.SNumericValue;
import com.solrafen.snappii.values.SPdfFormValue;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;
import com.solrafen.snappii.values.SVideoValue;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Holds only static helpers; the private constructor keeps it from being instantiated.
 */
public final class DataSourceUtils {

    private static final String TAG = DataSourceUtils.class.getName();

    /**
     * Negative status codes for data source failures, each distinct, with the general custom case
     * set apart at -100.
     */
    public static int ERROR_DATASOURCE = -1;
    public static int ERROR_USER_TOKEN_EXPIRED = -2;
    public static int ERROR_RESPONSE_ERROR = -3;
    public static int ERROR_APPCREATOR_TOKEN_EXPIRED = -4;
    public static int ERROR_RESPONSE_PARSING_ERROR = -5;
    public static int ERROR_CUSTOM_CONSUMER_TOKEN_EXPIRED_OR_MISSING = -6;
    public static int ERROR_CUSTOM = -100;

    private DataSourceUtils() {
    }

    /**
     * Collects data sources whose web settings use the "user" OAuth mode; those with no web
     * settings are skipped, and an empty list comes back while no config is loaded.
     */
    private static List<DataSource> getDataSourceWithOAuth() {
        List<DataSource> dataSources = new ArrayList<DataSource>();

        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }

        for (DataSource ds : config.getDataSources()) {
            if (ds.getWebSettings() != null && "user".equals(ds.getWebSettings().getoAuthMode())) {
                dataSources.add(ds);
            }
        }
        return dataSources;
    }


    /**
     * Resolves the control's FieldId and reads that field from the item. With an item it uses the
     * id for the item's data source, otherwise the default id. It yields null when the control has
     * no FieldId, the field is marked don't-use or the field is not in the item.
     */
    public static SValue getValueFromDatasourceItem(DatasourceItem item, Control button){

        SValue resultValue = null;

        FieldId fieldId = getDatasourceFieldIdForButton(button);
        if (fieldId != null){
            Integer id = item != null ? item.getDataSourceId() : null;
            if (!fieldId.isDontUse(id)){
                String dsFieldName = id != null ? fieldId.getId(id) : fieldId.getId();
                resultValue = getValueFromDSByFieldId(item, dsFieldName);
            }
        }

        return resultValue;

    }


    /**
     * Looks up a single field by its data source field name; a blank name or null item yields null
     * without a lookup.
     */
    public static SValue getValueFromDSByFieldId(DatasourceItem item, String dsFieldName){

        SValue resultValue = null;

        if (StringUtils.isNotBlank(dsFieldName) && item != null){

            Map<String, SValue> fields = item.getValues();
            resultValue = fields.get(dsFieldName);
            if (resultValue != null){
                // A found value is returned through clone with a fresh guid as argument; a missing
                // field is only logged at info level and yields null.
                resultValue = resultValue.clone(Utils.guid());
            }
            else {
                Log.i(TAG, "Field not found: " + dsFieldName + ". DatasourceId = " + item.getDataSourceId());
            }

        }

        return resultValue;

    }

    /**
     * Builds a select on the linked data source with the given item as parent and runs it
     * synchronously through DataSourceManager. Any exception is logged and null is returned, so
     * callers must check for null.
     */
    public static DataSourceSelectResult getOneToOneDatasourceItemSync(final int linkedDataSourceId, final DatasourceItem item, NewSnappiiRequestor requestor){

        final SelectDataQuery selectQuery = new SelectDataQuery();
        selectQuery.setDataSourceId(linkedDataSourceId);
        selectQuery.setParentDataSourceItem(item);

        DataSourceSelectResult resultItems = null;

        try {
            resultItems = DataSourceManager.getInstance().selectSync(selectQuery);

        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }

        return resultItems;

    }

    /**
     * Returns null for any control that does not implement HasFieldId, which callers treat as "no
     * mapped field".
     */
    public static FieldId getDatasourceFieldIdForButton(Control button){

        FieldId fieldId = null;

        if (button instanceof HasFieldId){
            HasFieldId hasFieldId = (HasFieldId) button;
            fieldId = hasFieldId.getFieldId();
        }

        return fieldId;

    }

    /**
     * Maps a data source field type string to the matching SValue subclass and fills it from the
     * raw string. The empty flag stays true unless a value was actually stored; an unknown type is
     * logged and yields null.
     */
    public static SValue createSValueForField(String fieldType, String fieldName, String fieldValue) {

        SValue sValue = null;
        boolean isEmpty = true;

        // Text and address fields both become a plain SValue; a blank string leaves it empty.
        if ("text".equals(fieldType) || "address".equals(fieldType)) {
            sValue = new SValue();
            if (StringUtils.isNotBlank(fieldValue)) {
                sValue.setTextValue(fieldValue);
                isEmpty = false;
            }
        } else if ("numeric".equals(fieldType)) {
            // A numeric value takes the raw text even when blank or null, and its empty flag is
            // not touched below, so the numeric class decides emptiness itself.
            sValue = new SNumericValue();
            sValue.setTextValue(fieldValue);
        } else if ("image".equals(fieldType)) {
            sValue = new SImageValue();
            if (StringUtils.isNotBlank(fieldValue)) {
                ((SImageValue)sValue).setPath(fieldValue);
                isEmpty = false;
            }
        } else if ("audio".equals(fieldType)) {
            sValue = new SAudioValue();
            if (StringUtils.isNotBlank(fieldValue)) {
                ((SAudioValue)sValue).setPath(fieldValue);
                isEmpty = false;
            }
        } else if ("video".equals(fieldType)) {
            sValue = new SVideoValue();
            if (StringUtils.isNotBlank(fieldValue)) {
                ((SVideoValue)sValue).setPath(fieldValue);
                isEmpty = false;
            }
        } else if ("location".equals(fieldType)) {
            // Parses "lat,lng". For example, "12.5,45.25" splits into two parts and is parsed
            // directly. "12,5,45,25" splits into four parts, which are rejoined pairwise with the
            // locale's decimal separator and parsed by DecimalFormat. Any other part count leaves
            // the coordinates unset but still marks the value non-empty.
            if (StringUtils.isNotBlank(fieldValue)) {
                try {
                    sValue = new SLocationValue();
                    final SLocationValue value = (SLocationValue) sValue;
                    String[] coords = fieldValue.split(",");
                    if (coords.length == 2) {
                        value.setLatitude(Double.parseDouble(coords[0]));
                        value.setLongitude(Double.parseDouble(coords[1]));
                    } else if (coords.length == 4) {
                        // Coordinates were split on a comma used as decimal separator
                        final DecimalFormat instance = new DecimalFormat();
                        final char decimalSeparator =
                                instance.getDecimalFormatSymbols().getDecimalSeparator();
                        String latitude = (coords[0] + decimalSeparator + coords[1]).trim();
                        value.setLatitude(instance.parse(latitude).doubleValue());
                        String longitude = (coords[2] + decimalSeparator + coords[3]).trim();
                        value.setLongitude(instance.parse(longitude).doubleValue());
                    }
                    isEmpty = false;
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    // A parse failure replaces the half-filled value with an empty location, and
                    // isEmpty stays true.
                    sValue = SLocationValue.createEmpty();
                }
            } else {
                sValue = SLocationValue.createEmpty();
            }
        } else if ("boolean".equals(fieldType)) {
           // Booleans use isNotEmpty, unlike the other types, so a whitespace-only string still
           // counts as a stored value.
           sValue = new SBooleanValue();
            if (StringUtils.isNotEmpty(fieldValue)) {
                sValue.setTextValue(fieldValue);
                isEmpty = false;
            }
        } else if ("datetime".equals(fieldType)) {
            // Datetime starts from a new SCalendarValue, while date and time below start from
            // createEmpty; all three set the format before parsing.
            sValue = new SCalendarValue();
            ((SCalendarValue)sValue).setFormat(DataType.DATETIME);
            if (StringUtils.isNotBlank(fieldValue)) {
                try {
                    // The string is parsed as UTC according to the field type. On ParseException
                    // the value keeps no calendar and stays empty.
                    Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    ((SCalendarValue)sValue).setCalendar(calendar);
                    isEmpty = false;
                } catch (final ParseException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        } else if ("date".equals(fieldType)) {
            sValue = SCalendarValue.createEmpty();
            ((SCalendarValue)sValue).setFormat(DataType.DATE);
            if (StringUtils.isNotBlank(fieldValue)) {
                try {
                    Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    ((SCalendarValue)sValue).setCalendar(calendar);
                    isEmpty = false;
                } catch (final ParseException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        } else if ("time".equals(fieldType)) {
            sValue = SCalendarValue.createEmpty();
            ((SCalendarValue)sValue).setFormat(DataType.TIME);
            if (StringUtils.isNotBlank(fieldValue)) {
                try {
                    Date date = DateTimeUtils.parseUTCStringDate(fieldValue, fieldType);
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(date);
                    ((SCalendarValue)sValue).setCalendar(calendar);
                    isEmpty = false;
                } catch (final ParseException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                }
            }
        } else {
            // Unknown types leave sValue null, which also skips the empty flag step below.
            Log.e(TAG, "Unimplemented type: " + fieldType + " for FieldName: " + fieldName);
        }

        // Numeric values are excluded because their branch never computed an empty flag.
        if (sValue != null && !(sValue instanceof SNumericValue)){
            sValue.setEmpty(isEmpty);
        }

        return sValue;

    }

    /**
     * The special field name "result" always becomes non-empty plain text, whatever fields the
     * data source defines. Any other name is typed from its data field definition, and a name with
     * no definition yields null.
     */
    public static SValue getSValueForField(DataSource dataSource, String fieldName, String fieldValue){

        SValue sValue = null;

        if ("result".equals(fieldName)){
            sValue = SValue.createEmpty();
            sValue.setTextValue(fieldValue);
            sValue.setEmpty(false);
        }

        else {
            DataField field = dataSource.getFieldById(fieldName);
            if (field != null){
                sValue = createSValueForField(field.getFieldType(), fieldName, fieldValue);
            }
        }

        return sValue;

    }

    /**
     * Only field names for which the aggregates define a function are stored. The type comes from
     * that function applied to the data source, and a null type stores nothing.
     */
    public static void fillAggregateDataSourceItem(DataSource dataSource, DatasourceItem item, Aggregates aggregates,
                                                   String fieldName, String fieldValue) {
        if (aggregates != null && aggregates.getAggregateFunctions().containsKey(fieldName)) {
            AggregateFunction aggregateFunction = aggregates.getAggregateFunctions().get(fieldName);
            String type = aggregateFunction.getFieldType(dataSource);
            if (type != null) {
                SValue sValue = createSValueForField(type, fieldName, fieldValue);
                item.getValues().put(fieldName, sValue);
            }
        }
    }

    /**
     * Routes one raw field into the item. The four snappii_ system fields go to dedicated item
     * properties rather than the values map. Every non-null name and value pair, system fields
     * included, also lands in the raw values map.
     */
    public static void fillDataSourceItem(DataSource dataSource, DatasourceItem item,
                                          String fieldName, String fieldValue) {

        boolean specialField = false;

        // A user id may arrive as a JSON array, so makeUserId picks one id out of it.
        if ("snappii_userid".equals(fieldName)){
            String userId = makeUserId(fieldValue);
            item.setSnappiiUserId(userId);
            specialField = true;
        } else if ("snappii_primary_key".equals(fieldName)){
            item.setSnappiiPrimaryKey(fieldValue);
            specialField = true;
        }
        else if ("snappii_last_update".equals(fieldName)) {
            try{
                // The timestamp has no zone designator and is parsed in US locale. A null or badly
                // formed value is caught, logged and leaves the last update unset.
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
                Date date = dateFormat.parse(fieldValue);
                item.setSnappiiLastUpdate(date);
            }
            catch (Exception ex){
                Log.e(TAG, ex.getMessage());
            }
            specialField = true;
        }

        else if ("snappii_is_deleted".equals(fieldName)){
            // Boolean.parseBoolean gives true only for "true" in any letter case; null or any
            // other text means not deleted.
            boolean isDeleted = Boolean.parseBoolean(fieldValue);
            item.setSnappiiIsDeleted(isDeleted);
            specialField = true;
        }

        if (fieldName != null && fieldValue != null){
            item.getRawValues().put(fieldName, fieldValue);
        }

        if (!specialField){
            // The stored value can be null when the field has no definition in the data source;
            // later readers such as getMultipleChoiceValue must check for that.
            SValue sValue = getSValueForField(dataSource, fieldName, fieldValue);
            item.getValues().put(fieldName, sValue);
        }

    }

    /**
     * For a JSON array, returns the first non-empty element, for example ["","42"] gives "42". For
     * a non-array value, an empty array or an array of empty strings, the input string is returned
     * unchanged.
     */
    private static String makeUserId(String fieldValue) {
        JsonElement element;
        if (fieldValue != null) {
            JsonParser parser = new JsonParser();
            element = parser.parse(fieldValue);
            if (element.isJsonArray()) {
                JsonArray array = element.getAsJsonArray();
                for (int j = 0; j < array.size(); j++) {
                    String id = array.get(j).getAsString();
                    if (!id.isEmpty()) {
                        fieldValue = id;
                        break;
                    }
                }

            }
        }
        return fieldValue;
    }

    /**
     * Builds a select for all children of parentItem: start 0 with an Integer.MAX_VALUE page size
     * fetches the whole child set as one page.
     */
    public static SelectDataQuery composeChildDataSourceSelectQuery(final DatasourceItem parentItem,
                                                                     final int childDataSourceId) {
        SelectDataQuery resultQuery = new SelectDataQuery();
        resultQuery.setDataSourceId(childDataSourceId);
        resultQuery.setPageSize(Integer.MAX_VALUE);
        resultQuery.setStart(0);
        resultQuery.setParentDataSourceItem(parentItem);
        return resultQuery;
    }

    /**
     * Turns an item's typed values into one SValue per mapped control. Mappings are grouped by
     * input control id, so a control mapped to several data fields, such as a location with
     * coordinate and address fields, yields a single merged value. Controls that end with no value
     * are left out, and a missing config gives an empty list.
     */
    public static List<SValue> getSValues(final int datasourceId, List<? extends DataMapping> dataMapping,
                                           Map<String, SValue> rawValues) {
        List<SValue> resultValues;
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        resultValues = new ArrayList<SValue>();

        // A multimap keeps every data field mapped to the same control, in mapping order, instead
        // of letting later mappings overwrite earlier ones.
        Multimap<String, String> mapping = ArrayListMultimap.create();
        for (final DataMapping mappingData : dataMapping) {
            mapping.put(mappingData.getInputFieldId(), mappingData.getFieldId());
        }
        for (String controlId : mapping.keySet()) {
            final Collection<String> mappedFields = mapping.get(controlId);
            final Control control = config.getControlById(controlId);
            SValue sValue = null;
            if (control instanceof LocationInput) {
                sValue = getLocationValue(datasourceId, controlId, mappedFields, rawValues);
            } else if (control instanceof VideoInput) {
                sValue = getVideoValue(datasourceId, controlId, mappedFields, rawValues);
            } else if (control instanceof CodeInput) {
                sValue = getCodeValue(datasourceId, controlId, mappedFields, rawValues);
            } else if (control instanceof MultipleChoiceList) {
                sValue = getMultipleChoiceValue(controlId, mappedFields, rawValues);
            } else if (control instanceof DocumentUploadInput) {
                sValue = getDocumentUploadInputValue(datasourceId, (DocumentUploadInput) control, mappedFields, rawValues);
            } else {
                // For ordinary controls each mapped field is cloned under the control id, so when
                // several fields have values the last one wins.
                for (String mappedField : mappedFields) {
                    final SValue mappedValue = rawValues.get(mappedField);
                    if (mappedValue != null) {
                        sValue = mappedValue.clone(controlId);
                    }
                }
            }
            if (sValue != null) {
                resultValues.add(sValue);
            }
        }
        return resultValues;
    }

    /**
     * The "text" field supplies the document path and the "image" field the preview path. Fields
     * of any other type, including unknown ones that resolve to "", are ignored, and fields absent
     * from the item are logged.
     */
    private static SValue getDocumentUploadInputValue(final int datasourceId, final DocumentUploadInput control,
                                                      final Collection<String> mappedFields,
                                                      final Map<String, SValue> rawValues) {
        final SPdfFormValue value = new SPdfFormValue();
        value.setControlId(control.getControlId());
        for (String mappedField : mappedFields) {
            if (rawValues.containsKey(mappedField)) {
                final String dataType = getDataTypeOfMappedField(datasourceId, mappedField);
                final SValue rawValue = rawValues.get(mappedField);
                switch (dataType) {
                    case "text": {
                        value.setPath(rawValue.getTextValue());
                        break;
                    }
                    case "image": {
                        value.setPreviewPath((((SImageValue) rawValue).getPath()));
                        break;
                    }
                }
            } else {
                Log.e(TAG, "Datasource item has no value for DocumentUpload field = <" + mappedField + ">");
            }
        }
        return value;
    }

    /**
     * Each mapped field's text is split on commas, trimmed and stripped of blank entries, then
     * appended to the list. For example, "red, blue,,green" adds red, blue and green. Several
     * fields are concatenated in mapping order and duplicates are kept.
     */
    private static SValue getMultipleChoiceValue(final String controlId, final Collection<String> mappedFields,
                                                 final Map<String, SValue> rawValues) {
        final SListValue result = SValueFactory.getSListValue(SnappiiApplication.getConfig().getControlById(controlId));
        for (String mappedField : mappedFields) {
            // A field with no data field definition is stored with a null value, which has no text
            // to split.
            if (rawValues.get(mappedField) != null) {
                SValue sValue = rawValues.get(mappedField);
                final List<String> data =
                        Lists.newArrayList(Splitter.on(',').trimResults().omitEmptyStrings().split(sValue.getTextValue()));
                result.getData().addAll(data);
            } else {
                Log.e(TAG, "Datasource item has no value for MultipleChoice field = <" + mappedField + ">");
            }
        }
        return result;
    }

    /**
     * Uses the URL and image field ids resolved for the item's data source; a null item yields
     * null.
     */
    public static SValue getDocumentValueFromDataSource(final DocumentUploadInput control, final DatasourceItem item) {
        SValue simpleSValue = null;
        if (item != null) {
            final Integer dataSourceId = item.getDataSourceId();
            final List<String> mappedField =
                    Arrays.asList(control.getUrlFieldId().getId(dataSourceId), control.getImageFieldId().getId(dataSourceId));
            simpleSValue = getDocumentUploadInputValue(dataSourceId, control, mappedField, item.getValues());
        }
        return simpleSValue;
    }

    /**
     * Reads the code image and code data fields resolved for the item's data source; a null item
     * yields null.
     */
    public static SCodeValue getCodeValueFromDatasourceItem(CodeInput control, DatasourceItem item){
        SCodeValue codeValue = null;
        if (item != null){
            List<String> mappedFields = new ArrayList<String>();
            mappedFields.add(control.getCodeImageFieldId().getId(item.getDataSourceId()));
            mappedFields.add(control.getCodeDataFieldId().getId(item.getDataSourceId()));
            codeValue = getCodeValue(item.getDataSourceId(), control.getControlId(), mappedFields, item.getValues());
        }
        return codeValue;
    }



    /**
     * The media field id is resolved per data source, but the thumbnail id is a plain string used
     * as it stands.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoInput control, DatasourceItem item){
        SVideoValue videoValue = null;
        if (item != null){
            List<String> mappedFields = new ArrayList<String>();
            mappedFields.add(control.getFieldId().getId(item.getDataSourceId()));
            mappedFields.add(control.getThumbnailFieldId());
            videoValue = getVideoValue(item.getDataSourceId(), control.getControlId(), mappedFields, item.getValues());
        }
        return videoValue;
    }


    /**
     * Player field ids are plain strings; blank ones are left out so they are never looked up.
     */
    public static SVideoValue getVideoValueFromDatasourceItem(VideoPlayer control, DatasourceItem item){
        SVideoValue videoValue = null;
        if (item != null){
            List<String> mappedFields = new ArrayList<String>();
            if (StringUtils.isNotBlank(control.getMediaFieldId())) {
                mappedFields.add(control.getMediaFieldId());
            }
            if (StringUtils.isNotBlank(control.getThumbnailFieldId())) {
                mappedFields.add(control.getThumbnailFieldId());
            }
            videoValue = getVideoValue(item.getDataSourceId(), control.getControlId(), mappedFields, item.getValues());
        }
        return videoValue;
    }



    /**
     * Merges the fields mapped to a video control into one value. An "image" field gives the
     * thumbnail; a "video" field gives the path and also its empty flag, so without a video field
     * the flag keeps SVideoValue's default.
     */
    private static SVideoValue getVideoValue(final int datasourceId, String controlId, final Collection<String> mappedFields,
                final Map<String, SValue> rawValues) {

        final SVideoValue result = new SVideoValue();
        result.setControlId(controlId);

        for (final String mappedField : mappedFields) {

            if (rawValues.containsKey(mappedField)) {

                final String dataType = getDataTypeOfMappedField(datasourceId, mappedField);
                final SValue rawValue = rawValues.get(mappedField);
                switch (dataType) {
                    case "image": {
                        result.setThumbnail(((SImageValue)rawValue).getPath());
                        break;
                    }

                    case "video": {
                        result.setPath(((SVideoValue)rawValue).getPath());
                        result.setEmpty(rawValue.isEmpty());
                        break;
                    }
                }
            }
            else {
                Log.e(TAG, "Datasource item has no value for Video field = <" + mappedField + ">");
            }
        }

        return result;

    }


    /**
     * Merges an "image" field into the code's image path and a "text" field into its decoded text;
     * other types are ignored.
     */
    private static SCodeValue getCodeValue(final int datasourceId, String controlId, final Collection<String> mappedFields,
                                           final Map<String, SValue> rawValues) {
        final SCodeValue result = new SCodeValue();
        result.setControlId(controlId);

        for (final String mappedField : mappedFields) {

            if (rawValues.containsKey(mappedField)) {

                final String dataType = getDataTypeOfMappedField(datasourceId, mappedField);
                final SValue rawValue = rawValues.get(mappedField);
                switch (dataType) {
                    case "image": {
                        result.setPath(((SImageValue)rawValue).getPath());
                        break;
                    }

                    case "text": {
                        result.setTextValue(rawValue.getTextValue());
                        break;
                    }
                }
            }
            else {
                Log.e(TAG, "Datasource item has no value for Code field = <" + mappedField + ">");
            }
        }

        return result;

    }


    /**
     * Merges a "location" field into coordinates, an "image" field into the map image path and an
     * "address" field into the description.
     */
    private static SLocationValue getLocationValue(final int datasourceId, String controlId, final Collection<String> mappedFields,
                                                    final Map<String, SValue> rawValues) {

        final SLocationValue result = new SLocationValue();
        result.setControlId(controlId);

        for (final String mappedField : mappedFields) {

            if (rawValues.containsKey(mappedField)) {

                final String dataType = getDataTypeOfMappedField(datasourceId, mappedField);
                final SValue rawValue = rawValues.get(mappedField);
                switch (dataType) {

                    case "location": {
                        result.setLatitude(((SLocationValue)rawValue).getLatitude());
                        result.setLongitude(((SLocationValue)rawValue).getLongitude());
                        break;
                    }

                    case "image": {
                        result.setPath(((SImageValue)rawValue).getPath());
                        break;
                    }

                    case "address": {
                        result.setDescription(rawValue.getTextValue());
                        break;
                    }

                }

                // These fallbacks run after each field found and use the coordinates set so far;
                // once the path or description is non-empty, later fields and fallbacks keep it.
                if (StringUtils.isEmpty(result.getPath())){
                    result.setPath(LocationUtils.getMapImageUrl(result.getLatitude(), result.getLongitude(), result.getControlId()));
                }

                if (StringUtils.isEmpty(result.getDescription())){
                    result.setDescription(LocationUtils.getAddressStringByLocation(result.getLatitude(), result.getLongitude()));
                }

            }
            else {
                Log.e(TAG, "Datasource item has no value for Location field = <" + mappedField + ">");
            }

        }



        return result;

    }

    /**
     * Finds the declared type of a field by a linear search over the data source's fields. It
     * returns "" when no id matches, which none of the switch statements above handle, so such a
     * field is skipped.
     */
    private static String getDataTypeOfMappedField(int datasourceId, String fieldId) {

        Config config = SnappiiApplication.getConfig();
        DataSource mappedDataSource = config.getDataSourceById(datasourceId);
        String fieldType = "";
        for (DataField field : mappedDataSource.getFields()) {
            if (field.getId().equals(fieldId)) {
                fieldType = field.getFieldType();
                break;
            }
        }

        return fieldType;

    }

    /**
     * Flattens control values into a map of data source field id to string for submission. Each
     * value's control decides which fields it writes, and composite controls write several; field
     * ids marked don't-use for this data source are skipped. An exception stops the loop, is
     * logged, and the entries collected so far are returned.
     */
    public static Map<String, String> getDatasourceValues(final int dataSourceId, final Collection<SValue> values) {

        Config config = SnappiiApplication.getConfig();
        final Map<String, String> dsValues = new HashMap<String, String>();

        try {

            for (SValue val : values) {
                Control btn = config.getControlById(val.getControlId());
                // A location writes up to three fields: the coordinate string, the address
                // description, and the map image path, with "" for a null path.
                if (btn instanceof LocationInput) {
                    SLocationValue locationValue = (SLocationValue) val;
                    final LocationInput locationButton = ((LocationInput) btn);

                    final FieldId datasourceFieldFieldId = locationButton.getLocationFieldId();
                    if (!datasourceFieldFieldId.isDontUse(dataSourceId)){
                        dsValues.put(datasourceFieldFieldId.getId(dataSourceId), locationValue.toString());
                    }

                    FieldId addressFieldId = locationButton.getAddressFieldId();
                    if (!addressFieldId.isDontUse(dataSourceId)){
                        dsValues.put(addressFieldId.getId(dataSourceId), locationValue.getDescription());
                    }

                    FieldId mapImageFieldId = locationButton.getMapImageFieldId();
                    if (!mapImageFieldId.isDontUse(dataSourceId)){
                        dsValues.put(mapImageFieldId.getId(dataSourceId), locationValue.getPath() != null ? locationValue.getPath() : "");
                    }

                } else if (btn instanceof CodeInput && val instanceof SCodeValue) {
                    final CodeInput codeInput = (CodeInput) btn;
                    final SCodeValue codeValue = (SCodeValue) val;

                    final FieldId codeImageFieldId = codeInput.getCodeImageFieldId();
                    if (!codeImageFieldId.isDontUse(dataSourceId)){
                        dsValues.put(codeImageFieldId.getId(dataSourceId), codeValue.getPath() != null ? codeValue.getPath() : "");
                    }

                    final FieldId codeDataFieldId = codeInput.getCodeDataFieldId();
                    if (!codeDataFieldId.isDontUse(dataSourceId)){
                        dsValues.put(codeDataFieldId.getId(dataSourceId), codeValue.getTextValue());
                    }

                } else if (btn instanceof VideoInput && val instanceof SVideoValue) {
                    final VideoInput videoInput = (VideoInput) btn;
                    final SVideoValue videoValue = (SVideoValue) val;

                    final FieldId mediaFieldId = videoInput.getFieldId();
                    if (!mediaFieldId.isDontUse(dataSourceId)){
                        dsValues.put(mediaFieldId.getId(dataSourceId), videoValue.getPath() != null ? videoValue.getPath() : "");
                    }

                    final String thumbnailFieldId = videoInput.getThumbnailFieldId();
                    // The thumbnail id is a plain string rather than a FieldId, so the "_dontuse_"
                    // marker is checked by hand here.
                    if (StringUtils.isNotBlank(thumbnailFieldId) && !thumbnailFieldId.equals("_dontuse_")){
                        dsValues.put(thumbnailFieldId, videoValue.getThumbnail() != null ? videoValue.getThumbnail() : "");
                    }
                } else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
                    final DatetimeInput datetimeInput = (DatetimeInput) btn;
                    final SCalendarValue calendarValue = (SCalendarValue) val;

                    final FieldId fieldId = datetimeInput.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        final Calendar calendar = calendarValue.getCalendar();
                        final String fieldIdString = fieldId.getId(dataSourceId);
                        // An empty value or one with no calendar is sent as "", so the stored date
                        // is cleared rather than left as it was.
                        if (!calendarValue.isEmpty() && calendar != null) {
                            dsValues.put(fieldIdString, DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(),
                                    calendarValue.getCalendar().getTime()));
                        } else {
                            dsValues.put(fieldIdString, "");
                        }
                    }
                } else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) btn).getFieldType()) || DataType.DATE.equals(((CalculatedField) btn).getFieldType()) || DataType.TIME.equals(((CalculatedField) btn).getFieldType()))) {
                    final CalculatedField calculatedField = (CalculatedField) btn;

                    final FieldId fieldId = calculatedField.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId) && ((SCalendarValue) val).getCalendar() != null) {
                        dsValues.put(fieldId.getId(dataSourceId), DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(),
                                ((SCalendarValue) val).getCalendar().getTime()));
                    }
                } else if (btn instanceof HasFieldId) {
                    final HasFieldId btnWithFields = (HasFieldId) btn;
                    final FieldId fieldId = btnWithFields.getFieldId();
                    if (!fieldId.isDontUse(dataSourceId)) {
                        // Labels implement HasFieldId but are never written back.
                        if (!(btn instanceof Label)) {
                            String fieldIdString = fieldId.getId(dataSourceId);
                            dsValues.put(fieldIdString, val.toString());
                        }
                    }
                } else {
                    Log.e(TAG, "No fieldId " + val.getControlId());
                }
            }

        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return dsValues;
    }

    /**
     * Maps values to submit field ids through the table selection's mappings. The first mapping
     * whose input id matches a value's control id is used, and values with no matching mapping are
     * dropped. An exception stops the loop and the partial map is returned.
     */
    public static Map<String, String> getDatasourceValuesFromTableSelection(TableSelectionControl control, final Collection<SValue> values) {

        SnappiiApplication.getConfig();
        final Map<String, String> dsValues = new HashMap<String, String>();

        try {

            for (SValue val : values) {

                for (TableSelectionDataMapping data : control.getFields()) {
                    if (data.getInputFieldId().equals(val.getControlId())){
                        if (val instanceof SLocationValue){
                            dsValues.put(data.getSubmitFieldId(), val.toString());
                        }
                        else if (val instanceof SImageValue){
                            // Images are sent as their path, while locations and other values use
                            // toString.
                            dsValues.put(data.getSubmitFieldId(), ((SImageValue) val).getPath());
                        }
                        else if (val instanceof SCalendarValue){
                            // As in getDatasourceValues, an unset date is sent as "".
                            final Calendar calendar = ((SCalendarValue) val).getCalendar();
                            dsValues.put(data.getSubmitFieldId(), calendar == null ? "" : DateTimeUtils.formatLocalDateTimeToUTC(
                                    ((SCalendarValue) val).getFormat(), calendar.getTime()));
                        }
                        else {
                            dsValues.put(data.getSubmitFieldId(), val.toString());
                        }
                        break;
                    }
                }
            }
        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return dsValues;
    }

    public static boolean hasDataSourceWithOAuth() {
        return !getDataSourceWithOAuth().isEmpty();
    }

    /**
     * Logs out of each user-mode OAuth data source through the shared requestor. It then clears
     * the DataSourceManager cache, but only if there was at least one such source; any exception
     * is logged and swallowed.
     */
    public static void logoutFromOAuthDataSources() {
        try {
            List<DataSource> dataSources = getDataSourceWithOAuth();
            for (DataSource ds : dataSources) {
                NewSnappiiRequestor.getSharedInstance().logoutOAuth(ds.getId());
            }
            if (!dataSources.isEmpty()) {
                DataSourceManager.getInstance().clearCache();
            }
        } catch (Exception e) {
            Log.e(TAG, "on oAuth logout", e);
        }
    }

    /**
     * Builds an update on the geotracking data source that sets active to "False" and stopTime to
     * the current time as UTC. The update is limited to rows whose deviceId equals this device's
     * id and whose sessionId equals the given id, joined by AND.
     */
    public static UpdateDataQuery getCloseActiveGeotrackingSessionQuery(final int geoDataSourceId,
                                                                        final String sessionId) {
        final UpdateDataQuery result = new UpdateDataQuery();

        result.setDataSourceId(geoDataSourceId);

        final Map<String, String> newValues = new HashMap<String, String>();
        newValues.put("active", "False");
        newValues.put("stopTime", DateTimeUtils.formatLocalDateTimeToUTC(DataType.DATETIME,
                Calendar.getInstance().getTime()));
        result.setNewValues(newValues);

        final DataField deviceIdField = new DataField();
        deviceIdField.setId("deviceId");
        final WhereItem whereDeviceIdItem = new WhereItem(deviceIdField, AdvancedSearchCondition.EQUALS, Utils.getDeviceId(), "AND");
        final DataField sessionIdField = new DataField();
        sessionIdField.setId("sessionId");
        final WhereItem whereSessionIdItem = new WhereItem(sessionIdField, AdvancedSearchCondition.EQUALS, sessionId, "AND");
        result.setWhereItems(Arrays.asList(whereDeviceIdItem, whereSessionIdItem));
        return result;
    }


    /**
     * Maps filled PDF form fields to data source field ids for the form's data source action.
     * Mappings marked don't-use, or whose input matches no PDF field, are skipped. Each remaining
     * value is converted according to the target field's declared type.
     */
    public static Map<String, String> getDatasourceValuesFromPdfForm(PdfFormControl pdfFormControl, SPdfFormValue value) {

        final Map<String, PdfFormDataMapping> mappings = pdfFormControl.getPdfFormDataMappings();

        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(pdfFormControl.getDataSourceAction().getDataSourceId());

        Map<String, String> resultMap = new HashMap<String, String>();

        for (final PdfFormDataMapping mapping : mappings.values()) {

            if (mapping.dontUse()) {
                continue;
            }

            Predicate<PdfField> searchPredicate = new Predicate<PdfField>() {
                @Override
                public boolean apply(PdfField pdfField) {

                    // The mapping input "signatureField" matches any field of signature type;
                    // every other input matches a PDF field by exact name.
                    if ("signatureField".equals(mapping.getInputFieldId())){
                        if (pdfField.itemType.equals(FieldType.SIGNATURE))
                            return true;
                    }
                    else if (pdfField.name.equals(mapping.getInputFieldId()))
                        return true;
                    return false;
                }
            };

            Collection<PdfField> mappedFields = Collections2.filter(value.getPdfFormFields(), searchPredicate);
            if (mappedFields.isEmpty()) continue;

            // When several PDF fields match, only the first in the form's field order is used.
            PdfField mappedPdfField = mappedFields.iterator().next();

            DataField mappedDsField = ds.getFieldById(mapping.getFieldId());
            String stringValue = mappedPdfField.value;

            if ("date".equals(mappedDsField.getFieldType()) || "datetime".equals(mappedDsField.getFieldType())
                    || "time".equals(mappedDsField.getFieldType())) {
                // Date, datetime and time values arrive as strings and are converted to UTC text
                // for the target field type.
                stringValue = DateTimeUtils.formatLocalDateTimeToUTC(mappedDsField.getFieldType(), stringValue);
            } else if ("location".equals(mappedDsField.getFieldType())) {
                if (mappedPdfField.additionalValues != null && mappedPdfField.additionalValues.containsKey("location")) {
                    // Location fields use the "location" additional value when the PDF field
                    // carries one; otherwise the raw field value is sent.
                    stringValue = mappedPdfField.additionalValues.get("location");
                }
            } else if ("boolean".equals(mappedDsField.getFieldType())) {
                // A checkbox is true only when its value equals its enable value; for example,
                // value "Yes" with enable value "Yes" gives "true".
                stringValue = Boolean.toString(mappedPdfField.value.equals(mappedPdfField.enableValue));
            }

            resultMap.put(mapping.getFieldId(), stringValue);
        }

        return resultMap;
    }

    public static Map<String, String> getDatasourceValuesWithUserId(final int dataSourceId, final Collection<SValue> formValues) {
        Map<String, String> dsValues = getDatasourceValues(dataSourceId, formValues);
        // The current user's id is added last, so it overrides any mapped value under the same
        // "snappii_userid" key.
        dsValues.put("snappii_userid", String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()));
        return dsValues;
    }

    /**
     * Builds a map keyed by control name rather than field id for custom commands. Null values,
     * values whose control is not found and controls with an empty name are skipped. A missing
     * config gives an empty map, and an exception stops the loop and returns the partial map.
     */
    public static Map<String, String> getValuesForCustomCommand(final Collection<SValue> values) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyMap();
        }
        final Map<String, String> dsValues = new HashMap<String, String>();

        try {

            for (SValue val : values) {
                if (val == null) {
                    continue;
                }
                Control btn = config.getControlById(val.getControlId());

                if (btn == null) {
                    continue;
                }

                if (StringUtils.isEmpty(btn.getName())) {
                    continue;
                }

                String key = btn.getName();
                // This text value survives only for a calculated date field whose calendar is
                // null; every other branch below replaces it.
                String stringValue = val.getTextValue();
                if (btn instanceof LocationInput) {
                    SLocationValue locationValue = (SLocationValue) val;
                    stringValue = locationValue.toString();
                } else if (btn instanceof CodeInput && val instanceof SCodeValue) {
                    final SCodeValue codeValue = (SCodeValue) val;
                    stringValue = codeValue.getPath() != null ? codeValue.getPath() : "";
                } else if (val instanceof SFileValue) {
                    SFileValue fileValue = (SFileValue) val;
                    stringValue = fileValue.getPath() != null ? fileValue.getPath() : "";
                } else if (btn instanceof DatetimeInput && val instanceof SCalendarValue) {
                    SCalendarValue calendarValue = (SCalendarValue) val;
                    final Calendar calendar = calendarValue.getCalendar();
                    if (calendar != null) {
                        stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calendarValue.getFormat(),
                                calendarValue.getCalendar().getTime());
                    } else {
                        stringValue = "";
                    }
                } else if (btn instanceof CalculatedField && (DataType.DATETIME.equals(((CalculatedField) btn).getFieldType()) || DataType.DATE.equals(((CalculatedField) btn).getFieldType()) || DataType.TIME.equals(((CalculatedField) btn).getFieldType()))) {
                    final CalculatedField calculatedField = (CalculatedField) btn;
                    final SCalendarValue calendarValue = (SCalendarValue) val;

                    if (calendarValue.getCalendar() != null) {
                        stringValue = DateTimeUtils.formatLocalDateTimeToUTC(calculatedField.getFieldType(),
                                calendarValue.getCalendar().getTime());
                    }
                } else {
                    stringValue = val.toString();
                }
                dsValues.put(key, stringValue);
            }

        } catch (final Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
        }
        return dsValues;
    }

    /**
     * Returns local data sources that copy data locally and are not yet in alreadySynchronized.
     * The Guava filter is a lazy view: the predicate runs on each iteration, so changes to the
     * list after this call still affect the result.
     */
    public static Iterable<DataSource> getLocalDataSourcesNeededToSync(final List<Long> alreadySynchronized) {
        Config config = SnappiiApplication.getConfig();
        if (config == null) {
            return Collections.emptyList();
        }
        return FluentIterable.from(config.getDataSources()).filter(new Predicate<DataSource>() {
            @Override
            public boolean apply(DataSource dataSource) {
                return dataSource != null &&
                        !dataSource.isRemote() &&
                        dataSource.getCommonSettings().isCopyDataAtLocal() &&
                        !alreadySynchronized.contains((long) dataSource.getId());
            }
        });
    }

}
