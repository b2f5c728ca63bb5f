package com.pelvanix.model.vmware.vcenter;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo extends VirtualDeviceBackingInfo {
    private DistributedVirtualSwitchPortConnection port;

    public DistributedVirtualSwitchPortConnection getPort() {
        return port;
    }

    public void setPort(DistributedVirtualSwitchPortConnection port) {
        this.port = port;
    }
}
