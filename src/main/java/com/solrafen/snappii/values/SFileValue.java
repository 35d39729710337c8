package com.solrafen.snappii.values;

/**
 * A value stored as a file: a local path or, once uploaded, its remote URL. The path is what submit
 * and data-source writes send.
 */
public class SFileValue extends SValue {

    private static final long serialVersionUID = 1L;

    private String path;

    public SFileValue() {
    }

    public SFileValue(String controlId) {
        super(controlId);
    }

    public String getPath() {
        return path;
    }

    /** Sets the file; the value counts as empty exactly when the path is null or "". */
    public void setPath(String path) {
        this.path = path;
        setEmpty(path == null || path.isEmpty());
    }

    @Override
    public String toString() {
        // This also checks path, because emptiness can be set apart from setPath; a non-empty
        // value without a path still sends "".
        return isEmpty() || path == null ? "" : path;
    }

}
