package com.pelvanix.model.core;

/**
 * A authentication, as part of the model.
 */
public class Authentication {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
