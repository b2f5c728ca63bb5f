package com.pelvanix.common.utils;

import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;

/**
 * Logs only every n-th line it is given (the first, the n+1-th, ...), for lines that would
 * otherwise flood the log.
 */
public class LogEveryN {

    private final int n;
    private final Logger logger;
    private final AtomicLong count = new AtomicLong();

    public LogEveryN(int n, Logger logger) {
        this.n = Math.max(1, n);
        this.logger = logger;
    }

    public void info(String format, Object... args) {
        if (count.getAndIncrement() % n == 0) {
            logger.info(format, args);
        }
    }
}
