package com.pelvanix.model.vmware.vcenter;

public class VirtualEthernetCardOpaqueNetworkBackingInfo extends VirtualDeviceBackingInfo {
    private String opaqueNetworkId;

    public String getOpaqueNetworkId() {
        return opaqueNetworkId;
    }

    public void setOpaqueNetworkId(String opaqueNetworkId) {
        this.opaqueNetworkId = opaqueNetworkId;
    }
}
