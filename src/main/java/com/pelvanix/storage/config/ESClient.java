package com.pelvanix.storage.config;

/**
 * Client of the search index that mirrors one config store.
 */
public class ESClient {
    private final ConfigStore configStore;

    ESClient(ConfigStore configStore) {
        this.configStore = configStore;
    }
}
