package com.pelvanix.model.vmware.nsx.v4_0;

/**
 * The NSX nsx controller data entity object as the collector sends it, read from JSON.
 */
public class NSXControllerDataEntity extends NSXEntity<Object> {
    private String entityData;
    private String nsxManagerId;

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }

    public String getNsxManagerId() {
        return nsxManagerId;
    }

    public void setNsxManagerId(String nsxManagerId) {
        this.nsxManagerId = nsxManagerId;
    }
}
