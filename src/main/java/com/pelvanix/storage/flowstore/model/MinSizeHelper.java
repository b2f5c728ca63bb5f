package com.pelvanix.storage.flowstore.model;

/**
 * Sizes of the compact in-memory flow objects, as the JVM lays them out.
 */
public final class MinSizeHelper {

    private MinSizeHelper() {
    }

    /**
     * @return the size rounded up to the next multiple of 8 bytes (object alignment), e.g. 13 gives 16
     */
    public static int _align8(int size) {
        return (size + 7) & ~7;
    }
}
