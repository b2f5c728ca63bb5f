/*
 * Builds a profile-level SDWan admin domain for each VeloCloud profile from the admin domains of
 * the profile's edges. execute only queues profile keys with their message timestamps.
 * batchedExecute later drains the queue, keeps the newest timestamp for each profile, and runs
 * SDWanProfileDomainService at that version. The service collects the edge domains as children,
 * merges their flow lookup entries, and stores the profile domain under the customer's default
 * domain. When that domain has no unique identity yet, the service emits a message asking for an
 * id. postExecute reissues SDWan domain change events as L3 network change messages ahead of the
 * base post-processing.
 */
package com.pelvanix.programs.layer3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.LookupEntry;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.sdwan.SDWanAdminDomain;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.sdwan.velocloud.VeloCloudProfile;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.store.velocloud.VeloCloudUtils;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.programs.utils.NsxAdminDomainUtils;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.annotation.Nonnull;

import org.slf4j.Logger;

/**
 * Compute profile admin domains for SDWan profiles.
 *
 * Build connected subnets and networks for each of the profile admin domain.
 *
 * Assumption:
 * - Different profiles could refer to same edge. Due to versioning of this edge
 * single profile could have multiple conntected networks
 * - This program is a stateful program. The subnets are collected at the first invocation
 * of profile for a particular time.
 *
 * Client logic:
 * - The framework only invokes the execute method. The change in event time triggers
 * another output signal. To avoid that all profile objects are processed for same
 * event time we filter them, only the last invocation for all profiles is processed.
 * - This does mean that the end point operation is "eventually consistent"
 */

public class SDWanProfileDomainComputationProgram extends BaseSDMProcessor {

    /**
     * Supplies the customer's default domain, which becomes the parent and default lookup target
     * of each profile domain.
     */
    private Layer3DomainHelper l3DomainHelper;
    /**
     * Filled by execute and emptied by batchedExecute; keys added after a drainTo call stay queued
     * for the next batch.
     */
    private BlockingQueue<ModelKeyWithTime> queue;
    private DebugContext ctx;

    @Override
    public boolean doStart() {
        boolean retVal = super.doStart();
        if (!retVal) {
            return false;
        }
        // The queue and helper exist only after doStart succeeds, so execute and batchedExecute
        // depend on it.
        this.queue = new LinkedBlockingDeque<>();
        this.l3DomainHelper = Layer3DomainHelper.getInstance(configStore);
        this.ctx = DebugContext.create(getClass().getName());
        return true;
    }

