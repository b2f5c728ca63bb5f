/*
 * Handles unset messages that detach an IPSec VPN session reference from a tunnel, and turns the
 * removal of a tunnel's last endpoint config into a delete request. execute checks the message
 * type and that there are two payloads: the tunnel key, then the session key, as
 * createUnsetIPSecVPNinTunnelSDM writes them. It then opens a session and calls
 * removeIPSecVPNSessionReferenceInTunnel. A true result from that method becomes a delete message
 * built by inventoryUtils, which is the only message this program can return. The session and its
 * helpers are rebuilt for each message.
 */
package com.pelvanix.programs.ipsecvpn;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.BaseSDMProcessor;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionFactory;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;

import javax.annotation.Nonnull;

public class IPSecVPNSessionInTunnelSetterProgram extends BaseSDMProcessor {

    private ISession session;

    protected SessionUtils sessionUtils;

    protected DebugContext debugContext;
    protected InventoryUtils inventoryUtils;

    @Override
    protected Optional<ImmutableList<SelfDescribingMessageDO>> execute(@Nonnull final SelfDescribingMessageDO inputSDM)
            throws Exception {
        String type = inputSDM.getType();
        int payloadCount = inputSDM.getPayloadsCount();
        int customerId = inputSDM.getCustomerId();
        logger.info("IPSecVPNSessionInTunnelSetterProgram Message Type {} and Customer Id {}", type, customerId);


        // This must run before the removal method, because it creates the session and
        // inventoryUtils that the method and the delete step use.
        initializeSession(inputSDM.getTimestamp());
        List<SelfDescribingMessageDO> retSdms = Lists.newArrayList();
        Reference tunnelRef;
        // Only this type is handled. Any other type returns an empty list and changes nothing.
        if (type.equals("com.pelvanix.ipsecvpn.core.IPSecVpnInTunnel.unset")) {
            if (payloadCount != 2) {
                logger.error("Payloads size unexpected {} for customer id {} ", payloadCount, customerId);
                return Optional.absent();
            }
            String tunnelMk = inputSDM.getPayloads(0).toStringUtf8();
            tunnelRef = Reference.createRef(new ModelKey(tunnelMk), null);

            String sessionMk = inputSDM.getPayloads(1).toStringUtf8();
            Reference sessionRef = Reference.createRef(new ModelKey(sessionMk), null);
            boolean deleteTunnel = removeIPSecVPNSessionReferenceInTunnel(tunnelRef, sessionRef);
            // A true result means the session was the tunnel's only endpoint config. The tunnel is
            // then left unchanged in storage, and its deletion is requested through the returned
            // message.
            if (deleteTunnel) {
                retSdms.add(inventoryUtils
                        .generateDeleteSDM(tunnelRef.getModelKey(), this.getClass().getName()));
            }
        }

        return Optional.of(ImmutableList.copyOf(retSdms));
    }

    private void initializeSession(long timeStamp) {
        session = SessionFactory.getInstance()
                .getInitTimeSession(configStore, dataModel, timeStamp, changeEventQueue);
        sessionUtils = new SessionUtils(session);
        debugContext = DebugContext.create(this.getClass().getName());
        inventoryUtils = new InventoryUtils(session);
    }

    /**
     * Returns true only when the tunnel should be deleted. In every other case it returns false,
     * after either removing and storing the reference or leaving the tunnel as it is.
     */
    private boolean removeIPSecVPNSessionReferenceInTunnel(Reference tunnelRef, Reference ipsecVPNSessionRef) throws
            Exception {

        IPSecVPNTunnel tunnel = session.<IPSecVPNTunnel>get(tunnelRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                .get();
        if (tunnel == null) {
            logger.warn("Not removing IPSecVPNSession in IPSecVPNTunnel with key {} for customer {}",
                    tunnelRef.getModelKey(), tunnelRef.getModelKey().getCustomerId());
            return false;
        }
        // Examples: configs {S} with session S gives true and stores nothing; {S, T} removes S,
        // stores {T} and gives false; {T} logs and gives false.
        if (tunnel.getEndpointConfigs().size() == 1 && tunnel.getEndpointConfigs().contains(ipsecVPNSessionRef)) {
            return true;
        } else if (tunnel.getEndpointConfigs().contains(ipsecVPNSessionRef)) {
            tunnel.removeEndpointConfig(ipsecVPNSessionRef);
            session.store(tunnel.getModelKey().getCustomerId(), BaseCoreEntity.PropertyName._canonical.name(), tunnel,
                    debugContext);
            logger.info("Updated IPSecVPNTunnel {} with IPSecVPNSession reference {} for customer {}",
                    tunnel.getModelKey(), ipsecVPNSessionRef, tunnel.getModelKey().getCustomerId());

        } else {
            logger.info("Not storing IPSecVPNTunnel {} as it does not contain the session.",
                    tunnel.getModelKey());
        }

        return false;

    }


}
