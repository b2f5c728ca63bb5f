package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALBSE group.
 */
public class NSXALBSEGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBSEGroup.config";

    private Reference cloudRef;
    private Reference tenantRef;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }
}
