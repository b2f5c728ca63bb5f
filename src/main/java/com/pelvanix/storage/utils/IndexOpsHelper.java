package com.pelvanix.storage.utils;

import com.pelvanix.common.Clock;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.storage.config.ChangeLogESIndexer;
import com.pelvanix.storage.config.ConfigIndexerFactory;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.config.ESClient;

import java.util.List;

import org.slf4j.Logger;

/**
 * Index operations on demand: indexing objects right after they were written, and refreshing an
 * index so that searches see what was indexed.
 */
public class IndexOpsHelper {

    private final DataModel dataModel;
    private final ConfigStore configStore;
    private final ChangeLogESIndexer indexer;

    public IndexOpsHelper(DataModel dataModel, ConfigStore configStore, ChangeLogESIndexer indexer) {
        this.dataModel = dataModel;
        this.configStore = configStore;
        this.indexer = indexer;
    }

    /**
     * Indexes the object's property group as of the time.
     *
     * @return whether it was indexed
     */
    public boolean indexObject(ModelKey modelKey, BaseCoreEntity.PropertyName propertyGroup, long timestamp) {
        indexer.index(modelKey, propertyGroup.name(), timestamp);
        return true;
    }

    /**
     * Indexes the object's property group over the period, as {@link #indexObjects} does.
     *
     * @return whether it was indexed
     */
    public boolean indexObject(ModelKey modelKey, BaseCoreEntity.PropertyName propertyGroup, long startTs, long endTs) {
        return indexObjects(java.util.Collections.singletonList(modelKey), propertyGroup, startTs, endTs);
    }

    /**
     * Indexes the objects' property group as of the end of the period.
     *
     * @return whether all were indexed
     */
    public boolean indexObjects(List<ModelKey> modelKeys, BaseCoreEntity.PropertyName propertyGroup, long startTs,
                                long endTs) {
        long at = endTs == Long.MAX_VALUE ? startTs : endTs;
        for (ModelKey modelKey : modelKeys) {
            indexer.index(modelKey, propertyGroup.name(), at);
        }
        return true;
    }

    /**
     * Makes what was indexed for the property group searchable. The in-memory index is always
     * current, so this only logs.
     */
    public static void refreshIndex(int customerId, ESClient esClient, String propertyName, Logger logger) {
        logger.debug("Index of {} for customer {} is current", propertyName, customerId);
    }

    /**
     * @return the time up to which the store's changes are indexed: the in-memory index reads the
     * store itself and has no lag, so it is current as of now
     */
    public static long getLatestIndexedDocTs(ConfigStore configStore) {
        return Math.max(Clock.instance().getCurrentTimeMillis(),
                ConfigIndexerFactory.getOrCreateChangeLogIndexer(configStore).getLatestIndexedTs());
    }
}
