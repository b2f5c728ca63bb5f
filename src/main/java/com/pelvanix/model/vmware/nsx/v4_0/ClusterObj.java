package com.pelvanix.model.vmware.nsx.v4_0;

public class ClusterObj {
    private String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }
}
