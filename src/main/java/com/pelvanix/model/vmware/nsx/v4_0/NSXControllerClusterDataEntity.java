package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nsx controller cluster data entity object as the collector sends it, read from JSON.
 */
public class NSXControllerClusterDataEntity extends NSXEntity<Object> {
    private Controllers entityData;

    public Controllers getEntityData() {
        return entityData;
    }

    public void setEntityData(Controllers entityData) {
        this.entityData = entityData;
    }
}
