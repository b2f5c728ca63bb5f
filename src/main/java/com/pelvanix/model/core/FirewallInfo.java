package com.pelvanix.model.core;

/**
 * Helpers for firewall info.
 */
public final class FirewallInfo {
    private FirewallInfo() {
    }
}
