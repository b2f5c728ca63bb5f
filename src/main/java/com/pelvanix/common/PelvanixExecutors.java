package com.pelvanix.common;

import com.google.common.util.concurrent.ForwardingFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Delayed;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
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
     * Waits until every task handed to the pools has run (a periodic one once) or was dropped unrun
     * (cancelled, or left queued by a shut-down pool), or the time is up.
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

    /** A scheduled pool that counts its pending work (execute and submit go through schedule) as it queues it. */
    private class TrackedScheduledPool extends ScheduledThreadPoolExecutor {
        TrackedScheduledPool(int threads, ThreadFactory threadFactory) {
            super(threads, threadFactory);
        }

        @Override
        public ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
            return handOn(() -> super.schedule(command, delay, unit));
        }

        @Override
        public <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
            return handOn(() -> super.schedule(callable, delay, unit));
        }

        @Override
        public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
            return handOn(() -> super.scheduleAtFixedRate(command, initialDelay, period, unit));
        }

        @Override
        public ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
                                                         TimeUnit unit) {
            return handOn(() -> super.scheduleWithFixedDelay(command, initialDelay, delay, unit));
        }

        /** Every task the pool queues is counted as pending (see {@link TrackedTask}). */
        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Runnable runnable, RunnableScheduledFuture<V> task) {
            return new TrackedTask<>(task);
        }

        @Override
        protected <V> RunnableScheduledFuture<V> decorateTask(Callable<V> callable, RunnableScheduledFuture<V> task) {
            return new TrackedTask<>(task);
        }

        /** The queued tasks shutdownNow drops will not run: they are pending no more. */
        @Override
        public List<Runnable> shutdownNow() {
            List<Runnable> dropped = super.shutdownNow();
            dropped.forEach(task -> ((TrackedTask<?>) task).done.run());
            return dropped;
        }
    }

    /**
     * A task of a scheduled pool, pending until its first run ends or it is cancelled before it: a
     * cancelled task, and a periodic one the pool cancels when shut down, never runs.
     */
    private class TrackedTask<V> extends ForwardingFuture.SimpleForwardingFuture<V> implements RunnableScheduledFuture<V> {
        private final RunnableScheduledFuture<V> task;
        private final Runnable done = track((Runnable) () -> { });

        TrackedTask(RunnableScheduledFuture<V> task) {
            super(task);
            this.task = task;
        }

        @Override
        public void run() {
            try {
                task.run();
            } finally {
                done.run();
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            boolean cancelled = super.cancel(mayInterruptIfRunning);
            if (cancelled) {
                done.run();
            }
            return cancelled;
        }

        @Override
        public boolean isPeriodic() {
            return task.isPeriodic();
        }

        @Override
        public long getDelay(TimeUnit unit) {
            return task.getDelay(unit);
        }

        @Override
        public int compareTo(Delayed other) {
            return task.compareTo(other instanceof TrackedTask ? ((TrackedTask<?>) other).task : other);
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
