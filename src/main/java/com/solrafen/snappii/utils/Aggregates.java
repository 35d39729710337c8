package com.solrafen.snappii.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The aggregate columns of a select's reply with the function that gives each: the single value
 * is under "result", and a list reply may name the column after the function text.
 */
public class Aggregates {

    private final Map<String, AggregateFunction> aggregateFunctions = new HashMap<>();

    public Aggregates(AggregateFunction function) {
        if (function != null && function.getFunctionType() != DataSourceEnums.AggregateFunctionType.NONE) {
            aggregateFunctions.put("result", function);
            aggregateFunctions.put(function.toString(), function);
        }
    }

    public Map<String, AggregateFunction> getAggregateFunctions() {
        return aggregateFunctions;
    }
}
