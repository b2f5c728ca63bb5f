/*
 * Reads objects of model keys from a config store at one fixed time. get blocks on the store read
 * and keeps each non-null result, keyed by model key and property, for later calls. getName and
 * getEvent go straight to the store without the cache, and getEvent reads at the event's own
 * timestamp. Subclasses change reading through read and caching through useCache.
 */
package com.pelvanix.model.utils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;
import org.apache.commons.lang3.tuple.Pair;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads entities from a config store as they were at a fixed time. An object read once is kept, so
 * reading it again costs nothing; use {@link NoCacheEntitySource} to read afresh each time.
 */
public class EntitySource implements IModelEntitySource {
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    protected final long time;
    protected final ConfigStore configStore;
    /**
     * Keys pair a model key with a property name, so different properties of one key are cached
     * apart; ConcurrentHashMap rejects null values.
     */
    private final Map<Pair<ModelKey, String>, Object> cache = new ConcurrentHashMap<>();

    public EntitySource(long time, ConfigStore configStore) {
        this.time = time;
        this.configStore = configStore;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    public <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey) {
        return get(modelKey, CANONICAL);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey, String propertyName) {
        Pair<ModelKey, String> key = Pair.of(modelKey, propertyName);
        Object cached = cache.get(key);
        if (cached != null) {
            return Futures.immediateFuture((T) cached);
        }
        // Blocks until the store answers, so the returned future is always already complete; a
        // failed read surfaces here as an unchecked exception instead of a failed future.
        Object value = Futures.getUnchecked(read(modelKey, propertyName));
        // Null results are not stored, so a key missing at this time is read from the store again
        // on each call. Two threads that miss the same key together both read it, and the later
        // put wins.
        if (value != null && useCache()) {
            cache.put(key, value);
        }
        return Futures.immediateFuture((T) value);
    }

    /** @return the name of the canonical object of the model key, or null when it has none */
    public ListenableFuture<String> getName(ModelKey modelKey) {
        return ConfigStoreUtils.retrieveNameAsync(configStore, modelKey, time);
    }

    @Override
    public ListenableFuture<BaseEvent> getEvent(ModelKey.WithTime modelKeyWithTime) {
        return ConfigStoreUtils.retrieveObjectAsync(configStore, modelKeyWithTime.getModelKey(), CANONICAL,
                BaseEvent.class, modelKeyWithTime.getTimestamp());
    }

    protected ListenableFuture<Object> read(ModelKey modelKey, String propertyName) {
        return ConfigStoreUtils.retrieveObjectAsync(configStore, modelKey, propertyName, Object.class, time);
    }

    protected boolean useCache() {
        return true;
    }
}
