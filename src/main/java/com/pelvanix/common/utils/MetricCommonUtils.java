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

    /** @return value / divisor, rounded up */
    public static long divideAndRoundUp(long value, long divisor) {
        return (long) Math.ceil((double) value / divisor);
    }

    public static boolean isAligned(long time, int resolution) {
        return Math.floorMod(time, resolution) == 0;
    }

    /** The value a metric point carries for "no data at this time". */
    public static final double NODATA = -1.0;

    /** @return whether the value is the no-data marker */
    public static boolean isNODATA(double value) {
        return value == NODATA;
    }

    /**
     * @return the resolution to query: the finest supported resolution at least as coarse as the
     * one wanted, else the coarsest supported one (the wanted one when none is known)
     */
    public static int getMetricQueryResolution(int wanted, java.util.TreeSet<Integer> supported) {
        if (supported == null || supported.isEmpty()) {
            return wanted;
        }
        Integer r = supported.ceiling(wanted);
        return r != null ? r : supported.last();
    }
}
