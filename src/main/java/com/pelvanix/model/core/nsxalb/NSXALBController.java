/*
 * Data entity for one NSXALB controller: its node state and role, its address and a reference to a
 * VM. NSXALBCluster points to controllers through its controllers reference set.
 */
package com.pelvanix.model.core.nsxalb;

import com.pelvanix.model.vmware.nsxalb.NSXALBClusterNodeState;
import com.pelvanix.model.vmware.nsxalb.NSXALBCLusterNodeRole;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Reference;

/**
 * Entity: NSXALB controller.
 */
public class NSXALBController extends BaseDataEntity {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.nsxalb.NSXALBController.config";
    /**
     * Both enums are null until set, so code that switches on them must handle null first.
     */
    private NSXALBClusterNodeState state;
    private NSXALBCLusterNodeRole role;

    private IpAddress ipAddress;
    /**
     * A reference to the VM rather than the VM object, so resolving it is left to the caller.
     */
    private Reference vmRef;

    public IpAddress getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(IpAddress ipAddress) {
        this.ipAddress = ipAddress;
    }

    public Reference getVmRef() {
        return vmRef;
    }

    public void setVmRef(Reference vmRef) {
        this.vmRef = vmRef;
    }

    public NSXALBCLusterNodeRole getRole() {
        return role;
    }

    public void setRole(NSXALBCLusterNodeRole role) {
        this.role = role;
    }

    public NSXALBClusterNodeState getState() {
        return state;
    }

    public void setState(NSXALBClusterNodeState state) {
        this.state = state;
    }
}
