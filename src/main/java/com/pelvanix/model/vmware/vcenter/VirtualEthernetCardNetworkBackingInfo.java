package com.pelvanix.model.vmware.vcenter;

public class VirtualEthernetCardNetworkBackingInfo {
    private String network;

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }
}
