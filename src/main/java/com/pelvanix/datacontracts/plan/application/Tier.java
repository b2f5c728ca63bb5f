package com.pelvanix.datacontracts.plan.application;

import com.pelvanix.datacontracts.plan.DiscoveryInfo;
import com.pelvanix.datacontracts.plan.Group;

/**
 * A tier of an application: a group of its members, with how it was discovered.
 */
public class Tier extends Group {

    private DiscoveryInfo.DiscoverySource.Type discoveryType;

    public DiscoveryInfo.DiscoverySource.Type getDiscoveryType() {
        return discoveryType;
    }

    public void setDiscoveryType(DiscoveryInfo.DiscoverySource.Type discoveryType) {
        this.discoveryType = discoveryType;
    }

}
