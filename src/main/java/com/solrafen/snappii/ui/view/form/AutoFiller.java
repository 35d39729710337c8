package com.solrafen.snappii.ui.view.form;

import android.util.Log;

import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.UniversalForm;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSourceManager;
import com.solrafen.snappii.database.DatasourceItem;
import com.solrafen.snappii.database.query.DataQueryFormatter;
import com.solrafen.snappii.database.query.DataSourceSelectResult;
import com.solrafen.snappii.database.query.SelectDataQuery;
import com.solrafen.snappii.values.SFormValue;

import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

/**
 * Gives the data source record a form shows (the item it was opened for), from which its inputs
 * take their values. With {@link #forceUpdateData(boolean)} the record is read again from its data
 * source, not from the cache, so changes made elsewhere are seen.
 */
public class AutoFiller {
    private static final String TAG = AutoFiller.class.getSimpleName();
    /**
     * One of 0, 1 or 2, as in the constructor; only 2 uses the parent's record.
     */
    private final int formType;
    private String key;
    private boolean forceUpdate;

    /**
     * @param formType the type of the form view (0 plain form, 1 a record's form, 2 a form inside
     *                 another form); a nested form without a record of its own takes its parent's
     */
    public AutoFiller(int formType) {
        this.formType = formType;
    }

    /**
     * The key under which the form's filter values are kept.
     */
    public void setKey(String key) {
        this.key = key;
    }

    public AutoFiller forceUpdateData(boolean forceUpdate) {
        this.forceUpdate = forceUpdate;
        return this;
    }

    public DatasourceItem getAutoFillItem(UniversalForm form, SFormValue formValue) {
        return getAutoFillItem((Control) form, formValue);
    }

    public DatasourceItem getAutoFillItem(Control control, SFormValue formValue) {
        if (formValue == null) {
            return null;
        }
        DatasourceItem item = formValue.getDatasourceItem();
        // Only a nested form falls back to its parent's record, and only when it has none of its
        // own.
        if (item == null && formType == 2 && formValue.getParentValue() != null) {
            item = formValue.getParentValue().getDatasourceItem();
        }
        // The item is returned as is unless a reload is forced and it names both a data source and
        // a primary key.
        if (!forceUpdate || item == null || item.getDataSourceId() == null || StringUtils.isEmpty(item.getPrimaryKey())) {
            return item;
        }
        return reload(item);
    }

    private DatasourceItem reload(DatasourceItem item) {
        DataField keyField = new DataField();
        // The record is matched on the primary key field.
        keyField.setId(DataQueryFormatter.PRIMARY_KEY_FIELD);
        SelectDataQuery query = new SelectDataQuery();
        query.setDataSourceId(item.getDataSourceId());
        query.setWhereItems(Collections.singletonList(
                new WhereItem(keyField, AdvancedSearchCondition.EQUALS, item.getPrimaryKey(), "AND")));
        // Reads the data source itself, so changes made elsewhere are seen.
        query.setAllowSelectFromCache(false);
        try {
            // Waits for the result on the calling thread.
            DataSourceSelectResult result = DataSourceManager.getInstance().selectSync(query);
            // The first match is used; a failed or empty result keeps the item the form already
            // had.
            if (result != null && result.isSuccess() && result.getItems() != null && !result.getItems().isEmpty()) {
                return result.getItems().get(0);
            }
        } catch (Exception e) {
            // The key appears only in this log message.
            Log.e(TAG, "Reloading record " + item.getPrimaryKey() + " (key " + key + ")", e);
        }
        // Any failure falls back to the item given, so the form still has a record to show.
        return item;
    }
}
