/*
 * Builds the SDM that requests a colo router's DX peering config from the cloud and colo ASN/IP
 * pairs. It resolves the colo IP through Layer3DomainUtils to exactly one router interface, then
 * loads that interface and its manager. It packs both pairs, the interface's router and the
 * manager into a GenericRouterDxPeeringConfigAssociation, Base64-encoded as the single payload.
 * Each failed lookup is logged and returns null rather than throwing, and the session is only read
 * from.
 */
package com.pelvanix.programs.store.common.hybridconnection;

import com.google.common.annotations.VisibleForTesting;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.BaseManager;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.protobufs.GenericRouterDxPeeringConfigAssociation;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.utils.DomainUniqueIdService;
import com.pelvanix.programs.utils.Layer3DomainUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.Base64;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates peering config for remote end
 */
public class GenericDxPeeringConfigService {

    private static final Logger logger = LoggerFactory.getLogger(GenericDxPeeringConfigService.class.getName());

    private final int customerId;
    private final IReadSession session;
    private final Layer3DomainUtils layer3DomainUtils;
    private final SessionUtils sessionUtils;


    /**
     * Builds its own Layer3DomainUtils for the same customer and session, using the
     * DomainUniqueIdService of the session's config store; the package-private constructor accepts
     * one from the caller instead.
     */
    public GenericDxPeeringConfigService(int customerId, ISession session) {
        this(customerId, session, new Layer3DomainUtils(customerId, session,
                DomainUniqueIdService.getInstance(session.getConfigStore())));
    }

    @VisibleForTesting
    GenericDxPeeringConfigService(int customerId, ISession session, Layer3DomainUtils layer3DomainUtils) {
        this.customerId = customerId;
        this.session = session;
        this.sessionUtils = new SessionUtils(session);
        this.layer3DomainUtils = layer3DomainUtils;
    }

    /**
     * cloudAsn/cloudIp become the local side and coloAsn/coloIp the peer side of the association.
     * Returns null when coloIp matches zero or several router interfaces, or when the interface or
     * its manager cannot be loaded.
     */
    public SelfDescribingMessageDO getPeeringConfigSdmForRemoteColoRouter(int cloudAsn, String cloudIp, int coloAsn, String coloIp) throws Exception {
        //Verify if colo IP is valid
        Set<ModelKey> nics = layer3DomainUtils.getPhysicalNicsForIpAddress(coloIp);

        //Filter and get only RI (object type 16)
        nics = nics.stream().filter(n -> n.getObjectType() == ObjectType.ROUTER_INTERFACE_VALUE).collect(Collectors.toSet());
        // The check runs after filtering, so an IP found only on other NIC types also counts as no
        // match.
        if (NullOrEmpty.isTrue(nics)) {
            logger.warn("No Router interface NIC found with coloIp {}", coloIp);
            return null;
        }

        // Ambiguity is not resolved: with two router interfaces on one IP, for example, no SDM is
        // produced.
        if (nics.size() > 1) {
            logger.warn("There are more than 1 router interface for coloIp {}. RI Model Keys {}", coloIp, nics);
            return null;
        }

        //Colo router can be identified with the RI connected to Colo Ip
        ModelKey riMk = nics.iterator().next();
        RouterInterface ri = (RouterInterface) session.get(riMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (ri == null) {
            logger.warn("No Router interface entity  with Model Key {}", riMk);
            return null;
        }

        //Manager id of RI is the registering manager
        if (ri.getManager() == null) {
            logger.warn("No manager for Router interface entity with Model Key {}", riMk);
            return null;
        }

        BaseManager manager = (BaseManager) session.get(ri.getManager().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (manager == null) {
            logger.warn("Manager {} does not exist for Router interface entity with Model Key {}", ri.getManager().getModelKey(), riMk);
            return null;
        }

        GenericRouterDxPeeringConfigAssociation.Builder b = GenericRouterDxPeeringConfigAssociation.newBuilder();
        b.setLocalAsn(cloudAsn);
        b.setLocalIpAddress(cloudIp);
        b.setPeerAsn(coloAsn);
        b.setPeerIpAddress(coloIp);
        // The parent router is the interface's own router, not the manager;
        // ColoRouterDxPeeringStoreProgram loads this key as a LogicalRouter.
        b.setParentRouter(ri.getRouter().getModelKey().toMkProto());
        b.setManager(manager.getModelKey().toMkProto());

        // The serialized message becomes Base64 text and is sent as UTF-8 bytes; the store program
        // reverses this by Base64-decoding the payload bytes before parsing.
        String peeringConfigEncoded = Base64.getEncoder().encodeToString(b.build().toByteArray());
        logger.info("Generating SDM for customer {} and DX peering configuration {}", customerId, b.build().toString());

        // The type names the colo peering create change, the hash key is the manager's name, and
        // the timestamp is this session's init time.
        return SelfDescribingMessageDO.newBuilder()
                .setCustomerId(customerId)
                .setType("com.pelvanix.model.change.ColoPeeringConfigCreate")
                .setSourceId(GenericDxPeeringConfigService.class.getName())
                .setHashKey(manager.getName())
                .setTimestamp(session.getSessionInitTime())
                .addPayloads(ByteString.copyFromUtf8(peeringConfigEncoded))
                .build();

    }

}
