package com.solrafen.snappii.config;

/**
 * A condition of a where item. Its name is what the whereClause carries as "condition" (see the
 * grammar at the top of DataQueryFormatter). The brackets open and close a group of items.
 */
public enum AdvancedSearchCondition {
    EQUALS,
    NOT_EQUALS,
    CONTAINS,
    NOT_CONTAINS,
    STARTS_WITH,
    ENDS_WITH,
    GREATER,
    GREATER_OR_EQUALS,
    LESS,
    LESS_OR_EQUALS,
    IS_NULL,
    IS_NOT_NULL,
    LEFT_BRACKET,
    RIGHT_BRACKET;

    /**
     * Reads a condition name as the app config or a whereClause gives it (any case, "-" or " "
     * for "_"); an unknown name gives EQUALS.
     */
    public static AdvancedSearchCondition fromString(String value) {
        if (value != null) {
            // Locale.US keeps the upper-casing the same on every device locale. For example, "
            // not-equals " becomes NOT_EQUALS and "Is Null" becomes IS_NULL.
            String name = value.trim().toUpperCase(java.util.Locale.US).replace('-', '_').replace(' ', '_');
            for (AdvancedSearchCondition condition : values()) {
                if (condition.name().equals(name)) {
                    return condition;
                }
            }
        }
        // Null and unknown names both end here, so a misspelt condition compares for equality
        // instead of failing.
        return EQUALS;
    }

    public boolean isBracket() {
        return this == LEFT_BRACKET || this == RIGHT_BRACKET;
    }
}
