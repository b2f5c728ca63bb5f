package com.pelvanix.model.core.routing;

/**
 * Helpers for router device.
 */
public final class RouterDeviceHelper {
    private RouterDeviceHelper() {
    }
}
