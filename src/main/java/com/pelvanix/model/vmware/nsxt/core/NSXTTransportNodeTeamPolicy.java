/*
 * Describes one uplink teaming policy on a transport node: the policy it refers to, the policy
 * type, and which uplink names are active and which are on standby.
 */
package com.pelvanix.model.vmware.nsxt.core;

import java.util.Set;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.List;

/**
 * The canonical nsxt transport node team policy as the programs store it in the config store.
 */
public class NSXTTransportNodeTeamPolicy extends BaseDataEntity {
    /**
     * LinkedHashSet keeps uplink names in insertion order and drops a repeated name, so adding a,
     * b, a leaves [a, b]. A setter may replace it with a set that keeps no such order.
     */
    private Set<String> activeUplinks = new java.util.LinkedHashSet<>();
    private Reference policy;
    private String policyType;
    private Set<String> standbyUplinks = new java.util.LinkedHashSet<>();

    public Set<String> getActiveUplinks() {
        return activeUplinks;
    }

    public void setActiveUplinks(Set<String> activeUplinks) {
        this.activeUplinks = activeUplinks;
    }

    public Reference getPolicy() {
        return policy;
    }

    public void setPolicy(Reference policy) {
        this.policy = policy;
    }

    public String getPolicyType() {
        return policyType;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public Set<String> getStandbyUplinks() {
        return standbyUplinks;
    }

    public void setStandbyUplinks(Set<String> standbyUplinks) {
        this.standbyUplinks = standbyUplinks;
    }
}
