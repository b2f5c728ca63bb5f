/*
 * Keeps IdAssociationEntity records that map a uuid within a namespace to a set of entity
 * references, reading them through SessionUtils and writing them through the ISession. The outer
 * service keys each record by a guid built from the uuid, the associated entity's object type and
 * the namespace, and always uses the ID_TO_ID_ASSOCIATION type. The nested EntityMap keys by
 * namespace and uuid only, and lets callers pick the association type from a fixed set. In both,
 * add gets or creates the record and stores it only when the reference is new. Remove stores the
 * smaller set, or deletes the record once nothing is left, and reference lookups drop references
 * whose entity can no longer be read.
 */
package com.pelvanix.programs.common;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity.PropertyName;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.Set;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides the means for adding and removing entities to IdAssociationEntities.
 */
public class EntityAssociationService implements IEntityAssociationService {

    /**
     * Static, so the nested EntityMap logs through this same logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(EntityAssociationService.class);
    /**
     * Shared debug context used by EntityMap.remove for its writes; the outer methods create a
     * fresh DebugContext for each delete or store.
     */
    private static final DebugContext ctx = DebugContext.create(EntityAssociationService.class.getName());
    private final ISession session;
    /**
     * Built from the same session in the constructor: reads go through sessionUtils, while stores
     * and deletes go through session.
     */
    private final SessionUtils sessionUtils;

    /**
     * Preconditions.checkNotNull throws NullPointerException on a null session before SessionUtils
     * is built around it.
     */
    public EntityAssociationService(@Nonnull ISession session) {
        Preconditions.checkNotNull(session, "Session");
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
    }

    /**
     * Associates modelKey with uuid under managerId and records the manager reference on the
     * association; the null checks run before anything is logged or read.
     */
    @Override
    public final Reference add(int customerId, @Nonnull ModelKey modelKey, @Nonnull Reference manager,
            @Nonnull String managerId, @Nonnull String uuid) throws Exception
    {
        Preconditions.checkNotNull(modelKey, "ModelKey");
        Preconditions.checkNotNull(manager, "ManagerReference");
        Preconditions.checkNotNull(managerId, "ManagerId");
        Preconditions.checkNotNull(uuid, "UUID");

        logger.info("Creating association of Entity {} with uuid {} for Manager MK {} and managerId {}",
                modelKey, uuid, manager.getModelKey(), managerId);
        return createIdAssociationEntity(customerId, modelKey, manager, managerId, uuid);
    }

    /**
     * Variant without a manager reference: namespace takes the place of managerId when the guid is
     * built.
     */
    @Override
    public final Reference add(int customerId, @Nonnull ModelKey modelKey, @Nonnull String namespace,
            @Nonnull String uuid) throws Exception
    {
        Preconditions.checkNotNull(modelKey, "ModelKey");
        Preconditions.checkNotNull(namespace, "ManagerId");
        Preconditions.checkNotNull(uuid, "UUID");

        logger.info("Creating association of Entity {} with uuid {} and managerId {}", modelKey, uuid, namespace);
        // Passes a null manager, which createIdAssociationEntity hands to setManager and logs as
        // "Unspecified".
        return createIdAssociationEntity(customerId, modelKey, null, namespace, uuid);
    }

