package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Entity: NSXALB server pool.
 */
public class NSXALBServerPool extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBServerPool.config";

    private Reference cloudRef;
    private Reference lbDevice;
    private Set<Reference> poolMembers = new LinkedHashSet<>();
    private Reference tenantRef;
    private String vendor;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public Reference getLbDevice() {
        return lbDevice;
    }

    public void setLbDevice(Reference lbDevice) {
        this.lbDevice = lbDevice;
    }

    public Set<Reference> getPoolMembers() {
        return poolMembers;
    }

    public void setPoolMembers(Set<Reference> poolMembers) {
        this.poolMembers = poolMembers;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public String getVendor() {
        return vendor;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }
}
