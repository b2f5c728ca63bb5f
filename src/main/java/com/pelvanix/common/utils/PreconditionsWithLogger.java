package com.pelvanix.common.utils;

import org.slf4j.Logger;

/**
 * Argument checks that log what failed before they throw.
 */
public final class PreconditionsWithLogger {

    private PreconditionsWithLogger() {
    }

    /**
     * @return the value
     * @throws NullPointerException with the message, after logging it, when the value is null
     */
    public static <T> T checkNotNull(Logger logger, T value, String message) {
        if (value == null) {
            logger.error(message);
            throw new NullPointerException(message);
        }
        return value;
    }
}