    /**
     * Removes modelKey from the association found by uuid, the entity's own object type and
     * namespace, then returns a reference built from that guid.
     */
    @Override
    public final Reference remove(int customerId, @Nonnull ModelKey modelKey, @Nonnull String namespace,
            @Nonnull String uuid) throws Exception
    {
        Preconditions.checkNotNull(modelKey, "ModelKey");
        Preconditions.checkNotNull(namespace, "Namespace");
        Preconditions.checkNotNull(uuid, "UUID");

        logger.info("Remove association of Entity {} with uuid {} for and namespace {}", modelKey, uuid, namespace);

        // Must use the same inputs as createIdAssociationEntity (uuid, entity object type,
        // namespace), or this lookup will not find the record that add wrote.
        String objectGuid = IdAssociationEntity
                .getObjectGuid(uuid, ObjectType.valueOf(modelKey.getObjectType()), namespace);
        // A null result from get() is treated as "no association for this guid".
        IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
                .get(customerId, objectGuid, ObjectType.ID_TO_ID_ASSOCIATION,
                        PropertyName._canonical.name())
                .get();
        if (idAssociationEntity != null) {
            // True only when the reference was actually present, so removing a key that is not
            // associated writes nothing.
            if (idAssociationEntity.removeAssociatedEntity(new Reference(modelKey))) {
                logger.info("Association removed for Entity {} with uuid {} for  namespace {}", modelKey, uuid,
                        namespace);
                DebugContext ctx = DebugContext.create(this.getClass().getName());
                // Deletes the record once its set is null or empty, otherwise stores the remaining
                // references. For example, removing A from {A, B} stores {B}, and a later removal
                // of B deletes the record.
                if (!NullOrEmpty.isFalse(idAssociationEntity.getAssociatedEntities())) {
                    this.session.delete(idAssociationEntity, PropertyName._canonical.name(), ctx);
                } else {
                    session.store(customerId, PropertyName._canonical.name(), idAssociationEntity,
                            ctx);
                }
            }
        } else {
            logger.info("IdAssociationEntity not found for guid {}, for entity {} and manager {}", objectGuid,
                    modelKey, namespace);
        }

        // Built from the guid alone, so the caller gets a reference even when no record was found
        // or the record was just deleted.
        return sessionUtils.createRef(customerId, objectGuid, ObjectType.ID_TO_ID_ASSOCIATION);
    }

    /**
     * Deletes the association only when it exists and holds no references at all; returns true
     * only in that case.
     */
    @Override
    public final boolean safeDelete(int customerId, @Nonnull ModelKey modelKey,
            @Nonnull String namespace, @Nonnull String uuid) throws Exception {
        // Uses the entity's object type, so the guid matches the one that add built for this
        // modelKey.
        IdAssociationEntity entity = get(customerId, uuid, ObjectType.valueOf(modelKey.getObjectType()), namespace);

        if (entity == null) {
            return false;
        }
        Set<Reference> associatedRefs = entity.getAssociatedEntities();
        // Checks the raw set, so references to entities that can no longer be read still block the
        // delete, unlike getAssociatedReferences, which filters them out.
        if (NullOrEmpty.isFalse(associatedRefs)) {
            logger.info("Id Association entity for Entity {} with uuid {}, manager id {} has associated references."
                    + " Will not delete", modelKey, uuid, namespace);
            return false;
        }
        // Reached only when the set is null or empty.
        session.delete(entity, PropertyName._canonical.name(), DebugContext.create(this.getClass().getName()));
        logger.info("Id Association entity for Entity {} with uuid {}, manager id {} has no associated references and "
                + "was deleted.", modelKey, uuid, namespace);
        return true;
    }

    /**
     * Always returns a new mutable set: empty when no association exists, otherwise only those
     * references whose entity can still be read.
     */
    @Override
    public final Set<Reference> getAssociatedReferences(int customerId, @Nonnull String uuid,
            @Nonnull ObjectType objectType, @Nonnull String managerId) throws Exception {
        Preconditions.checkNotNull(uuid, "UUID");
        Preconditions.checkNotNull(objectType, "ObjectType");
        Preconditions.checkNotNull(managerId, "ManagerId");

        logger.info("Retrieve IdAssociationEntity for uuid {}, objectType {}, managerId {} for customer {}",
                uuid, objectType, managerId, customerId);
        Set<Reference> references = Sets.newHashSet();
        IdAssociationEntity idAssociationEntity = get(customerId, uuid, objectType, managerId);
        if (idAssociationEntity == null) {
            return references;
        }

        Set<Reference> allReferences = idAssociationEntity.getAssociatedEntities();
        if (NullOrEmpty.isTrue(allReferences)) {
            logger.info("No associated reference found for idAssociationEntity {} for managerID {}",
                    idAssociationEntity.getModelKey(), managerId);
        }

        // The filtered references are copied into the fresh set, so the returned set is never the
        // entity's own collection.
        references.addAll(getNonDeletedReference(session, allReferences));
        return references;
    }

