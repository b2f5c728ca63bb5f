package com.pelvanix.storage.session;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.config.ConfigStore;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A view of the config store as of one time: reads see the versions at the session's read time,
 * writes become versions at its write time and queue a change event for every change.
 */
public interface ISession {

    /**
     * Property groups whose writes should go through a session, so that their changes are tracked.
     */
    Set<String> PROPERTY_GROUPS_TO_TRACK = ImmutableSet.of(BaseCoreEntity.PropertyName._canonical.name());

    ConfigStore getConfigStore();

    /**
     * @return the entity's property group at the read time, or null when absent or deleted
     */
    ListenableFuture<IEntity> get(ModelKey modelKey, String propertyName);

    /**
     * @return the model keys of the objects of the type (or of every type a meta type stands for)
     * that have the property group at the read time
     */
    ListenableFuture<Iterable<ModelKey>> getAllModelKeys(int customerId, ObjectType objectType, String propertyName);

    /**
     * Stores the entity's property group at the write time.
     *
     * @return whether anything changed, and the diff against the stored version
     */
    Pair<Boolean, DiffResult> store(int customerId, String propertyName, IEntity entity, DebugContext debugContext);

    /**
     * Deletes the entity's property group at the write time.
     *
     * @return whether anything was deleted, and the diff against the stored version
     */
    Pair<Boolean, DiffResult> delete(IEntity entity, String propertyName, DebugContext debugContext);
}
