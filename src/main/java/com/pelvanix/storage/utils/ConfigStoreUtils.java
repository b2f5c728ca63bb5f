package com.pelvanix.storage.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hubspot.jackson.datatype.protobuf.ProtobufModule;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.protobufs.Activity;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.core.system.ObjectDiffer;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.core.system.change.ChangeEventUtils;
import com.pelvanix.model.protobufs.ChangeEventType;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.SessionUtils;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes entities in the config store. An entity is stored as the JSON of its Jackson
 * bean properties, led by an "@class" property naming its concrete class; reading parses it back
 * into that class and sets the model key it was stored under.
 */
public final class ConfigStoreUtils {

    private static final Logger logger = LoggerFactory.getLogger(ConfigStoreUtils.class);
    private static final String CLASS_PROPERTY = "@class";
    private static final String CANONICAL = BaseCoreEntity.PropertyName._canonical.name();
    private static final ObjectMapper MAPPER = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .enable(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY)
            .enable(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS)
            .serializationInclusion(JsonInclude.Include.NON_NULL)
            .addModule(new ProtobufModule())
            .build();

    private ConfigStoreUtils() {
    }

    /**
     * Stores the entity under the given model key, as {@link #store(int, ConfigStore, IEntity, String, long,
     * boolean, ChangeEventQueue)} does.
     */
    public static Pair<Boolean, DiffResult> store(ModelKey modelKey, ConfigStore configStore, IEntity entity,
                                                  String propertyName, long timestamp, boolean generateChangeEvent,
                                                  ChangeEventQueue changeEventQueue) {
        entity.setModelKey(modelKey);
        return store(modelKey.getCustomerId(), configStore, entity, propertyName, timestamp, generateChangeEvent,
                changeEventQueue);
    }

