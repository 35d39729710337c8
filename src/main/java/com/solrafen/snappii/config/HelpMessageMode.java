package com.solrafen.snappii.config;

/**
 * When a PDF form shows its help message: 0 never, 1 on the first use, 2 from a navigation bar
 * button, 3 both.
 */
public enum HelpMessageMode {
    /**
     * Order matches the config integers 0..3, because fromInt indexes values() with them.
     */
    NONE,
    FIRST_USAGE,
    ON_NAVIGATION_BAR,
    BOTH;

    /**
     * Values outside 0..3 give NONE.
     */
    public static HelpMessageMode fromInt(int value) {
        HelpMessageMode[] modes = values();
        return value >= 0 && value < modes.length ? modes[value] : NONE;
    }
}
