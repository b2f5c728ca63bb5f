/*
 * Keeps one stored association entity per uuid, object type and manager id, which lists references
 * to many entities, and reports which of them still exist at a given time. add and remove derive
 * the entity's object guid, load the entity at the given time and change its reference set. They
 * persist it through store only when that set changed, returning the canonical reference, or null
 * otherwise. getAssociatedReferences reads the entity through get and filters its references with
 * getNonDeletedReference and isExists. Every read and write goes through the one config store
 * supplied at construction.
 */
package com.pelvanix.programs.common;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.system.change.ChangeEventQueue;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.programs.utils.ProgramUtils;
import com.pelvanix.storage.config.ConfigStore;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * A service to handle business logic for association of entities/device id with a canonical
 * object i.e. IdAssociationEntity
 * Basically a many to one entity with mapping to Canonical UUID
 *
 */
@Deprecated
public class IdEntityAssociateService implements IIdEntityAssociateService {

    private static final Logger logger = LoggerFactory.getLogger(IdEntityAssociateService.class);

    /**
     * Shared by every lookup and write; store passes the queue along with each write.
     */
    private final ConfigStore configStore;
    private final ChangeEventQueue changeEventQueue;

    public IdEntityAssociateService(ConfigStore configStore, ChangeEventQueue changeEventQueue) {
        this.configStore = configStore;
        this.changeEventQueue = changeEventQueue;
    }

