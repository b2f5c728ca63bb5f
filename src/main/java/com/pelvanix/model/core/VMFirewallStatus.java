package com.pelvanix.model.core;

/**
 * Values of vmfirewall status.
 */
public enum VMFirewallStatus {
    UNKNOWN,
    PROTECTED,
    UNPROTECTED,
    OLD_FW_RULES,
    EXCLUDED;

}
