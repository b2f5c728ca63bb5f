/*
 * Records one feature's state on a fabric: whether it is enabled and installed, plus a free-text
 * status and version.
 */
package com.pelvanix.model.core;

/**
 * A fabric feature info, as part of the model.
 */
public class FabricFeatureInfo {
    private boolean enabled;
    private boolean installed;
    /**
     * Free text; no enum limits the values stored here.
     */
    private String status;
    private String version;

    /**
     * Uses the get prefix on a boolean instead of is, and bean mappers still read the property
     * name as enabled.
     */
    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean getInstalled() {
        return installed;
    }

    public void setInstalled(boolean installed) {
        this.installed = installed;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
