/*
 * Holds the hand-added members of a group as three lists of lite references, one each for VMs,
 * physical IPs and k8s.
 */
package com.pelvanix.datacontracts.plan.application;

import com.pelvanix.model.core.LiteReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The members of a group that were added by hand, by kind.
 */
public class DirectMembers {

    private List<LiteReference> vms;
    private List<LiteReference> physicalIps;
    private List<LiteReference> k8s;

    /**
     * Gives three separate empty lists so callers can add at once; lists passed to the other
     * constructor or to the setters are stored as given, not copied, and may be null.
     */
    public DirectMembers() {
        this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    }

    public DirectMembers(List<LiteReference> vms, List<LiteReference> physicalIps, List<LiteReference> k8s) {
        this.vms = vms;
        this.physicalIps = physicalIps;
        this.k8s = k8s;
    }

    public List<LiteReference> getVms() {
        return vms;
    }

    public void setVms(List<LiteReference> vms) {
        this.vms = vms;
    }

    public List<LiteReference> getPhysicalIps() {
        return physicalIps;
    }

    public void setPhysicalIps(List<LiteReference> physicalIps) {
        this.physicalIps = physicalIps;
    }

    public List<LiteReference> getK8s() {
        return k8s;
    }

    public void setK8s(List<LiteReference> k8s) {
        this.k8s = k8s;
    }

}
