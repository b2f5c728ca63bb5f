package com.pelvanix.query.common;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ESClient;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The index of stored query results (see QueryResultLoader.storeQueryResult) of a search cluster.
 */
public class EsQueryIndex {

    private static final Map<ESClient, EsQueryIndex> INSTANCES = new ConcurrentHashMap<>();

    private final ESClient esClient;

    private EsQueryIndex(ESClient esClient) {
        this.esClient = esClient;
    }

    /** @return the query index of the cluster, one per client */
    public static EsQueryIndex instance(ESClient esClient) {
        return INSTANCES.computeIfAbsent(esClient, EsQueryIndex::new);
    }

    public ESClient getEsClient() {
        return esClient;
    }

    /**
     * Deletes the customer's query results stored before the threshold, batchSize at a time, until
     * none is left or timeoutMs have passed; with dryRun only counts them.
     *
     * @return how many were deleted (would be, with dryRun)
     */
    public int cleanup(int customerId, long threshold, int batchSize, boolean dryRun, long timeoutMs) {
        List<ModelKey> old = InMemorySearchIndex.getStoredResultsBefore(esClient.getConfigStore(), customerId,
                threshold);
        if (dryRun) {
            return old.size();
        }
        long deadline = System.currentTimeMillis() + timeoutMs;
        int deleted = 0;
        for (int start = 0; start < old.size() && System.currentTimeMillis() <= deadline; start += Math.max(1, batchSize)) {
            for (ModelKey key : old.subList(start, Math.min(old.size(), start + Math.max(1, batchSize)))) {
                InMemorySearchIndex.removeStoredResult(esClient.getConfigStore(), key);
                deleted++;
            }
        }
        return deleted;
    }
}
