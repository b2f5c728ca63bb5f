package com.pelvanix.model.vmware.vcenter.core;

/**
 * The firewall direction values the programs name.
 */
public enum FirewallDirection {
    IN,
    INOUT,
    OUT;
    private String value;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the constant the vendor writes as this value, ignoring case
     */
    public static FirewallDirection getDirection(String value) {
        for (FirewallDirection constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown FirewallDirection: " + value);
    }
}
