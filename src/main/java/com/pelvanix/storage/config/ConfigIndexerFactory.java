package com.pelvanix.storage.config;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Hands out the search index client of a config store: one client per store.
 */
public class ConfigIndexerFactory {

    private static final Map<ConfigStore, ESClient> ES_CLIENTS = new IdentityHashMap<>();

    public static synchronized ESClient getOrCreateEsClient(ConfigStore configStore) {
        return ES_CLIENTS.computeIfAbsent(configStore, ESClient::new);
    }
}
