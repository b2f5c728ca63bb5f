package com.pelvanix.storage.config;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hands out the search index client of a config store: one client per store.
 */
public class ConfigIndexerFactory {

    private static final Map<ConfigStore, ESClient> ES_CLIENTS = new IdentityHashMap<>();

    private static final Map<ConfigStore, ChangeLogESIndexer> CHANGE_LOG_INDEXERS = new IdentityHashMap<>();

    /** @return the change log indexer of the store, one per store */
    public static synchronized ChangeLogESIndexer getOrCreateChangeLogIndexer(ConfigStore configStore) {
        return CHANGE_LOG_INDEXERS.computeIfAbsent(configStore, ChangeLogESIndexer::new);
    }

    public static synchronized ESClient getOrCreateEsClient(ConfigStore configStore) {
        return ES_CLIENTS.computeIfAbsent(configStore, ESClient::new);
    }
}
