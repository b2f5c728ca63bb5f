package com.pelvanix.model.vmware.vcenter;

public class HostConfigInfo {
    private HostNetworkInfo network;

    public HostNetworkInfo getNetwork() {
        return network;
    }

    public void setNetwork(HostNetworkInfo network) {
        this.network = network;
    }
}
