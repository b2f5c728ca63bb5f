package com.pelvanix.model.veriflow.core;

/**
 * A path-verification object as the collector sends it (read from JSON).
 */
public class InterfaceCollection {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
