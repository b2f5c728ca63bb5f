/*
 * Assigns a unique character id to each SDWan admin domain named in an incoming message, and
 * records which domains hold each id. execute parses a JSON list of model key strings and opens
 * one versioned session at the message timestamp. It then hands every key to a
 * SDWanDomainAssociationService built for the message's customer. The service reads each domain,
 * asks DomainUniqueIdService for an id keyed by the domain guid, writes an id association entity
 * for that id, and then stores the domain with the id set. doStart must succeed first, because it
 * creates the id service and the debug context that the service uses.
 */
package com.pelvanix.programs.layer3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IdAssociationEntity;
import com.pelvanix.model.core.sdwan.SDWanAdminDomain;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

public class SDWanDomainIdAssociationProgram extends BaseSDMProcessor {

    /**
     * Id allocator taken from the config store in doStart; every association service built by
     * execute receives this same instance.
     */
    private DomainUniqueIdService uniqueIdService;
    private DebugContext ctx;

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        // When the base start fails, the id service and debug context stay unset and the program
        // reports failure.
        if (!retVal) {
            return false;
        }
        uniqueIdService = DomainUniqueIdService.getInstance(configStore);
        ctx = DebugContext.create(getClass().getName());
        return true;
    }

    @Override
    /**
     * Input SDM payload is a JSON list of sdwan admin domain ModelKey strings.
     */
    @Nonnull
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Received SDWan profile admin domain computation message {}", inputSDM.getType());
        // Exactly one payload is accepted; zero or several payloads give an absent result rather
        // than an empty list.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        try {
            Set<ModelKey> modelKeys = parsePayload(inputSDM);
            // An empty set is only logged; the loop below then does nothing and the method still
            // returns an empty list.
            if (NullOrEmpty.isTrue(modelKeys)) {
                logger.info("No model keys find for association");
            }
            // One session pinned to the message timestamp is shared by all keys, so every domain
            // is read and written at that version.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore,
                    this.dataModel, inputSDM.getTimestamp(), this.changeEventQueue);
            SDWanDomainAssociationService associationService = new SDWanDomainAssociationService(
                    inputSDM.getCustomerId(), session, uniqueIdService, logger, ctx);
            // A failure while reading a domain propagates out of associate to the catch below and
            // skips the remaining keys; failures while assigning or storing an id are caught
            // inside associate, and the loop continues.
            for (ModelKey modelKey : modelKeys) {
                associationService.associate(modelKey);
            }
        } catch (Exception e) {
            logger.error("error while processing sdwan profile admin domain computation for cid {}",
                    inputSDM.getCustomerId(), e);
        }
        // No messages are emitted: results are written through the session, and caught errors also
        // end here with an empty list.
        return Optional.of(ImmutableList.of());
    }

    private Set<ModelKey> parsePayload(SelfDescribingMessageDO inputSDM) {
        if (inputSDM == null || NullOrEmpty.isTrue(inputSDM.getPayloadsList()) ||
                inputSDM.getPayloadsCount() > 1) {
            return Collections.emptySet();
        }
        // The single payload is read as a JSON list of model key strings; collecting into a set
        // means a key listed twice is handled once.
        List<String> mks = CommonUtils.parseObject(inputSDM.getPayloads(0).toByteArray(), List.class);
        if (NullOrEmpty.isTrue(mks)) {
            return Collections.emptySet();
        }
        return mks.stream().map(ModelKey::create).collect(Collectors.toSet());
    }


    @VisibleForTesting
    static final class SDWanDomainAssociationService {

        private final int cid;
        private final ISession session;
        private final DomainUniqueIdService uniqueIdService;
        private final SessionUtils sessionUtils;
        private final Logger logger;
        private final DebugContext ctx;

        @VisibleForTesting
        SDWanDomainAssociationService(int cid, ISession session,
                                      DomainUniqueIdService uniqueIdService, Logger logger,
                                      DebugContext ctx) {
            this.cid = cid;
            this.session = session;
            this.sessionUtils = new SessionUtils(session);
            this.uniqueIdService = uniqueIdService;
            this.logger = logger;
            this.ctx = ctx;
        }

        @VisibleForTesting
        void associate(final ModelKey domainMk) throws Exception {
            SDWanAdminDomain adminDomain = (SDWanAdminDomain) session.get(
                    domainMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            // Domains that already carry a unique identity are skipped, so a repeated message for
            // the same key does not allocate a second id; a domain without a guid has nothing to
            // key the id request on.
            if (adminDomain == null || NullOrEmpty.isTrue(adminDomain.getObjectGuid()) ||
                    adminDomain.getUniqueIdentity() != null) {
                return;
            }
            try {
                char id = uniqueIdService.getOrCreateUniqueIdForDomain(cid,
                        adminDomain.getObjectGuid(),
                        ObjectType.VELOCLOUD_ADMIN_DOMAIN);
                // The id is set only on the in-memory domain here; the domain is stored after the
                // association entity has been written.
                adminDomain.setUniqueIdentity(id);
                // Create id association entity
                createIdAssociationEntity(adminDomain.getObjectGuid(), domainMk, id);
                session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), adminDomain, ctx);
            } catch (Exception e) {
                // Any failure, including exhaustion of the ID space, is logged with its cause and
                // processing continues
                logger.error("Could not assign or store unique id for domain {}", domainMk, e);
            }
        }

        private void createIdAssociationEntity(String domainGuid, ModelKey domainMk, char id)
                throws Exception {
            // The association guid is derived from the id alone, so every domain of this customer
            // that gets the same id is added to one shared association entity.
            String shortIpGuid = GuidUtils.getShortIpAssociationGuid(id);
            IdAssociationEntity idAssociationEntity = sessionUtils.getOrCreateObject(cid,
                    shortIpGuid, ObjectType.ID_TO_ID_ASSOCIATION,
                    BaseCoreEntity.PropertyName._canonical.name());
            // The numeric object type of the domain key is converted to the ObjectType enum for
            // the reference; the entity is written back only when addAssociatedEntity returns
            // true.
            if (idAssociationEntity.addAssociatedEntity(sessionUtils.createRef(cid,
                    domainGuid, ObjectType.valueOf(domainMk.getObjectType())))) {
                session.store(cid, BaseCoreEntity.PropertyName._canonical.name(),
                        idAssociationEntity, ctx);
            }
        }
    }
}
