package com.solrafen.snappii.ui.view.form;

import android.util.Log;

import com.solrafen.snappii.config.controls.AutoFillSettings;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DataSourceUtils;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Fills a form from the record its auto-fill settings pick: the first record of the settings'
 * data source that matches their filter. Each control of the form that maps to a field of that
 * record gets its value.
 */
public class FormLevelAutoFiller {
    private static final String TAG = FormLevelAutoFiller.class.getSimpleName();
    private String key;

    /**
     * The key under which the form's filter values are kept.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public List<SValue> getAutoFillValues(UniversalForm form) {
        return getAutoFillValues((Control) form);
    }

    public List<SValue> getAutoFillValues(Control control) {
        List<SValue> result = new ArrayList<>();
        Control formControl = control != null && control.isControlContainer() && control.getWrappedControl() != null
                ? control.getWrappedControl() : control;
        if (!(formControl instanceof UniversalForm)) {
            return result;
        }
        UniversalForm form = (UniversalForm) formControl;
        AutoFillSettings settings = form.getAutoFillSettings();
        if (settings == null || settings.getDataSourceId() <= 0 || !settings.getFilterOptions().isFilterReady(key)) {
            return result;
        }
        DatasourceItem item = loadItem(settings);
        if (item == null) {
            return result;
        }
        List<List<Control>> pages = form.getPages();
        if (pages == null) {
            return result;
        }
        for (List<Control> page : pages) {
            for (Control pageControl : page) {
                SValue value = DataSourceUtils.getValueFromDatasourceItem(item, pageControl);
                if (value != null) {
                    value.setControlId(pageControl.getControlId());
                    result.add(value);
                }
            }
        }
        return result;
    }

    private DatasourceItem loadItem(AutoFillSettings settings) {
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(settings.getDataSourceId());
        query.setPageSize(1);
        settings.getFilterOptions().assignToQuery(key, query);
        try {
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            if (result != null && result.isSuccess() && result.getItems() != null && !result.getItems().isEmpty()) {
                return result.getItems().get(0);
            }
        } catch (Exception e) {
            Log.e(TAG, "Auto-fill record of data source " + settings.getDataSourceId(), e);
        }
        return null;
    }
}
