package com.pelvanix.model.utils;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.events.BaseEvent;
import com.pelvanix.model.core.system.IEntitySource;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Reads stored entities as they were at one time.
 */
public interface IModelEntitySource extends IEntitySource {

    /** @return the time the entities are read at, in ms since epoch */
    long getTime();

    ConfigStore getConfigStore();

    /** @return the canonical object of the model key, or null when there is none at the time */
    @Override
    <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey);

    /** @return the object of the property group of the model key, or null when there is none */
    @Override
    <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey, String propertyName);

    /** @return the event of the model key as it was at the key's time */
    ListenableFuture<BaseEvent> getEvent(ModelKey.WithTime modelKeyWithTime);
}
