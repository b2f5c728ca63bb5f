package com.pelvanix.model.common;

/**
 * Base of the entities a vendor sends as JSON (cross-part: only the type, as the veriflow intent
 * core entity carries it).
 */
public class BaseEntity {

    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
