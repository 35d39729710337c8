/*
 * Creates and registers the card list for a card input on first request, then returns the same
 * wrapped control on every later call. The wrapper is a SnappiiButton holding the list, with the
 * id "<input id>_card_list". The title comes from the card list itself after its JSON is loaded,
 * not from the input. Only the config of the first call is used to build the list.
 */
package com.solrafen.snappii.config.controls.dynamic;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.CardInput;
import com.solrafen.snappii.config.controls.Control;
import com.solrafen.snappii.config.controls.SnappiiButton;

public class AdvancedCardListWrapper implements DynamicControl {
    private CardInput cardInput;
    /**
     * volatile lets the double-checked lock in getControl publish the fully built control to other
     * threads.
     */
    private volatile Control control;
    private JsonObject cardJson;
    private final Object controlLocker = new Object();

    public AdvancedCardListWrapper(CardInput cardInput, JsonObject cardJson) {
        this.cardInput = cardInput;
        this.cardJson = cardJson;
    }

    public String getControlId() {
        return cardInput.getControlId() + "_card_list";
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
        AdvancedCardList advancedCardList = new AdvancedCardList(cardInput);
        // JSON settings load before init, and registration happens after init, so the registered
        // list already has its cells and forms and its title is set before the wrapper copies it.
        advancedCardList.fromJson(cardJson, config);
        advancedCardList.init(cardInput, config);
        config.addDynamicControl(advancedCardList.getControlId(), advancedCardList);

        SnappiiButton wrapperControl = new SnappiiButton();
        wrapperControl.setControl(advancedCardList);
        wrapperControl.setTitle(advancedCardList.getTitle());
        wrapperControl.setControlId(getControlId());
        return wrapperControl;
    }
}
