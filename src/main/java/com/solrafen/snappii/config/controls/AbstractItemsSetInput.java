/*
 * Base class for form inputs that own a nested sub-page of child controls. parseFromJson finds the
 * sub-page object under the key each subclass returns from getFormViewKey. It copies the page's
 * title and initial navigation bar title. It then turns each entry of "controls" into a control
 * through Config.getButtonFromObj and replaces the control list with the result.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractItemsSetInput extends FormInput {


    public AbstractItemsSetInput(Control button) {
        super(button);
    }

    @Override
    public void parseFromJson(JsonObject json, Config config) {
        String formViewKey = getFormViewKey();
        // When the sub-page key is absent, the label, title and control list are all left as they
        // were.
        if (json.has(formViewKey)) {

            JsonObject viewJsonObject = json.get(formViewKey).getAsJsonObject();
            if (viewJsonObject.has("title")) {
                setLabel(viewJsonObject.get("title").getAsString());
            }
            if (viewJsonObject.has("initNavigationBarTitle")) {
                setTitle(viewJsonObject.get("initNavigationBarTitle").getAsString());
            }
            List<Control> controls = new ArrayList<>();

            JsonElement controlsJson = viewJsonObject.get("controls");

            // A missing "controls" entry still reaches setControls with an empty list, so any
            // earlier children are cleared.
            if (controlsJson != null) {
                List<JsonObject> jsonControls = getJsonArray(controlsJson);
                for (JsonObject jsonControl : jsonControls) {
                    controls.add(config.getButtonFromObj(jsonControl));
                }
            }

            setControls(controls);
        }
    }

    /**
     * json field name in json for the given control's subpage
     */
    abstract protected String getFormViewKey();

    /**
     * Accepts either an array of objects or a single object, which becomes a one-item list. Null,
     * JSON null and primitives give an empty list. An array item that is not an object makes
     * getAsJsonObject throw.
     */
    protected List<JsonObject> getJsonArray(JsonElement jsonElement) {
        List<JsonObject> jsonObjectArrayList = new ArrayList<>();
        if (jsonElement != null ) {
            if (jsonElement.isJsonArray())  {
                JsonArray jsonArray = jsonElement.getAsJsonArray();

                for (int i = 0; i < jsonArray.size(); i++) {
                    JsonObject jsonObjectItem = jsonArray.get(i).getAsJsonObject();
                    jsonObjectArrayList.add(jsonObjectItem);
                }
            } else if (jsonElement.isJsonObject()) {
                jsonObjectArrayList.add(jsonElement.getAsJsonObject());
            }
        }
        return jsonObjectArrayList;
    }
}
