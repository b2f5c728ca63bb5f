package com.pelvanix.model.veriflow.core;

public class InterfaceCollection {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
