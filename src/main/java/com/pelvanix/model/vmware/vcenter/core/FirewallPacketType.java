package com.pelvanix.model.vmware.vcenter.core;

/**
 * The firewall packet type values the programs name.
 */
public enum FirewallPacketType {
    ANY,
    IPV4,
    IPV6;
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
    public static FirewallPacketType getPacketType(String value) {
        for (FirewallPacketType constant : values()) {
            if (constant.name().equalsIgnoreCase(value)) {
                return constant;
            }
        }
        throw new IllegalArgumentException("Unknown FirewallPacketType: " + value);
    }
}
