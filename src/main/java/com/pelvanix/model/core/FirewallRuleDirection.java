package com.pelvanix.model.core;

/**
 * Values of firewall rule direction.
 */
public enum FirewallRuleDirection {
    INBOUND,
    OUTBOUND;

}
