package com.pelvanix.storage.utils;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.storage.config.ConfigStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Entries of the key-value store that the deployment keeps: the instance ids (IIDs) of the
 * platform nodes, under the system customer (0), and of each customer's collector nodes, each a
 * comma-separated list.
 */
public final class KeyValueStoreUtils {

    public static final String PLATFORM_IDS_KEY = "infra.platformNodeIds";
    public static final String COLLECTOR_IDS_KEY = "infra.collectorNodeIds";

    private KeyValueStoreUtils() {
    }

    /** @return the IIDs of the platform nodes; none when the list is not set */
    public static List<String> getPlatformIdList(ConfigStore.KeyValueStore keyValueStore) {
        return split(Futures.getUnchecked(keyValueStore.get(0, PLATFORM_IDS_KEY)));
    }

    /** @return the IIDs of the customer's collector nodes; none when the list is not set */
    public static List<String> getCollectorIdList(int customerId, ConfigStore.KeyValueStore keyValueStore) {
        return split(Futures.getUnchecked(keyValueStore.get(customerId, COLLECTOR_IDS_KEY)));
    }

    private static List<String> split(String value) {
        List<String> ids = new ArrayList<>();
        if (value != null) {
            for (String id : value.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }
}
