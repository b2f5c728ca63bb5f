/*
 * Reads objects, single properties and id lists from a config store as they stood at one read
 * time, and writes or deletes at one write time, both fixed when the session is built. Object and
 * id reads go through ConfigStoreUtils, while property reads query the store directly. Entity
 * stores and deletes also go through ConfigStoreUtils and are handed the session's change event
 * queue, then logged at debug level with whether anything changed. The string store, by contrast,
 * sets the property on the store itself.
 */
package com.pelvanix.storage.session;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Session over a config store with a fixed read time and write time.
 */
class ConfigStoreSession implements ISession {

    private static final Logger logger = LoggerFactory.getLogger(ConfigStoreSession.class);

    private final ConfigStore configStore;
    private final DataModel dataModel;
    private final long readTime;
    private final long writeTime;
    private final long initTime;
    private final ChangeEventQueue changeEventQueue;

    ConfigStoreSession(ConfigStore configStore, DataModel dataModel, long readTime, long writeTime,
                       ChangeEventQueue changeEventQueue) {
        // Without an explicit init time the session starts at the earlier of the two times, so
        // read 100 and write 200 give an init time of 100.
        this(configStore, dataModel, readTime, writeTime, Math.min(readTime, writeTime), changeEventQueue);
    }

    ConfigStoreSession(ConfigStore configStore, DataModel dataModel, long readTime, long writeTime, long initTime,
                       ChangeEventQueue changeEventQueue) {
        this.initTime = initTime;
        this.configStore = configStore;
        this.dataModel = dataModel;
        this.readTime = readTime;
        this.writeTime = writeTime;
        this.changeEventQueue = changeEventQueue;
    }

    @Override
    public ConfigStore getConfigStore() {
        return configStore;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends IEntity> ListenableFuture<T> get(ModelKey modelKey, String propertyName) {
        // The object comes back typed as IEntity and is cast to whatever T the caller expects, so
        // a wrong T only fails where the caller uses the result.
        return (ListenableFuture<T>) ConfigStoreUtils.retrieveObjectAsync(configStore, modelKey, propertyName,
                IEntity.class, readTime);
    }

    @Override
    public long getSessionInitTime() {
        return initTime;
    }

    @Override
    public ChangeEventQueue getChangeEventQueue() {
        return changeEventQueue;
    }

    @Override
    public ListenableFuture<String> retrieve(ModelKey modelKey, String propertyName) {
        if (modelKey == null) {
            // an object whose guid has no id yet (SessionUtils.getModelKey) has nothing stored
            return Futures.immediateFuture(null);
        }
        // Blocks until the store answers even though a future is returned; Futures.getUnchecked
        // rethrows a checked failure of the read as an unchecked exception.
        ConfigStore.ValueWithVersion<String> version = Futures.getUnchecked(configStore.getPropertyWithVersionAt(
                new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId()),
                propertyName, readTime));
        // Only the name property gets a second lookup when no version exists at the read time; any
        // other missing property resolves to null.
        if (version == null && BaseCoreEntity.PropertyName._name.name().equals(propertyName)) {
            return ConfigStoreUtils.retrieveNameAsync(configStore, modelKey, readTime);
        }
        return Futures.immediateFuture(version == null ? null : version.value);
    }

    @Override
    public ListenableFuture<Iterable<ModelKey>> getAllModelKeys(int customerId, ObjectType objectType,
                                                                String propertyName) {
        // A meta type is expanded into the types it covers, and each type's ids are read in turn
        // at the read time, so the result lists the keys type by type in the expansion's order.
        List<ObjectType> objectTypes = dataModel.isMetaType(objectType)
                ? dataModel.expandTypes(objectType) : Collections.singletonList(objectType);
        List<ModelKey> modelKeys = new ArrayList<>();
        for (ObjectType ot : objectTypes) {
            for (ModelKey.WithTime key : Futures.getUnchecked(ConfigStoreUtils.retrieveAllIdsAt(configStore,
                    propertyName, ot.getNumber(), readTime, customerId))) {
                modelKeys.add(key.getModelKey());
            }
        }
        return Futures.immediateFuture(modelKeys);
    }

    @Override
    public Pair<Boolean, DiffResult> store(int customerId, String propertyName, IEntity entity,
                                           DebugContext debugContext) {
        // The entity is written at the write time with the change queue passed along; the left of
        // the pair is what the log reports as changed.
        Pair<Boolean, DiffResult> result = ConfigStoreUtils.store(customerId, configStore, entity, propertyName,
                writeTime, true, changeEventQueue);
        logger.debug("{} stored {} {} changed={}", debugContext, entity.getModelKey(), propertyName, result.getLeft());
        return result;
    }

    @Override
    public ListenableFuture<Void> store(ModelKey modelKey, String value, String propertyName) {
        // Writes the raw string at the write time straight to the store, without the change event
        // queue that the entity store passes on.
        return configStore.setPropertyAt(new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(),
                modelKey.getObjectId()), propertyName, writeTime, value);
    }

    @Override
    public Pair<Boolean, DiffResult> delete(IEntity entity, String propertyName, DebugContext debugContext) {
        ModelKey modelKey = entity.getModelKey();
        // The customer id and key both come from the entity, and the delete is done at the write
        // time with the change queue passed along.
        Pair<Boolean, DiffResult> result = ConfigStoreUtils.delete(modelKey.getCustomerId(), configStore, modelKey,
                propertyName, writeTime, true, changeEventQueue);
        logger.debug("{} deleted {} {} deleted={}", debugContext, modelKey, propertyName, result.getLeft());
        return result;
    }

    @Override
    public Pair<Boolean, DiffResult> delete(ModelKey modelKey, String propertyName) {
        Pair<Boolean, DiffResult> result = ConfigStoreUtils.delete(modelKey.getCustomerId(), configStore, modelKey,
                propertyName, writeTime, true, changeEventQueue);
        logger.debug("deleted {} {} deleted={}", modelKey, propertyName, result.getLeft());
        return result;
    }
}
