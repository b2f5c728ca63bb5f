/*
 * Data entity for an NSXALB server pool group: operational status, cloud and tenant references,
 * and an ordered list of ServerPoolInfo members.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBOperationalStatus;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * Entity: NSXALB server pool group.
 */
public class NSXALBServerPoolGroup extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBServerPoolGroup.config";
    /**
     * Null until set.
     */
    private NSXALBOperationalStatus operationStatus;

    private Reference cloudRef;
    /**
     * A List, not a Set like the reference collections elsewhere, so order is kept and the same
     * entry can appear twice; it starts empty, and the setter stores the caller's list itself.
     */
    private List<ServerPoolInfo> members = new ArrayList<>();
    private Reference tenantRef;

    public Reference getCloudRef() {
        return cloudRef;
    }

    public void setCloudRef(Reference cloudRef) {
        this.cloudRef = cloudRef;
    }

    public List<ServerPoolInfo> getMembers() {
        return members;
    }

    public void setMembers(List<ServerPoolInfo> members) {
        this.members = members;
    }

    public Reference getTenantRef() {
        return tenantRef;
    }

    public void setTenantRef(Reference tenantRef) {
        this.tenantRef = tenantRef;
    }

    public NSXALBOperationalStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(NSXALBOperationalStatus operationStatus) {
        this.operationStatus = operationStatus;
    }
}
