/*
 * Applies requests to add or remove manager references on stored entities, and builds the messages
 * that carry those requests. Each message payload is a serialized EntityManagerAssociation that
 * execute parses and checks, throwing if the operation type, the entity key or the manager list is
 * missing. It then loads the entity's canonical data, changes its associated-manager set and
 * stores the entity back through one session opened at the message timestamp.
 * generateManagerAssociationSDM packs a single request into a message in the payload form that
 * execute reads. No follow-up messages are produced.
 */
package com.pelvanix.programs.store.vmware.management;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseDataEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.EntityManagerAssociation;
import com.pelvanix.model.denormalized.EntityManagerAssociation.EntityManagerAssociationOperation;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class EntityManagerAssociationProgram extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO sdo) throws Exception {
        List<ByteString> payloads = sdo.getPayloadsList();
        int customerId = sdo.getCustomerId();
        long initTime = sdo.getTimestamp();
        // A single session, bound to the message timestamp, serves the reads and stores for every
        // payload in this message.
        ISession session = SessionFactory.getInstance().getInitTimeSession(
                configStore, dataModel, initTime, changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);
        for (ByteString payload : sdo.getPayloadsList()) {
            EntityManagerAssociation.Builder entityManagerAssociationBuilder = EntityManagerAssociation.newBuilder();
            EntityManagerAssociation associationRequest = entityManagerAssociationBuilder.mergeFrom(payload).build();
            // Each of these three checks logs and throws, which aborts the payloads that follow
            // rather than skipping only the bad one.
            if (!associationRequest.hasType()) {
                String errorMessage = String.format("Entity association operation type is not specified",
                        sdo.getHashKey(), initTime);
                logger.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }
            if (!associationRequest.hasEntityMK()) {
                String errorMessage = String.format("Entity reference is null for SDM %s with time %s",
                        sdo.getHashKey(), initTime);
                logger.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }
            if (NullOrEmpty.isTrue(associationRequest.getAssociatedManagerMKsList())) {
                String errorMessage = String.format("No associated managers present for entity %s, SDM %s with time %s",
                        associationRequest.getEntityMK(), sdo.getHashKey(), initTime);
                logger.error(errorMessage);
                throw new RuntimeException(errorMessage);
            }

            EntityManagerAssociationOperation operation = associationRequest.getType();
            ModelKey entityMk = ModelKey.create(associationRequest.getEntityMK());
            // Only the _canonical property of the entity is read, and the result is cast to
            // BaseDataEntity.
            BaseDataEntity entity = (BaseDataEntity) session.get(entityMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (entity == null) {
                logger.warn("Entity {} not found. Nothing to do.", entityMk);
                continue;
            }

            // Collecting into a set merges repeated keys, so a request listing [A, A, B] is
            // applied as {A, B}.
            Set<Reference> newAssociatedManagers = associationRequest.getAssociatedManagerMKsList()
                    .stream()
                    .map(mk -> new Reference(ModelKey.create(mk)))
                    .collect(Collectors.toSet());

            Set<Reference> associatedManagers = entity.getAssociatedManagers();
            // Any operation other than ADD is treated as a removal.
            if (EntityManagerAssociationOperation.ADD.equals(operation)) {
                for (Reference manager : newAssociatedManagers) {
                    // A manager that fails the existence check is skipped with a warning, and the
                    // remaining managers are still added.
                    if (sessionUtils.checkEntityExistence(manager)) {
                        associatedManagers.add(manager);
                    } else {
                        logger.warn("Manager {} does not exists", manager.getModelKey());
                    }
                }
                if (entity.getAssociatedManagers().equals(associatedManagers)) {
                    logger.info("No changes in associated managers for entity {}. Nothing to do", entityMk);
                    continue;
                }
            } else {
                // Removal does not check that managers exist, and keys not already in the set have
                // no effect.
                associatedManagers.removeAll(newAssociatedManagers);
            }
            entity.setAssociatedManagers(associatedManagers);
            // The store uses the message's customer id and a debug context named after this class.
            session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), entity, DebugContext.create(getClass().getName()));
            logger.info("Stored updated set of associated managers for entity {}", entityMk);
        }

        return Optional.of(ImmutableList.of());
    }

    /**
     * Builds a message with the fixed association-update type and copies the customer id, source
     * id, timestamp and hash key as given. All keys go into one payload in list order. An empty
     * toBeAssociatedMks list gives a payload that execute rejects.
     */
    public static SelfDescribingMessageDO generateManagerAssociationSDM(int customerId, String sourceId,
                                                                        ModelKey associateWithMk, List<ModelKey> toBeAssociatedMks,
                                                                        long initTime, String hashKey,
                                                                        EntityManagerAssociationOperation associationType) {
        SelfDescribingMessageDO.Builder sdmBuilder = SelfDescribingMessageDO.newBuilder();
        sdmBuilder.setType("com.pelvanix.model.change.EntityManagerAssociationUpdate");
        sdmBuilder.setSourceId(sourceId);
        sdmBuilder.setTimestamp(initTime);
        sdmBuilder.setCustomerId(customerId);
        sdmBuilder.setHashKey(hashKey);

        EntityManagerAssociation.Builder associationBuilder = EntityManagerAssociation.newBuilder();
        associationBuilder.setType(associationType);
        associationBuilder.setEntityMK(associateWithMk.getKey());
        for (ModelKey mk : toBeAssociatedMks) {
            associationBuilder.addAssociatedManagerMKs(mk.getKey());
        }
        sdmBuilder.addPayloads(associationBuilder.build().toByteString());

        return sdmBuilder.build();
    }
}
