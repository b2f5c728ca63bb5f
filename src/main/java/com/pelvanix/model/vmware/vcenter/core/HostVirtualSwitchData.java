/*
 * Records, for a host virtual switch, the hosts it spans, its standard portgroups and one further
 * switch reference. Hosts are a list that addHost keeps free of repeats; portgroups are a set.
 */
package com.pelvanix.model.vmware.vcenter.core;

import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The canonical host virtual switch data as the programs store it in the config store.
 */
public class HostVirtualSwitchData extends BaseDataEntity {
    /**
     * A List, not a Set, so insertion order is kept. Only addHost guards against duplicates;
     * setHosts or adds made through getHosts can bring them in.
     */
    private List<Reference> hosts = new ArrayList<>();
    private Set<Reference> standardPortgroups = new HashSet<>();
    private Reference veriflowVirtualHostSwitch;

    public List<Reference> getHosts() {
        return hosts;
    }

    public void setHosts(List<Reference> hosts) {
        this.hosts = hosts;
    }

    public Set<Reference> getStandardPortgroups() {
        return standardPortgroups;
    }

    public void setStandardPortgroups(Set<Reference> standardPortgroups) {
        this.standardPortgroups = standardPortgroups;
    }

    public Reference getVeriflowVirtualHostSwitch() {
        return veriflowVirtualHostSwitch;
    }

    public void setVeriflowVirtualHostSwitch(Reference veriflowVirtualHostSwitch) {
        this.veriflowVirtualHostSwitch = veriflowVirtualHostSwitch;
    }

    /**
     * Checks with contains before adding, so each call walks the list. A reference already
     * present, as Reference's equals decides, is ignored.
     */
    public void addHost(Reference value) {
        if (!getHosts().contains(value)) {
            getHosts().add(value);
        }
    }
}