    /**
     * Stores the entity as the version of the property group at the time, unless it equals the
     * version already there. The entity gets a model key when it has none: the one a new entity of
     * SessionUtils.getOrCreateObject was made for, else one from its guid and entity type.
     *
     * @param generateChangeEvent when true and something changed, a change event is added to the queue
     * @return whether a new version was written, and the diff of the stored version against the entity
     */
    public static Pair<Boolean, DiffResult> store(int customerId, ConfigStore configStore, IEntity entity,
                                                  String propertyName, long timestamp, boolean generateChangeEvent,
                                                  ChangeEventQueue changeEventQueue) {
        ModelKey modelKey = entity.getModelKey() != null ? entity.getModelKey() : SessionUtils.getNewObjectKey(entity);
        if (modelKey == null) {
            long objectId = Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, entity.getObjectGuid()));
            modelKey = new ModelKey(customerId, ModelObjectMapper.mapObjectType(entity.getEntityType(), propertyName),
                    objectId);
        }
        entity.setModelKey(modelKey);
        ConfigKey key = toConfigKey(modelKey);
        ConfigStore.ValueWithVersion<String> old =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(key, propertyName, timestamp));
        String oldJson = old == null ? null : old.value;
        String newJson = toJson(entity);
        IEntity oldEntity = oldJson == null ? null : fromJson(oldJson, IEntity.class, modelKey);
        DiffResult diff = new ObjectDiffer().diff(oldEntity, entity);
        if (newJson.equals(oldJson)) {
            return Pair.of(false, diff);
        }
        Futures.getUnchecked(configStore.setPropertyAt(key, propertyName, timestamp, newJson));
        logger.debug("Stored {} {} at {}", modelKey, propertyName, timestamp);
        if (generateChangeEvent && changeEventQueue != null) {
            changeEventQueue.add(new ChangeEventUtils(logger).createChangeEvent(propertyName, modelKey,
                    oldJson == null ? Long.MIN_VALUE : old.timestamp, timestamp, diff));
        }
        if (CANONICAL.equals(propertyName)) {
            addToManagerChildren(configStore, entity, timestamp);
        }
        return Pair.of(true, diff);
    }

    /**
     * An object read from a manager is the manager's child (the objects whose manager is a deleted
     * manager go with it, see ManagerDeleteCleanupTimedProgram): the manager's version at the time
     * lists it among its children, which the parent-child consistency check cascades.
     */
    private static void addToManagerChildren(ConfigStore configStore, IEntity entity, long timestamp) {
        ModelKey managerKey = entity.getManager() == null ? null : entity.getManager().getModelKey();
        if (managerKey == null || managerKey.equals(entity.getModelKey())) {
            return;
        }
        IEntity manager = Futures.getUnchecked(retrieveCanonicalObjectAsync(configStore, managerKey, IEntity.class,
                timestamp));
        if (manager != null && manager.getChildren() != null && manager.getChildren().add(entity.getModelKey())) {
            store(managerKey.getCustomerId(), configStore, manager, CANONICAL, timestamp, false, null);
        }
    }

    /**
     * Deletes the property group of the object as of the time. Nothing is written when it is
     * absent or already deleted then.
     *
     * @return whether a delete was written, and the diff of the stored version against nothing
     */
    public static Pair<Boolean, DiffResult> delete(int customerId, ConfigStore configStore, ModelKey modelKey,
                                                   String propertyName, long timestamp, boolean generateChangeEvent,
                                                   ChangeEventQueue changeEventQueue) {
        ConfigKey key = toConfigKey(modelKey);
        ConfigStore.ValueWithVersion<String> old =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(key, propertyName, timestamp));
        if (old == null || old.value == null) {
            return Pair.of(false, new DiffResult(false));
        }
        // A _denorm or _activity group holds a message (Base64 of its bytes) and a _marker group a time as
        // text, not an entity: their diff has no paths.
        DiffResult diff = BaseCoreEntity.PropertyName._denorm.name().equals(propertyName)
                || BaseCoreEntity.PropertyName._activity.name().equals(propertyName)
                || BaseCoreEntity.PropertyName._marker.name().equals(propertyName) ? new DiffResult(true)
                : new ObjectDiffer().diff(fromJson(old.value, IEntity.class, modelKey), null);
        Futures.getUnchecked(configStore.setPropertyAt(key, propertyName, timestamp, null));
        logger.debug("Deleted {} {} at {} for customer {}", modelKey, propertyName, timestamp, customerId);
        if (generateChangeEvent && changeEventQueue != null) {
            changeEventQueue.add(new ChangeEventUtils(logger).createChangeEvent(propertyName, modelKey,
                    old.timestamp, timestamp, diff).toBuilder().setEventType(ChangeEventType.DELETE).build());
        }
        return Pair.of(true, diff);
    }

    /**
     * Deletes the property group of the object as of the time, with no change event queue to add
     * the change to (as {@link #storeEvent} stores).
     */
    public static Pair<Boolean, DiffResult> delete(int customerId, ConfigStore configStore, ModelKey modelKey,
                                                   String propertyName, long timestamp, boolean generateChangeEvent) {
        return delete(customerId, configStore, modelKey, propertyName, timestamp, generateChangeEvent, null);
    }

    /**
     * @return the version of the property group at or before the time: null when none was
     * written, a value of null (with the delete time) when it was deleted; a _denorm group read with
     * no class or as DenormEntity is a DenormEntity holding its message
     */
    @SuppressWarnings("unchecked")
    public static <T> ListenableFuture<ConfigStore.ValueWithVersion<T>> getWithVersion(ConfigStore configStore,
                                                                                      ModelKey modelKey,
                                                                                      String propertyName,
                                                                                      Class<T> clazz, long timestamp) {
        ConfigStore.ValueWithVersion<String> version =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(toConfigKey(modelKey), propertyName, timestamp));
        if (version == null) {
            return Futures.immediateFuture(null);
        }
        T value = version.value == null ? null
                : BaseCoreEntity.PropertyName._denorm.name().equals(propertyName)
                        && (clazz == null || clazz == com.pelvanix.model.denorm.DenormEntity.class)
                ? (T) denormEntity(modelKey, version.value) : fromJson(version.value, clazz, modelKey);
        return Futures.immediateFuture(new ConfigStore.ValueWithVersion<>(value, version.timestamp));
    }

    /**
     * @return a _denorm version (Base64 of a message's bytes) read as an entity: a DenormEntity holding
     * the message, of the class registered for the object type's _denorm group
     */
    private static com.pelvanix.model.denorm.DenormEntity denormEntity(ModelKey modelKey, String value) {
        Class<?> clazz = ModelObjectMapper.getClassForId(modelKey.getObjectType(),
                BaseCoreEntity.PropertyName._denorm.name());
        try {
            Message message = ((Message) clazz.getMethod("getDefaultInstance").invoke(null)).getParserForType()
                    .parseFrom(Base64.getDecoder().decode(value),
                            com.pelvanix.model.core.system.ModelConstants.extensionRegistry);
            return new com.pelvanix.model.denorm.DenormEntity(modelKey, null, message);
        } catch (ReflectiveOperationException | InvalidProtocolBufferException e) {
            throw new IllegalStateException("Cannot read the _denorm message of " + modelKey, e);
        }
    }

    /**
     * @return true when the canonical object was deleted no more than thresholdMillis before the time
     */
    public static boolean deletedInLastThresholdTime(ModelKey modelKey, ConfigStore configStore, int thresholdMillis,
                                                     long timestamp) {
        ConfigStore.ValueWithVersion<String> version =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(toConfigKey(modelKey), CANONICAL, timestamp));
        return version != null && version.value == null && timestamp - version.timestamp <= thresholdMillis;
    }

    /**
     * @return the object of the property group at the time, or null when absent or deleted
     */
    public static <T> ListenableFuture<T> retrieveObjectAsync(ConfigStore configStore, ModelKey modelKey,
                                                              String propertyName, Class<T> clazz, long timestamp) {
        ConfigStore.ValueWithVersion<T> version =
                Futures.getUnchecked(getWithVersion(configStore, modelKey, propertyName, clazz, timestamp));
        return Futures.immediateFuture(version == null ? null : version.value);
    }

    public static <T> ListenableFuture<T> retrieveCanonicalObjectAsync(ConfigStore configStore, ModelKey modelKey,
                                                                       Class<T> clazz, long timestamp) {
        return retrieveObjectAsync(configStore, modelKey, CANONICAL, clazz, timestamp);
    }

    public static <T> Optional<T> retrieveCanonicalObject(ConfigStore configStore, ModelKey modelKey, Class<T> clazz,
                                                          long timestamp) {
        return Optional.fromNullable(Futures.getUnchecked(retrieveCanonicalObjectAsync(configStore, modelKey, clazz, timestamp)));
    }

    /**
     * Looks the guid up and reads its canonical object, typed by the entity type.
     */
    public static <T> Optional<T> retrieveCanonicalObjectByGuid(int customerId, ConfigStore configStore, String guid,
                                                                String entityType, Class<T> clazz, long timestamp) {
        return retrieveObject(customerId, configStore, guid, entityType, CANONICAL, clazz, timestamp);
    }

    /**
     * Looks the guid up and reads its vendor object (the _vendor group), typed by the entity type.
     */
    public static <T> Optional<T> retrieveVendorObjectByGuid(int customerId, ConfigStore configStore, String guid,
                                                             String entityType, Class<T> clazz, long timestamp) {
        return retrieveObject(customerId, configStore, guid, entityType, BaseCoreEntity.PropertyName._vendor.name(),
                clazz, timestamp);
    }

    /**
     * As {@link #retrieveObject}: the property group of the guid's object at the time, null when
     * the guid or the object is absent.
     */
    public static <T> ListenableFuture<T> retrieveObjectAsync(int customerId, ConfigStore configStore, String guid,
                                                              String entityType, String propertyName, Class<T> clazz,
                                                              long timestamp) {
        return Futures.immediateFuture(
                retrieveObject(customerId, configStore, guid, entityType, propertyName, clazz, timestamp).orNull());
    }

    /**
     * Looks the guid up and reads the property group of its object, typed by the entity type.
     */
    public static <T> Optional<T> retrieveObject(int customerId, ConfigStore configStore, String guid,
                                                 String entityType, String propertyName, Class<T> clazz,
                                                 long timestamp) {
        Long objectId = Futures.getUnchecked(configStore.getObjectId(customerId, guid));
        if (objectId == null) {
            return Optional.absent();
        }
        ModelKey modelKey = new ModelKey(customerId, ModelObjectMapper.mapObjectType(entityType), objectId);
        return Optional.fromNullable(Futures.getUnchecked(retrieveObjectAsync(configStore, modelKey, propertyName,
                clazz, timestamp)));
    }

    /**
     * @return the canonical object of the guid at the time, or, when there is none, a new instance
     * of the class carrying the guid and its model key (the guid gets an object id if it has none)
     */
    public static <T> T getOrCreateCanonicalObject(ConfigStore configStore, String guid,
                                                                   int customerId, String entityType,
                                                                   Class<T> clazz, long timestamp) {
        return getOrCreateObject(configStore, guid, customerId, entityType, clazz, timestamp, CANONICAL);
    }

    /**
     * @return the object of the guid in the property group at the time, or, when there is none, a
     * new instance of the class carrying the guid and its model key
     */
    public static <T> T getOrCreateObject(ConfigStore configStore, String guid, int customerId, String entityType,
                                          Class<T> clazz, long timestamp, String propertyName) {
        long objectId = Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, guid));
        ModelKey modelKey = new ModelKey(customerId, ModelObjectMapper.mapObjectType(entityType), objectId);
        T entity = Futures.getUnchecked(retrieveObjectAsync(configStore, modelKey, propertyName, clazz, timestamp));
        if (entity == null) {
            try {
                entity = clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create " + clazz.getName(), e);
            }
            if (entity instanceof IEntity) {
                ((IEntity) entity).setObjectGuid(guid);
                ((IEntity) entity).setModelKey(modelKey);
            }
        }
        return entity;
    }

    /** @return the object's vendor object (the _vendor group) at the time, when present */
    public static <T> Optional<T> retrieveVendorObject(ConfigStore configStore, ModelKey modelKey, Class<T> clazz,
                                                       long timestamp) {
        return Optional.fromNullable(Futures.getUnchecked(retrieveObjectAsync(configStore, modelKey,
                BaseCoreEntity.PropertyName._vendor.name(), clazz, timestamp)));
    }

    /**
     * @return the objects of the property group, not deleted, at the time, of every object of the
     * type of the customer
     */
    public static <T> Iterable<T> retrieveAllLatestAt(ConfigStore configStore, String propertyName, int objectType,
                                                      Class<T> clazz, long timestamp, int customerId) {
        List<T> objects = new ArrayList<>();
        for (ModelKey.WithTime key : Futures.getUnchecked(retrieveAllIdsAt(configStore, propertyName, objectType,
                timestamp, customerId))) {
            T object = Futures.getUnchecked(retrieveObjectAsync(configStore, key.getModelKey(), propertyName, clazz,
                    timestamp));
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** @return the objects of the property group of every object of the type at the time (see retrieveAllLatestAt) */
    public static <T> ListenableFuture<Iterable<T>> retrieveAllAtAsync(ConfigStore configStore, String propertyName,
                                                                      int objectType, Class<T> clazz, long timestamp,
                                                                      int customerId) {
        return Futures.immediateFuture(retrieveAllLatestAt(configStore, propertyName, objectType, clazz, timestamp,
                customerId));
    }

    /** @return the latest objects of the property group of every object of the type (see retrieveAllLatestAt) */
    public static <T> Iterable<T> retrieveAllLatest(ConfigStore configStore, String propertyName, int objectType,
                                                    Class<T> clazz, int customerId) {
        return retrieveAllLatestAt(configStore, propertyName, objectType, clazz, Long.MAX_VALUE, customerId);
    }

    public static <T> ListenableFuture<Iterable<T>> retrieveAllLatestAsync(ConfigStore configStore, String propertyName,
                                                                          int objectType, Class<T> clazz,
                                                                          int customerId) {
        return Futures.immediateFuture(retrieveAllLatest(configStore, propertyName, objectType, clazz, customerId));
    }

    /**
     * @return the name of the canonical object at the time, or null when it has none
     */
    public static ListenableFuture<String> retrieveNameAsync(ConfigStore configStore, ModelKey modelKey,
                                                             long timestamp) {
        IEntity entity = Futures.getUnchecked(retrieveCanonicalObjectAsync(configStore, modelKey, IEntity.class, timestamp));
        return Futures.immediateFuture(entity == null ? null : entity.getName());
    }

    /**
     * @return the model keys, with their version times, of the objects of the type that have the
     * property group, not deleted, at the time
     */
    public static ListenableFuture<Iterable<ModelKey.WithTime>> retrieveAllIdsAt(ConfigStore configStore,
                                                                                String propertyName, int objectType,
                                                                                long timestamp, int customerId) {
        List<ModelKey.WithTime> keys = new ArrayList<>();
        for (Pair<Long, Long> idAndTime : Futures.getUnchecked(configStore.getAllObjectIdsAt(customerId, objectType,
                propertyName, timestamp))) {
            keys.add(new ModelKey.WithTime(new ModelKey(customerId, objectType, idAndTime.getLeft()),
                    idAndTime.getRight()));
        }
        return Futures.immediateFuture(keys);
    }

    /**
     * @return (deleted, time of the version read): deleted is true when the property group was
     * written and its version at the time is a delete; the time is that version's, or -1 when none
     * was written
     */
    public static ListenableFuture<Pair<Boolean, Long>> isDeleted(ConfigStore configStore, ModelKey modelKey,
                                                                  String propertyName, long timestamp) {
        ConfigStore.ValueWithVersion<String> version =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(toConfigKey(modelKey), propertyName, timestamp));
        if (version == null) {
            return Futures.immediateFuture(Pair.of(false, -1L));
        }
        return Futures.immediateFuture(Pair.of(version.value == null, version.timestamp));
    }

    /**
     * Deletes the property group of the object as of the time (see delete).
     */
    public static ListenableFuture<Void> deleteAsync(int customerId, ConfigStore configStore, ModelKey modelKey,
                                                     String propertyName, long timestamp, boolean generateChangeEvent) {
        delete(customerId, configStore, modelKey, propertyName, timestamp, generateChangeEvent, null);
        return Futures.immediateFuture(null);
    }

    /**
     * Stores the message as the version of the property group (usually _denorm) at the time (0 for
     * now), as Base64 of its bytes, unless that version holds the same bytes already.
     *
     * @return whether a new version was written
     */
    public static boolean storeDenormObject(ConfigStore configStore, ModelKey modelKey, Message message,
                                            String propertyName, long time, boolean skipIfUnchanged) {
        // a time of 0 stores the version at the current time
        long timestamp = time == 0 ? com.pelvanix.common.Clock.instance().getCurrentTimeMillis() : time;
        String value = Base64.getEncoder().encodeToString(message.toByteArray());
        ConfigKey key = toConfigKey(modelKey);
        if (skipIfUnchanged) {
            ConfigStore.ValueWithVersion<String> old =
                    Futures.getUnchecked(configStore.getPropertyWithVersionAt(key, propertyName, timestamp));
            if (old != null && value.equals(old.value)) {
                return false;
            }
        }
        Futures.getUnchecked(configStore.setPropertyAt(key, propertyName, timestamp, value));
        return true;
    }

    /**
     * Stores the activity as the object's _activity version at the time, unless the last version
     * before it is younger than the throttle.
     *
     * @return whether a new version was written
     */
    public static boolean storeActivity(ConfigStore configStore, ModelKey modelKey, long throttleMillis,
                                        Activity activity, long timestamp) {
        String propertyName = BaseCoreEntity.PropertyName._activity.name();
        ConfigStore.ValueWithVersion<String> old =
                Futures.getUnchecked(configStore.getPropertyWithVersionAt(toConfigKey(modelKey), propertyName, timestamp));
        if (old != null && old.value != null && timestamp - old.timestamp < throttleMillis) {
            return false;
        }
        return storeDenormObject(configStore, modelKey, activity, propertyName, timestamp, false);
    }

    /** @return the object's last activity at or before the time, or null when it has none */
    public static ListenableFuture<Activity> retrieveActivityAsync(ConfigStore configStore, ModelKey modelKey,
                                                                   long timestamp) {
        ConfigStore.ValueWithVersion<String> version = Futures.getUnchecked(configStore.getPropertyWithVersionAt(
                toConfigKey(modelKey), BaseCoreEntity.PropertyName._activity.name(), timestamp));
        if (version == null || version.value == null) {
            return Futures.immediateFuture(null);
        }
        try {
            return Futures.immediateFuture(Activity.parseFrom(Base64.getDecoder().decode(version.value)));
        } catch (InvalidProtocolBufferException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /**
     * @return object id to the time of its latest version of the property group, for every object
     * of the type of the customer that changed at or after the time and is not deleted
     */
    public static Map<Long, Long> getLatestVersionsByKey(int customerId, ObjectType objectType, String propertyName,
                                                         long timestamp, ConfigStore configStore) {
        Map<Long, Long> versions = new LinkedHashMap<>();
        for (Pair<Long, ConfigStore.ValueWithVersion<String>> object : Futures.getUnchecked(configStore.getAllObjectsAt(
                customerId, objectType.getNumber(), propertyName, 0,
                isIndexable(propertyName, objectType.getNumber())))) {
            if (object.getRight() != null && object.getRight().value != null && object.getRight().timestamp >= timestamp) {
                versions.put(object.getLeft(), object.getRight().timestamp);
            }
        }
        return versions;
    }

    /** Stores the message as the object's _denorm version at the time, unless unchanged. */
    public static <T extends Message> boolean storeDenormObject(ConfigStore configStore, ModelKey modelKey, T message,
                                                                long timestamp) {
        return storeDenormObject(configStore, modelKey, message, BaseCoreEntity.PropertyName._denorm.name(),
                timestamp, true);
    }

    /**
     * @return the object's _denorm message at the time merged into the builder and built, or null
     * when it has none
     */
    @SuppressWarnings("unchecked")
    public static <T extends Message> ListenableFuture<T> retrieveDenormObjectAsync(ConfigStore configStore, ModelKey modelKey,
                                                                      Message.Builder builder, long timestamp) {
        ConfigStore.ValueWithVersion<String> version = Futures.getUnchecked(configStore.getPropertyWithVersionAt(
                toConfigKey(modelKey), BaseCoreEntity.PropertyName._denorm.name(), timestamp));
        if (version == null || version.value == null) {
            return Futures.immediateFuture(null);
        }
        try {
            return Futures.immediateFuture((T) builder.mergeFrom(Base64.getDecoder().decode(version.value),
                    com.pelvanix.model.core.system.ModelConstants.extensionRegistry).build());
        } catch (InvalidProtocolBufferException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    public static <T> ListenableFuture<Optional<T>> retrieveCanonicalObjectAsyncOptional(ConfigStore configStore,
                                                                                         ModelKey modelKey,
                                                                                         Class<T> clazz, long timestamp) {
        return Futures.immediateFuture(retrieveCanonicalObject(configStore, modelKey, clazz, timestamp));
    }

    /** @return the object's _runtime group at the time, when present */
    public static <T> Optional<T> retrieveRuntimeObject(ConfigStore configStore, ModelKey modelKey, Class<T> clazz,
                                                        long timestamp) {
        return Optional.fromNullable(Futures.getUnchecked(retrieveObjectAsync(configStore, modelKey,
                BaseCoreEntity.PropertyName._runtime.name(), clazz, timestamp)));
    }

    /** @return (key, name) of each key whose canonical object has a name at the time */
    public static List<Pair<ModelKey, String>> getNamesForKeys(Collection<ModelKey> modelKeys, long timestamp,
                                                               ConfigStore configStore) {
        List<Pair<ModelKey, String>> names = new ArrayList<>();
        for (ModelKey modelKey : modelKeys) {
            String name = Futures.getUnchecked(retrieveNameAsync(configStore, modelKey, timestamp));
            if (name != null) {
                names.add(Pair.of(modelKey, name));
            }
        }
        return names;
    }

    /**
     * @return a canonical reference to the guid's object (given an object id if it has none),
     * carrying the guid and the name (which may be null)
     */
    public static Reference getOrCreateReference(ConfigStore configStore, int customerId, String guid,
                                                 ObjectType objectType, String name) {
        long objectId = Futures.getUnchecked(configStore.getOrCreateObjectId(customerId, guid));
        Reference reference = new Reference(new ModelKey(customerId, objectType.getNumber(), objectId));
        reference.setObjectGuid(guid);
        reference.setName(name);
        return reference;
    }

    /**
     * @return whether reads of the property group of the type go through the store's index: the
     * canonical and denormalized groups are indexed by type, other groups are not
     */
    public static ConfigStore.Indexable isIndexable(String propertyName, int objectType) {
        return CANONICAL.equals(propertyName) || BaseCoreEntity.PropertyName._denorm.name().equals(propertyName)
                ? ConfigStore.Indexable.INDEX : ConfigStore.Indexable.NOINDEX;
    }

    /**
     * @return the stored versions (JSON text, null for deletes) of the object's property group with
     * times from low to high, both included, by time
     */
    public static ListenableFuture<Iterable<ConfigStore.ValueWithVersion<String>>> retrieveTimeStampedTimeSeriesAsync(
            ConfigStore configStore, ModelKey modelKey, String propertyName, long low, long high) {
        return Futures.immediateFuture(Futures.getUnchecked(
                configStore.getVersionsBetween(toConfigKey(modelKey), propertyName, low, high)));
    }

    /** @return the object of the property group at the time with its version (see getWithVersion) */
    public static <T> ListenableFuture<ConfigStore.ValueWithVersion<T>> retrieveObjectWithTime(ConfigStore configStore,
            ModelKey modelKey, String propertyName, Class<T> clazz, long timestamp) {
        return getWithVersion(configStore, modelKey, propertyName, clazz, timestamp);
    }

    /** @return the canonical object's version at the time (see getWithVersion) */
    public static <T> ListenableFuture<ConfigStore.ValueWithVersion<T>> retrieveCanonicalObjectWithTimeAsync(
            ConfigStore configStore, ModelKey modelKey, Class<T> clazz, long timestamp) {
        return getWithVersion(configStore, modelKey, CANONICAL, clazz, timestamp);
    }

    /**
     * Writes the device's marker (the _marker group: the time of the data last collected for it,
     * as text) at the time.
     */
    public static void storeDeviceMarker(ConfigStore configStore, ModelKey modelKey, String marker, long timestamp) {
        Futures.getUnchecked(configStore.setPropertyAt(toConfigKey(modelKey), BaseCoreEntity.PropertyName._marker.name(),
                timestamp, marker));
    }

    /**
     * Stores an event entity like any entity (see store), without a change event queue.
     *
     * @return whether a new version was written, and the diff against the stored one
     */
    public static Pair<Boolean, DiffResult> storeEvent(int customerId, ConfigStore configStore, IEntity event,
                                                       String propertyName, long timestamp, boolean generateChangeEvent) {
        return store(customerId, configStore, event, propertyName, timestamp, generateChangeEvent, null);
    }

    private static ConfigKey toConfigKey(ModelKey modelKey) {
        return new ConfigKey(modelKey.getCustomerId(), modelKey.getObjectType(), modelKey.getObjectId());
    }

    private static String toJson(Object value) {
        ObjectNode node = MAPPER.createObjectNode();
        node.put(CLASS_PROPERTY, value.getClass().getName());
        node.setAll((ObjectNode) MAPPER.valueToTree(value));
        try {
            return MAPPER.writeValueAsString(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the text an object is stored as: its class and its properties, in JSON */
    public static String toStoredJson(Object value) {
        return toJson(value);
    }

    /**
     * Sets on the target the properties that the text of a stored object (see toStoredJson) holds;
     * those it does not hold keep their values.
     */
    public static <T> T mergeStoredJson(String json, T target) {
        try {
            ObjectNode node = (ObjectNode) MAPPER.readTree(json);
            node.remove(CLASS_PROPERTY);
            return MAPPER.readerForUpdating(target).readValue(node);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** @return the object of a stored property group's text, of its stored class when it names one */
    public static <T> T parseStoredObject(String json, Class<T> clazz) {
        return fromJson(json, clazz, null);
    }

    private static <T> T fromJson(String json, Class<T> clazz, ModelKey modelKey) {
        try {
            ObjectNode node = (ObjectNode) MAPPER.readTree(json);
            JsonNode className = node.remove(CLASS_PROPERTY);
            Class<?> valueClass = className == null ? clazz : Class.forName(className.asText());
            if (!clazz.isAssignableFrom(valueClass)) {
                throw new ClassCastException("Stored class " + valueClass.getName() + " is not a " + clazz.getName());
            }
            T value = clazz.cast(MAPPER.treeToValue(node, valueClass));
            if (value instanceof IEntity) {
                ((IEntity) value).setModelKey(modelKey);
            }
            return value;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("Stored class not found: " + e.getMessage(), e);
        }
    }

    /**
     * @return the denormalized object at the time with the time of its version, or null when it
     *         has none (see retrieveDenormObjectAsync)
     */
    public static <T extends Message> ListenableFuture<ConfigStore.ValueWithVersion<T>> retrieveDenormObjectWithTime(
            ConfigStore configStore, ModelKey modelKey, Message.Builder builder, long timestamp) {
        ConfigStore.ValueWithVersion<String> version = Futures.getUnchecked(configStore.getPropertyWithVersionAt(
                toConfigKey(modelKey), BaseCoreEntity.PropertyName._denorm.name(), timestamp));
        if (version == null || version.value == null) {
            return Futures.immediateFuture(null);
        }
        try {
            @SuppressWarnings("unchecked")
            T value = (T) builder.mergeFrom(Base64.getDecoder().decode(version.value),
                    com.pelvanix.model.core.system.ModelConstants.extensionRegistry).build();
            return Futures.immediateFuture(new ConfigStore.ValueWithVersion<>(value, version.timestamp));
        } catch (InvalidProtocolBufferException e) {
            return Futures.immediateFailedFuture(e);
        }
    }

    /** @return the object's layout (the _layout group) at the time, or null when it has none */
    public static <T> ListenableFuture<T> retrieveLayoutObjectAsync(ConfigStore configStore, ModelKey modelKey,
                                                                 Class<T> clazz, long timestamp) {
        return retrieveObjectAsync(configStore, modelKey, BaseCoreEntity.PropertyName._layout.name(), clazz, timestamp);
    }

    /**
     * Stores the message as the object's _denorm version at the time (0 for now), unless
     * skipIfUnchanged and that version holds it already. Nothing is indexed.
     */
    public static <T extends Message> ListenableFuture<Void> storeDenormObjectAsync(ConfigStore configStore,
            ModelKey modelKey, T message, long timestamp, boolean skipIfUnchanged) {
        storeDenormObject(configStore, modelKey, message, BaseCoreEntity.PropertyName._denorm.name(), timestamp,
                skipIfUnchanged);
        return Futures.immediateFuture(null);
    }
}
