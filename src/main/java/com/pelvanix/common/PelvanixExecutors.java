package com.pelvanix.common;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The thread pools of the process, by name: every caller asking for the same name shares one pool.
 * The pools count the work handed to them that has not run yet (a periodic task until its first
 * run ends), so that a host can wait for it ({@link #awaitWork}).
 */
public class PelvanixExecutors {

    private static final PelvanixExecutors INSTANCE = new PelvanixExecutors();

    private final Map<String, ListeningExecutorService> fixedSizeExecutors = new HashMap<>();
    private final Map<String, ListeningScheduledExecutorService> scheduledExecutors = new HashMap<>();
    /** Tasks handed to the pools whose (first) run has not ended; counted without the lock, which only awaitWork waits on. */
    private final AtomicInteger pendingWork = new AtomicInteger();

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
        return MoreExecutors.listeningDecorator(new TrackedPool(threads, daemonThreads(name)));
    }

    private ListeningScheduledExecutorService newScheduledExecutor(int threads, String name) {
        return MoreExecutors.listeningDecorator(new TrackedScheduledPool(threads, daemonThreads(name)));
    }

    private static ThreadFactory daemonThreads(String name) {
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
    }

    /**
     * Waits until every task handed to the pools has run (a periodic one once), or the time is up.
     *
     * @return true when no task is left waiting
     */
    public synchronized boolean awaitWork(long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (pendingWork.get() > 0 && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return pendingWork.get() == 0;
    }

    private void workHanded() {
        pendingWork.incrementAndGet();
    }

    private void workDone() {
        if (pendingWork.decrementAndGet() == 0) {
            synchronized (this) {
                notifyAll();
            }
        }
    }

    /** @return the task, counted as pending until its first run ends */
    private Runnable track(Runnable task) {
        workHanded();
        AtomicBoolean ran = new AtomicBoolean();
        return () -> {
            try {
                task.run();
            } finally {
                if (ran.compareAndSet(false, true)) {
                    workDone();
                }
            }
        };
    }

    private <V> Callable<V> track(Callable<V> task) {
        Runnable done = track((Runnable) () -> { });
        return () -> {
            try {
                return task.call();
            } finally {
                done.run();
            }
        };
    }

    /** Hands the tracked task to the pool; a task the pool refuses is not pending. */
    private <T> T handOn(java.util.function.Supplier<T> handing) {
        try {
            return handing.get();
        } catch (RejectedExecutionException e) {
            workDone();
            throw e;
        }
    }

    /** A fixed-size pool that counts its pending work. */
    private class TrackedPool extends ThreadPoolExecutor {
        TrackedPool(int threads, ThreadFactory threadFactory) {
            super(threads, threads, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), threadFactory);
        }

        @Override
        public void execute(Runnable command) {
            Runnable tracked = track(command);
            handOn(() -> {
                super.execute(tracked);
                return null;
            });
        }
    }

    /** A scheduled pool that counts its pending work (execute and submit go through schedule). */
    private class TrackedScheduledPool extends ScheduledThreadPoolExecutor {
        TrackedScheduledPool(int threads, ThreadFactory threadFactory) {
            super(threads, threadFactory);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            Runnable tracked = track(command);
            return handOn(() -> super.schedule(tracked, delay, unit));
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            Callable<V> tracked = track(callable);
            return handOn(() -> super.schedule(tracked, delay, unit));
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            Runnable tracked = track(command);
            return handOn(() -> super.scheduleAtFixedRate(tracked, initialDelay, period, unit));
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                                                         TimeUnit unit) {
            Runnable tracked = track(command);
            return handOn(() -> super.scheduleWithFixedDelay(tracked, initialDelay, delay, unit));
        }
    }

    public synchronized ListeningExecutorService getFixedSizeExecutor(String name) {
        ListeningExecutorService executor = fixedSizeExecutors.get(name);
        if (executor == null || executor.isShutdown()) {
            executor = newFixedSizeExecutor(Runtime.getRuntime().availableProcessors(), name);
            fixedSizeExecutors.put(name, executor);
        }
        return executor;
    }
}
