package com.solrafen.snappii.database;

import com.amazonaws.services.dynamodbv2.model.AttributeValue;

/**
 * Converts between plain values and DynamoDB attribute values: strings are S, numbers N, booleans
 * BOOL and null NULL; back to text, every kind reads as its plain string.
 */
public final class DynamoDbHelper {

    private DynamoDbHelper() {
    }

    /**
     * Order matters here: numbers keep type N and booleans keep BOOL, and any other object (a
     * date, say) is stored as S through toString.
     */
    public static AttributeValue attributeFromObject(Object value) {
        if (value == null) {
            return new AttributeValue().withNULL(true);
        }
        if (value instanceof Number) {
            return new AttributeValue().withN(value.toString());
        }
        if (value instanceof Boolean) {
            return new AttributeValue().withBOOL((Boolean) value);
        }
        return new AttributeValue().withS(value.toString());
    }

    /**
     * The text of an attribute: its string or number, "true"/"false" for a boolean, and "" for
     * NULL or a kind without plain text.
     */
    public static String stringFromAttribute(AttributeValue value) {
        if (value == null) {
            return "";
        }
        if (value.getS() != null) {
            return value.getS();
        }
        if (value.getN() != null) {
            return value.getN();
        }
        if (value.getBOOL() != null) {
            return value.getBOOL().toString();
        }
        // Lists, maps, binary values and NULL all read as "", the same as an empty S value.
        return "";
    }
}
