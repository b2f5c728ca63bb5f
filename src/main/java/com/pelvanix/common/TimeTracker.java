package com.pelvanix.common;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Adds up the time spent in named steps of an operation, for a log line: start(name) and
 * stop(name) around each run of a step; a step run several times (even from several threads) sums
 * its runs. toString lists each step with its total ms and run count, in the order first started.
 */
public class TimeTracker {

    private static final class Step {
        long totalMillis;
        int runs;
        final Map<Thread, Long> running = new LinkedHashMap<>();
    }

    private final Map<String, Step> steps = new LinkedHashMap<>();

    public synchronized void start(String name) {
        steps.computeIfAbsent(name, n -> new Step()).running.put(Thread.currentThread(), System.currentTimeMillis());
    }

    /** Ends the step's run started on this thread; a stop without a start is ignored. */
    public synchronized void stop(String name) {
        Step step = steps.get(name);
        Long started = step == null ? null : step.running.remove(Thread.currentThread());
        if (started != null) {
            step.totalMillis += System.currentTimeMillis() - started;
            step.runs++;
        }
    }

    /** Forgets the step. */
    public synchronized void untrack(String name) {
        steps.remove(name);
    }

    /** @return the total ms of the step's finished runs (0 when it never ran) */
    public synchronized long getTotalMillis(String name) {
        Step step = steps.get(name);
        return step == null ? 0 : step.totalMillis;
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Step> e : steps.entrySet()) {
            sb.append(e.getKey()).append(": ").append(e.getValue().totalMillis).append(" ms in ")
                    .append(e.getValue().runs).append(e.getValue().runs == 1 ? " run" : " runs").append('\n');
        }
        return sb.toString();
    }
}
