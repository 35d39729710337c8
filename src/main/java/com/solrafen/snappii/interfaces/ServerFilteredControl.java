package com.solrafen.snappii.interfaces;

import com.solrafen.snappii.values.SValue;

import java.util.HashMap;
import java.util.List;

/**
 * A control whose data-source query is filtered on the server by values of other inputs.
 */
public interface ServerFilteredControl {

    void setFilterValues(HashMap<String, SValue> values, String inputFieldId);

    HashMap<String, SValue> getFilterValues(String inputFieldId);

    List<String> getFilterVariables();

    /**
     * excludeInputFieldId names one input that is left out of the readiness check.
     */
    boolean isFilterReady(String excludeInputFieldId);

    void clearFilterValues();

}