    @Override
    /**
     * Input SDM payload is the sdwan profile ModelKey object
     */
    @Nonnull
    public Optional<ImmutableList<SelfDescribingMessageDO>> execute(
            @Nonnull SelfDescribingMessageDO inputSDM) {
        logger.info("Received SDWan profile admin domain computation message {}", inputSDM.getType());
        // Any payload count other than one is rejected with an absent result.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}", inputSDM.getPayloadsCount());
            return Optional.absent();
        }
        try {
            ModelKeyWithTime mkWithTime = parsePayload(inputSDM);
            // parsePayload returns null for non-profile objects or an unusable payload; such
            // messages are dropped without a log line.
            if (mkWithTime != null) {
                logger.info("Added sdwan profile admin domain modelKey {} at time {}",
                        mkWithTime.modelKey, mkWithTime.ts);
                queue.add(mkWithTime);
            }
        } catch (Exception e) {
            logger.error("error while processing sdwan profile admin domain computation for cid {}",
                    inputSDM.getCustomerId(), e);
        }
        // Nothing is output per message; the domain work and any output messages come from
        // batchedExecute.
        return Optional.of(ImmutableList.of());
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> batchedExecute() throws Exception {
        List<ModelKeyWithTime> modelKeys = new ArrayList<>();
        if (queue.size() > 0) {
            logger.info("Processing profile modelKeys count {}", queue.size());
        } else {
            // An empty queue yields an absent result, not an empty list.
            return Optional.absent();
        }
        queue.drainTo(modelKeys);
        logger.info("# Drained Events {} {}", modelKeys.size(), queue.size());
        // Go over the list and transform it to map where each modelKey has max ts
        // possible in the batched list.
        Map<ModelKey, Long> profileMksToMaxTs = new HashMap<>();
        // Example: queued (P1,100), (P2,90), (P1,120), (P1,110) reduce to P1→120 and P2→90, so P1
        // is computed once, at version 120.
        for (ModelKeyWithTime mkWithTime : modelKeys) {
            if (profileMksToMaxTs.containsKey(mkWithTime.modelKey)) {
                if (mkWithTime.ts > profileMksToMaxTs.get(mkWithTime.modelKey)) {
                    profileMksToMaxTs.put(mkWithTime.modelKey, mkWithTime.ts);
                }
            } else {
                profileMksToMaxTs.put(mkWithTime.modelKey, mkWithTime.ts);
            }
        }

        List<SelfDescribingMessageDO> retSdms = new ArrayList<>();
        for (Map.Entry<ModelKey, Long> e : profileMksToMaxTs.entrySet()) {
            // Each profile gets its own session pinned to its newest timestamp, so its edges and
            // domains are read as of that version.
            ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(this.configStore,
                    this.dataModel, e.getValue(), this.changeEventQueue);
            ModelKey profileMk = e.getKey();
            SDWanProfileDomainService service = new SDWanProfileDomainService(
                    profileMk.getCustomerId(), session,
                    new Reference(l3DomainHelper.getDefaultDomain(profileMk.getCustomerId())),
                    profileMk, ctx, logger);
            SelfDescribingMessageDO sdm = service.compute();
            // compute returns null when there is nothing to announce, including when the domain
            // already has a unique id.
            if (sdm != null) {
                retSdms.add(sdm);
            }
        }
        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> scheduledExecute() throws Exception {
        // Do not schedule this service.
        return Optional.absent();
    }

    @Override
    public final List<SelfDescribingMessageDO> postExecute(List<SelfDescribingMessageDO> sdms) {
        List<SelfDescribingMessageDO> retSDMs = new ArrayList<>();
        for (SelfDescribingMessageDO sdm : sdms) {
            if ("com.pelvanix.model.change".equals(sdm.getType())) {
                ChangeEvent changeEvent = EventUtils.getChangeEvent(sdm);
                if (EventUtils.isSDWanDomainChangeEvent(changeEvent)) {
                    retSDMs.add(SelfDescribingMessageDO.newBuilder().mergeFrom(sdm)
                        .setType("com.pelvanix.model.change.L3NetworkChange").setHashKey("L3GraphTrigger").build());
                }
            }
        }
        retSDMs.addAll(super.postExecute(sdms));
        return retSDMs;
    }

    private ModelKeyWithTime parsePayload(SelfDescribingMessageDO sdm) throws Exception {
        if (NullOrEmpty.isTrue(sdm.getPayloadsList()) || sdm.getPayloadMessagesCount() > 1) {
            return null;
        }
        ByteString payload = sdm.getPayloads(0);
        if (payload == null) {
            return null;
        }
        // The payload is a serialized ReferenceDO whose model key string names the changed object.
        ReferenceDO ref = ReferenceDO.parseFrom(payload);
        ModelKey mk = ModelKey.create(ref.getModelKey());
        // Only VeloCloud profile objects are handled
        if (mk.getObjectType() != ObjectType.VELOCLOUD_PROFILE_VALUE) {
            return null;
        }
        // The message timestamp, not the current time, is kept so that the batch later reads the
        // profile at that version.
        return new ModelKeyWithTime(mk, sdm.getTimestamp());
    }

    /**
     * Pairs a profile key with the timestamp of the message that named it.
     */
    private static final class ModelKeyWithTime {
        private final ModelKey modelKey;
        private final long ts;

        private ModelKeyWithTime(ModelKey modelKey, long ts) {
            this.modelKey = modelKey;
            this.ts = ts;
        }
    }

    @VisibleForTesting
    static final class SDWanProfileDomainService {
        private final int cid;
        private final ISession session;
        private final SessionUtils sessionUtils;
        private final Reference globalDomainRef;
        private final DebugContext ctx;
        private final Logger logger;
        private final ModelKey profileMk;

        @VisibleForTesting
        SDWanProfileDomainService(int cid, ISession session, Reference globalDomain,
                                  ModelKey profileMk, DebugContext ctx, Logger logger) {
            this.cid = cid;
            this.session = session;
            this.sessionUtils = new SessionUtils(session);
            this.globalDomainRef = globalDomain;
            this.profileMk = profileMk;
            this.ctx = ctx;
            this.logger = logger;
        }

        @VisibleForTesting
        SelfDescribingMessageDO compute() throws Exception {
            logger.info("Build admin domain for profile {}", profileMk);
            Set<Reference> childDomains = new HashSet<>();
            String profileAdminDomainGuid = getProfileAdminDomainGuid(profileMk);
            // Without a guid for the profile the domain cannot be named, so nothing is read or
            // written.
            if (NullOrEmpty.isTrue(profileAdminDomainGuid)) {
                logger.info("Profile Admin domain guid not found for profile {}", profileMk);
                return null;
            }
            VeloCloudProfile profile = (VeloCloudProfile)session.get(profileMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (profile == null) {
                logger.info("Profile object not found profile {}", profileMk);
                return null;
            }

            Set<LookupEntry> lookupEntries = new HashSet<>();
            // Edges with no admin domain guid, no stored domain, or a domain without lookup
            // entries are skipped, and they add neither a child nor entries.
            for (Reference edgeRef : profile.getEdges()) {
                String edgeAdminDomainGuid = getEdgeAdminDomainGuid(edgeRef.getModelKey());
                if (NullOrEmpty.isTrue(edgeAdminDomainGuid)) {
                    logger.info("Edge domain guid not found for profile {} and edge {}",
                            profileMk, edgeRef);
                    continue;
                }
                SDWanAdminDomain edgeAdminDomain = (SDWanAdminDomain)sessionUtils.get(cid,
                        edgeAdminDomainGuid, ObjectType.VELOCLOUD_ADMIN_DOMAIN,
                        BaseCoreEntity.PropertyName._canonical.name()).get();
                if (edgeAdminDomain == null || edgeAdminDomain.getModelKey() == null ||
                        edgeAdminDomain.getFlowLookupTable() == null ||
                        NullOrEmpty.isTrue(((EipBasedFlowLookupTable)edgeAdminDomain.getFlowLookupTable())
                                .getLookupEntries())) {
                    logger.info("Edge object not found for edge {}", edgeRef);
                    continue;
                }
                // Each edge's default lookup entry is removed before merging, so the profile ends
                // with a single default entry, added below for the global domain.
                childDomains.add(new Reference(edgeAdminDomain.getModelKey()));
                lookupEntries.addAll(NsxAdminDomainUtils.removeDefaultLookupEntry(
                        ((EipBasedFlowLookupTable)edgeAdminDomain.getFlowLookupTable()).getLookupEntries()));
            }

            // The domain is fetched or created by guid and then overwritten: children and lookup
            // table are replaced rather than merged, so an edge no longer on the profile drops out
            // on the next run.
            SDWanAdminDomain adminDomain = sessionUtils.getOrCreateObject(cid,
                    profileAdminDomainGuid, ObjectType.VELOCLOUD_ADMIN_DOMAIN,
                    BaseCoreEntity.PropertyName._canonical.name());
            adminDomain.setObjectGuid(profileAdminDomainGuid);
            adminDomain.setName(profile.getName());
            adminDomain.setParentDomain(globalDomainRef);
            // Marks the domain as a profile-level VeloCloud admin domain.
            adminDomain.setObjectSubTypesEnum(new ObjectType[]{ObjectType.VELOCLOUD_ADMIN_DOMAIN_PROFILE});
            adminDomain.setChildDomains(childDomains);
            adminDomain.setType(NsxAdminDomainUtils.getFlowContextType(ObjectType.VELOCLOUD_ADMIN_DOMAIN));
            EipBasedFlowLookupTable lookupTable = new EipBasedFlowLookupTable();
            lookupEntries.add(NsxAdminDomainUtils.getDefaultLookupEntry(globalDomainRef));
            lookupTable.setLookupEntries(lookupEntries);
            adminDomain.setFlowLookupTable(lookupTable);
            // The domain is stored on every run, before the identity check below.
            session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), adminDomain, ctx);
            logger.info("Admin Domain build for profile {}", profileMk);
            // Only a domain without a unique identity triggers the message; its payload is a JSON
            // list holding the domain's model key string, the format
            // SDWanDomainIdAssociationProgram parses.
            if (adminDomain.getUniqueIdentity() == null) {
                ModelKey sdwanDomainMk = sessionUtils.
                        getOrCreateModelKey(cid, profileAdminDomainGuid,
                                ObjectType.VELOCLOUD_ADMIN_DOMAIN);
                // Derive the id for sdwan domain
                return SelfDescribingMessageDO.newBuilder()
                        .setSourceId(this.getClass().getName())
                        .setCustomerId(cid)
                        .setHashKey("L3GraphTrigger")
                        .setType("com.pelvanix.model.change.SDWanAdminDomainIdAssociation")
                        .setTimestamp(Clock.instance().getCurrentTimeMillis())
                        .addPayloads(ByteString.copyFrom(CommonUtils.
                                serializeToJson(Lists.newArrayList(sdwanDomainMk.getKey())).getBytes()))
                        .build();
            }
            return null;
        }

        /**
         * The profile's object id may map to several guids; taking the least in natural order, for
         * example "a" from ["b", "a"], yields the same admin domain guid on every run.
         */
        private String getProfileAdminDomainGuid(ModelKey profileMk) throws Exception {
            List<String> guids = session.getConfigStore().getObjectGUIDForId(cid,
                    profileMk.getObjectId(), true).get();
            if (NullOrEmpty.isTrue(guids)) {
                return null;
            }
            // Sort the guids, take least in natural order
            guids.sort(Comparator.naturalOrder());
            // add the admin domain prefix and return
            return GuidUtils.getVeloCloudAdminDomainGuid(guids.get(0));
        }

        /**
         * Walks the guids in the order returned and uses the first one for which VeloCloudUtils
         * gives a non-empty edge VRF guid; returns null when there are no guids or none has a VRF
         * guid.
         */
        private String getEdgeAdminDomainGuid(ModelKey mk) throws Exception {
            List<String> guids = session.getConfigStore().getObjectGUIDForId(cid,
                    mk.getObjectId(), true).get();
            if (NullOrEmpty.isTrue(guids)) {
                return null;
            }
            for(String guid: guids) {
                String edgeVrfGuid = VeloCloudUtils.getEdgeVrfGuid(guid);
                if (NullOrEmpty.isFalse(edgeVrfGuid)) {
                    return GuidUtils.getVeloCloudAdminDomainGuid(edgeVrfGuid);
                }
            }
            return null;
        }
    }

}
