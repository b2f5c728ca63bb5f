package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nw fabric feature info object as the collector sends it, read from JSON.
 */
public class NwFabricFeatureInfo {
    private String featureId;
    private String version;

    public String getFeatureId() {
        return featureId;
    }

    public void setFeatureId(String featureId) {
        this.featureId = featureId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
