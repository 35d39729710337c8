package com.solrafen.snappii.ui.view;

import android.content.Context;
import android.os.Bundle;

import com.solrafen.snappii.SnappiiApplication;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.utils.Utils;
import com.solrafen.snappii.values.SAddressInputValue;
import com.solrafen.snappii.values.SFormValue;

/**
 * Holds the value of an address input and shows it in its view. A click opens the user's saved
 * addresses (the list "&lt;input id&gt;_address_list" that Config registers for the input) on the
 * form stack with SELECT_ADDRESS_FROM_LIST; the address picked there comes back to the form with
 * the input's id as the table id, and the form sets it on this input's value.
 */
public class AddressInputPresenter {
    private final Context context;
    private final AddressInput input;
    private SAddressInputView view;
    private SAddressInputValue value;

    public AddressInputPresenter(Context context, AddressInput input) {
        this.context = context;
        this.input = input;
        // Starts empty rather than null. setValue replaces null the same way, so getValue never
        // returns null.
        this.value = new SAddressInputValue(input.getControlId());
        this.value.setEmpty(true);
    }

    public void setView(SAddressInputView view) {
        this.view = view;
        // Shows a value that was set before the view was attached.
        showValue();
    }

    public void listInputClick() {
        if (view != null) {
            // The keyboard is hidden before the address list covers the form.
            Utils.hideKeyboard(context, view);
        }
        SFormValue listValue = new SFormValue(input.getControlId() + "_address_list");
        Bundle extras = new Bundle();
        // The input's id as the table id is what routes the picked address back to this input.
        extras.putString(FormManager.EXTRA_TABLE_ID, input.getControlId());
        SnappiiApplication.getFormManager().pushForm(listValue, FormManager.NavigationAction.SELECT_ADDRESS_FROM_LIST, extras);
    }

    public SAddressInputValue getValue() {
        return value;
    }

    /**
     * Takes the value (a null one empties the input) and shows its address on one line.
     */
    public void setValue(SAddressInputValue value) {
        if (value == null) {
            value = new SAddressInputValue(input.getControlId());
            value.setEmpty(true);
        }
        this.value = value;
        showValue();
    }

    private void showValue() {
        if (view != null) {
            // An empty value or one without an address shows blank text.
            view.setText(value.isEmpty() || value.getAddress() == null ? "" : value.getAddress().toString());
        }
    }
}
