package com.pelvanix.model.cloud.azure.core;

import com.pelvanix.model.core.BaseDataEntity;

/**
 * A canonical Azure object of the config store.
 */
public class AzureRoute extends BaseDataEntity {
    private String network;
    private String nextHop;
    private String nextHopType;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getNextHop() {
        return nextHop;
    }

    public void setNextHop(String nextHop) {
        this.nextHop = nextHop;
    }

    public String getNextHopType() {
        return nextHopType;
    }

    public void setNextHopType(String nextHopType) {
        this.nextHopType = nextHopType;
    }
}
