/*
 * Builds or updates an IPSec VPN tunnel entity from a tunnel config message that carries one
 * serialized session reference. execute rejects any payload count other than one before a session
 * is opened, then hands the payload to createIPSecVPNTunnel. That method resolves the session and
 * its local and peer endpoints, gets or creates the tunnel under the message's hash key, and names
 * a new tunnel from the two addresses. It then adds the session reference, prunes endpoint configs
 * that share an object id, and stores the tunnel. getIpSecTunnelSdm in IPSecVpnHelper sets this
 * hash key from the local and remote addresses.
 */
package com.pelvanix.programs.ipsecvpn;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.vpn.IPSecVPNLocalEndpoint;
import com.pelvanix.model.core.vpn.IPSecVPNPeerEndpoint;
import com.pelvanix.model.core.vpn.IPSecVPNSession;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class IPSecVPNTunnelStoreConfigProgram extends BaseSDMProcessor {

    private ISession session;

    protected SessionUtils sessionUtils;

    protected DebugContext debugContext;
    private static final int PAYLOAD_COUNT = 1;
    private static final int ZERO_INDEX = 0;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO inputSDM)
            throws Exception {
        String type = inputSDM.getType();
        int payloadCount = inputSDM.getPayloadsCount();
        int customerId = inputSDM.getCustomerId();
        logger.info("IPSecVPNTunnelStoreConfigProgram Message hash {} and Customer Id {}", inputSDM.getHashKey(), customerId);

        // The count is checked before initializeSession, so a message of the wrong shape returns
        // absent without opening a session.
        if (payloadCount != PAYLOAD_COUNT) {
            logger.error("Payloads size unexpected {} for customer id {} ", payloadCount, customerId);
            return Optional.absent();
        }
        initializeSession(inputSDM.getTimestamp());
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
        ByteString payload = inputSDM.getPayloads(ZERO_INDEX);
        // Other types leave the list empty and store nothing, even though a session was opened.
        if (type.equals("com.pelvanix.ipsecvpn.core.IPSecVpnTunnel.config")) {
            createIPSecVPNTunnel(payload, customerId, inputSDM.getHashKey());
        }

        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    private void initializeSession(long timeStamp) {
        session = SessionFactory.getInstance()
                .getInitTimeSession(configStore, dataModel, timeStamp, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        debugContext = DebugContext.create(this.getClass().getName());

    }

    /**
     * Each lookup that fails logs a warning and returns before the tunnel is fetched or created,
     * so a partial session chain never creates a tunnel.
     */
    private void createIPSecVPNTunnel(ByteString payload, int customerId, String hashKey) throws Exception {
        // The payload is a serialized ReferenceDO, as written by getIpSecTunnelSdm.
        ReferenceDO ipSecVPNSessionRefDO = ReferenceDO.parseFrom(payload);
        ModelKey ipSecVPNSessionMK = ModelKey.create(ipSecVPNSessionRefDO.getModelKey());
        IPSecVPNSession ipSecVPNSession = session
                .<IPSecVPNSession>get(ipSecVPNSessionMK, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (ipSecVPNSession == null) {
            logger.warn("Unable to fetch IPSecVPNSession entity {}", ipSecVPNSessionMK.toString());
            return;
        }

        IPSecVPNLocalEndpoint localEndpoint = session.<IPSecVPNLocalEndpoint>get(ipSecVPNSession.getLocalEndpoint().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (localEndpoint == null) {
            logger.warn("Unable to fetch localEndpoint for IPSecVPNSession entity {}", ipSecVPNSession.getModelKey());
            return;
        }

        IPSecVPNPeerEndpoint peerEndpoint = session.<IPSecVPNPeerEndpoint>get(ipSecVPNSession.getPeerEndpoint().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (peerEndpoint == null) {
            logger.warn("Unable to fetch peerEndpoint for IPSecVPNSession entity {}", ipSecVPNSession.getModelKey());
            return;
        }

        String localIp = localEndpoint.getNetworkAddress().toString();
        // The peer side uses the remote private IP when it is set, and otherwise the peer's
        // network address.
        String peerAddress = peerEndpoint.getRemotePrivateIPAddress() == null ? peerEndpoint.getNetworkAddress().toString
                () : peerEndpoint.getRemotePrivateIPAddress().toString();
        IPSecVPNTunnel ipSecVPNTunnel = (IPSecVPNTunnel) sessionUtils
                .getOrCreateObject(customerId, hashKey, ObjectType.IPSEC_VPN_TUNNEL,
                        BaseCoreEntity.PropertyName._canonical.name());
        // A null model key is taken to mean the object was just created. Only then is the name set
        // from the sorted pair of addresses, so an existing tunnel keeps its name.
        if (ipSecVPNTunnel.getModelKey() == null){
            ipSecVPNTunnel.setName(GuidUtils.getSortedIPs(localIp,peerAddress));
        }
        // The new reference is added before pruning, so the pruning step sees it and can count it
        // toward the more-than-two threshold.
        ipSecVPNTunnel.addEndpointConfig(Reference.createFromReferenceDO(ipSecVPNSessionRefDO));
        deleteEndpointConfigOnPremPolicy(ipSecVPNSessionRefDO, ipSecVPNTunnel);
        session.store(customerId, BaseCoreEntity.PropertyName._canonical.name(), ipSecVPNTunnel, debugContext);
        logger.info("Created IPSecVPNTunnel entity {} for tunnel SDM {}", ipSecVPNTunnel.getModelKey(), hashKey);
    }

    /**
     * Acts only when the tunnel holds more than two endpoint configs. Entries whose object id
     * matches the incoming session but whose object type differs are collected first and removed
     * afterwards, so the set is not changed while forEach walks it.
     */
    private void deleteEndpointConfigOnPremPolicy(ReferenceDO ipSecVPNSessionRefDO, IPSecVPNTunnel ipSecVPNTunnel) {
        ModelKey ipSecSessionMk = new ModelKey(ipSecVPNSessionRefDO.getModelKey());
        Set<Reference> endpointConfigs = ipSecVPNTunnel.getEndpointConfigs();
        Set<Reference> endpointsToRemove = new HashSet<>();
        if (endpointConfigs.size() > 2) {
            endpointConfigs.forEach(endPoint -> {
                if (ipSecSessionMk.getObjectId() == endPoint.getModelKey().getObjectId()) {
                    if (ipSecSessionMk.getObjectType() != endPoint.getModelKey().getObjectType()) {
                        // If the incoming session has the policy-based type, the incoming
                        // reference is the one dropped. Otherwise the existing entry is dropped.
                        // Example: configs {A, B, X(id 7, policy-based), new(id 7, other type)}
                        // lose X.
                        if (ipSecSessionMk.getObjectType() == ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION_VALUE) {
                            endpointsToRemove.add(Reference.createFromReferenceDO(ipSecVPNSessionRefDO));
                        } else {
                            endpointsToRemove.add(endPoint);
                        }
                    }

                }

            });
            if (NullOrEmpty.isFalse(endpointsToRemove)) {
                logger.info("Removing endpoint Configs {} from tunnel {}", endpointConfigs.size(),
                        ipSecVPNTunnel.getModelKey());
                ipSecVPNTunnel.getEndpointConfigs().removeAll(endpointsToRemove);
            }
        }
    }
}
