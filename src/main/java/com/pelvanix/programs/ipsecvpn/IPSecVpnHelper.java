/*
 * Builds the self-describing messages that the IPSec VPN programs consume, plus a connection
 * entity mapping message. Each builder fills in the customer id, hash key, type string, payloads,
 * source id and timestamp. The type strings and payload order must match exactly what the
 * receiving program compares and reads by index. getConnectionEntityMappingSDM reads the tunnel
 * through the caller's session and adds the session reference to it in memory. It builds a message
 * only if the tunnel then holds exactly two endpoint configs, and returns null otherwise.
 */
package com.pelvanix.programs.ipsecvpn;

import com.google.protobuf.ByteString;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNTunnel;
import com.pelvanix.model.denormalized.ReferenceDO;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.programs.flow.ConnectionEntityMappingProgram;
import com.pelvanix.programs.store.vmware.policymanager.onprem.PolicyIPSecVpnStoreProgramOnPrem;
import com.pelvanix.storage.session.ISession;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;

public class IPSecVpnHelper {

    /**
     * Sets the hash key to the tunnel GUID derived from the two addresses. The single payload is
     * the serialized config reference, which IPSecVPNTunnelStoreConfigProgram parses and uses as
     * the get-or-create key.
     */
    public SelfDescribingMessageDO getIpSecTunnelSdm(String localAddress, String remoteAddress, Reference
            ipsecVpnConfigRef, String sourceId, int customerId, long timestamp) {
        String tunnelGuid = GuidUtils.getIpSecVpnTunnelGuid(localAddress, remoteAddress);
        ReferenceDO referenceDO = Reference.createReferenceDO(ipsecVpnConfigRef);
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        builder.setCustomerId(customerId);
        builder.setHashKey(tunnelGuid);
        builder.setType("com.pelvanix.ipsecvpn.core.IPSecVpnTunnel.config");
        builder.addPayloads(ByteString.copyFrom(referenceDO.toByteArray()));
        builder.setSourceId(sourceId);
        builder.setTimestamp(timestamp);
        return builder.build();

    }

    /**
     * The parameters put the service first, but the payloads are written router key first and
     * service key second, because IPSecVPNInLRSetterProgram reads them in that order. The hash key
     * is the logicalRouterId passed in.
     */
    public SelfDescribingMessageDO createSetIPSecVPNinLRSDM(Reference ipsecVPNServiceRef, Reference
            logicalRouterRef, String logicalRouterId, String sourceId, int customerId, long timestamp) {
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        builder.setCustomerId(customerId);
        builder.setHashKey(logicalRouterId);
        builder.setType("com.pelvanix.ipsecvpn.core.IPSecVpnInLR.set");
        builder.addPayloads(ByteString.copyFromUtf8(logicalRouterRef.getModelKey().getKey()));
        builder.addPayloads(ByteString.copyFromUtf8(ipsecVPNServiceRef.getModelKey().getKey()));
        builder.setSourceId(sourceId);
        builder.setTimestamp(timestamp);
        return builder.build();
    }

    /**
     * Carries only the router key. IPSecVPNInLRSetterProgram rejects an unset message with any
     * other payload count.
     */
    public SelfDescribingMessageDO createUnsetIPSecVPNinLRSDM(Reference logicalRouterRef, String logicalRouterId,
                                                              String sourceId, int customerId, long timestamp) {
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        builder.setCustomerId(customerId);
        builder.setHashKey(logicalRouterId);
        builder.setType("com.pelvanix.ipsecvpn.core.IPSecVpnInLR.unset");
        builder.addPayloads(ByteString.copyFromUtf8(logicalRouterRef.getModelKey().getKey()));
        builder.setSourceId(sourceId);
        builder.setTimestamp(timestamp);
        return builder.build();
    }

    /**
     * Writes the tunnel key and then the session key, the order
     * IPSecVPNSessionInTunnelSetterProgram reads.
     */
    public SelfDescribingMessageDO createUnsetIPSecVPNinTunnelSDM(Reference tunnelRef, Reference ipsecVPNSessionRef,
                                                                  String tunnelId, String sourceId, int customerId, long timestamp) {
        SelfDescribingMessageDO.Builder builder = SelfDescribingMessageDO.newBuilder();
        builder.setCustomerId(customerId);
        builder.setHashKey(tunnelId);
        builder.setType("com.pelvanix.ipsecvpn.core.IPSecVpnInTunnel.unset");
        builder.addPayloads(ByteString.copyFromUtf8(tunnelRef.getModelKey().getKey()));
        builder.addPayloads(ByteString.copyFromUtf8(ipsecVPNSessionRef.getModelKey().getKey()));
        builder.setSourceId(sourceId);
        builder.setTimestamp(timestamp);
        return builder.build();
    }

    /**
     * Returns null when the tunnel does not exist yet or is not fully formed, so callers must
     * check the result. The added endpoint config is not stored here, so the stored tunnel is
     * unchanged.
     */
    public SelfDescribingMessageDO getConnectionEntityMappingSDM(int customerId, ISession session, ModelKey managerMk,
                                                                 String managerId, Reference vpnSession,
                                                                 Reference ipSecVPNTunnel,
                                                                 List<IPSecVPNPolicyRule> ipSecVPNPolicyRules,
                                                                 Logger logger) throws Exception {
        IPSecVPNTunnel vpnTunnel = session
                .<IPSecVPNTunnel>get(ipSecVPNTunnel.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if (vpnTunnel == null) {
            logger.error("Not sending Connection Entity Mapping ADD sdm as VPN Tunnel is not yet created.");
            return null;
        }
        vpnTunnel.addEndpointConfig(vpnSession);
        if (!isVPNTunnelFullyFormed(vpnTunnel)) {
            logger.error("Not sending Connection Entity Mapping ADD sdm as VPN tunnel is not fully formed.");
            return null;
        }

        // The rules' local networks are flattened into one set of source subnets and their remote
        // networks into the destination subnets, so an address repeated across rules appears once.
        Set<IpAddress> sourceSubnets = ipSecVPNPolicyRules.stream().flatMap(rule -> rule.getLocalNetworks().stream())
                .collect(Collectors.toSet());
        Set<IpAddress> destSubnets = ipSecVPNPolicyRules.stream().flatMap(rule -> rule.getRemoteNetworks().stream())
                .collect(Collectors.toSet());

        // The message is stamped with the session's init time, and
        // PolicyIPSecVpnStoreProgramOnPrem is given as its source.
        return ConnectionEntityMappingProgram
                .getConnectionEntityAddSDM(customerId, session.getSessionInitTime(), managerId,
                        PolicyIPSecVpnStoreProgramOnPrem.class.getName(), managerMk,
                        ipSecVPNTunnel.getModelKey(), sourceSubnets, destSubnets);
    }

    /**
     * Formed means exactly two endpoint configs. One config, or three or more, counts as not
     * formed.
     */
    private boolean isVPNTunnelFullyFormed(IPSecVPNTunnel vpnTunnel) {
        return vpnTunnel.getEndpointConfigs().size() == 2; //TODO : Check if both endpoints belong to tunnel
    }

}
