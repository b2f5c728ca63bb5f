package com.pelvanix.model.core;

/**
 * A OS info, as part of the model.
 */
public class OSInfo {
    private String type;
    private String version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
