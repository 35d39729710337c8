package com.solrafen.snappii.database;

import java.io.Serializable;

/** A name/value pair that a select passes to a web-service data source as requestParams. */
public class ServerRequestParam implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Java serialization of the pair succeeds only if value is serializable too.
     */
    private final Object value;

    public ServerRequestParam(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
