/*
 * Creates and registers the address list for an address input on first request, then hands out the
 * same wrapped control on every later call. The wrapper is a SnappiiButton holding the list,
 * titled with the input's title, with the id "<input id>_address_list". The config from the first
 * call is the one used to build the list; configs passed later are ignored.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.AddressInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class AdvancedAddressListWrapper implements DynamicControl {
    private AddressInput addressInput;
    /**
     * volatile is what makes the double-checked lock in getControl safe, because other threads
     * then see the control only after it is fully built.
     */
    private volatile Control control;
    private final Object controlLocker = new Object();
    private JsonObject addressJson;

    public AdvancedAddressListWrapper(AddressInput addressInput, JsonObject addressJson) {
        this.addressInput = addressInput;
        this.addressJson = addressJson;
    }

    public String getControlId() {
        return addressInput.getControlId() + "_address_list";
    }

    @Override
    public Control getControl(Config config) {
        // Double-checked lock so concurrent callers build and register the list only once.
        if (control == null) {
            synchronized (controlLocker) {
                if (control == null) {
                    control = initializeControl(config);
                }
            }
        }
        return control;
    }

    private Control initializeControl(Config config) {
        AdvancedAddressList advancedAddressList = new AdvancedAddressList(addressInput);
        // The JSON settings are loaded before init, and the list is registered only after init, so
        // the registered instance already has its cells and its add and update forms.
        advancedAddressList.fromJson(addressJson, config);
        advancedAddressList.init(addressInput, config);
        config.addDynamicControl(advancedAddressList.getControlId(), advancedAddressList);

        SnappiiButton wrapperControl = new SnappiiButton();
        wrapperControl.setControl(advancedAddressList);
        wrapperControl.setTitle(addressInput.getTitle());
        wrapperControl.setControlId(getControlId());
        return wrapperControl;
    }
}
