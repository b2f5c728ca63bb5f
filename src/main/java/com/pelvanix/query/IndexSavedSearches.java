package com.pelvanix.query;

import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.query.common.EsQueryIndex;
import com.pelvanix.storage.config.ESClient;
import com.pelvanix.storage.utils.ChangeLogIndexerHelper;

/**
 * Called when a saved search (pin) is indexed: the query results of the customer stored before
 * that version no longer stand for the saved searches as they are, so they are dropped from the
 * query index of the search cluster.
 */
public class IndexSavedSearches implements ChangeLogIndexerHelper.IndexCallback {

    private static final int BATCH_SIZE = 1000;
    private static final long TIMEOUT_MS = 60_000L;

    private final EsQueryIndex queryIndex;
    private final ESClient esClient;

    public IndexSavedSearches(EsQueryIndex queryIndex, ESClient esClient) {
        this.queryIndex = queryIndex;
        this.esClient = esClient;
    }

    @Override
    public void indexed(ModelKey modelKey, String propertyName, long timestamp) {
        queryIndex.cleanup(modelKey.getCustomerId(), timestamp, BATCH_SIZE, false, TIMEOUT_MS);
    }
}
