/*
 * Turns each payload of an incoming self-describing message into a core entity, filters it,
 * converts it to canonical entities, stores them and collects follow-up messages. execute first
 * resets the per-message state that every later method reads: the timestamp, source ids, session,
 * helpers and debug context. For each payload it then runs createCoreEntityInstance,
 * parseAndSetVendorObject, shouldProcess and processObject, and may call storeEntity depending on
 * the change flag. processObject runs transform, attachAuditLogs and doStoreDataObjects in that
 * order. storeData chooses a session write or a direct config store write and hands the diff to
 * processDiff, which may append to the shared output list.
 */
package com.pelvanix.programs.store;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.ICoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.DiffResult;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.ModelObjectMapper;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.common.IEntityAssociationService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.common.ConfigKey;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic SDMProcessor that stores canonical data model entity in ConfigStore
 *
 * @param <E> Core Entity class
 */
public abstract class GenericStoreConfigProgram<E extends ICoreEntity> extends BaseSDMProcessor {

    protected final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    /**
     * Timestamp of the message being handled; it is the time used for every read, write and
     * deletion-window check during this call.
     */
    protected long currentTime;

    /**
     * The session and the helpers below are rebuilt at the start of each execute, and methods that
     * read through them only work after that point.
     */
    protected ISession session;
    protected SessionUtils sessionUtils;
    protected InventoryUtils inventoryUtils;
    protected DebugContext debugContext;
    protected String sdmSourceId;
    protected String collectorIID;

    protected IEntityAssociationService.EntityMap entityMap;


