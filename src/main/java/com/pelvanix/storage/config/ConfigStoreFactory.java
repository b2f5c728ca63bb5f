package com.pelvanix.storage.config;

import java.util.EnumMap;
import java.util.Map;

/**
 * Creates config stores. There is one store per store type in a JVM, shared by every program.
 */
public class ConfigStoreFactory {

    public enum StoreType {
        /** The in-memory config database. */
        MEMORY
    }

    private static final ConfigStoreFactory INSTANCE = new ConfigStoreFactory();

    private final Map<StoreType, ConfigStore> stores = new EnumMap<>(StoreType.class);

    public static ConfigStoreFactory getInstance() {
        return INSTANCE;
    }

    public synchronized ConfigStore getOrCreateStore(StoreType storeType) {
        return stores.computeIfAbsent(storeType, t -> new ConfigStore(new InMemoryConfigDatabase()));
    }

    /**
     * @return the store of the type read without a cache in front; the in-memory store has no
     * cache, so this is the same store as getOrCreateStore's
     */
    public ConfigStore getOrCreateUncachedStore(StoreType storeType) {
        return getOrCreateStore(storeType);
    }
}
