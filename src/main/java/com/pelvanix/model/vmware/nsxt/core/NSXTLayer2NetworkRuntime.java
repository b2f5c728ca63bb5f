package com.pelvanix.model.vmware.nsxt.core;

import com.pelvanix.model.core.BaseDataEntity;
import java.util.HashSet;
import java.util.Set;

/**
 * The canonical nsxt layer2 network runtime as the programs store it in the config store.
 */
public class NSXTLayer2NetworkRuntime extends BaseDataEntity {
    private Set<NSXTL2ForwarderStatus> l2ForwarderStatuses = new HashSet<>();

    public Set<NSXTL2ForwarderStatus> getL2ForwarderStatuses() {
        return l2ForwarderStatuses;
    }

    public void setL2ForwarderStatuses(Set<NSXTL2ForwarderStatus> l2ForwarderStatuses) {
        this.l2ForwarderStatuses = l2ForwarderStatuses;
    }
}
