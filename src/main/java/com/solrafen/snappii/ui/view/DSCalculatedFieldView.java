/*
 * Shows a calculated value taken from a data source query and keeps it current. The view registers
 * for data source invalidation while attached to a window, and each invalidation of its data
 * source triggers a refresh on the UI thread. Each refresh replaces the previous RefreshTask,
 * which builds the control's select query for the current key and loads it. The task turns the
 * query's result into an SValue for this control and passes it back through RefreshListener, which
 * drives the progress bar and setValue.
 */
package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.DSCalculatedField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.DataSourceInvalidateListener;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.interfaces.AsyncHandler;
import com.solrafen.snappii.interfaces.Refreshable;
import com.solrafen.snappii.utils.ViewUtils;
import com.solrafen.snappii.values.SValue;
import com.solrafen.snappii.values.SValueFactory;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class DSCalculatedFieldView extends SCalculatedFieldView implements DataSourceInvalidateListener, Refreshable {
    /**
     * Log tag comes from the config control class, not from this view, and is shared by the nested
     * task classes.
     */
    private static final String TAG = DSCalculatedField.class.getSimpleName();
    /**
     * Only the newest task has a live listener; older ones are cancelled when a new refresh
     * starts.
     */
    private RefreshTask refreshTask;
    /**
     * Last key passed to refresh(String); refresh() reuses it and passes null if no key was ever
     * given.
     */
    private String key;
    private ProgressBar progressBar;

    public DSCalculatedFieldView(Context context) {
        super(context);
    }


    /**
     * The control id is set before init and before the view is attached, because attach, detach,
     * invalidation and refresh all look up the config control by that id.
     */
    public static SView createView(Context context, DSCalculatedField input) {
        DSCalculatedFieldView view = new DSCalculatedFieldView(context);
        view.setControlId(input.getControlId());
        view.init();
        return view;
    }

    @Override
    public void onDataSourceInvalidated(int dataSourceId, Reason reason, List<String> affectedRecordsPrimaryKeys) {
        // Invalidations for other data sources are ignored; the callback may arrive off the UI
        // thread, so refresh is posted to the view's thread in that case.
        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
        if (dataSourceId == control.getDataSourceId()) {
            if (ViewUtils.isInUIThread()) {
                refresh();
            } else {
                post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
        }
    }

    @Override
    protected void init() {
        super.init();
        progressBar = new ProgressBar(getContext());
        progressBar.setVisibility(View.GONE);
        progressBar.setIndeterminate(true);
        progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The spinner goes into the inherited group shown before the text, hidden until a load
        // starts.
        beforeTextGroup.addView(progressBar);
    }


    /**
     * A null value is ignored. An empty value also clears the shown text, and the listener is told
     * of the change only when it does not report wantReceive.
     */
    public void setValue(SValue value) {
        if (value != null) {
            super.setValue(value);
            if (value.isEmpty()) {
                setText("");
            }
            if (!sViewListener.wantReceive()) {
                sViewListener.onValueChanged(this);
            }
        }
    }


    public void refresh() {
        refresh(key);
    }


    public void refresh(String key) {
        this.key = key;
        // Refreshes triggered through the public methods always allow cached query results.
        refresh(key, true);
    }

    private void refresh(String key, boolean allowFromCache) {
        // Cancelling nulls the old task's listener, so a late result from it cannot overwrite the
        // value or toggle the spinner of this view.
        if (refreshTask != null) {
            refreshTask.cancel();
        }
        // The current value is passed as the task's initial value; its control id tells the task
        // which control to load, so getValue() must not be null here.
        refreshTask = new RefreshTaskAsync(getValue(), new RefreshTask.RefreshListener() {
            @Override
            public void onStart() {
                startDownload();
            }

            @Override
            public void onFinish(SValue sValue) {
                setValue(sValue);
                stopDownload();
            }
        });
        refreshTask.setAllowCache(allowFromCache);
        refreshTask.refresh(key);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (SnappiiApplication.getConfig() != null) {
            DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
            // Config is checked for null here because the view may be detached after the config is
            // gone; attach assumes the config exists.
            DataSourceManager.getInstance().unregisterInvalidateListener(this, control.getDataSourceId());
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
        DataSourceManager.getInstance().registerInvalidateListener(this, control.getDataSourceId());
    }

    private void stopDownload() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Clearing the text while the spinner shows keeps the previous value from appearing as current
     * during the load.
     */
    private void startDownload() {
        progressBar.setVisibility(View.VISIBLE);
        setText("");
    }


    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }


    public static class RefreshTaskSync extends RefreshTask {
        public RefreshTaskSync(SValue initialValue, RefreshListener listener) {
            super(initialValue, listener);
        }

        /**
         * Runs the query on the calling thread and blocks until it returns; any exception from the
         * select or from result handling goes to onError.
         */
        public void loadData(SelectDataQuery query) {
            DataSourceSelectResult result;
            try {
                result = DataSourceManager.getInstance().selectSync(query);
                onSuccess(result);
            } catch (Exception e) {
                onError(e);
            }
        }
    }


    public static class RefreshTaskAsync extends RefreshTask {
        public RefreshTaskAsync(SValue initialValue, RefreshListener listener) {
            super(initialValue, listener);
        }

        /**
         * The query runs through the manager's asynchronous select, and its success and error
         * callbacks are forwarded to this task's onSuccess and onError.
         */
        void loadData(SelectDataQuery query) {
            final Object handlerCheckObject = new Object();

            DataSourceManager.getInstance().select(query, new AsyncHandler<DataSourceSelectResult>() {
                private Object localCheckObject = handlerCheckObject;

                @Override
                public void onSuccess(DataSourceSelectResult result) {
                    if (handlerCheckObject == localCheckObject) {
                        RefreshTaskAsync.this.onSuccess(result);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (handlerCheckObject == localCheckObject) {
                        RefreshTaskAsync.this.onError(e);
                    }
                }
            });
        }
    }


    public static abstract class RefreshTask {
        private final String controlId;
        private boolean cancelled = false;
        public boolean allowCache = true;
        private RefreshListener listener;

        private SValue initialValue;

        public interface RefreshListener {
            void onStart();

            void onFinish(SValue sValue);
        }

        /**
         * initialValue must be non-null, because the control id is read from it here.
         */
        public RefreshTask(SValue initialValue, RefreshListener listener) {
            this.listener = listener;
            this.controlId = initialValue.getControlId();
            this.initialValue = initialValue;
        }

        public void setAllowCache(boolean allowCache) {
            this.allowCache = allowCache;
        }

        /**
         * Cancelling only drops the listener; a load already in progress still runs, but its
         * result is discarded in fireOnFinish.
         */
        public void cancel() {
            listener = null;
        }

        private void fireOnFinish(SValue value) {
            if (listener != null && !cancelled) {
                listener.onFinish(value);
            }
        }

        public void refresh(String key) {
            DSCalculatedField dsCalculatedField = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
            // When the server filter cannot be built for this key, no query runs and onStart is
            // skipped, so the spinner never shows; the initial value object itself is marked empty
            // and sent back.
            if (!dsCalculatedField.getServerFilter().isFilterReady(key)) {
                Log.d(TAG, "search filter is not ready");
                SValue value = initialValue;
                value.setEmpty(true);
                value.setTextValue("");
                fireOnFinish(value);
            } else {
                SelectDataQuery query = dsCalculatedField.getSelectQuery(key);
                // Whether the query may be answered from cache follows allowCache, which callers
                // set before refresh.
                query.setAllowSelectFromCache(allowCache);
                if (listener != null) {
                    listener.onStart();
                }
                loadData(query);
            }
        }

        abstract void loadData(SelectDataQuery query);

        /**
         * With no affected field, the text is wrapped in a fresh value for the control, empty when
         * the text is empty. Otherwise the text is parsed into a temporary DatasourceItem for that
         * field, so the value gets the field's own type, and is cloned under this control's id.
         */
        private SValue toControlValue(SValue value) {
            final String newTextValue = value.getTextValue();
            DSCalculatedField control = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
            DataSource ds = SnappiiApplication.getConfig().getDataSourceById(control.getDataSourceId());
            String fieldName = control.getAggregateFunction().getAffectedField();
            final SValue sValue;
            if (StringUtils.isEmpty(fieldName)) {
                sValue = SValueFactory.getDSFieldNewValue(control);
                sValue.setControlId(controlId);
                sValue.setTextValue(newTextValue);
                sValue.setEmpty(StringUtils.isEmpty(newTextValue));
            } else {
                DatasourceItem dsItem = new DatasourceItem();
                dsItem.setDataSourceId(ds.getId());
                DataSourceUtils.fillDataSourceItem(ds, dsItem, fieldName, newTextValue);
                sValue = dsItem.getValues().get(fieldName).clone(controlId);
            }
            return sValue;
        }

        public void onSuccess(DataSourceSelectResult result) {
            // Results that arrive after the config is gone are dropped without calling the
            // listener.
            if (SnappiiApplication.getConfig() != null) {
                if (!result.isSuccess()) {
                    // A failed result is handled like a thrown error, ending in an empty value.
                    onError(new Exception());
                } else {
                    final SValue newValue;
                    final SValue sValue;
                    List<DatasourceItem> items = result.getItems();
                    // The aggregate query is expected to return its value in a "result" column of
                    // the first row. No rows, or a row without that column, gives a blank SValue,
                    // which toControlValue turns into an empty value.
                    if (items == null || items.isEmpty() || !items.get(0).getValues().containsKey("result")) {
                        newValue = new SValue();
                    } else {
                        newValue = items.get(0).getValues().get("result");
                    }
                    sValue = toControlValue(newValue);
                    fireOnFinish(sValue);
                }
            }
        }

        /**
         * Every error ends in an empty value for the control, so the listener still gets onFinish
         * and the spinner is hidden.
         */
        public void onError(Exception e) {
            if (SnappiiApplication.getConfig() != null) {
                Log.e(TAG, "on refresh", e);
                DSCalculatedField field = (DSCalculatedField) SnappiiApplication.getConfig().getControlById(controlId);
                final SValue sValue = SValueFactory.getDSFieldNewValue(field);
                sValue.setControlId(controlId);
                sValue.setTextValue("");
                sValue.setEmpty(true);
                fireOnFinish(sValue);
            }
        }

    }

}
