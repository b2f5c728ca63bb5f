package com.pelvanix.storage.session;

import com.google.common.base.Throwables;
import com.google.common.collect.MapMaker;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Guid-based access to the entities of a session.
 */
public class SessionUtils {

    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final String DENORM = BaseCoreEntity.PropertyName._denorm.name();

    /** The model key each new entity of getOrCreateObject is to be stored under (weak keys, by identity) */
    private static final Map<IEntity, ModelKey> NEW_OBJECT_KEYS = new MapMaker().weakKeys().makeMap();

    private final IReadSession session;

    public SessionUtils(IReadSession session) {
        this.session = session;
    }

    /**
     * @return the entity of the guid, or null when the guid has no id or nothing is stored for it
     */
    public <T extends IEntity> ListenableFuture<T> get(int customerId, String guid, ObjectType objectType,
                                                       String propertyName) {
        Long objectId = Futures.getUnchecked(session.getConfigStore().getObjectId(customerId, guid));
        if (objectId == null) {
            return Futures.immediateFuture(null);
        }
        return session.get(new ModelKey(customerId, objectType.getNumber(), objectId), propertyName);
    }

    /**
     * Returns the stored entity of the guid or, when there is none, a new entity of the class the
     * object type and property group map to, with its guid set and no model key (callers tell a new
     * object by that); storing it gives it the model key of its guid and this object type
     * ({@link #getNewObjectKey}).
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
            NEW_OBJECT_KEYS.put(entity, getOrCreateModelKey(customerId, guid, objectType));
        }
        return (T) entity;
    }

    /**
     * @return the model key a new entity of getOrCreateObject gets when it is stored, or null for any
     * other entity
     */
    public static ModelKey getNewObjectKey(IEntity entity) {
        return NEW_OBJECT_KEYS.get(entity);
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
    public <T extends IEntity> ListenableFuture<Iterable<T>> getEntities(Iterable<ModelKey> modelKeys,
                                                                         String propertyName) {
        List<T> entities = new ArrayList<>();
        for (ModelKey modelKey : modelKeys) {
            T entity = Futures.getUnchecked(session.<T>get(modelKey, propertyName));
            if (entity != null) {
                entities.add(entity);
            }
        }
        return Futures.<Iterable<T>>immediateFuture(entities);
    }

    public ModelKey getOrCreateModelKey(int customerId, String guid, ObjectType objectType) {
        long objectId = Futures.getUnchecked(session.getConfigStore().getOrCreateObjectId(customerId, guid));
        return new ModelKey(customerId, objectType.getNumber(), objectId);
    }

    /**
     * @return the model key of the guid's object, or null when the guid has no object id
     */
    public ModelKey getModelKey(int customerId, String guid, ObjectType objectType) {
        Long objectId = Futures.getUnchecked(session.getConfigStore().getObjectId(customerId, guid));
        return objectId == null ? null : new ModelKey(customerId, objectType.getNumber(), objectId);
    }

    /**
     * @return a canonical reference to the object of the guid, carrying the guid and the name
     */
    public Reference createRefWithName(int customerId, String guid, ObjectType objectType, String name) {
        Reference reference = createRef(customerId, guid, objectType);
        reference.setName(name);
        return reference;
    }

    /**
     * @return whether the referenced entity is stored, not deleted, at the session's time
     */
    public boolean checkEntityExistence(Reference reference) {
        return reference != null && reference.getModelKey() != null
                && Futures.getUnchecked(session.get(reference.getModelKey(), CANONICAL)) != null;
    }

    /**
     * @return the denormalized message of the object (the _denorm group, Base64 of the message's
     * bytes) merged into the builder and built, or null when it has none
     */
    public <T extends Message> T getDenorm(ModelKey modelKey, Message.Builder builder) {
        String value = Futures.getUnchecked(session.retrieve(modelKey, DENORM));
        if (value == null) {
            return null;
        }
        try {
            return (T) builder.mergeFrom(Base64.getDecoder().decode(value)).build();
        } catch (InvalidProtocolBufferException e) {
            throw new IllegalStateException("Bad denormalized object of " + modelKey, e);
        }
    }

    /**
     * @return (key, stored value) of each key that has the property group at the session's time
     */
    public List<Pair<ModelKey, String>> getValuesForKeys(Collection<ModelKey> modelKeys, String propertyName) {
        List<Pair<ModelKey, String>> values = new ArrayList<>();
        for (ModelKey modelKey : modelKeys) {
            String value = Futures.getUnchecked(session.retrieve(modelKey, propertyName));
            if (value != null) {
                values.add(Pair.of(modelKey, value));
            }
        }
        return values;
    }
}
