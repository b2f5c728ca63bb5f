package com.pelvanix.storage.session;

import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.storage.DebugContext;

import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

/**
 * A view of the config store as of one time: reads see the versions at the session's read time,
 * writes become versions at its write time and queue a change event for every change.
 */
public interface ISession extends IReadSession {

    /** Which time a session writes its versions at. */
    enum SessionStorePolicy {
        /** Every write becomes a version at the session's time. */
        SESSION_TIME
    }

    /**
     * Property groups whose writes should go through a session, so that their changes are tracked.
     */
    Set<String> PROPERTY_GROUPS_TO_TRACK = ImmutableSet.of(BaseCoreEntity.PropertyName._canonical.name());

    /** @return the queue the session's writes add their change events to */
    ChangeEventQueue getChangeEventQueue();

    /**
     * Stores the entity's property group at the write time.
     *
     * @return whether anything changed, and the diff against the stored version
     */
    Pair<Boolean, DiffResult> store(int customerId, String propertyName, IEntity entity, DebugContext debugContext);

    /**
     * Writes one property of the object as a plain value (such as its name) at the session's write time.
     */
    ListenableFuture<Void> store(ModelKey modelKey, String value, String propertyName);

    /**
     * Deletes the entity's property group at the write time.
     *
     * @return whether anything was deleted, and the diff against the stored version
     */
    Pair<Boolean, DiffResult> delete(IEntity entity, String propertyName, DebugContext debugContext);

    /**
     * Deletes the key's property group at the write time.
     *
     * @return whether anything was deleted, and the diff against the stored version
     */
    Pair<Boolean, DiffResult> delete(ModelKey modelKey, String propertyName);
}
