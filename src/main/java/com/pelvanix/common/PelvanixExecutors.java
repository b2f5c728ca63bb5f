package com.pelvanix.common;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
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
    private final Map<String, ListeningScheduledExecutorService> scheduledExecutors = new HashMap<>();

    public static PelvanixExecutors instance() {
        return INSTANCE;
    }

    /**
     * Returns the fixed-size pool of the given name, one thread per available processor, creating
     * it on first use or when the previous one was shut down. Its threads are daemon threads named
     * "name-N".
     */
    /**
     * Returns the scheduled pool of the given name with the given number of threads, creating it on
     * first use or when the previous one was shut down; callers asking for the same name share it.
     */
    public synchronized ListeningScheduledExecutorService getScheduledExecutor(int threads, String name) {
        ListeningScheduledExecutorService executor = scheduledExecutors.get(name);
        if (executor == null || executor.isShutdown()) {
            executor = newScheduledExecutor(threads, name);
            scheduledExecutors.put(name, executor);
        }
        return executor;
    }

    /** @return a new scheduled pool of one daemon thread named "name-0", not shared */
    public ListeningScheduledExecutorService newSingleScheduledExecutor(String name) {
        return newScheduledExecutor(1, name);
    }

    /** @return a new pool of the given number of daemon threads named "name-N", not shared */
    public ListeningExecutorService newFixedSizeExecutor(int threads, String name) {
        return MoreExecutors.listeningDecorator(Executors.newFixedThreadPool(threads,
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build()));
    }

    private static ListeningScheduledExecutorService newScheduledExecutor(int threads, String name) {
        return MoreExecutors.listeningDecorator(Executors.newScheduledThreadPool(threads,
                new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build()));
    }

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
