/*
 * Routes incoming messages about endpoint IPs and the NICs, layer2 networks and layer3 domains
 * around them to EndpointIpEntityService, and returns whatever follow-up SDMs the service
 * produces. execute builds one session pinned to the input SDM's timestamp and one service over
 * it, then picks a handler by SDM type and, for change events, by the kind of property change.
 * Batches of flow EIPs are stored and emit nothing. The layer3 handlers turn each old and new
 * domain value into a concrete model key before calling processLayer2L3DomainChange. A domain
 * value can be empty, a customer's default domain or an extended domain set on the layer2 network.
 */
package com.pelvanix.programs.eip;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.protobuf.ByteString;
import com.google.protobuf.ProtocolStringList;
import com.pelvanix.common.KeyValueDO;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EndpointIPEntity;
import com.pelvanix.model.core.IExtendedL3DomainAware;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.Layer3Domain;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.EipSdmPayload;
import com.pelvanix.model.protobufs.ChangeEvent;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.PropertyChange;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programlibrary.EventUtils;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.programs.infra.KeyMessage;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class EndpointIpEntityNicRelationProgram extends BaseSDMProcessor {
    @Override
    public final Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        logger.info("EIP NIC relation message Type {} for customerId {} at time {}", inputSDM.getType(),
                inputSDM.getCustomerId(), inputSDM.getTimestamp());

        // The session and the service built on it are shared by every handler below, so all reads
        // and writes for one message see the same point in time.
        ISession session = SessionFactory.getInstance().getVersionMaxTimeSession(configStore, dataModel,
                inputSDM.getTimestamp(), changeEventQueue);
        EndpointIpEntityService endpointIpEntityService = new EndpointIpEntityService(inputSDM.getCustomerId(), session,
                domainUniqueIdService);

        // This check must stay ahead of the payload-count test: EIP batch SDMs carry one payload
        // per EIP, so they would otherwise be rejected as malformed.
        if (inputSDM.getType().equals("com.pelvanix.model.eip")) {
            storeFlowEipSdms(inputSDM, endpointIpEntityService);
            return Optional.absent();
        }

        // Every other SDM type must carry exactly one payload; zero or several are logged and
        // dropped without output.
        if (inputSDM.getPayloadsCount() > 1 || inputSDM.getPayloadsCount() == 0) {
            logger.error("Payloads size unexpected {}, payload={}, source={}, hash={}", inputSDM.getPayloadsCount(),
                    inputSDM.getPayloadsList(), inputSDM.getSourceId(), inputSDM.getHashKey());
            return Optional.absent();
        }

        ByteString payload = inputSDM.getPayloads(0);
        List<SelfDescribingMessageDO> sdms = Lists.newArrayList();

        String sdmType = inputSDM.getType();
        if ("com.pelvanix.model.change.NICRemoveInEip".equals(sdmType)) {
            // The pair's key is passed as the first argument and its value as the second. The NIC
            // removal produces no SDMs, so this branch returns an empty list.
            KeyValueDO nicEipPair = KeyValueDO.parseFrom(payload);
            endpointIpEntityService.removeNicFromEip(ModelKey.create(nicEipPair.getKey()),
                    ModelKey.create(nicEipPair.getValue()));
        } else if ("EndpointIpEntityNicRelationProgram.K.AWS_INTERFACE".equals(sdmType)) {
            ModelKey awsInterfaceMk = ModelKey.create(KeyMessage.parseFrom(payload).getKey());
            // Keys of any other object type are ignored silently and the call still yields an
            // empty list rather than absent.
            if (awsInterfaceMk.getObjectType() == ObjectType.AWS_INTERFACE_VALUE) {
                sdms.addAll(endpointIpEntityService.processNicBackup(awsInterfaceMk));
            }
        } else {
            ChangeEvent changeEvent  = ChangeEvent.parseFrom(payload);
            logger.info("For Entity {} , changeEventType={}, changeCount={}", changeEvent.getModelKey(),
                    changeEvent.getEventType(), changeEvent.getChangeCount());
            if (EventUtils.isNicLayer2UpdateEvent(changeEvent)) {
                sdms.addAll(processNicLayer2Change(endpointIpEntityService, changeEvent));
            }
            else if (EventUtils.isNicIPUpdateEvent(changeEvent)) {
                sdms.addAll(processIpChange(endpointIpEntityService, changeEvent));
            }
            else if (EventUtils.isLayer2L3DomainUpdateEvent(changeEvent) || EventUtils.isL2ExtendedL3DomainUpdateEvent(changeEvent)) {
                // These two checks are not exclusive. One change event can carry both a
                // layer3Domain and an extendedL3Domain change, in which case both handlers run and
                // their SDMs are concatenated.
                if (EventUtils.isLayer2L3DomainUpdateEvent(changeEvent))
                    sdms.addAll(processLayer3Change(inputSDM.getCustomerId(), session, endpointIpEntityService, changeEvent));
                if (EventUtils.isL2ExtendedL3DomainUpdateEvent(changeEvent))
                    sdms.addAll(processL2ExtendedL3Change(session, endpointIpEntityService, changeEvent));
            }
            else if (EventUtils.isNicCreateEvent(changeEvent)) {
                sdms.addAll(processNicCreateEvent(endpointIpEntityService, changeEvent));
            }
            else if (EventUtils.isVPCCreateEvent(changeEvent)) {
                sdms.addAll(endpointIpEntityService.handleVpcCreate(ModelKey.create(changeEvent.getModelKey())));
            }
            else if (EventUtils.isCloudNetworkCreateEvent(changeEvent)) {
                sdms.addAll(endpointIpEntityService.handleCloudNetworkCreate(ModelKey.create(changeEvent.getModelKey())));
            } else if (EventUtils.isLayer2NicUpdateEvent(changeEvent)) {
                sdms.addAll(processLayer2NicChange(changeEvent, session));
            } else {
                // The graph hands this program only the typed change SDMs made for the events
                // above (ChangeEventStoreProgram's EIPSDMHelper: NICCreateChange, NICIPChange,
                // NICLayer2Change, Layer2Layer3Change, Layer2ExtLayer3Change, Layer2NicChange), so
                // any other change event fails the message.
                throw new RuntimeException("Unexpected change event: " + changeEvent);
            }
        }

        // Returned as an immutable copy, and as present even when empty, which separates handled
        // messages from dropped ones.
        return Optional.of(ImmutableList.copyOf(sdms));
    }

    /**
     * Writes every EipSdmPayload in the batch concurrently on the shared executor and returns only
     * after all writes finish. Each EIP uses its own payload timestamp, not the SDM's.
     */
    private void storeFlowEipSdms(SelfDescribingMessageDO inputSDM,
                                  EndpointIpEntityService endpointIpEntityService) throws Exception {
        List<ByteString> eipSdmPayloads = inputSDM.getPayloadsList();
        List<ListenableFuture<?>> tasks = new ArrayList<>();
        for (ByteString payloadBytes : eipSdmPayloads) {
            EipSdmPayload eipPayload = EipSdmPayload.newBuilder().mergeFrom(payloadBytes).build();
            // Exceptions inside a task are logged and swallowed. One bad EIP therefore does not
            // fail the others, and allAsList below does not fail because of them.
            ListenableFuture<?> task = executor.submit(() -> {
                try {
                    EndpointIPEntity eip = new EndpointIPEntity();
                    eip.setPayload(eipPayload.getPayload());
                    // Must follow setPayload, because the name is taken from the IP address
                    // decoded from that payload.
                    eip.setName(eip.getIpAddress().getIpAddress());
                    endpointIpEntityService.updateOrCreateEip(eip, inputSDM.getCustomerId(), eipPayload.getTs(),
                            inputSDM.getSourceId());
                } catch (Exception e) {
                    logger.error("Error while updating eip {}", eipPayload.getPayload());
                }
            });
            tasks.add(task);
        }
        // Blocks the calling thread until every submitted update completes.
        Futures.allAsList(tasks).get();
    }

    private List<SelfDescribingMessageDO> processNicCreateEvent(EndpointIpEntityService endpointIpEntityService, ChangeEvent changeEvent) {
        ModelKey nicMk = ModelKey.create(changeEvent.getModelKey());
        return endpointIpEntityService.handleNicCreate(nicMk);
    }

    /**
     * Handles a change to a layer2 network's plain layer3Domain. If several matching property
     * changes arrive, only the first is used, after a warning.
     */
    private List<SelfDescribingMessageDO> processLayer3Change(int customerId,
                                                         ISession session,
                                                         EndpointIpEntityService endpointIpEntityService,
                                                         ChangeEvent changeEvent) throws Exception {
        List<PropertyChange> changes = changeEvent.getChangeList().stream()
                .filter(c -> c != null && EventUtils.isL3DomainPropertyChange(c, "layer3Domain"))
                .collect(Collectors.toList());
        ModelKey l2Mk = ModelKey.create(changeEvent.getModelKey());

        if (NullOrEmpty.isTrue(changes)) {
            logger.info("For entity {} no vnic layer2 changes found", l2Mk);
            return Collections.emptyList();
        }

        if (changes.size() > 1) {
            logger.warn("VnicLayer2 changes are more than one in one change for entity {}", l2Mk);
        }

        PropertyChange change = changes.get(0);
        SessionUtils sessionUtils = new SessionUtils(session);
        ILayer2Network l2 = (ILayer2Network) session.get(l2Mk, BaseCoreEntity.PropertyName._canonical.name() ).get();
        if (l2 == null) {
            logger.error("Layer2Network is null for mk = {}", l2Mk);
            return Collections.emptyList();
        }

        // An extended domain takes precedence over the plain one, so while it is set, changes to
        // layer3Domain do not move any EIPs.
        if (l2.getExtendedL3Domain() != null) {
            logger.info("extendedL3Domain {} is set for l2 = {}. Ignoring layer3Domain change SDM with oldL3Domain={} " +
                            "and newL3Domain={}.", l2.getExtendedL3Domain().getModelKey(), l2Mk, change.getOldValue(),
                        change.getNewValue());
            return Collections.emptyList();
        }

        // An empty old or new value means the customer's default Layer3 domain. For example, a
        // change from "" to domain D is treated as a move from the default domain's key to D's
        // key.
        ModelKey oldLayer3Mk = NullOrEmpty.isFalse(change.getOldValue()) ? ModelKey.create(change.getOldValue()) :
                               sessionUtils.getModelKey(customerId, Layer3Domain.DEFAULT_DOMAIN, ObjectType.LAYER3_DOMAIN);

        ModelKey newLayer3Mk = NullOrEmpty.isFalse(change.getNewValue()) ? ModelKey.create(change.getNewValue()) :
                               sessionUtils.getModelKey(customerId, Layer3Domain.DEFAULT_DOMAIN, ObjectType.LAYER3_DOMAIN);
        return endpointIpEntityService.processLayer2L3DomainChange(l2Mk, oldLayer3Mk, newLayer3Mk);
    }

    /**
     * Handles extendedL3Domain changes on a layer2 network. Unlike the layer3Domain handler, it
     * skips the event entirely when more than one matching change is present.
     */
    private List<SelfDescribingMessageDO> processL2ExtendedL3Change(ISession session,
                                                                    EndpointIpEntityService endpointIpEntityService,
                                                                    ChangeEvent changeEvent) throws ExecutionException, InterruptedException {
        List<PropertyChange> changes = changeEvent.getChangeList().stream()
                .filter(c -> c != null && EventUtils.isL3DomainPropertyChange(c, "extendedL3Domain"))
                .collect(Collectors.toList());
        ModelKey l2mk = ModelKey.create(changeEvent.getModelKey());

        if (NullOrEmpty.isTrue(changes)) {
            logger.info("For entity {} no extendedL3Domain changes found", l2mk);
            return Collections.emptyList();
        }

        if (changes.size() > 1) {
            logger.warn("extendedL3Domain changes are more than one in one change for entity {}. Skip processing", l2mk);
            return Collections.emptyList();
        }

        ILayer2Network l2 = (ILayer2Network) session.get(l2mk, BaseCoreEntity.PropertyName._canonical.name() ).get();
        if (l2 == null) {
            logger.error("Layer2Network is null for mk={}", l2mk);
            return Collections.emptyList();
        }

        PropertyChange change = changes.get(0);
        // An empty side falls back to the network's plain layer3Domain, or to null if none is set.
        // For example, clearing an extended domain X with plain domain P set gives old=X and
        // new=P, so the EIPs move back to P.
        ModelKey oldLayer3Mk = NullOrEmpty.isFalse(change.getOldValue()) ? ModelKey.create(change.getOldValue()) : l2.getLayer3Domain() != null ?
                l2.getLayer3Domain().getModelKey() : null;
        ModelKey newLayer3Mk = NullOrEmpty.isFalse(change.getNewValue()) ? ModelKey.create(change.getNewValue()) : l2.getLayer3Domain() != null ?
                l2.getLayer3Domain().getModelKey() : null;
        return endpointIpEntityService.processLayer2L3DomainChange(l2mk, oldLayer3Mk, newLayer3Mk);
    }

    private List<SelfDescribingMessageDO> processIpChange(EndpointIpEntityService endpointIpEntityService, ChangeEvent changeEvent) {
        // The filtered changes only gate the call. handleNicIpChange works from the NIC key alone,
        // not from the old and new IP values.
        List<PropertyChange> changes = changeEvent.getChangeList().stream()
                .filter(c -> c != null && EventUtils.isIpPropertyChange(c)).collect(Collectors.toList());
        ModelKey vnicMk = ModelKey.create(changeEvent.getModelKey());

        if (NullOrEmpty.isTrue(changes)) {
            logger.info("For entity {} no vnic layer2 changes found", vnicMk);
            return Collections.emptyList();
        }

        if (changes.size() > 1) {
            logger.warn("VnicLayer2 changes are more than one in one change for entity {}", vnicMk);
        }

        return endpointIpEntityService.handleNicIpChange(vnicMk);
    }

    private List<SelfDescribingMessageDO> processNicLayer2Change(EndpointIpEntityService endpointIpEntityService, ChangeEvent changeEvent) {
        List<PropertyChange> changes = changeEvent.getChangeList().stream()
                .filter(c -> c != null && EventUtils.isLayer2PropertyChange(c, "layer2Network"))
                .collect(Collectors.toList());
        ModelKey vnicMk = ModelKey.create(changeEvent.getModelKey());

        if (NullOrEmpty.isTrue(changes)) {
            logger.info("For entity {} no vnic layer2 changes found", vnicMk);
            return Collections.emptyList();
        }

        if (changes.size() > 1) {
            logger.warn("VnicLayer2 changes are more than one in one change for entity {}", vnicMk);
        }

        PropertyChange change = changes.get(0);
        // An empty old value becomes null, as when a NIC is first attached, and an empty new value
        // becomes null, as when it is detached. The service receives null for the missing side.
        ModelKey oldLayer2Mk = NullOrEmpty.isFalse(change.getOldValue()) ? ModelKey.create(change.getOldValue()) : null;
        ModelKey newLayer2Mk = NullOrEmpty.isFalse(change.getNewValue()) ? ModelKey.create(change.getNewValue()) : null;
        return endpointIpEntityService.processNicLayer2Change(vnicMk, oldLayer2Mk, newLayer2Mk);
    }

    /**
     * Handles NICs added to a layer2 network's _numberedNetworkInterfaces. It moves only the newly
     * added NICs from the domain before this change to the current one. Removals alone, or any
     * failure, yield an empty list.
     */
    private List<SelfDescribingMessageDO> processLayer2NicChange(ChangeEvent changeEvent, ISession session) {
        List<PropertyChange> changes = changeEvent.getChangeList().stream()
                .filter(c -> c != null && EventUtils.isLayer2NicPropertyChange(c, "_numberedNetworkInterfaces"))
                .collect(Collectors.toList());
        ModelKey layer2Mk = ModelKey.create(changeEvent.getModelKey());

        if (NullOrEmpty.isTrue(changes)) {
            logger.info("For entity {} no vnic layer2 changes found", layer2Mk);
            return Collections.emptyList();
        }

        if (changes.size() > 1) {
            logger.warn("Incorrect changes size {}", changes.size());
            return Collections.emptyList();
        }

        try {
            // Each read resolves the effective domain with the extended domain first, so the
            // before and after keys are comparable even when only the extended domain is set.
            ModelKey currentL3Mk = getCurrentL3Mk(session, layer2Mk);
            // Reads the state one time unit before this session began, for example at 999 for a
            // session started at 1000, which is the domain before this version's change.
            IReadSession sessionAtOldTime = SessionFactory.getInstance().getReadSession(configStore, session.getSessionInitTime() - 1);
            ModelKey oldL3DomainMK = getCurrentL3Mk(sessionAtOldTime, layer2Mk);
            // Built from the layer2 key's customer id, not the SDM's, but over the same session as
            // the caller.
            EndpointIpEntityService endpointIpEntityService = new EndpointIpEntityService(layer2Mk.getCustomerId(), session, domainUniqueIdService);
            Set<Reference> addedNicRefs = getAddedNicReferences(changes.get(0).getAddedToCollectionList());
            if (NullOrEmpty.isFalse(addedNicRefs)) {
                logger.info("Added NicRefs size {} for layer 2 {}", addedNicRefs.size(), layer2Mk.getKey());
                return endpointIpEntityService.processLayer2L3DomainChange(layer2Mk, oldL3DomainMK, currentL3Mk, addedNicRefs);
            }
        } catch (Exception e) {
            logger.warn("Error while getting currentL3Mk from layer 2 {}", layer2Mk);
        }
        // Reached when no NICs were added or when lookup failed. The exception is logged without
        // its stack trace and the message still succeeds.
        return Lists.newArrayList();
    }

    private Set<Reference> getAddedNicReferences(ProtocolStringList addedToCollectionList) {
        Set<Reference> nicRefSet = new HashSet<>();
        // Each added collection entry becomes a reference with an empty name, and the set drops
        // duplicate keys.
        addedToCollectionList.forEach(mk -> nicRefSet.add(Reference.createRef(ModelKey.create(mk), "")));
        return nicRefSet;
    }

    // The extended L3 domain, when set, takes precedence over the plain layer3Domain
    private ModelKey getCurrentL3Mk(IReadSession session, ModelKey mk) throws Exception {
        IExtendedL3DomainAware domainAware = (IExtendedL3DomainAware) session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // Returns null when the entity is absent at that session's time, and callers pass that
        // null straight on as a domain key.
        if (domainAware == null) return null;
        if (domainAware.getExtendedL3Domain() != null)
            return domainAware.getExtendedL3Domain().getModelKey();
        return domainAware.getLayer3Domain() != null ? domainAware.getLayer3Domain().getModelKey() : null;
    }
}
