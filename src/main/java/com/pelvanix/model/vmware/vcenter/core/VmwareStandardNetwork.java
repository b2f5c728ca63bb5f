/*
 * Groups a standard network's hosts, standard port groups and VMs as three independent reference
 * sets, each returned live by its getter.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical vmware standard network as the programs store it in the config store.
 */
public class VmwareStandardNetwork extends BaseDataEntity {
    /**
     * Each set starts empty and this class has no add methods, so callers add through the returned
     * set. Passing null to a setter makes the matching getter return null.
     */
    private Set<Reference> hosts = new HashSet<>();
    private Set<Reference> standardPortgroups = new HashSet<>();
    private Set<Reference> vms = new HashSet<>();

    public Set<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(Set<Reference> hosts) {
        this.hosts = hosts;
    }

    public Set<Reference> getStandardPortgroups() {
        return standardPortgroups;
    }

    public void setStandardPortgroups(Set<Reference> standardPortgroups) {
        this.standardPortgroups = standardPortgroups;
    }

    public Set<Reference> getVms() {
        return vms;
    }

    public void setVms(Set<Reference> vms) {
        this.vms = vms;
    }
}
