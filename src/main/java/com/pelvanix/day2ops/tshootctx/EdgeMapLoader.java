package com.pelvanix.day2ops.tshootctx;

import com.google.common.util.concurrent.Futures;
import com.pelvanix.common.Clock;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the edge map of a topology graph in the customer's key-value store, so that a later
 * troubleshooting request can find the flows behind an edge from the graph's context key.
 */
public class EdgeMapLoader {
    static final String KEY_PREFIX = "tshootctx_edgemap_";
    /** An edge map serves the graph it was made with; it is dropped a day later. */
    static final long EXPIRY_MILLIS = TimeUnit.DAYS.toMillis(1);

    private final int customerId;
    private final ConfigStore configStore;

    public EdgeMapLoader(int customerId, ConfigStore configStore) {
        this.customerId = customerId;
        this.configStore = configStore;
    }

    /**
     * Stores the edge map under a new key.
     *
     * @return the key, the context that the graph carries
     */
    public String storeEdgeMap(EdgeMap edgeMap) {
        String key = KEY_PREFIX + UUID.randomUUID();
        String value = Base64.getEncoder().encodeToString(edgeMap.toByteArray());
        Futures.getUnchecked(configStore.getKeyValStore().set(customerId, key, value,
                Clock.instance().getCurrentTimeMillis() + EXPIRY_MILLIS));
        return key;
    }
}