    /**
     * Builds the guid with the same formula as add and remove. Returns null rather than throwing
     * when nothing is stored, and logs either outcome.
     */
    @Override
    public final IdAssociationEntity get(int customerId, @Nonnull String uuid,
            @Nonnull ObjectType objectType, @Nonnull String namespace) throws Exception {
        String objectGuid = IdAssociationEntity.getObjectGuid(uuid, objectType, namespace);
        IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
                .get(customerId, objectGuid, ObjectType.ID_TO_ID_ASSOCIATION,
                        PropertyName._canonical.name()).get();
        if (idAssociationEntity != null) {
            logger.info("IdAssociationEntity MK {} found for uuid {}, objectType {}, managerId {}, customer {}",
                    idAssociationEntity.getModelKey(), uuid, objectType, namespace, customerId);
            return idAssociationEntity;
        } else {
            logger.info("IdAssociationEntity not found for uuid {}, objectType {}, managerId {}, customer {}",
                    uuid, objectType, namespace, customerId);
            return null;
        }
    }

    /**
     * Helper method for get non deleted references.
     * @return set containing non deleted references
     */
    private static Set<Reference> getNonDeletedReference(ISession session, Set<Reference> references) throws Exception {
        // One session read per reference. For example, {A, B} where B's entity no longer exists
        // yields {A}, and B is logged.
        Set<Reference> nonDeletedReferences = Sets.newHashSet();
        for (Reference reference : references) {
            if (isExists(session, reference)) {
                nonDeletedReferences.add(reference);
            } else {
                logger.info("Entity link to reference {} doesn't exist", reference.getModelKey());
            }
        }
        return nonDeletedReferences;
    }

    /**
     * Helper method for test non deleted reference.
     * @return true if reference not deleted else false.
     */
    private static boolean isExists(ISession session, Reference reference) throws Exception {
        // A reference counts as existing when its model key's canonical property reads back
        // non-null.
        return session.get(reference.getModelKey(), PropertyName._canonical.name()).get() != null
                ? true : false;
    }

    /**
     * Returns the IdAssociation Entity for Entity MK of type entityOT and uuid and creates it if it does not exists.
     *
     * @return canonical reference of the IdAssociationEntity created.
     */
    private Reference createIdAssociationEntity(int customerId, ModelKey modelKey, Reference manager,
            String managerId, String uuid) throws Exception
    {
        // The guid comes from uuid, the entity's object type and managerId; remove, safeDelete and
        // get rebuild it the same way.
        String objectGuid = IdAssociationEntity.getObjectGuid(uuid, ObjectType.valueOf(modelKey.getObjectType()),
                managerId);
        // Loads the existing association or creates one of type ID_TO_ID_ASSOCIATION, so repeated
        // adds for one uuid, type and managerId share one record.
        IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
                .getOrCreateObject(customerId, objectGuid, ObjectType.ID_TO_ID_ASSOCIATION,
                        PropertyName._canonical.name());
        // uuid, manager and name are set on every call, but they are persisted only by the store
        // below.
        idAssociationEntity.setUuid(uuid);
        idAssociationEntity.setManager(manager);
        idAssociationEntity.setName(uuid);
        // addAssociatedEntity returns false for a reference that is already present. Nothing is
        // stored in that case, so a repeated add leaves storage unchanged.
        if (idAssociationEntity.addAssociatedEntity(new Reference(modelKey))) {
            String managerMK = manager == null ? "Unspecified" : manager.getModelKey().toString();
            logger.info("Association created for Entity {} with uuid {} for Manager MK {} and managerId {}",
                    modelKey, uuid, managerMK, managerId);
            session.store(customerId, PropertyName._canonical.name(), idAssociationEntity,
                    DebugContext.create(this.getClass().getName()));
        }
        // Returned whether or not a store took place.
        return Reference.createCanonicalRef(idAssociationEntity);
    }

