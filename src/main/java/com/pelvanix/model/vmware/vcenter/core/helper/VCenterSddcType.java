package com.pelvanix.model.vmware.vcenter.core.helper;

/**
 * The v center sddc type values the programs name.
 */
public enum VCenterSddcType {
    VMC,
    ONPREM;

    /**
     * @return the constant the vendor writes as this value, ignoring case; a vCenter without an SDDC type is on premises
     */
    public static VCenterSddcType getVCenterSddcType(String value) {
        if (value == null || value.isEmpty()) {
            return ONPREM;
        }
        for (VCenterSddcType constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown VCenterSddcType: " + value);
    }
}
