package com.pelvanix.model.core;

/**
 * Values of VM firewall status.
 */
public enum VMFirewallStatus {
    UNKNOWN,
    PROTECTED,
    UNPROTECTED,
    OLD_FW_RULES,
    EXCLUDED;

    /**
     * @return the constant's name
     */
    public String getName() {
        return name();
    }
}
