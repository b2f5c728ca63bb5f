package com.pelvanix.storage.config;

import com.pelvanix.storage.ESIndexerConfig;
import com.pelvanix.storage.common.ConfigurationLoader;

/**
 * Client of the search index that mirrors one config store.
 */
public class ESClient {
    private final ConfigStore configStore;

    private static final int MAX_HITS_FETCH_MK = 100_000;

    private final ESIndexerConfig config = new ConfigurationLoader().getESConfig();

    ESClient(ConfigStore configStore) {
        this.configStore = configStore;
    }

    public ConfigStore getConfigStore() {
        return configStore;
    }

    public ESIndexerConfig getConfig() {
        return config;
    }

    /** @return the most hits a search returns model keys for */
    public int getMaxHitsFetchMk() {
        return MAX_HITS_FETCH_MK;
    }

    /** @return the number of index shards of the customer: the in-memory index has one */
    public int getNumShards(int customerId) {
        return 1;
    }
}
