package com.pelvanix.model.core;

/**
 * A interface type wrapper, as part of the model.
 */
public class InterfaceTypeWrapper {
    private String id;
    private String type;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
