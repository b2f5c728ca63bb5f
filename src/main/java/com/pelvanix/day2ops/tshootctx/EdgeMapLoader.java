package com.pelvanix.day2ops.tshootctx;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the edge maps of a customer's topology graphs in the config store's key-value entries for
 * a day, each under a context string of its own that the graph carries.
 */
public class EdgeMapLoader {

    static final String KEY_PREFIX = "tshootctx.edgemap.";
    static final long RETENTION_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final int customerId;
    private final ConfigStore configStore;

    public EdgeMapLoader(int customerId, ConfigStore configStore) {
        this.customerId = customerId;
        this.configStore = configStore;
    }

    /** @return the context the edge map is found by */
    public String storeEdgeMap(EdgeMap edgeMap) {
        String context = UUID.randomUUID().toString();
        Futures.getUnchecked(configStore.getKeyValStore().set(customerId, KEY_PREFIX + context,
                Base64.getEncoder().encodeToString(edgeMap.toByteArray()),
                System.currentTimeMillis() + RETENTION_MILLIS));
        return context;
    }
}
