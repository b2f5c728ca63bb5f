package com.pelvanix.model.vmware.nsx.core;

/**
 * The control plane mode values the programs name.
 */
public enum ControlPlaneMode {
    MULTICAST_MODE,
    HYBRID_MODE,
    UNICAST_MODE;

    /**
     * @return the constant the vendor writes as this value, ignoring case
     */
    public static ControlPlaneMode getControlPlaneMode(String value) {
        for (ControlPlaneMode constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown ControlPlaneMode: " + value);
    }
}
