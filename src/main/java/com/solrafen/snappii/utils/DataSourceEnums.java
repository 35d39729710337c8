package com.solrafen.snappii.utils;

import java.util.Locale;

public final class DataSourceEnums {

    private DataSourceEnums() {
    }

    private static String normalize(String value) {
        return value == null ? "" : value.replaceAll("[^A-Za-z]", "").toUpperCase(Locale.US);
    }

    /** The function of an aggregate select; NONE is a plain select. */
    public enum AggregateFunctionType {
        NONE, COUNT, SUM, AVG, MIN, MAX, CUSTOM;

        /** The name as AggregateFunction.fromString reads it (any case); unknown names give null. */
        public static AggregateFunctionType fromValue(String value) {
            String name = normalize(value);
            if ("AVERAGE".equals(name)) {
                return AVG;
            }
            for (AggregateFunctionType type : values()) {
                if (type.name().equals(name)) {
                    return type;
                }
            }
            return null;
        }
    }

    /** Whether a data source action of a form adds a new record or updates the form's record. */
    public enum SubmissionType {
        ADD, UPDATE;

        /** "update" (any case) gives UPDATE; anything else, "" included, ADD. */
        public static SubmissionType fromValue(String value) {
            return "UPDATE".equals(normalize(value)) ? UPDATE : ADD;
        }
    }

    /** Where a form opened by a data source action takes its values from. */
    public enum FillFormFrom {
        NONE, FORM, DATA_SOURCE;

        /** "form" gives FORM, "datasource"/"data_source" DATA_SOURCE, anything else NONE. */
        public static FillFormFrom fromValue(String value) {
            String name = normalize(value);
            if ("FORM".equals(name) || "CURRENTFORM".equals(name)) {
                return FORM;
            } else if ("DATASOURCE".equals(name)) {
                return DATA_SOURCE;
            }
            return NONE;
        }
    }
}
