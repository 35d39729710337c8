package com.solrafen.snappii.config.controls;

/**
 * A formula text of a control (e.g. its viewing or enabling condition) and whether evaluating it
 * needs in-app purchase data.
 */
public class Formula {

    /**
     * Both values are set once in the constructor and never change.
     */
    private final String text;
    private final boolean iapRelated;

    public Formula(String text, boolean iapRelated) {
        this.text = text;
        this.iapRelated = iapRelated;
    }

    public String getText() {
        return text;
    }

    public boolean isIapRelated() {
        return iapRelated;
    }
}
