package com.pelvanix.model.utils;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.MoreExecutors;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

/**
 * Reads entities through a session, so that they are seen as the session sees them (at its read
 * time, with what it has written).
 */
public class SessionBackedEntitySource implements IModelEntitySource {
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();

    private final IReadSession session;

    public SessionBackedEntitySource(IReadSession session) {
        this.session = session;
    }

    /** @return the session's read time */
    @Override
    public long getTime() {
        return session.getSessionInitTime();
    }

    @Override
    public ConfigStore getConfigStore() {
        return session.getConfigStore();
    }

    @Override
    public <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey) {
        return get(modelKey, CANONICAL);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey, String propertyName) {
        return Futures.transform(session.get(modelKey, propertyName), e -> (T) e, MoreExecutors.directExecutor());
    }

    /** Events are read from the store at the key's time, past the session. */
    @Override
    public ListenableFuture<BaseEvent> getEvent(ModelKey.WithTime modelKeyWithTime) {
        return ConfigStoreUtils.retrieveObjectAsync(session.getConfigStore(), modelKeyWithTime.getModelKey(), CANONICAL,
                BaseEvent.class, modelKeyWithTime.getTimestamp());
    }
}
