package com.pelvanix.storage.metrics;

import com.pelvanix.common.utils.IPolicyManager;

import java.util.EnumMap;
import java.util.Map;

/**
 * Creates metric stores. There is one store per store type in a JVM.
 */
public class MetricStoreFactory {

    public enum StoreType {
        /** Metrics kept in memory. */
        MEMORY
    }

    private static final MetricStoreFactory INSTANCE = new MetricStoreFactory();

    private final Map<StoreType, MetricStore> stores = new EnumMap<>(StoreType.class);
    private final Map<StoreType, TsdbMetricStore> tsdbStores = new EnumMap<>(StoreType.class);

    public static MetricStoreFactory getInstance() {
        return INSTANCE;
    }

    public synchronized MetricStore getOrCreateStore(StoreType storeType, IPolicyManager policyManager) {
        return stores.computeIfAbsent(storeType, t -> new MetricStore());
    }

    /** @return the series store of the type, over the type's base store; one per type */
    public synchronized TsdbMetricStore getOrCreateTsdbMetricStore(StoreType storeType, IPolicyManager policyManager) {
        return tsdbStores.computeIfAbsent(storeType,
                t -> new TsdbMetricStore(getOrCreateStore(storeType, policyManager)));
    }
}
