package com.pelvanix.model.vmware.vcenter;

public class VirtualEthernetCardNetworkBackingInfo extends VirtualDeviceBackingInfo {
    private ManagedObjectReference network;

    public ManagedObjectReference getNetwork() {
        return network;
    }

    public void setNetwork(ManagedObjectReference network) {
        this.network = network;
    }
}
