package com.pelvanix.model.vmware.nsx.v4_0;

public class NSXSystemEventsDataEntity extends NSXEntity<Object> {
    private int batchEventCode;
    private String entityData;

    public int getBatchEventCode() {
        return batchEventCode;
    }

    public void setBatchEventCode(int batchEventCode) {
        this.batchEventCode = batchEventCode;
    }

    public String getEntityData() {
        return entityData;
    }

    public void setEntityData(String entityData) {
        this.entityData = entityData;
    }
}
