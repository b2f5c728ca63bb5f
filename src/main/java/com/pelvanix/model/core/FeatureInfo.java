package com.pelvanix.model.core;

/**
 * A feature a manager has installed on its hosts (e.g. "vxlan", "firewall"), with the version it
 * runs.
 */
public class FeatureInfo {

    private String id;
    private String name;
    private String version;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
