package com.solrafen.snappii.calendar;

/**
 * Listener types of the calendar views.
 */
public final class CalendarListeners {

    /**
     * Only a holder of listener types.
     */
    private CalendarListeners() {
    }

    /**
     * Told which action the user picked for a calendar item.
     */
    public interface OnActionSelectListener {
        void onEditSelected();

        void onDeleteSelected();
    }
}
