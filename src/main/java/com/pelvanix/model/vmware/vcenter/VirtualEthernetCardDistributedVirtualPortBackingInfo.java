package com.pelvanix.model.vmware.vcenter;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo {
    private DistributedVirtualSwitchPortConnection port;

    public DistributedVirtualSwitchPortConnection getPort() {
        return port;
    }

    public void setPort(DistributedVirtualSwitchPortConnection port) {
        this.port = port;
    }
}