    @Override
    protected final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) {
        currentTime = inputSDM.getTimestamp();
        sdmSourceId = inputSDM.getSourceId();
        collectorIID = inputSDM.getCollectorIID();

        // The session is bound to the message timestamp and the change event queue, so tracked
        // writes made in storeData happen at that time.
        session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel, currentTime, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        inventoryUtils = new InventoryUtils(session);
        entityMap = new EntityAssociationService.EntityMap(session);
        debugContext = DebugContext.create(this.getClass().getName());
        logger.info("Embedded Message Type {} Current Time {}", inputSDM.getType(), currentTime);
        int customerId = inputSDM.getCustomerId();
        // Shared by every payload of this message; storeData and processDiff append to it, and it
        // becomes the result.
        List<SelfDescribingMessageDO> sdms = new ArrayList<>();

        for (ByteString payload : inputSDM.getPayloadsList()) {
            try {
                logger.debug("------payload.size (in KB)={}----", payload.size() / 1024);
                final E newObj = createCoreEntityInstance();
                newObj.parseAndSetVendorObject(payload.toByteArray());
                logger.debug("------post parsing----");
                // A rejected payload is skipped. Messages gathered from earlier payloads are kept,
                // and later payloads are still processed.
                if (!shouldProcess(newObj, customerId)) {
                    continue;
                }
                logger.debug("------post shouldProcess check----");
                boolean changed = processObject(newObj, customerId, sdms);
                logger.debug("------post processing----");
                // The && binds tighter than the ||, so this reads (changed && shouldStore) ||
                // always. For example, changed=false, shouldStore=true and always=true still
                // stores; changed=true, shouldStore=false and always=false does not.
                if (changed && shouldStoreVendorEntity() || alwaysStoreVendorEntity()) {
                    storeEntity(customerId, newObj, BaseCoreEntity.PropertyName._vendor.name(), currentTime);
                }
                logger.debug("------post vendor store----");
            } catch (Exception e) {
                String msg = String.format("Error in storage Error : [%s] ", e.getMessage());
                logger.error(msg, e);
                // A RuntimeException is rethrown unchanged and a checked one is wrapped with the
                // message. Either way the remaining payloads are not processed and nothing is
                // returned for this message.
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException(msg, e);
            }
            logger.debug("------payload----");
        }
        // Null entries that hooks may have added are dropped before the list is frozen.
        return Optional.of(ImmutableList.copyOf(CommonUtils.removeNulls(sdms)));
    }

    protected abstract boolean shouldStoreVendorEntity();

    /**
     * Returns false only to skip the payload: when the manager is required but not yet stored,
     * when the manager was deleted within its threshold, or when this entity's own key was deleted
     * within the entity threshold.
     */
    protected boolean shouldProcess(E newObj, int customerId) {

        String objectGuid = newObj.getObjectGuid();
        String entityType;
        try {
            entityType = newObj.getEntityType();
        } catch (Exception ex) {
            // Without an entity type no model key can be built, so the payload is processed
            // without any checks.
            return true;
        }

        // check if manager is already created , skip processing if the manager does not exist)
        try {
            Reference mgrRef = getManagerRef(newObj, customerId);
            ModelKey mgrModelKey = mgrRef != null ? mgrRef.getModelKey() : null;
            if(mgrModelKey != null){

                // The existence check needs both the inherited rejectIfMgrNotCreated flag and the
                // shouldCheckManagerCreated hook, which is false by default. A missing wrapper and
                // a wrapper with a null value are both treated as not created.
                if (rejectIfMgrNotCreated && shouldCheckManagerCreated()) {
                    ConfigStore.ValueWithVersion<BaseDataEntity> optionalMgr =
                            ConfigStoreUtils.getWithVersion(configStore, mgrModelKey,
                                    BaseCoreEntity.PropertyName._canonical.name(), BaseDataEntity.class, currentTime).get();
                    if (optionalMgr == null || optionalMgr.value == null) {
                        // manager object is still not created, return false so that processing of this entity should not be done
                        logger.info("Skipping processing as manager not yet created customerId: {}, entityType: {}, objGuid: {}, " +
                                "managerMK: {} at timeinstant {}", customerId, newObj.getVendorObjectClass(), objectGuid, mgrModelKey, currentTime);
                        return false;
                    }
                }
                // check if manager was deleted within the threshold time.. reject if it is
                if(ConfigStoreUtils.deletedInLastThresholdTime(mgrModelKey, configStore, mgrDeleteThresholdTimeMillis, currentTime)){
                    logger.info("Skipping processing as Manager deleted for customerId: {}, entityType: {}, objGuid: {}, " +
                                    "managerMK: {}", customerId, newObj.getVendorObjectClass(), objectGuid, mgrModelKey);
                    return false;
                }

            }
           // check if entity was deleted within the threshold time .. if it is , returning false
            ModelKey modelKey=null;
            if (objectGuid != null && entityType != null) {
                modelKey = getBaseEntityModelKey(objectGuid, entityType, customerId);
            }
            // A null key means the GUID or the type is missing, or the GUID has no object id yet.
            // A never-stored entity cannot have been deleted, so it is processed.
            if(modelKey==null){
                return true;
            }
            boolean deletedRecently = ConfigStoreUtils.deletedInLastThresholdTime(modelKey, configStore, entityDeleteThresholdTimeMillis, currentTime);
            if (!deletedRecently) {
                return true;
            }
            // The threshold is in milliseconds and is logged in whole seconds; for example, 300000
            // ms is logged as 300.
            logger.info("Skipping processing of entity [MK {}] as it is deleted within last {} secs", modelKey,
                    (entityDeleteThresholdTimeMillis/1000));
            return false;
        } catch (Exception e) {
            logger.error("Could not get manager ref from vendor object: " + customerId
                    + ", entityType:" + entityType
                    + ", objGuid: " + objectGuid, e);
            // Any failure in the lookups, including one rethrown by getBaseEntityModelKey, lets
            // processing go ahead rather than dropping the payload.
            return true;
        }
    }

    protected boolean shouldCheckManagerCreated(){
        return false;
    }

    /**
     * Uses getObjectId rather than getOrCreateObjectId, so a lookup never allocates an id, and it
     * returns null when the GUID has none. The object type comes from the entity type combined
     * with the default property group.
     */
    private ModelKey getBaseEntityModelKey(@Nonnull String guid, @Nonnull String entityType, int customerId) {
        Long id;
        try {
            id = configStore.getObjectId(customerId, guid).get();
            if (id == null) {
                return null;
            } else {
                int ot = ModelObjectMapper.mapObjectType(entityType, getPropertyGroup());
                return ModelKey.create(customerId, ot, id);
            }
        } catch (Exception ex) {
            // Checked failures are rethrown as unchecked, so callers need no throws clause.
            throw Throwables.propagate(ex);
        }
    }

    protected abstract Reference getManagerRef(final E newObj, final int customerId);

    /**
     * Unlike getBaseEntityModelKey, this allocates an id for a GUID seen for the first time, so
     * the vendor entity always gets a key. The key's object type comes from getObjectType.
     */
    protected final void storeEntity(int customerId, final E entity, final String propertyName, final long timestamp)
            throws Exception {
        long id = configStore.getOrCreateObjectId(customerId, entity.getObjectGuid()).get();
        logger.debug("Storing Vendor Object GUID {} id {} type {} ", entity.getObjectGuid(), id, entity.getEntityType());
        ConfigKey key = new ConfigKey();
        key.customerId = customerId;
        key.objectId = id;
        key.objectType = getObjectType(entity.getEntityType(), propertyName);
        storeVendorEntity(entity, propertyName, timestamp, key);
        logger.info("Vendor Data Stored with ID {} GUID {} ", id, entity.getObjectGuid());
    }

    protected abstract void storeVendorEntity(final E entity, final String propertyName, final long timestamp,
                                              final ConfigKey key);

    /**
     * The clazz argument does not affect the write. The returned pair carries the store's Boolean
     * result and its diff, and any exception, including one from processDiff, is rethrown after
     * logging.
     */
    protected final <T extends IEntity> Pair<Boolean, DiffResult> storeData(final int customerId,
                                            final IEntity dataEntity, final String propertyName,
                                            List<SelfDescribingMessageDO> sdms, final Class<T> clazz) {
        try {

            Pair<Boolean, DiffResult> resultPair;
            // Groups listed in ISession.PROPERTY_GROUPS_TO_TRACK go through the session with the
            // debug context. Other groups are written straight to the config store at currentTime
            // with the change event queue.
            if (ISession.PROPERTY_GROUPS_TO_TRACK.contains(propertyName)) {
                resultPair = session.store(customerId, propertyName, dataEntity, debugContext);
            } else {
                resultPair = ConfigStoreUtils.store(customerId, configStore, dataEntity, propertyName,
                        currentTime, true, changeEventQueue);
            }
            DiffResult diffResult = resultPair.getRight();
            // Runs only after the write succeeded, so hooks see the diff of data that is already
            // stored.
            processDiff(dataEntity, customerId, diffResult, sdms);
            return resultPair;
        } catch (Exception e) {
            String msg = String.format("Error in storing data entity [%s] error [%s]",
                    dataEntity.getObjectGuid(), e.getMessage());
            logger.error(msg, e);
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
    }

    protected <T extends IEntity> void processDiff(final T newEntity, final int customerId,
                                                   final DiffResult diff,
                                                   List<SelfDescribingMessageDO> sdms) {

    }

    /**
     * Every exception, runtime or checked, is wrapped with the entity GUID, so execute always
     * receives a RuntimeException from here.
     */
    protected final boolean processObject(final E newObj, final int customerId,
                                          List<SelfDescribingMessageDO> sdms) {
        boolean ret = false;
        try {
            // perform child level transformation and get children
            List<IEntity> entities = transform(newObj, customerId, sdms);
            // add audit logs to the transformed child entities
            attachAuditLogs(entities, newObj);
            // store transformed child object
            ret = doStoreDataObjects(entities, customerId, sdms, newObj);
        } catch (Exception e) {
            String message = String.format("Error in storing canonical data object for the object [%s] error [%s]",
                    newObj.getObjectGuid(), e.getMessage());
            logger.error(message, e);
            throw new RuntimeException(message, e);
        }
        return ret;
    }


    protected abstract List<IEntity> transform(final E newObj, final int customerId,
                                               List<SelfDescribingMessageDO> sdms);

    /**
     * Default path for transforms that yield several entities; each one is stored under the
     * property group mapped from its own class.
     */
    protected boolean doStoreDataObjects(final List<IEntity> entities, final int customerId,
                                         List<SelfDescribingMessageDO> sdms, final E newObj) {
        boolean ret = false;
        for (IEntity entity : entities) {

            String propertyName = getPropertyGroup(entity.getClass());
            // An entity class with no mapped property group fails here with
            // IllegalArgumentException, which processObject wraps and which aborts the message.
            Preconditions.checkArgument(NullOrEmpty.isFalse(propertyName), "ModelObjectType not specified for %s", entity.getClass());

            // skip entities that were deleted within the threshold time

            if (preStoreChecks(customerId, entity))
                continue;

            // ORs the store results, so one change anywhere makes the payload count as changed;
            // for example, false, true, false gives true.
            ret |= storeData(customerId, entity, getPropertyGroup(entity.getClass()), sdms, entity.getClass()).getLeft();
        }
        return ret;
    }

    /**
     * Returns true to skip the entity.
     */
    protected boolean preStoreChecks(int customerId, IEntity entity) {

        // check if entity was deleted within the threshold time.. reject if it is
        ModelKey modelKey = entity.getModelKey();
        // Entities without their own key are looked up by GUID. Exceptions from that lookup are
        // not caught here, and a GUID with no id gives null, which skips the deletion check.
        if(modelKey == null)
            modelKey = getBaseEntityModelKey(entity.getObjectGuid(), entity.getEntityType(), customerId);
        // The deletion check runs for every transformed entity, since children have their own keys.
        if(modelKey!=null && ConfigStoreUtils.deletedInLastThresholdTime(modelKey, configStore,
                entityDeleteThresholdTimeMillis, currentTime)){
            logger.info("PreStoreChecks:: Skipping processing of entity [MK {}] as it is deleted within last {} secs",
                    modelKey, (entityDeleteThresholdTimeMillis/1000));
            return true;
        }
        return false;
    }

    /**
     * Called once per payload, so each payload parses into a fresh instance.
     */
    protected abstract E createCoreEntityInstance() ;

    /**
     * Used per entity by doStoreDataObjects; a subclass may override it to force a single group.
     */
    protected String getPropertyGroup(Class objClass) {
        return ModelObjectMapper.getPropertyGroupForClass(objClass);
    }

    /**
     * Resolves the stored object type from the type name and property group, then reads through
     * sessionUtils, so it must run after execute has set the session.
     */
    protected final <T extends IEntity> T getOldDataObject(final String guid, int customerId, String type,
                                                           Class<T> clazz, String propertyName) {
        try {
            return (T) sessionUtils.get(customerId, guid,
                    ObjectType.valueOf(ModelObjectMapper.getIdForType(type, propertyName)), propertyName).get();
        } catch (Exception e) {
            throw Throwables.propagate(e);
        }
    }

    protected abstract String getVendorType();

    protected void attachAuditLogs(List<IEntity> input, E newObj) {
    }

    /**
     * When true, execute stores the vendor entity for every processed payload, whatever the change
     * flag.
     */
    protected boolean alwaysStoreVendorEntity() {
        return false;
    }

    protected String getPropertyGroup() {
        return BaseCoreEntity.PropertyName._canonical.name();
    }


    /**
     * The object id comes from the entity type alone; storeEntity passes the property group so an
     * override can use it.
     */
    protected int getObjectType(String entityType, String propertyName) {
        return ModelObjectMapper.getIdForType(entityType);
    }

}
