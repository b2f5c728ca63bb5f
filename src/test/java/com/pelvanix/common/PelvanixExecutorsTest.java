package com.pelvanix.common;

import static org.junit.Assert.assertTrue;

import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PelvanixExecutorsTest {

    /** A task cancelled before its run, and a periodic one whose pool is shut down first, are not waited for. */
    @Test
    public void scheduledTasksThatNeverRunAreNotAwaited() throws Exception {
        ListeningScheduledExecutorService pool = PelvanixExecutors.instance().newSingleScheduledExecutor("never-run");
        pool.schedule(() -> { }, 1, TimeUnit.HOURS).cancel(false);
        pool.scheduleAtFixedRate(() -> { }, 1, 1, TimeUnit.HOURS);
        pool.shutdown();
        assertTrue(PelvanixExecutors.instance().awaitWork(1000));
    }
}
