package com.solrafen.snappii.config.controls;

/**
 * Type of the value an input holds or a field computes.
 */
public enum DataType {
    TEXT("text"),
    NUMBER("number"),
    CURRENCY("currency"),
    WEB_SITE("website"),
    PHONE("phone"),
    EMAIL("email"),
    PASSWORD("password"),
    CUSTOM("custom"),
    DATE("date"),
    TIME("time"),
    DATETIME("datetime"),
    DATASOURCE("datasource"),
    BOOLEAN("boolean");

    private final String value;

    DataType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Case-insensitive match on the config or data source field type name ("text", "number" or
     * "numeric", "website" or "url", "datetime", ...); unknown or null names give TEXT.
     */
    public static DataType resolveType(String name) {
        if (name != null) {
            // Spaces and underscores are dropped first, so "date time" and "date_time" both match
            // DATETIME.
            String normalized = name.trim().replace(" ", "").replace("_", "");
            // These aliases are checked before the enum names.
            if ("numeric".equalsIgnoreCase(normalized)) {
                return NUMBER;
            } else if ("url".equalsIgnoreCase(normalized)) {
                return WEB_SITE;
            }
            for (DataType type : values()) {
                if (type.value.equalsIgnoreCase(normalized)) {
                    return type;
                }
            }
        }
        // Unknown names also land here, so an unrecognized type is handled as plain text.
        return TEXT;
    }
}
