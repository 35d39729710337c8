package com.solrafen.snappii.ui.view.PDFForms;

/**
 * The kinds of PDF form fields. {@link #type} is the field type the viewer page and the server
 * use ("text", "image", "checkbox", "dropdown", "radio"); {@link #subtype} tells apart the
 * kinds that share a type, or is null.
 */
public enum FieldType {
    TEXT("text", null),
    STATIC_TEXT("text", "static"),
    TEXT_NUMBER("text", "number"),
    TEXT_DATE("text", "date"),
    TEXT_TIME("text", "time"),
    TEXT_DATETIME("text", "datetime"),
    TEXT_LOCATION("text", "location"),
    TEXT_ADDRESS("text", "address"),
    TEXT_IMAGE("text", "image"),
    SIGNATURE("image", "signature"),
    IMAGE("image", "photo"),
    MAP_IMAGE("image", "map"),
    BARCODE_IMAGE("image", "barcode"),
    QR_CODE_IMAGE("image", "qrcode"),
    CHECKBOX("checkbox", null),
    DROPDOWN("dropdown", null),
    RADIO("radio", null);

    public final String type;
    public final String subtype;

    FieldType(String type, String subtype) {
        this.type = type;
        this.subtype = subtype;
    }

    /**
     * The kind with this type and subtype; an unknown subtype gives the plain kind of the type
     * (TEXT for text, IMAGE for image), an unknown type gives TEXT.
     */
    public static FieldType from(String type, String subtype) {
        // This holds the first kind, in declaration order, with the same type and a null subtype.
        FieldType plain = null;
        for (FieldType fieldType : values()) {
            if (fieldType.type.equals(type)) {
                // A null subtype never matches here, so it falls to the plain kind.
                if (subtype != null && subtype.equals(fieldType.subtype)) {
                    return fieldType;
                }
                if (plain == null && fieldType.subtype == null) {
                    plain = fieldType;
                }
            }
        }
        // No image kind has a null subtype, so plain stays null for "image". Without this line,
        // ("image", "x") would give TEXT instead of IMAGE.
        if ("image".equals(type)) {
            return IMAGE;
        }
        // Example: ("text", "static") gives STATIC_TEXT, ("text", "x") gives TEXT, and (null,
        // null) gives TEXT.
        return plain != null ? plain : TEXT;
    }
}
