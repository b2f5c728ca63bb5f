package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter about info object as the collector sends it, read from JSON.
 */
public class AboutInfo {
    private String fullName;
    private String version;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
