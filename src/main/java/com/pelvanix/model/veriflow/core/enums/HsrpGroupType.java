package com.pelvanix.model.veriflow.core.enums;

/**
 * The first-hop redundancy protocol of an HSRP/VRRP group entry of an interface.
 */
public enum HsrpGroupType {
    HGT_HSRP("HSRP"),
    HGT_VRRP("VRRP"),
    HGT_GLBP("GLBP"),
    HGT_VARP("VARP");

    private final String deviceRedundancyType;

    HsrpGroupType(String deviceRedundancyType) {
        this.deviceRedundancyType = deviceRedundancyType;
    }

    /** The protocol's name as the canonical model names it (a LoadBalancedProtocol constant). */
    public String getDeviceRedundancyType() {
        return deviceRedundancyType;
    }
}
