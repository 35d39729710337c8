package com.solrafen.snappii.draw.tools.interfaces;

/**
 * A step that changes other drawn objects (moves, hides); undo takes the change back, redo applies
 * it again, and reverted tells which of the two was done last.
 */
public interface Revertable {
    void undo();

    void redo();

    /**
     * True when undo ran last, so the change is taken back.
     */
    boolean reverted();
}
