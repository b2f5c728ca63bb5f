package com.pelvanix.storage.session;

import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.config.ConfigStore;

/**
 * Read access to the config store as of one time: reads see the versions at the session's read
 * time.
 */
public interface IReadSession {

    ConfigStore getConfigStore();

    /**
     * @return the time the session was opened at: the time its reads see (for a session that reads
     * the latest versions, the time it writes at)
     */
    long getSessionInitTime();

    /**
     * @return the entity's property group at the read time, or null when absent or deleted
     */
    <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey, String propertyName);

    /**
     * @return the stored value of the property group at the read time as written (e.g. the encoded
     * record of a _mac_record group), or null when absent or deleted; for _name, when no such group
     * is stored, the name of the canonical object
     */
    ListenableFuture<String> retrieve(ModelKey modelKey, String propertyName);

    /**
     * @return the model keys of the objects of the type (or of every type a meta type stands for)
     * that have the property group at the read time
     */
    ListenableFuture<Iterable<ModelKey>> getAllModelKeys(int customerId, ObjectType objectType, String propertyName);
}
