/*
 * Extends the generic load-balancer device with NSX-T state: a GLBSEPState, the sets of active and
 * standby TNs, a status and a size.
 */
package com.pelvanix.model.core;

import com.pelvanix.model.genericlb.core.GLBSEPState;
import com.pelvanix.model.genericlb.core.LBCoreDevice;
import java.util.Set;
import java.util.LinkedHashSet;
/**
 * Entity: NSXT load balancer, a load-balancer device of the generic model (the programs read a
 * pool's device as an {@link LBCoreDevice}, e.g. for its logical router).
 */
public class NSXTLoadBalancer extends LBCoreDevice {
    public static final String ENTITY_TYPE = "com.pelvanix.model.core.NSXTLoadBalancer.config";
    /**
     * Null until set, as are status and lbSize; only the two TN sets start non-null.
     */
    private GLBSEPState state;
    /**
     * Both sets start empty and keep insertion order; nothing here keeps a TN from being in both.
     */
    private Set<Reference> standbyTNs = new LinkedHashSet<>();
    private Set<Reference> activeTNs = new LinkedHashSet<>();

    private com.pelvanix.model.vmware.nsxt.core.NSXTLBStatus status;
    private com.pelvanix.model.vmware.nsxt.core.NSXTLBSize lbSize;

    /**
     * The getters hand out the live sets, so adding to getActiveTNs() changes this entity.
     */
    public Set<Reference> getActiveTNs() {
        return activeTNs;
    }

    public void setActiveTNs(Set<Reference> activeTNs) {
        this.activeTNs = activeTNs;
    }

    public Set<Reference> getStandbyTNs() {
        return standbyTNs;
    }

    public void setStandbyTNs(Set<Reference> standbyTNs) {
        this.standbyTNs = standbyTNs;
    }

    public GLBSEPState getState() {
        return state;
    }

    public void setState(GLBSEPState state) {
        this.state = state;
    }

    public com.pelvanix.model.vmware.nsxt.core.NSXTLBSize getLbSize() {
        return lbSize;
    }

    public void setLbSize(com.pelvanix.model.vmware.nsxt.core.NSXTLBSize lbSize) {
        this.lbSize = lbSize;
    }

    public com.pelvanix.model.vmware.nsxt.core.NSXTLBStatus getStatus() {
        return status;
    }

    public void setStatus(com.pelvanix.model.vmware.nsxt.core.NSXTLBStatus status) {
        this.status = status;
    }
}
