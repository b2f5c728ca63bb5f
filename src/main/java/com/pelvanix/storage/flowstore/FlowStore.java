package com.pelvanix.storage.flowstore;

import com.pelvanix.storage.flowstore.model.MinFlowInfo;

import java.util.Collection;
import java.util.List;

/**
 * The store of flows, read in batches by flow requests (see FlowProviderViaQuery).
 */
public class FlowStore {

    /**
     * Works on the flows of a request in batches: process() may run for several batches at once,
     * then endWave() gets the results of the batches of one wave, one wave at a time.
     *
     * @param <T> the result of one batch
     */
    public interface ConcurrentProcessor<T> {

        T process(List<MinFlowInfo> flows);

        void endWave(Collection<T> batchResults);
    }

    /** How many flows a request went through and how long it took, in ms. */
    public static class RequestSummary {
        private final long flowCount;
        private final long totalTimeMs;
        private final long processingTimeMs;

        public RequestSummary(long flowCount, long totalTimeMs, long processingTimeMs) {
            this.flowCount = flowCount;
            this.totalTimeMs = totalTimeMs;
            this.processingTimeMs = processingTimeMs;
        }

        public long getFlowCount() {
            return flowCount;
        }

        public long getTotalTimeMs() {
            return totalTimeMs;
        }

        public long getProcessingTimeMs() {
            return processingTimeMs;
        }

        @Override
        public String toString() {
            return "RequestSummary{flows=" + flowCount + ", totalMs=" + totalTimeMs + ", processingMs="
                    + processingTimeMs + "}";
        }
    }

    /** The flow cache of this node has not been loaded yet, so flows cannot be read. */
    public static class FlowStoreCacheNotInitialisedException extends RuntimeException {
        public FlowStoreCacheNotInitialisedException(String message) {
            super(message);
        }
    }
}
