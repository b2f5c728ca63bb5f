package com.pelvanix.model.vmware.vcenter;

/**
 * The vCenter virtual ethernet card opaque network backing info object as the collector sends it, read from JSON.
 */
public class VirtualEthernetCardOpaqueNetworkBackingInfo extends VirtualDeviceBackingInfo {
    private String opaqueNetworkId;

    public String getOpaqueNetworkId() {
        return opaqueNetworkId;
    }

    public void setOpaqueNetworkId(String opaqueNetworkId) {
        this.opaqueNetworkId = opaqueNetworkId;
    }
}
