package com.solrafen.snappii.config.controls.dynamic;

import com.solrafen.snappii.config.Config;
import com.solrafen.snappii.config.controls.Control;

/**
 * A control that is built when first asked for, not when the config is parsed.
 */
public interface DynamicControl {
    /**
     * Receives the Config when the control is requested, because building happens then rather than
     * at parse time.
     */
    Control getControl(Config config);
}
