package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX cluster obj object as the collector sends it, read from JSON.
 */
public class ClusterObj {
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
