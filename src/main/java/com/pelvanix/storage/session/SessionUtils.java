package com.pelvanix.storage.session;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.List;

/**
 * Guid-based access to the entities of a session.
 */
public class SessionUtils {

    private final ISession session;

    public SessionUtils(ISession session) {
        this.session = session;
    }

    /**
     * @return the entity of the guid, or null when the guid has no id or nothing is stored for it
     */
    public ListenableFuture<IEntity> get(int customerId, String guid, ObjectType objectType, String propertyName) {
        Long objectId = Futures.getUnchecked(session.getConfigStore().getObjectId(customerId, guid));
        if (objectId == null) {
            return Futures.immediateFuture(null);
        }
        return session.get(new ModelKey(customerId, objectType.getNumber(), objectId), propertyName);
    }

    /**
     * Returns the stored entity of the guid or, when there is none, a new entity of the class the
     * object type and property group map to, with its guid and model key set. A new entity is
     * stored only when the caller stores it.
     */
    public <T extends IEntity> T getOrCreateObject(int customerId, String guid, ObjectType objectType,
                                                   String propertyName) {
        IEntity entity = Futures.getUnchecked(get(customerId, guid, objectType, propertyName));
        if (entity == null) {
            try {
                entity = (IEntity) ModelObjectMapper.getClassForId(objectType.getNumber(), propertyName)
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw Throwables.propagate(e);
            }
            entity.setObjectGuid(guid);
            entity.setModelKey(getOrCreateModelKey(customerId, guid, objectType));
        }
        return (T) entity;
    }

    /**
     * @return a canonical reference to the object of the guid, carrying the guid; the guid gets an
     * object id if it has none
     */
    public Reference createRef(int customerId, String guid, ObjectType objectType) {
        Reference reference = new Reference(getOrCreateModelKey(customerId, guid, objectType));
        reference.setObjectGuid(guid);
        return reference;
    }

    /**
     * @return the entities stored for the model keys; keys with nothing stored are left out
     */
    public ListenableFuture<Iterable<IEntity>> getEntities(Iterable<ModelKey> modelKeys, String propertyName) {
        List<IEntity> entities = new ArrayList<>();
        for (ModelKey modelKey : modelKeys) {
            IEntity entity = Futures.getUnchecked(session.get(modelKey, propertyName));
            if (entity != null) {
                entities.add(entity);
            }
        }
        return Futures.<Iterable<IEntity>>immediateFuture(entities);
    }

    public ModelKey getOrCreateModelKey(int customerId, String guid, ObjectType objectType) {
        long objectId = Futures.getUnchecked(session.getConfigStore().getOrCreateObjectId(customerId, guid));
        return new ModelKey(customerId, objectType.getNumber(), objectId);
    }
}
