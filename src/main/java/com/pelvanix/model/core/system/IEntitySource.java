package com.pelvanix.model.core.system;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;

/**
 * Where entities are read from by model key, e.g. a session over the config store.
 */
public interface IEntitySource {

    /**
     * @return the canonical entity of the key
     */
    <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey);

    /**
     * @return the entity of the key stored under the property group
     */
    <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey, String propertyGroup);

    /**
     * @return the name of the canonical entity of the key, or null when there is none
     */
    default ListenableFuture<String> getName(ModelKey modelKey) {
        return com.google.common.util.concurrent.Futures.transform(this.<IEntity>get(modelKey),
                entity -> entity == null ? null : entity.getName(),
                com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }
}
