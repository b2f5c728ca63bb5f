package com.pelvanix.model.vmware.vcenter;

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