    /**
     *
     * Provides the means for adding and removing entities to and from IdAssociationEntities of supported types
     */
    public static final class EntityMap implements IEntityAssociationService.EntityMap
    {
        /**
         * Association types accepted by the EntityMap methods that take an explicit type; any
         * other type, including null, makes them throw RuntimeException before reading or writing.
         */
        private static final Set<ObjectType> SUPPORTED_OTS = Sets
                .newHashSet(ObjectType.ID_TO_ID_ASSOCIATION,
                        ObjectType.VELOCLOUD_EDGE_OBS_ID_ASSOCIATION,
                        ObjectType.SECURITY_TAG_ASSOCIATION, ObjectType.VNICID_NETOPA_ENTITY_ASSOCIATION,
                        ObjectType.PNICID_NETOPA_ENTITY_ASSOCIATION, ObjectType.SWITCH_PORT_INDEX_ASSOCIATION_ENTITY,
                        ObjectType.VELOCLOUD_LINK_INTERNALID_ASSOCIATION_ENTITY,
                        ObjectType.VELOCLOUD_LINK_IP_ASSOCIATION_ENTITY,
                        ObjectType.VELOCLOUD_GATEWAY_IP_ASSOCIATION_ENTITY,
                        ObjectType.VTEPID_NETOPA_ENTITY_ASSOCIATION,
                        ObjectType.INTERFACE_TO_NIC_ID_ASSOCIATION,
                        ObjectType.INTERFACEID_NETOPA_ENTITY_ASSOCIATION);

        private final ISession session;
        private final SessionUtils sessionUtils;

        /**
         * Unlike the outer constructor, the session is taken without a null check.
         */
        public EntityMap(ISession session)
        {
            this.session = session;
            this.sessionUtils = new SessionUtils(session);
        }

        /**
         * Defaults to ID_TO_ID_ASSOCIATION, as do the other EntityMap overloads that take no type.
         */
        @Override
        public Reference add(int customerId, String namespace, String uuid, ModelKey modelKey) throws Exception
        {
            return add(customerId, namespace, uuid, modelKey, ObjectType.ID_TO_ID_ASSOCIATION);
        }

        @Override
        public Reference add(int customerId, String namespace, String uuid, ModelKey modelKey,
                ObjectType associationEntityOT) throws Exception
        {
            Preconditions.checkNotNull(modelKey, "ModelKey");
            Preconditions.checkNotNull(namespace, "namespace");
            Preconditions.checkNotNull(uuid, "UUID");

            // Runs after the null checks; a null type is not in the set, so it also ends in this
            // RuntimeException.
            if (!SUPPORTED_OTS.contains(associationEntityOT)) {
                throw new RuntimeException(
                        String.format(
                                "Supported ID Association object types are: %s. Please add [%s] in SUPPORTED_OTS",
                                SUPPORTED_OTS, associationEntityOT));
            }

            // The guid is built from namespace and uuid only, with the association type passed to
            // the session separately; get and remove build it the same way.
            IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
                    .getOrCreateObject(customerId, GuidUtils.getIdAssociationGuid(namespace, uuid), associationEntityOT,
                            PropertyName._canonical.name());

            // No manager is recorded here, unlike the outer add.
            idAssociationEntity.setUuid(uuid);
            idAssociationEntity.setName(uuid);
            // As in the outer add, the record is stored only when the reference is new.
            if (idAssociationEntity.addAssociatedEntity(new Reference(modelKey))) {
                logger.info("Association created for Entity {} with uuid {} in namespace {}", modelKey, uuid, namespace);
                session.store(customerId, PropertyName._canonical.name(), idAssociationEntity,
                        DebugContext.create(this.getClass().getName()));
            }
            return Reference.createCanonicalRef(idAssociationEntity);
        }

        @Override
        public IdAssociationEntity get(int customerId, String namespace, String uuid) throws Exception
        {
            return get(customerId, namespace, uuid, ObjectType.ID_TO_ID_ASSOCIATION);
        }

