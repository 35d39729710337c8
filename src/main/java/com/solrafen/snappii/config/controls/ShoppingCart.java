/*
 * A list control whose data source id is always set to -2 after the superclass parses the JSON. It
 * always reports delete permission and never allows sorting. Its search filter adds a condition to
 * every select query that matches a row's snappii_userid to the signed-in user's id, ahead of the
 * conditions the query already has.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.AdvancedSearchCondition;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.WhereItem;
import com.solrafen.snappii.database.DataField;
import com.solrafen.snappii.database.DataSource;
import com.solrafen.snappii.database.query.SelectDataQuery;

import java.util.ArrayList;
import java.util.List;

public class ShoppingCart extends AdvancedListControl {
    private boolean showPayButton = false;
    private String paymentFormCtrlId = "";

    public ShoppingCart(Control button) {
        super(button);
    }

    @Override
    public void fromJson(JsonObject from, Config config) {
        super.fromJson(from, config);
        // Runs after super.fromJson, so it replaces any data source id the JSON set.
        setDataSourceId(-2);
    }

    public boolean isShowPayButton() {
        return showPayButton;
    }

    public void setShowPayButton(Boolean value) {
        // The Boolean is unboxed, so passing null throws.
        showPayButton = value;
    }

    public String getPaymentFormCtrlId() {
        return paymentFormCtrlId;
    }

    public void setPaymentFormCtrlId(String paymentFormCtrlId) {
        this.paymentFormCtrlId = paymentFormCtrlId;
    }

    @Override
    public boolean isUserHasDeletePermission() {
        return true;
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    @Override
    public void assignSearchFilter(SelectDataQuery query) {
        super.assignSearchFilter(query);
        // When config has no data source for the query's id, only the superclass filter applies.
        DataSource ds = SnappiiApplication.getConfig().getDataSourceById(query.getDataSourceId());
        if (ds != null) {
            List<WhereItem> whereItems = new ArrayList<WhereItem>();
            DataField sourceField = ds.getFieldById("snappii_userid");
            // The user id is converted with String.valueOf and joined with "AND". The field
            // returned by getFieldById is used without a null check.
            WhereItem userIdCondition = new WhereItem(sourceField, AdvancedSearchCondition.EQUALS,
                    String.valueOf(SnappiiApplication.getInstance().getUserInfo().getID()), "AND");
            whereItems.add(userIdCondition);
            // The user condition goes first and the existing where items follow, so it is always
            // the leading condition.
            whereItems.addAll(query.getWhereItems());
            query.setWhereItems(whereItems);
        }
    }
}
