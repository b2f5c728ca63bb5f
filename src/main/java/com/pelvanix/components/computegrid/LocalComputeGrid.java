/*
 * Runs a compute task inside this process as a one-node job. execute makes a random job id, a job
 * context that names no shards and a session whose progress is read from the task, then submits
 * one process-and-combine run to the executor. The input and the process output each go through a
 * serialize and deserialize round trip before use, so the task sees its data only in the restored
 * form. The returned future forwards completion to the executor's future and builds progress from
 * the task on demand.
 */
package com.pelvanix.components.computegrid;

import com.google.common.util.concurrent.ForwardingListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * A compute grid of one node, this process: a job runs as one process step over all shards on an
 * executor thread, its input and output passing through the task's serializers as they would
 * between nodes, and its one output is combined into the result. Progress is the task's own.
 */
public class LocalComputeGrid implements ComputeGrid {

    /**
     * Runs every job of this grid; jobs are not queued or limited here beyond what the executor
     * does.
     */
    private final ListeningExecutorService executor;

    public LocalComputeGrid() {
        // A cached pool makes a thread per busy job and reuses idle ones; daemon threads keep an
        // unfinished job from holding the JVM open.
        this(MoreExecutors.listeningDecorator(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-compute-grid");
            t.setDaemon(true);
            return t;
        })));
    }

    public LocalComputeGrid(ListeningExecutorService executor) {
        this.executor = executor;
    }

    @Override
    public <I, O, R, P> ComputeTaskFuture<R, P> execute(ComputeTask<I, O, R, P> task, I input) {
        // A new id on each call; the context and the session both return this same id.
        String jobId = UUID.randomUUID().toString();
        JobContext context = new JobContext() {
            @Override
            public String getJobId() {
                return jobId;
            }

            @Override
            public int getShardIdCount() {
                // Together with the empty list below this means all shards, per JobContext.
                return 0;
            }

            @Override
            public List<Integer> getShardIdList() {
                return Collections.emptyList();
            }
        };
        ComputeTaskSession<P> session = new ComputeTaskSession<P>() {
            @Override
            public String getJobId() {
                return jobId;
            }

            @Override
            public P getProgress() {
                // Read live on each call, so combine sees the task's progress at that moment.
                return task.getJobProgress();
            }
        };
        ListenableFuture<R> result = executor.submit(() -> {
            I nodeInput = task.getInputSerDe().deserialize(task.getInputSerDe().serialize(input));
            // Only the output is kept; the TaskOutput's tracker and job id are dropped.
            O output = task.process(nodeInput, context).getOutput();
            O received = task.getOutputSerDe().deserialize(task.getOutputSerDe().serialize(output));
            // combine gets the caller's original input, not the deserialized copy, plus a
            // one-element output list.
            return task.combine(input, Collections.singletonList(received), session);
        });
        return new LocalTaskFuture<>(result, task);
    }

    private static final class LocalTaskFuture<R, P> extends ForwardingListenableFuture.SimpleForwardingListenableFuture<R>
            implements ComputeTaskFuture<R, P> {

        private final ComputeTask<?, ?, R, P> task;

        LocalTaskFuture(ListenableFuture<R> delegate, ComputeTask<?, ?, R, P> task) {
            super(delegate);
            this.task = task;
        }

        @Override
        public ListenableFuture<P> getTaskProgress() {
            // The task's own progress is passed as the only node's report, so the manager combines
            // a single value; with PercentageProgressManager, 0.4 comes back as 0.4.
            return Futures.immediateFuture(
                    task.getProgressManager().combine(Collections.singletonList(task.getJobProgress())));
        }
    }
}
