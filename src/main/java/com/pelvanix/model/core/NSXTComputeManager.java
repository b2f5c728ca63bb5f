package com.pelvanix.model.core;

/**
 * Entity: NSXT compute manager.
 */
public class NSXTComputeManager extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTComputeManager.config";

    private Reference vcRef;

    public Reference getVcRef() {
        return vcRef;
    }

    public void setVcRef(Reference vcRef) {
        this.vcRef = vcRef;
    }
}
