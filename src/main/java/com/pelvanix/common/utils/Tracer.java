package com.pelvanix.common.utils;

import org.slf4j.Logger;

/**
 * Tracing of the current thread: while it is on, trace lines written through {@link #tee} are
 * logged at INFO; otherwise at DEBUG.
 */
public final class Tracer {

    private static final ThreadLocal<Boolean> ON = ThreadLocal.withInitial(() -> Boolean.FALSE);

    private Tracer() {
    }

    /** Turns tracing on for the current thread. */
    public static void on() {
        ON.set(Boolean.TRUE);
    }

    /** Turns tracing off for the current thread. */
    public static void off() {
        ON.set(Boolean.FALSE);
    }

    /** Logs a trace line, at INFO while tracing is on for the current thread, else at DEBUG. */
    public static void tee(Logger logger, String format, Object... args) {
        if (ON.get()) {
            logger.info(format, args);
        } else {
            logger.debug(format, args);
        }
    }
}
