package com.solrafen.snappii.config.controls;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the records of the data sources listed in "dataSources" (ids) for offline use.
 */
public class DataPreloadButton extends SnappiiButton {

    private final List<Integer> dataSources = new ArrayList<>();
    /**
     * The getter returns this object itself, so callers can use compareAndSet on it to claim a
     * preload atomically.
     */
    private final AtomicBoolean inProgress = new AtomicBoolean(false);

    public DataPreloadButton(SnappiiButton button, JsonObject json) {
        super(button);
        if (json.has("dataSources")) {
            for (JsonElement id : json.get("dataSources").getAsJsonArray()) {
                // Absent key leaves the list empty. Non-numeric ids make getAsInt throw.
                dataSources.add(id.getAsInt());
            }
        }
    }

    public List<Integer> getDataSources() {
        return dataSources;
    }

    /**
     * True while a preload runs.
     */
    public AtomicBoolean getInProgress() {
        return inProgress;
    }
}
