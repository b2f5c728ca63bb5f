package com.pelvanix.model.vmware.nsxt.core;

/**
 * The nvds mode values the programs name.
 */
public enum NVDSMode {
    STANDARD,
    ENS,
    ENS_INTERRUPT;

    /**
     * @return the constant the vendor writes as this value, ignoring case
     */
    public static NVDSMode getMode(String value) {
        for (NVDSMode constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown NVDSMode: " + value);
    }
}
