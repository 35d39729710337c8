/*
 * Describes one form submit action parsed from config JSON. getFromJsonObject gives each action a
 * fresh guid, reads actionType, and then reads only the fields that type uses. Server requests get
 * a method, response type, URL and parameter format; data source actions get a source id, adding
 * flags, a command and the submission, fill and aggregate enums. Missing strings become empty,
 * missing flags false and a missing id -1. removeDoubleAction trims a list of actions, and the
 * query methods at the end derive command mode and data source routing from the stored fields.
 */
package com.solrafen.snappii.config;

import com.google.gson.JsonObject;
import com.solrafen.snappii.utils.AggregateFunction;
import com.solrafen.snappii.utils.DataSourceEnums;
import com.solrafen.snappii.utils.Utils;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FormAction implements Serializable {

    private static final long serialVersionUID = 258L;
    private String guid;

    private String actionType = "";
    private String methodType = "";
    private String responseType = "";
    private String url = "";
    /**
     * Stays 0 unless useDataSources is 1 in the JSON; it is set to -1 when that flag is on but
     * dataSourceId is missing.
     */
    private int dataSourceId;
    private boolean multipleAdding;
    @Deprecated
    private boolean autoFillData;
    /**
     * Null until parsed in command mode; isUseCommandMode treats null and empty the same.
     */
    private String command;
    /**
     * Defaults to name/value pairs, and only server request actions overwrite it during parsing.
     */
    private String parametersFormat = REQUEST_PARAMETER_TYPE_DICTIONARY;
    private static String TAG = FormAction.class.getSimpleName();
    private DataSourceEnums.SubmissionType submissionType;
    private DataSourceEnums.FillFormFrom fillFormFrom;
    private AggregateFunction aggregateFunction;
    private boolean isSubmit;



    /**
     * actionType values matched against the parsed JSON; networkDrivers is rewritten to email
     * during parsing.
     */
    public static final String ACTION_TYPE_SERVER = "serverRequest";
    public static final String ACTION_TYPE_EMAIL = "email";
    public static final String ACTION_TYPE_SIGN_UP = "submitSignUp";
    public static final String ACTION_TYPE_LOGIN = "submitLogin";
    public static final String ACTION_TYPE_PAYMENT = "submitPayment";
    public static final String ACTION_TYPE_ADD_CARD = "submitAddCard";
    public static final String ACTION_TYPE_EDIT_CARD = "submitEditCard";
    public static final String ACTION_TYPE_DATA_SOURCE = "submitByDatasource";
    public static final String ACTION_TYPE_SECOND_DATA_SOURCE = "submitToSecondaryDatasource";
    public static final String ACTION_TYPE_NETWORK_DRIVERS = "networkDrivers";

    /**
     * Method and response values are stored as given; parsing copies the JSON strings without
     * checking them against these constants.
     */
    public static final String METHOD_TYPE_GET = "GET";
    public static final String METHOD_TYPE_POST = "POST";
    public static final String RESPONSE_TYPE_HTML= "html";
    public static final String RESPONSE_TYPE_URL = "url";
    public static final String RESPONSE_TYPE_MESSAGE = "message";
    public static final String RESPONSE_TYPE_STATUS = "status";

    public static final String REQUEST_PARAMETER_TYPE_JSON = "JSON";
    public static final String REQUEST_PARAMETER_TYPE_DICTIONARY = "Name/value pairs";

    public FormAction() {}

    public FormAction(String actionType) {
        this.actionType = actionType;
    }

    public void setActionType(String actionType){
        this.actionType = actionType;
    }

    public String getActionType(){
        return actionType;
    }

    public void setMethodType(String methodType){
        this.methodType = methodType;
    }
    public String getMethodType(){
        return methodType;
    }

    public void setResponseType(String responseType){
        this.responseType = responseType;
    }
    public String getResponseType(){
        return responseType;
    }

    public void setUrl(String url){
        this.url = url;
    }
    public String getUrl(){
        return url;
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(int dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public boolean isMultipleAdding() {
        return multipleAdding;
    }

    public void setMultipleAdding(boolean multipleAdding) {
        this.multipleAdding = multipleAdding;
    }

    @Deprecated
    public boolean isAutoFillData() {
        return autoFillData;
    }

    @Deprecated
    public void setAutoFillData(boolean autoFillData) {
        this.autoFillData = autoFillData;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getParametersFormat() {
        return parametersFormat;
    }

    public void setParametersFormat(String parametersFormat) {
        this.parametersFormat = parametersFormat;
    }

    /**
     * Each call generates a new guid, so parsing the same JSON twice yields actions with different
     * ids.
     */
    public static FormAction getFromJsonObject(JsonObject obj){
        FormAction action =  new FormAction();
        action.setGuid(Utils.guid());
        action.setActionType(getFieldOfJson(obj, "actionType"));
        String currentActionType = action.getActionType();

        if (ACTION_TYPE_SERVER.equals(currentActionType)) {
            action.setMethodType(getFieldOfJson(obj,"methodType"));
            action.setResponseType(getFieldOfJson(obj,"responseType"));
            action.setUrl(getFieldOfJson(obj,"url"));

            action.setParametersFormat(parseParametersFormat(obj));

        } else if (ACTION_TYPE_DATA_SOURCE.equals(currentActionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(currentActionType)) {
            // Flags count as on only when their integer value is 1; the nested multipleAdding and
            // autoFillData values are read only when addToDatasource is on.
            if (getBooleanFieldOfJson(obj, "useDataSources")) {
                action.setDataSourceId(getIntegerFieldOfJson(obj, "dataSourceId"));
            }
            if (getBooleanFieldOfJson(obj, "addToDatasource")) {
                action.setMultipleAdding(getBooleanFieldOfJson(obj, "multipleAdding"));
                action.setAutoFillData(getBooleanFieldOfJson(obj, "autoFillData"));
            }
            if (getBooleanFieldOfJson(obj, "useCommandMode")) {
                action.setCommand(getFieldOfJson(obj, "command"));
            }

            // Missing enum keys arrive as empty strings, and the fromValue and fromString
            // conversions decide how to treat them.
            String submissionType = getFieldOfJson(obj, "submissionType");
            String fillFormFrom = getFieldOfJson(obj, "fillFormFrom");
            String aggregateFunction = getFieldOfJson(obj, "aggregateFunction");

            action.setSubmissionType(DataSourceEnums.SubmissionType.fromValue(submissionType));
            action.setFillFormFrom(DataSourceEnums.FillFormFrom.fromValue(fillFormFrom));
            action.setAggregateFunction(AggregateFunction.fromString(aggregateFunction));

        } else if (ACTION_TYPE_NETWORK_DRIVERS.equals(currentActionType)){
            // A networkDrivers action is stored as an email action, and none of its other fields
            // are read.
            action.setActionType(ACTION_TYPE_EMAIL);
        }

        return action;
    }

    /**
     * Only an exact "JSON" gives the JSON format; "Name/value pairs", a missing key or any other
     * text all give the dictionary format.
     */
    private static String parseParametersFormat(JsonObject obj) {
        String parsedFormat = getFieldOfJson(obj,"parametersFormat");

        if (REQUEST_PARAMETER_TYPE_JSON.equals(parsedFormat)) {
            return REQUEST_PARAMETER_TYPE_JSON;
        } else if (REQUEST_PARAMETER_TYPE_DICTIONARY.equals(parsedFormat)) {
            return REQUEST_PARAMETER_TYPE_DICTIONARY;
        } else {
            return REQUEST_PARAMETER_TYPE_DICTIONARY;
        }
    }

    /**
     * Absent keys give an empty string instead of null.
     */
    private static String getFieldOfJson(JsonObject obj, String fieldName) {
        return obj.get(fieldName) != null ? obj.get(fieldName).getAsString() : "";
    }

    /**
     * Only the integer 1 gives true; 0, 2 or an absent key give false.
     */
    private static boolean getBooleanFieldOfJson(JsonObject obj, String fieldName) {
        if (obj.get(fieldName) != null) {
            if (obj.get(fieldName).getAsInt() == 1)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    private static int getIntegerFieldOfJson(JsonObject obj, String fieldName) {
        return obj.get(fieldName) != null ? obj.get(fieldName).getAsInt() : -1;
    }

    /**
     * Removes at most one entry, the last email action that follows an earlier email, and changes
     * the list in place. For types [email, server, email, email], index 3 is removed and index 2
     * stays, so a list with three emails still holds two afterwards.
     */
    public static void removeDoubleAction(List<FormAction> actions) {
        int doubleEmailIndex = -1;
        boolean isEmailExist = false;
        for (int i = 0; i < actions.size(); i++) {
            FormAction action = actions.get(i);
            if (action.getActionType().equals(ACTION_TYPE_EMAIL) && isEmailExist){
                doubleEmailIndex = i;
            }
            if (action.getActionType().equals(ACTION_TYPE_EMAIL))
                isEmailExist = true;
        }
        if (doubleEmailIndex != -1)
            actions.remove(doubleEmailIndex);
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public DataSourceEnums.SubmissionType getSubmissionType() {
        return submissionType;
    }

    public void setSubmissionType(DataSourceEnums.SubmissionType submissionType) {
        this.submissionType = submissionType;
    }

    public DataSourceEnums.FillFormFrom getFillFormFrom() {
        return fillFormFrom;
    }

    public void setFillFormFrom(DataSourceEnums.FillFormFrom fillFormFrom) {
        this.fillFormFrom = fillFormFrom;
    }

    public AggregateFunction getAggregateFunction() {
        return aggregateFunction;
    }

    public void setAggregateFunction(AggregateFunction aggregateFunction) {
        this.aggregateFunction = aggregateFunction;
    }

    /**
     * True only when a command string was stored, so command mode with an empty command reads as
     * off.
     */
    public boolean isUseCommandMode() {
        return StringUtils.isNotEmpty(command);
    }

    public boolean isDataSourceAction() {
        return ACTION_TYPE_DATA_SOURCE.equals(actionType) || ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }

    /**
     * True only for the primary submitByDatasource type; submitToSecondaryDatasource is a data
     * source action but returns false here.
     */
    public boolean shouldSubmitToChildDataSources() {
        return isDataSourceAction() && !ACTION_TYPE_SECOND_DATA_SOURCE.equals(actionType);
    }
}
