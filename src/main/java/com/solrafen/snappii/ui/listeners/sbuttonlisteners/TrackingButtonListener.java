/*
 * Toggles a geotracking session from a tracking button: when the button view is not running it
 * validates the enclosing form, asks for coarse and fine location permissions, then opens a
 * session on a background task and starts the tracking service; when it is running it sends a stop
 * action to that service. Opening a session first evaluates each data mapping formula against the
 * form's controls and values, then writes those values with a new session id, device id and UTC
 * start time as a row in the button's datasource. The same mapped values go into the
 * TrackingSession handed to the service. The DynamoDB table name is resolved through the
 * datasource's geotracking settings before any work starts, and without it nothing is started.
 * After a successful start the form is submitted when the button asks for it.
 */
package com.solrafen.snappii.ui.listeners.sbuttonlisteners;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.optima_shipping_systems.mobile_app_for_hepatitis_c_medication_guide.R;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CalculatedField;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.DataType;
import com.solrafen.snappii.config.controls.TrackingButton;
import com.solrafen.snappii.config.controls.TrackingDataMapping;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceGeotrackingDynamoDbSettings;
import com.solrafen.snappii.database.DataSourceGeotrackingSettings;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.query.AddDataQuery;
import com.solrafen.snappii.database.query.DataSourceAddResult;
import com.solrafen.snappii.service.geotracking.TrackingService;
import com.solrafen.snappii.service.geotracking.TrackingSession;
import com.solrafen.snappii.ui.validation.ValidationResult;
import com.solrafen.snappii.ui.view.ControlValueFormulasManager;
import com.solrafen.snappii.ui.view.CustomProgressDialog;
import com.solrafen.snappii.ui.view.STrackingButtonView;
import com.solrafen.snappii.ui.view.form.FormView;
import com.solrafen.snappii.utils.DateTimeUtils;
import com.solrafen.snappii.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.functions.Action1;

import snappii.store2phone.com.permissiondispatcher.PermissionDispatcher;
import snappii.store2phone.com.permissiondispatcher.PermissionsReport;

/**
 * Executor run by the tracking button; the view's running flag decides whether a press starts or
 * stops tracking, so one instance serves both directions.
 */
public class TrackingButtonListener implements Executor {

    public static final String TAG = TrackingButtonListener.class.getSimpleName();

    private Context context;
    /**
     * Only when this is a FormView are validation, mapping formulas and submission applied;
     * otherwise validation passes and the mapped values stay empty.
     */
    private View parentView;
    private STrackingButtonView view;
    private TrackingButton button;

    public TrackingButtonListener(Context context, View parentView, STrackingButtonView view,
        TrackingButton button) {
        this.context = context;
        this.parentView = parentView;
        this.view = view;
        this.button = button;
    }

    @Override
    public void execute() {
        // A running view means a session is active, so the press stops it; otherwise a new session
        // is started only after the form validates.
        if (!view.isRunning()) {
            ValidationResult validationResult = validateForm();
            if (validationResult.getStatus() == ValidationResult.STATUS_OK) {
                startServices(false);
            } else {
                showValidationError(validationResult);
            }
        } else {
            stopServices();
        }
    }

