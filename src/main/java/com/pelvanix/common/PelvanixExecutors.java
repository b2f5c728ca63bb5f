package com.pelvanix.common;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * The thread pools of the process, by name: every caller asking for the same name shares one pool.
 */
public class PelvanixExecutors {

    private static final PelvanixExecutors INSTANCE = new PelvanixExecutors();

    private final Map<String, ListeningExecutorService> fixedSizeExecutors = new HashMap<>();

    public static PelvanixExecutors instance() {
        return INSTANCE;
    }

    /**
     * Returns the fixed-size pool of the given name, one thread per available processor, creating
     * it on first use or when the previous one was shut down. Its threads are daemon threads named
     * "name-N".
     */
    public synchronized ListeningExecutorService getFixedSizeExecutor(String name) {
        ListeningExecutorService executor = fixedSizeExecutors.get(name);
        if (executor == null || executor.isShutdown()) {
            executor = MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(
                    Runtime.getRuntime().availableProcessors(),
                    new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build()));
            fixedSizeExecutors.put(name, executor);
        }
        return executor;
    }
}
