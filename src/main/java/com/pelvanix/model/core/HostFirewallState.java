package com.pelvanix.model.core;

/**
 * Values of host firewall state.
 */
public enum HostFirewallState {
    UNINSTALLED,
    OLD_RULES,
    ACTIVE,
    DISABLED,
    SUSPECT_RULES_STALE,
    UNKNOWN;

    /**
     * @return the constant's name
     */
    public String getName() {
        return name();
    }
}
