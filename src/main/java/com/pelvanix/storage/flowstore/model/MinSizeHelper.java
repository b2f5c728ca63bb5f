package com.pelvanix.storage.flowstore.model;

/**
 * Helpers for estimating the in-memory size of the compact flow store objects.
 */
public final class MinSizeHelper {
    private MinSizeHelper() {
    }

    /** @return the size rounded up to the next multiple of 8 bytes, as objects are laid out */
    public static int _align8(int size) {
        return (size + 7) & ~7;
    }
}
