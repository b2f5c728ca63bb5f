package com.pelvanix.query;

import com.pelvanix.query.runner.DocIds;

/**
 * Finds flows through searches. A flow request array names flows two longs each: the flow
 * object's id, then the time of the version found ([oid0, ts0, oid1, ts1, ...]).
 */
public class FlowProviderViaQuery {

    /** Gets a batch of flow requests; returns whether more batches are wanted. */
    @FunctionalInterface
    public interface FlowBatchConsumer {
        boolean accept(long[] requests);
    }

    private final SearchUtils searchUtils;

    public FlowProviderViaQuery(SearchUtils searchUtils) {
        this.searchUtils = searchUtils;
    }

    public SearchUtils getSearchUtils() {
        return searchUtils;
    }

    /**
     * Searches the customer's flows as they are at the time (model keys only with filterOnly) and
     * hands their requests, from result number from on, to the consumer in batches of at most
     * batchSize flows, until the flows run out or the consumer wants no more.
     */
    public void processFlows(int customerId, long time, int from, boolean filterOnly, FlowBatchConsumer consumer,
                             int batchSize) throws Exception {
        DocIds flows = searchUtils.runSearch(customerId, com.pelvanix.model.protobufs.ObjectType.FLOW_INFO.name(), null,
                searchUtils.createContext(filterOnly, time), from, -1).get().getDocIds();
        long[] requests = convert(flows);
        int step = 2 * Math.max(1, batchSize);
        for (int start = 0; start < requests.length; start += step) {
            if (!consumer.accept(java.util.Arrays.copyOfRange(requests, start, Math.min(requests.length, start + step)))) {
                return;
            }
        }
    }

    /** @return the flow requests of the found flow documents, in result order */
    public static long[] convert(DocIds docIds) {
        long[] requests = new long[docIds.size() * 2];
        for (int i = 0; i < docIds.size(); i++) {
            DocIds.DocId doc = docIds.get(i);
            requests[2 * i] = doc.objectId;
            requests[2 * i + 1] = doc.timestamp;
        }
        return requests;
    }
}
