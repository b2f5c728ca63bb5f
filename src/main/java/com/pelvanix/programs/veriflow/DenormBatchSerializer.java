/*
 * Writes the denormalized form of a collection of objects into the config store at timestamp ts.
 * It also deletes the denorm entries of the same type that existed just before ts but were not
 * rewritten. storeDenormCollections snapshots the existing model keys and stores the objects in
 * parallel through storeSingleObject, which removes each key it writes from the shared set. After
 * all stores finish, it deletes whatever keys remain.
 */
package com.pelvanix.programs.veriflow;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.protobuf.Message;
import com.pelvanix.common.BatchOperation;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.veriflow.core.DenormSerializable;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DenormBatchSerializer {
    private final Logger logger = LoggerFactory.getLogger(getClass());
    private ConfigStore configStore;
    private ListeningExecutorService executor;
    public DenormBatchSerializer(ConfigStore configStore, ListeningExecutorService executor) {
        this.configStore = configStore;
        this.executor = executor;
    }
    /**
     * A null denorm form leaves the key in existingMks, so its older denorm entry is deleted later
     * rather than kept.
     */
    public void storeSingleObject(DenormSerializable object, int customerId, long ts, Set<ModelKey> existingMks) throws Exception {
        ModelKey modelKey = object.getMk(customerId, configStore);
        Message denormObject = object.convertToDenorm(logger, customerId, configStore);
        // objects without a denorm form are skipped
        if (denormObject != null) {
            ConfigStoreUtils.storeDenormObject(configStore, modelKey, denormObject, BaseCoreEntity.PropertyName._denorm.name(), ts, true);
            existingMks.remove(modelKey);
        }
    }
    protected <E extends DenormSerializable> void storeDenormCollections(int customerId, long ts, Collection<E> objects,
                                                                         ObjectType objectType) throws ExecutionException, InterruptedException {
        // Reading at ts - 1 gives the denorm keys that were present before this run writes at ts.
        IReadSession session = SessionFactory.getInstance().getReadSession(configStore, ts - 1);
        Iterable<ModelKey> existingMksIterator = null;
        if (objectType.equals(ObjectType.END_HOST)) {
            existingMksIterator = session.getAllModelKeys(customerId, ObjectType.END_HOST,
                BaseCoreEntity.PropertyName._denorm.name()).get();
        } else if (objectType.equals(ObjectType.STP_DOMAIN)) {
            existingMksIterator = session.getAllModelKeys(customerId, ObjectType.STP_DOMAIN,
                BaseCoreEntity.PropertyName._denorm.name()).get();
        }
        // A concurrent set is used because the parallel store tasks remove keys from it at the
        // same time.
        Set<ModelKey> existingMks = ConcurrentHashMap.newKeySet();
        for (ModelKey mk : existingMksIterator) {
            existingMks.add(mk);
        }

        BatchOperation batchOperation = new BatchOperation(executor, logger);
        for (DenormSerializable object : objects) {
            batchOperation.submit(() -> storeSingleObject(object, customerId, ts, existingMks));
        }
        // All stores must finish before deletion starts; otherwise a key could be deleted before
        // the task that rewrites it removes it from the set. For example, with existing keys {A,
        // B, C} and objects that write A and C, only B is deleted.
        batchOperation.complete();
        // Delete previous denorm entries that were not stored again in this run
        for (ModelKey mk : existingMks) {
            batchOperation.submit(() -> deleteSingleObject(customerId, ts, mk));
        }
        batchOperation.complete();
    }

    private void deleteSingleObject(int customerId, long ts, ModelKey mk) {
        ConfigStoreUtils.delete(customerId, configStore, mk, BaseCoreEntity.PropertyName._denorm.name(), ts, true);
    }
}
