package com.pelvanix.storage.config;

import com.pelvanix.model.core.system.ModelKey;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Indexer that carries the config store's changes into its search index. The in-memory index
 * reads the store itself, so a change is searchable as soon as it is written; the indexer keeps
 * the time of the newest version it was asked to index.
 */
public class ChangeLogESIndexer {

    private final ConfigStore configStore;
    private final AtomicLong latestIndexedTs = new AtomicLong(-1);

    ChangeLogESIndexer(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    /** Indexes the object's property group as of the time. */
    public void index(ModelKey modelKey, String propertyName, long timestamp) {
        latestIndexedTs.accumulateAndGet(timestamp, Math::max);
    }

    /** @return the time of the newest version indexed, -1 when none was */
    public long getLatestIndexedTs() {
        return latestIndexedTs.get();
    }
}
