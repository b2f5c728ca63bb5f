package com.pelvanix.model.vmware.vcenter;

public class VirtualEthernetCardDistributedVirtualPortBackingInfo {
    private Integer port;

    public Integer getPort() {
        return port;
    }

    public void setPort(Integer port) {
        this.port = port;
    }
}
