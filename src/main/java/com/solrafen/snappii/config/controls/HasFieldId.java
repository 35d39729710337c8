package com.solrafen.snappii.config.controls;

import com.solrafen.snappii.config.FieldId;

/**
 * A control whose value is bound to a data source field.
 */
public interface HasFieldId {
    /**
     * The implementations here start at FieldId.EMPTY, not null.
     */
    FieldId getFieldId();
}