        @Override
        public IdAssociationEntity get(int customerId, String namespace, String uuid,
                ObjectType associationEntityOT) throws Exception
        {

            // Only the type is validated here; namespace and uuid are not null-checked.
            if (!SUPPORTED_OTS.contains(associationEntityOT)) {
                throw new RuntimeException(
                        String.format(
                                "Supported ID Association object types are: %s. Please add [%s] " + "in SUPPORTED_OTS",
                                SUPPORTED_OTS, associationEntityOT));
            }
            IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
                    .get(customerId, GuidUtils.getIdAssociationGuid(namespace, uuid), associationEntityOT,
                            PropertyName._canonical.name()).get();
            // A missing record is logged at warn level and returned as null.
            if (idAssociationEntity == null) {
                logger.warn("IdAssociationEntity not found for uuid {}, namespace {}, customer {}", uuid, namespace,
                        customerId);
            }

            return idAssociationEntity;
        }

        @Override
        public void remove(int customerId, String namespace, String uuid, ModelKey modelKey) throws Exception
        {
            remove(customerId, namespace, uuid, modelKey, ObjectType.ID_TO_ID_ASSOCIATION);
        }

        @Override
        public void remove(int customerId, String namespace, String uuid, ModelKey modelKey,
                ObjectType associationEntityOT) throws Exception
        {
            Preconditions.checkNotNull(modelKey, "ModelKey");
            Preconditions.checkNotNull(namespace, "Namespace");
            Preconditions.checkNotNull(uuid, "UUID");

            if (!SUPPORTED_OTS.contains(associationEntityOT)) {
                throw new RuntimeException(
                        String.format(
                                "Supported ID Association object types are: %s. Please add [%s] " + "in SUPPORTED_OTS",
                                SUPPORTED_OTS, associationEntityOT));
            }

            String guid = GuidUtils.getIdAssociationGuid(namespace, uuid);
            IdAssociationEntity idAssociationEntity = (IdAssociationEntity) sessionUtils
                    .get(customerId, guid, associationEntityOT, PropertyName._canonical.name()).get();

            // A missing record is not an error: it is logged and the method returns with nothing
            // written.
            if (idAssociationEntity == null) {
                logger.info("IdAssociationEntity not found for guid {}, for entity {} and manager {}", guid, modelKey,
                        namespace);
                return;
            }

            if (idAssociationEntity.removeAssociatedEntity(new Reference(modelKey))) {
                logger.info("Association removed for Entity {} with uuid {} for  namespace {}", modelKey, uuid,
                        namespace);

                // Same rule as the outer remove: an empty set deletes the record, otherwise the
                // remainder is stored. This path uses the class-level debug context.
                if (!NullOrEmpty.isFalse(idAssociationEntity.getAssociatedEntities())) {
                    this.session.delete(idAssociationEntity, PropertyName._canonical.name(), ctx);
                } else {
                    session.store(customerId, PropertyName._canonical.name(), idAssociationEntity,
                            ctx);
                }
            }
        }

        @Override
        public Set<Reference> getAssociatedReferences(int customerId, String namespace, String uuid) throws Exception
        {
            return getAssociatedReferences(customerId, namespace, uuid, ObjectType.ID_TO_ID_ASSOCIATION);
        }

        @Override
        public Set<Reference> getAssociatedReferences(int customerId, String namespace, String uuid,
                ObjectType associationEntityOT) throws Exception
        {
            Preconditions.checkNotNull(uuid, "UUID");
            Preconditions.checkNotNull(namespace, "namespace");

            if (!SUPPORTED_OTS.contains(associationEntityOT)) {
                throw new RuntimeException(
                        String.format(
                                "Supported ID Association object types are: %s. Please add [%s] " + "in SUPPORTED_OTS",
                                SUPPORTED_OTS, associationEntityOT));
            }

            // Delegates to get, which repeats the type check and logs a warning when nothing is
            // found.
            IdAssociationEntity idAssociationEntity = get(customerId, namespace, uuid, associationEntityOT);
            if (idAssociationEntity == null || NullOrEmpty.isTrue(idAssociationEntity.getAssociatedEntities())) {
                // Returns an immutable empty set here, while the non-empty case returns a new
                // HashSet from getNonDeletedReference.
                return Collections.emptySet();
            } else {
                return getNonDeletedReference(session, idAssociationEntity.getAssociatedEntities());
            }
        }

    }
}
