/*
 * Stores the colo router's side of a DX peering. The single SDM payload is Base64 text of a
 * serialized GenericRouterDxPeeringConfigAssociation, which is the form
 * GenericDxPeeringConfigService builds. execute decodes it, gets or creates the colo-side peering
 * config keyed by the peer ASN and IP, and links it to the cloud-side config reference, the parent
 * router and the manager. It then adds the config to the parent LogicalRouter's peering configs.
 * Both entities go through one session opened at the SDM's timestamp, and every path returns
 * Optional.absent(), so no follow-up SDMs are emitted.
 */
package com.pelvanix.programs.store.common.hybridconnection;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.aws.GenericRouterDxPeeringConfig;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.GenericRouterDxPeeringConfigAssociation;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Store program for colo router DX peering config
 */

public class ColoRouterDxPeeringStoreProgram extends BaseSDMProcessor {

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull SelfDescribingMessageDO inputSDM) throws Exception {
        // The session uses the processor's config store, data model and change-event queue at the
        // SDM's timestamp, and every read and store below goes through it.
        ISession session = SessionFactory.getInstance().getInitTimeSession(configStore, dataModel,
                inputSDM.getTimestamp(), changeEventQueue);
        SessionUtils sessionUtils = new SessionUtils(session);

        // Exactly one payload is accepted; any other count throws IllegalArgumentException before
        // anything is read or stored.
        Preconditions.checkArgument(inputSDM.getPayloadsCount() == 1, "Invalid number of payloads in SDM");
        ByteString payload = inputSDM.getPayloads(0);
        GenericRouterDxPeeringConfigAssociation dxPeeringConfigAssociation =
                GenericRouterDxPeeringConfigAssociation.parseFrom(Base64.getDecoder().decode(payload.toByteArray()));

        //Colo Peering Config
        String peeringConfigGuid = GuidUtils.getPeeringConfigGuid(dxPeeringConfigAssociation.getPeerAsn(), dxPeeringConfigAssociation.getPeerIpAddress());

        // The colo-side GUID comes from the peer ASN and IP and the cloud-side GUID from the local
        // ASN and IP, so each end of the session gets its own key; the service puts the cloud
        // values on the local side.
        Reference coloPeeringRef = sessionUtils.createRef(inputSDM.getCustomerId(), peeringConfigGuid, ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG);

        //Cloud Peering Config
        String cloudPeeringConfigGuid = GuidUtils.getPeeringConfigGuid(dxPeeringConfigAssociation.getLocalAsn(), dxPeeringConfigAssociation.getLocalIpAddress());
        Reference cloudPeeringRef = sessionUtils.createRef(inputSDM.getCustomerId(), cloudPeeringConfigGuid, ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG);

        // Looked up with the same colo-side GUID that coloPeeringRef was built from, so the stored
        // config and the reference added to the router name the same object.
        GenericRouterDxPeeringConfig peeringConfig =
                (GenericRouterDxPeeringConfig) sessionUtils.getOrCreateObject(inputSDM.getCustomerId(), peeringConfigGuid,
                        ObjectType.GENERIC_ROUTER_DX_PEERING_CONFIG,
                        BaseCoreEntity.PropertyName._canonical.name());


        peeringConfig.setAsn(dxPeeringConfigAssociation.getPeerAsn());
        peeringConfig.setIp(IpAddress.create(dxPeeringConfigAssociation.getPeerIpAddress(), 32, IPAddressType.ENDPOINT));
        //Add the cloud peering config to the existing neighbor configs
        Set<Reference> peeringReference = new HashSet<>();
        // Existing neighbours are kept and the cloud reference is merged in through a HashSet, so
        // storing the same association again adds no equal reference twice.
        peeringReference.addAll(peeringConfig.getNeighborConfig());
        peeringReference.add(cloudPeeringRef);
        peeringConfig.setNeighborConfig(peeringReference);

        //Parent router LR , and Manager is the peering router
        ModelKey parentRouterMk = ModelKey.create(dxPeeringConfigAssociation.getParentRouter());
        // parentRouterMk is held in a variable because the same key is used again to load the
        // LogicalRouter.
        peeringConfig.setRoutingEntity(new Reference(parentRouterMk));
        peeringConfig.setManager(new Reference(ModelKey.create(dxPeeringConfigAssociation.getManager())));

        //Get colo LR and add at peering config ref
        LogicalRouter coloLR = (LogicalRouter) session.get(
                parentRouterMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        // When the router is missing, the method returns before either store call, so neither the
        // peering config nor the router is saved.
        if (coloLR == null) {
            logger.warn("Colo router {} does not exist. Skipping creation of peering entity", parentRouterMk);
            return Optional.absent();
        }
        Set<Reference> peeringConfigs = new HashSet<>();
        // This is the same merge as for the neighbour set: the router's existing peering configs
        // stay, and the colo reference is added at most once.
        peeringConfigs.addAll(coloLR.getPeeringConfigs());
        peeringConfigs.add(coloPeeringRef);
        coloLR.setPeeringConfigs(peeringConfigs);

        //Save entities
        session.store(inputSDM.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), peeringConfig,
                DebugContext.create(getClass().getName()));

        // The peering config is stored before the router that points to it; both stores use the
        // canonical property name and a debug context naming this class.
        session.store(inputSDM.getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), coloLR,
                DebugContext.create(getClass().getName()));

        logger.info("Stored Peering config {} for  colo LR {}", coloPeeringRef.getModelKey(), coloLR.getModelKey());
        return Optional.absent();

    }
}
