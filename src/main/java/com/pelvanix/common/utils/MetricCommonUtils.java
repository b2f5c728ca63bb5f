package com.pelvanix.common.utils;

/**
 * Time alignment of metric points: times (milliseconds) are aligned to multiples of a resolution
 * given in seconds, as every caller passes it (e.g. 300 for five minutes).
 */
public final class MetricCommonUtils {

    private MetricCommonUtils() {
    }

    /** @return the greatest multiple of the resolution (seconds) not after the time (ms) */
    public static long lowerAlign(long time, int resolution) {
        long resolutionMillis = resolution * 1000L;
        return Math.floorDiv(time, resolutionMillis) * resolutionMillis;
    }

    /** @return the least multiple of the resolution (seconds) not before the time (ms) */
    public static long upperAlign(long time, int resolution) {
        long resolutionMillis = resolution * 1000L;
        return -Math.floorDiv(-time, resolutionMillis) * resolutionMillis;
    }

    /** @return value / divisor, rounded up */
    public static long divideAndRoundUp(long value, long divisor) {
        return (long) Math.ceil((double) value / divisor);
    }

    /** @return whether the time (ms) is a multiple of the resolution (seconds) */
    public static boolean isAligned(long time, int resolution) {
        return Math.floorMod(time, resolution * 1000L) == 0;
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

    /** The policy key (namespace samzaJobConfiguration) of the threshold rollup cache size, in MB. */
    public static final String ROLLUP_CACHE_SIZE_MB = "rollupCacheSizeMb";
    public static final long DEFAULT_ROLLUP_CACHE_SIZE_MB = 256;

    /**
     * @return the most bytes the threshold detector's rollup cache may hold: the system-wide policy
     * value in MB, or DEFAULT_ROLLUP_CACHE_SIZE_MB without a policy manager or value
     */
    public static long getRollupCacheSize(IPolicyManager policyManager) {
        long mb = DEFAULT_ROLLUP_CACHE_SIZE_MB;
        if (policyManager != null) {
            mb = policyManager.getSystemValue(-1, IPolicyManager.NAMESPACE.SAMZA.value,
                    ROLLUP_CACHE_SIZE_MB, DEFAULT_ROLLUP_CACHE_SIZE_MB);
        }
        return mb * 1024 * 1024;
    }
}
