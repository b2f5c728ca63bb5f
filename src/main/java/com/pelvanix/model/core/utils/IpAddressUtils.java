package com.pelvanix.model.core.utils;

/**
 * Helpers for ip address.
 */
public final class IpAddressUtils {
    private IpAddressUtils() {
    }
}
