/*
 * A dropdown choice that equals another only when both title and value match, nulls included;
 * equal options give equal hash codes, and toString gives the title for list adapters.
 */
package com.solrafen.snappii.ui.view.PDFForms;

import java.io.Serializable;

/**
 * One choice of a dropdown field: the title shown and the value stored.
 */
public class Option implements Serializable {

    private static final long serialVersionUID = 1L;

    public String title;
    public String value;

    public Option(String title, String value) {
        this.title = title;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Option)) {
            return false;
        }
        Option other = (Option) o;
        return (title == null ? other.title == null : title.equals(other.title))
                && (value == null ? other.value == null : value.equals(other.value));
    }

    @Override
    public int hashCode() {
        // A null string counts as 0, so an option with both null hashes to 0.
        return 31 * (title == null ? 0 : title.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        // Null when the title is null.
        return title;
    }
}