    @Override
    public Reference add(int customerId, long currentTime,@Nonnull ModelKey modelKey,@Nonnull Reference manager,
                         @Nonnull String managerId,@Nonnull String uuid) throws Exception {

        Preconditions.checkNotNull(modelKey,"ModelKey");
        Preconditions.checkNotNull(manager,"ManagerReference");
        Preconditions.checkNotNull(managerId,"ManagerId");
        Preconditions.checkNotNull(uuid,"UUID");

        logger.info("Creating association of Entity {} with uuid {} for Manager MK {} and managerId {}", modelKey,uuid,manager.getModelKey(),managerId);
        // The guid comes from uuid, the model key's object type and managerId; remove and get
        // derive it from the same three values, so all three methods address the same stored
        // entity for the same inputs.
        String objectGuid = IdAssociationEntity.getObjectGuid(uuid, ObjectType.valueOf(modelKey.getObjectType()),managerId);
        Optional<IdAssociationEntity> idAssociationEntityOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, objectGuid, IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class, currentTime);
        IdAssociationEntity idAssociationEntity;
        if(idAssociationEntityOp.isPresent()) {
            idAssociationEntity = idAssociationEntityOp.get();
        }else{
            idAssociationEntity = new IdAssociationEntity();
        }
        // These fields are overwritten on every call, so an existing association takes the latest
        // caller's manager; the name is always the uuid.
        idAssociationEntity.setObjectGuid(objectGuid);
        idAssociationEntity.setUuid(uuid);
        idAssociationEntity.setManager(manager);
        idAssociationEntity.setName(uuid);
        // When addAssociatedEntity returns false, nothing is written, so the field updates above
        // are not persisted and the caller gets null.
        if(idAssociationEntity.addAssociatedEntity(new Reference(modelKey))){
            logger.info("Association created for Entity {} with uuid {} for Manager MK {} and managerId {}", modelKey, uuid, manager.getModelKey(),managerId);
            return store(customerId, currentTime, objectGuid, idAssociationEntity, changeEventQueue);
        }else {
            return null;
        }
    }

    @Override
    public Reference remove(int customerId,long currentTime,@Nonnull ModelKey modelKey,@Nonnull String managerId,
                            @Nonnull String uuid) throws Exception{
        Preconditions.checkNotNull(modelKey,"ModelKey");
        Preconditions.checkNotNull(managerId,"ManagerId");
        Preconditions.checkNotNull(uuid,"UUID");
        logger.info("Remove association of Entity {} with uuid {} for and managerId {}", modelKey, uuid,managerId);
        String objectGuid = IdAssociationEntity.getObjectGuid(uuid, ObjectType.valueOf(modelKey.getObjectType()),managerId);
        Optional<IdAssociationEntity> idAssociationEntityOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, objectGuid, IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class, currentTime);
        if(idAssociationEntityOp.isPresent()) {
            IdAssociationEntity idAssociationEntity = idAssociationEntityOp.get();
            // A write happens only when the association exists and removeAssociatedEntity returns
            // true; a missing association or a key not in its set returns null without writing.
            if(idAssociationEntity.removeAssociatedEntity(new Reference(modelKey))){
                logger.info("Association removed for Entity {} with uuid {} for  managerId {}", modelKey, uuid,managerId);
                return store(customerId, currentTime, objectGuid, idAssociationEntity, changeEventQueue);
            }
        }else{
            logger.info("IdAssociationEntity not found for guid {}, for entity {} and manager {}",objectGuid,modelKey,managerId);
        }
        return null;

    }

    @Override
    public Set<Reference> getAssociatedReferences(int customerId, long time, @Nonnull String uuid, @Nonnull ObjectType objectType, @Nonnull String managerId) throws Exception {
        Preconditions.checkNotNull(uuid,"UUID");
        Preconditions.checkNotNull(objectType,"ObjectType");
        Preconditions.checkNotNull(managerId,"ManagerId");
        logger.info("Retrieve IdAssociationEntity for uuid {}, objectType {}, managerId {} for customer {} at time {}",uuid,objectType,managerId,customerId,time);
        // A new set is returned, never the entity's own collection; it stays empty when no
        // association exists at that time.
        Set<Reference> references = Sets.newHashSet();
        IdAssociationEntity idAssociationEntity = get(customerId, time, uuid,objectType,managerId);
        if(idAssociationEntity == null){
            return references;
        }
        Set<Reference> allReferences = idAssociationEntity.getAssociatedEntities();
        if(NullOrEmpty.isTrue(allReferences))
        {
            logger.info("No associated reference found for idAssociationEntity {} for managerID {} at time {}",idAssociationEntity.getModelKey(),managerId, time);
        }
        // Example: if the association lists references A and B but B's entity cannot be retrieved
        // at time, only A is returned.
        references.addAll(getNonDeletedReference(time, allReferences));
        return references;
    }

    /**
     * Reads at the requested time rather than the current one, and turns an absent Optional into
     * null for the caller.
     */
    private IdAssociationEntity get(int customerId, long time, @Nonnull String uuid, @Nonnull ObjectType objectType, @Nonnull String managerId) throws Exception {
        String objectGuid = IdAssociationEntity.getObjectGuid(uuid, objectType,managerId);
        Optional<IdAssociationEntity> idAssociationEntityOp = ConfigStoreUtils.retrieveCanonicalObjectByGuid(customerId, configStore, objectGuid, IdAssociationEntity.ENTITY_TYPE, IdAssociationEntity.class, time);
        if(idAssociationEntityOp.isPresent())
        {
            logger.info("IdAssociationEntity found for uuid {}, objectType {}, managerId {}, customer {} at time {}",uuid,objectType,managerId,customerId,time);
            return idAssociationEntityOp.get();
        }
        logger.info("IdAssociationEntity not found for uuid {}, objectType {}, managerId {}, customer {} at time {}",uuid,objectType,managerId,customerId,time);
        return null;
    }

    private Set<Reference> getNonDeletedReference(long time, @Nonnull Set<Reference> references) throws Exception {
        Set<Reference> nonDeletedReferences = Sets.newHashSet();
        for(Reference reference:references){
            // Each reference costs one config-store read at the given time, so the cost grows with
            // the size of the set.
            if(isExists(time, reference)){
                nonDeletedReferences.add(reference);
            }else{
                logger.info("Entity link to reference {} doesn't exist at time {}", reference.getModelKey(), time);
            }
        }
        return nonDeletedReferences;
    }

    /**
     * An entity counts as existing when the config store returns a canonical object for its model
     * key at that time, read as IEntity.
     */
    private boolean isExists(long time, @Nonnull Reference reference) throws Exception {
        Optional<IEntity> optional = ConfigStoreUtils.retrieveCanonicalObject(configStore, reference.getModelKey(), IEntity.class, time);
        return optional.isPresent();
    }

    /**
     * Writes the entity as its canonical version at currentTime, then builds the returned
     * reference from the guid rather than from the stored object; callers pass the
     * changeEventQueue field as the last argument.
     */
    private Reference store(int customerId, long currentTime, @Nonnull String guid, @Nonnull IdAssociationEntity idAssociationEntity, ChangeEventQueue changeEventQueue) throws Exception {
        ConfigStoreUtils.store(customerId, configStore, idAssociationEntity, BaseCoreEntity.PropertyName._canonical.name(), currentTime, false, changeEventQueue);
        return ProgramUtils.createCanonicalRef(configStore, customerId, guid, IdAssociationEntity.ENTITY_TYPE);
    }
}
