package com.pelvanix.common.utils;

/**
 * Time alignment of metric points: times are aligned to multiples of a resolution.
 */
public final class MetricCommonUtils {

    private MetricCommonUtils() {
    }

    /** @return the greatest multiple of the resolution not after the time */
    public static long lowerAlign(long time, int resolution) {
        return Math.floorDiv(time, resolution) * resolution;
    }

    /** @return the least multiple of the resolution not before the time */
    public static long upperAlign(long time, int resolution) {
        return -Math.floorDiv(-time, resolution) * resolution;
    }

    public static boolean isAligned(long time, int resolution) {
        return Math.floorMod(time, resolution) == 0;
    }
}
