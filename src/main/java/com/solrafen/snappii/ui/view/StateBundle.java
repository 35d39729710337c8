package com.solrafen.snappii.ui.view;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The state of a form and its nested forms, kept by form control id: current page, whether the
 * user typed anything, and the scroll position of the current page. It travels inside the form
 * value, so it is Serializable.
 */
public class StateBundle implements Serializable {
    /**
     * Every map is keyed by form control id. HashMap is Serializable, so the bundle can travel
     * inside the form value.
     */
    private final HashMap<String, Integer> currentPages = new HashMap<>();
    private final HashMap<String, Boolean> hasUserInput = new HashMap<>();
    private final HashMap<String, Integer> scrollY = new HashMap<>();

    public void setCurrentPage(String controlId, int page) {
        currentPages.put(controlId, page);
    }

    /**
     * @return the saved page, or 0 when none was saved for the control
     */
    public int getCurrentPage(String controlId) {
        Integer page = currentPages.get(controlId);
        // A control with no entry reads as page 0, no user input and scroll 0.
        return page != null ? page : 0;
    }

    public void setHasUserInput(String controlId, boolean userInput) {
        hasUserInput.put(controlId, userInput);
    }

    public boolean getHasUserInput(String controlId) {
        Boolean result = hasUserInput.get(controlId);
        return result != null && result;
    }

    public void setScrollY(String controlId, int y) {
        scrollY.put(controlId, y);
    }

    public int getScrollY(String controlId) {
        Integer y = scrollY.get(controlId);
        return y != null ? y : 0;
    }

    /**
     * A bundle is non-empty once any value has been set, even 0 or false.
     */
    public boolean isEmpty() {
        return currentPages.isEmpty() && hasUserInput.isEmpty() && scrollY.isEmpty();
    }
}
