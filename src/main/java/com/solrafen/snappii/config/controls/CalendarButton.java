/*
 * A calendar variant of the advanced control. It maps event title, description, start and end to
 * field ids taken from the "calendarMapping" object. It always reports no cell controls and not
 * sortable. It also holds a current view type and a Calendar for the selected time that callers
 * read and change.
 */
package com.solrafen.snappii.config.controls;

import com.google.gson.JsonObject;
import com.solrafen.snappii.config.Config;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class CalendarButton extends AdvancedControlBase {

    /**
     * These ids stay null when the mapping or its key is absent.
     */
    private String eventTitleFieldId;

    private String eventDescFieldId;

    private String eventStartFieldId;

    private String eventEndFieldId;

    public CalendarButton(Control button) {
        super(button);

    }

    /**
     * Starts at 0. This class only stores the number and does not read it.
     */
    private int currentViewType = 0;

    /**
     * Created with the current time in the default time zone when the object is built. The getter
     * returns this same mutable instance, so changes made through it are seen by every caller.
     */
    Calendar selectedTimeCalendar = Calendar.getInstance();

    @Override
    public void fromJson(JsonObject json, Config config) {
        super.fromJson(json, config);
        if (json.get("calendarMapping") != null) {
            JsonObject calendarMapping = json.get("calendarMapping").getAsJsonObject();
            if (calendarMapping.get("eventTitleFieldId") != null) {
                eventTitleFieldId = calendarMapping.get("eventTitleFieldId").getAsString();
            }
            if (calendarMapping.get("eventDescFieldId") != null) {
                eventDescFieldId = calendarMapping.get("eventDescFieldId").getAsString();
                // The "_dontuse_" marker is stored as null, so a description mapped to it counts
                // as absent.
                if (eventDescFieldId.equals("_dontuse_")) {
                    eventDescFieldId = null;
                }
            }
            if (calendarMapping.get("eventStartFieldId") != null) {
                eventStartFieldId = calendarMapping.get("eventStartFieldId").getAsString();
            }
            if (calendarMapping.get("eventEndFieldId") != null) {
                eventEndFieldId = calendarMapping.get("eventEndFieldId").getAsString();
            }
        }
    }

    public String getEventTitleFieldId() {
        return eventTitleFieldId;
    }

    public String getEventDescFieldId() {
        return eventDescFieldId;
    }

    public String getEventStartFieldId() {
        return eventStartFieldId;
    }

    public String getEventEndFieldId() {
        return eventEndFieldId;
    }

    @Override
    public List<Control> getCellControls() {
        return new ArrayList<Control>();
    }

    @Override
    public boolean isSortable() {
        return false;
    }

    public void setViewType(int viewType) {
        currentViewType = viewType;
    }

    public int getViewType() {
        return currentViewType;
    }

    public Calendar getSelectedTimeCalendar() {
        return selectedTimeCalendar;
    }
}
