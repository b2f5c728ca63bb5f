package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual ethernet card network backing info object as the collector sends it, read from JSON.
 */
public class VirtualEthernetCardNetworkBackingInfo extends VirtualDeviceBackingInfo {
    private ManagedObjectReference network;

    public ManagedObjectReference getNetwork() {
        return network;
    }

    public void setNetwork(ManagedObjectReference network) {
        this.network = network;
    }
}
