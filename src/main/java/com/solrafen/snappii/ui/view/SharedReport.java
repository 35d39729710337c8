package com.solrafen.snappii.ui.view;

import java.io.Serializable;

/**
 * A report the server made from a submitted form (see JsonResponseParser.parseShareReportResponse):
 * its file name, download URL and content type, the form it belongs to, and whether the server has
 * finished it.
 */
public class SharedReport implements Serializable {

    /**
     * Serialized reports stay readable only while this stays at 1 and the fields change
     * compatibly.
     */
    private static final long serialVersionUID = 1L;

    /** What is done with a report once it is downloaded. */
    public enum Action {
        SAVE,
        VIEW
    }

    /** The content type of a report; the value is the MIME type the file is opened with. */
    public enum Type {
        PDF("application/pdf", "PDF"),
        XLS("application/vnd.ms-excel", "XLS"),
        INVALID("", "INVALID");

        private final String value;
        private final String title;

        Type(String value, String title) {
            this.value = value;
            this.title = title;
        }

        public String getValue() {
            return value;
        }

        public String getTitle() {
            return title;
        }

        /** The type whose MIME type or title is the given text (case ignored), else INVALID. */
        public static Type fromValue(String value) {
            // A null value gives INVALID.
            if (value != null) {
                String text = value.trim();
                for (Type type : values()) {
                    // The text is trimmed and compared without case, so " pdf " and
                    // "application/PDF" both give PDF. INVALID is never returned by a match, only
                    // by the fallback.
                    if (type != INVALID && (type.value.equalsIgnoreCase(text) || type.title.equalsIgnoreCase(text))) {
                        return type;
                    }
                }
            }
            return INVALID;
        }
    }

    public String name;
    public String url;
    /**
     * A report stays INVALID until a type is set.
     */
    public Type type = Type.INVALID;
    /**
     * A report counts as finished until told otherwise.
     */
    public boolean isComplete = true;
    public String reportId = "";
    public String formId;
}
