/*
 * A table-style items input that reads both its child controls and its table options from the
 * "tableInputView" object. It adds a data source id and two button flags, and passes auto-fill
 * changes on to its child inputs.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

public abstract class AbstractTableInput extends AbstractItemsSetInput {

    /**
     * -1 means the JSON gave no data source id.
     */
    private int dataSourceId = -1;
    private boolean showClearButton = false;
    private boolean showResetButton = false;


    public AbstractTableInput(SnappiiButton button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        // The inherited parse builds the child controls from the same "tableInputView" object, and
        // the options are read from it again afterwards.
        super.parseFromJson(json, config);
        if (json.has("tableInputView")) {
            JsonObject viewJsonObject = json.get("tableInputView").getAsJsonObject();
            if (viewJsonObject.has("dataSourceId")) {
                dataSourceId = viewJsonObject.get("dataSourceId").getAsInt();
            }
            if (viewJsonObject.has("showClearButton")) {
                // The flags arrive as ints: only 1 turns a button on, and any other number leaves
                // it off.
                showClearButton = viewJsonObject.get("showClearButton").getAsInt() == 1;
            }
            if (viewJsonObject.has("showResetButton")) {
                showResetButton = viewJsonObject.get("showResetButton").getAsInt() == 1;
            }
        }
    }

    public int getDataSourceId() {
        return dataSourceId;
    }

    public boolean isShowClearButton() {
        return showClearButton;
    }

    public boolean isShowResetButton() {
        return showResetButton;
    }

    @Override
    public void setEnableAutoFill(boolean enableAutoFill) {
        super.setEnableAutoFill(enableAutoFill);
        // Controls may not have been set yet, for example before parsing, so the loop is skipped
        // rather than run on null.
        if (getControls() != null) {
            for (Control cellControl : getControls()) {
                if (cellControl instanceof FormInput) {
                    ((FormInput) cellControl).setEnableAutoFill(enableAutoFill);
                }
            }
        }
    }

    @Override
    protected String getFormViewKey() {
        return "tableInputView";
    }
}
