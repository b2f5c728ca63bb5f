package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual ethernet card distributed virtual port backing info object as the collector sends it, read from JSON.
 */
public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {
    private DistributedVirtualSwitchPortConnection port;

    public DistributedVirtualSwitchPortConnection getPort() {
        return port;
    }

    public void setPort(DistributedVirtualSwitchPortConnection port) {
        this.port = port;
    }
}
