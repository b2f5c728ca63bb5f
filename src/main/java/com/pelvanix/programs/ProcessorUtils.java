package com.pelvanix.programs;

/**
 * Builds reporter ids by prefixing a partition number, so partition 3 gives "partitionId-3".
 */
public final class ProcessorUtils {
    private static final String REPORTER_ID_PREFIX = "partitionId-";

    private ProcessorUtils() {
        // Non Instantiable
    }

    public static String getReporterId(int partitionId) {
        return REPORTER_ID_PREFIX + partitionId;
    }
}