    private void showValidationError(ValidationResult validationResult) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        String message = validationResult.getMessage();
        message = Utils.getLocalString(message);
        builder.setMessage(message)
            .setCancelable(false)
            .setPositiveButton(Utils.getLocalString("okButton"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private ValidationResult validateForm() {
        if (parentView instanceof FormView) {
            return ((FormView) parentView).formValidate();
        } else {
            return ValidationResult.OK;
        }
    }

    private void stopServices() {
        // The stop request carries only the datasource id, as a string extra under DATA_SOURCE_ID,
        // in the same string form that is passed as the datasource id when starting.
        String datasourceId = String.valueOf(button.getDatasourceId());

        Intent serviceIntent = new Intent(context, TrackingService.class);
        serviceIntent.setAction("com.solrafen.snappii.ACTION.STOP");
        serviceIntent.putExtra("DATA_SOURCE_ID", datasourceId);
        context.startService(serviceIntent);
    }

    private void startServices(final boolean quiet) {
        PermissionDispatcher permissionDispatcher = PermissionDispatcher
            .getInstance(context);
        // Both location permissions are requested together. If either is missing from the manifest
        // an error toast is shown, and if not all are granted nothing happens, so start runs only
        // once every permission is granted.
        permissionDispatcher.requestReport("android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION")
            .subscribe(new Action1<PermissionsReport>() {
                @Override
                public void call(PermissionsReport permissionsReport) {
                    if (!permissionsReport.isAllPermissionsContainsInManifest()) {
                        Toast.makeText(
                            context,
                            R.string.permissionsErrorMessage, Toast.LENGTH_LONG).show();
                    } else if (permissionsReport.isAllPermissionsGranted()) {
                        TrackingButtonListener.this.start(quiet);
                    }
                }
            });
    }

    private void start(final boolean quiet) {
        final int datasourceId = button.getDatasourceId();
        final String datasourceIdStr = String.valueOf(datasourceId);
        // Resolved on the calling thread before the task is created; a null name ends the start
        // with a toast, and no session row is written.
        final String dynamoTableName = getDynamoDbTableName(datasourceId);

        if (dynamoTableName != null) {
            new AsyncTask<Void, Void, String>() {
                private CustomProgressDialog progressDialog;
                private boolean oldViewEnabled = false;
                private HashMap<String, String> mappedValues;

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // Quiet mode disables the button view instead of showing a dialog, remembering
                    // its previous enabled state so onPostExecute can restore it.
                    if (!quiet) {
                        progressDialog = CustomProgressDialog.show((Activity) context,
                            Utils.getLocalString("waitPlease", "Wait please"), true);
                    } else {
                        oldViewEnabled = view.isEnabled();
                        view.setEnabled(false);
                    }
                    // Mapped values are computed in onPreExecute, which runs on the UI thread, so
                    // the background step only receives the finished map; the same map is later
                    // handed to the service.
                    mappedValues = getMappedValues();
                }

                @Override
                protected String doInBackground(Void... voids) {
                    final int dataSourceId = button.getDatasourceId();
                    String sessionId = null;
                    // Any failure, including the IOException for an unsuccessful add, is logged
                    // and becomes a null session id, which onPostExecute reports with an error
                    // toast.
                    try {
                        sessionId = openNewSession(dataSourceId, mappedValues);
                    } catch (Exception e) {
                        Log.e(TAG, "on Start geotracking", e);
                    }
                    return sessionId;
                }

                @Override
                protected void onPostExecute(String sessionId) {
                    if (!quiet) {
                        progressDialog.dismiss();
                    } else {
                        view.setEnabled(oldViewEnabled);
                    }
                    // The service is started and the form is submitted only after the session row
                    // was added successfully.
                    if (sessionId != null) {
                        startTrackingServices(mappedValues, sessionId, datasourceIdStr,
                            dynamoTableName);
                        submitForm();
                    } else {
                        Toast.makeText(context, "Error while starting geotracking",
                            Toast.LENGTH_SHORT).show();
                    }
                }
            }.execute();
        } else {
            Toast.makeText(context, "The tracking has no datasource settings",
                Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Adds a session row holding the mapped values plus a fresh GUID "sessionId", this device's
     * "deviceId" and the current time as UTC "startTime". These keys overwrite any mapped field
     * that has the same id.
     */
    private String openNewSession(int dataSourceId, Map<String, String> mappedValues)
        throws Exception {
        String sessionId = Utils.guid();
        // The copy keeps the caller's map, which is later given to the service, free of the added
        // session keys.
        Map<String, String> values = new HashMap<String, String>(mappedValues);
        values.put("sessionId", sessionId);
        // the close query finds the session by this device's id
        values.put("deviceId", Utils.getDeviceId());
        values.put("startTime", DateTimeUtils
            .formatLocalDateTimeToUTC(DataType.DATETIME, Calendar.getInstance().getTime()));
        AddDataQuery addSessionQuery = new AddDataQuery();
        addSessionQuery.setDataSourceId(dataSourceId);
        addSessionQuery.setValues(values);
        DataSourceAddResult result = DataSourceManager.getInstance().add(addSessionQuery);
        // An unsuccessful add becomes an exception, so doInBackground ends with a null session id.
        if (!result.isSuccess()) {
            throw new IOException("Cannot access remote server");
        }
        return sessionId;
    }

    /**
     * Builds one CalculatedField stub per data mapping, identified and named by the mapped
     * datasource field id, typed from that field's type and carrying the mapping formula, so the
     * formula manager can evaluate mapping formulas like form controls. Each mapped field id has
     * to exist in the button's datasource, since its field type is read without a check.
     */
    private List<Control> getFakeCalculatedFieldsForMapping() {
        List<Control> result = new ArrayList<>();

        int dataSourceId = button.getDatasourceId();
        Config config = SnappiiApplication.getConfig();
        DataSource dataSource = config.getDataSourceById(dataSourceId);

        for (TrackingDataMapping mapping : button.getDataMapping()) {
            String fieldId = mapping.getFieldId();
            DataField dataField = dataSource.getFieldById(fieldId);
            String fieldType = dataField.getFieldType();
            DataType dataType = DataType.resolveType(fieldType);
            CalculatedField stub = new CalculatedField(fieldId);
            stub.setTypeCalculatedField(dataType);
            stub.setName(fieldId);
            stub.setFormula(mapping.getFormula());
            result.add(stub);
        }
        return result;
    }

    /**
     * Evaluates the mapping formulas and returns a map of field id to value for each mapped field
     * whose recalculated value is reported. The map stays empty when there are no mappings, the
     * parent is not a FormView, or the form has no controls. For example, a mapping with field id
     * "driver" and a formula over a form control yields an entry for "driver" holding the computed
     * value.
     */
    private HashMap<String, String> getMappedValues() {
        final HashMap<String, String> result = new HashMap<>();

        if (!button.getDataMapping().isEmpty() && parentView instanceof FormView) {
            FormView formView = (FormView) parentView;

            List<Control> allControls = formView.getControl().getControls();

            if (allControls != null && !allControls.isEmpty()) {
                List<Control> fieldsForMapping = getFakeCalculatedFieldsForMapping();
                // The stubs are appended to the form's controls (getControls gives a new list, so the
                // form keeps its own) so that formulas can refer to form controls.
                allControls.addAll(fieldsForMapping);

                ControlValueFormulasManager formulasManager = new ControlValueFormulasManager(
                    allControls, formView.getValue());

                formulasManager.setValueRecalculatedListener(
                    new ControlValueFormulasManager.OnValueRecalculatedListener() {
                    @Override
                    public void valueRecalculated(String controlId, String value) {
                        // Recalculation reports every control it evaluates, including the form's
                        // own, so only ids that match a mapping's field id are stored.
                        for (TrackingDataMapping mapping : button.getDataMapping()) {
                            if (mapping.getFieldId().equals(controlId)) {
                                result.put(controlId, value);
                            }
                        }
                    }
                });

                // The result map is filled by the listener callbacks that this call triggers.
                formulasManager.recalculateAll();
            }
        }
        return result;
    }

    private void startTrackingServices(HashMap<String, String> dataMapping, String sessionId,
        String datasourceId, String tableName) {
        String trackingButtonControlId = button.getControlId();
        // Synch and collection times are treated as seconds and turned into milliseconds; a synch
        // time of 30 gives 30 * 1000L = 30000 ms, and the long literal keeps the product in long
        // arithmetic.
        long synchServerIntervalMillis = button.getSynchTime() * 1000L;
        long intervalUpdateMillis = button.getCollectionTime() * 1000L;
        boolean showNotification = button.isShowNotification();
        String userId = String
            .valueOf(SnappiiApplication.getInstance().getUserInfo().getID());

        Intent service = new Intent(context, TrackingService.class);
        service.setAction("com.solrafen.snappii.ACTION.START");

        TrackingSession session = new TrackingSession(sessionId, trackingButtonControlId,
            intervalUpdateMillis,
            synchServerIntervalMillis, tableName, datasourceId,
            userId, showNotification, dataMapping);

        // The whole session, including the mapped values, travels to the service as an intent
        // extra.
        TrackingSession.putExtra(service, session);
        context.startService(service);
    }

    private void submitForm() {
        boolean needSubmitForm = button.isNeedSubmitForm();
        // Submission needs both the button flag and a FormView parent.
        if (needSubmitForm && parentView instanceof FormView) {
            FormView formView = (FormView) parentView;
            formView.formSubmit();
        }
    }

    /**
     * Follows two hops through the config: the button's datasource holds geotracking settings
     * naming a second, DynamoDB datasource, whose own settings give the table name. A missing
     * config, datasource or settings object at any step yields null.
     */
    private String getDynamoDbTableName(int geotrackingDatasourceId) {
        String dbTableName = null;
        Config config = SnappiiApplication.getConfig();
        if (config != null) {
            DataSource geotrackingMetaDS = config.getDataSourceById(geotrackingDatasourceId);
            if (geotrackingMetaDS != null) {
                DataSourceGeotrackingSettings geotrackingSettings = geotrackingMetaDS
                    .getGeotrackingSettings();
                if (geotrackingSettings != null) {
                    int geotrackingDynamoDbDataSourceId = geotrackingSettings
                        .getDynamoDataSourceId();
                    DataSource geotrackingDynamoDS = config
                        .getDataSourceById(geotrackingDynamoDbDataSourceId);
                    if (geotrackingDynamoDS != null) {
                        DataSourceGeotrackingDynamoDbSettings geotrackingDynamoDbSettings = geotrackingDynamoDS
                            .getGeotrackingDynamoDbSettings();
                        if (geotrackingDynamoDbSettings != null) {
                            dbTableName = geotrackingDynamoDbSettings.getTableName();
                        }
                    }
                }
            }
        }
        return dbTableName;
    }
}
