package com.pelvanix.model.core.layer3;

/**
 * Helpers for l3 router node.
 */
public final class L3RouterNodeHelper {
    private L3RouterNodeHelper() {
    }
}
