package com.pelvanix.model.core;

/**
 * Values of firewall rule direction.
 */
public enum FirewallRuleDirection {
    INBOUND,
    OUTBOUND;

    /**
     * @return the constant's name
     */
    public String getValue() {
        return name();
    }
}
