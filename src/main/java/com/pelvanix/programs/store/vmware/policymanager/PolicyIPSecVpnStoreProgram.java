/*
 * Converts a policy-based L3 VPN entity from JSON into IPSec VPN core entities and appends a
 * tunnel message to the caller's sdms list. Guids come from the local and remote public addresses,
 * so the same address pair always resolves to the same session and tunnel. The IPSec service
 * reference is found by looking up the context id carried in the entity's first associated entity.
 * Endpoints and the session are fetched or created through sessionUtils and then overwritten with
 * current values.
 */
package com.pelvanix.programs.store.vmware.policymanager;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.vmware.nsx_policy.model.L3Vpn;
import com.vmware.nsx_policy.model.PolicyBasedL3VpnSession;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.vpn.IPSecVPNLocalEndpoint;
import com.pelvanix.model.core.vpn.IPSecVPNPeerEndpoint;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.policymanager.ipsecvpn.PolicyManagerPolicyBasedIPSecVPNSession;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/*
 1. Creates local and peer endpoint entities; the IPSecVPNService is looked up from the l3vpn context
 2. Protect rules are referred in the IPSec VPN session entity.
 3. Creates a tunnel sdm which refers the IPSec VPN session entity.
 */

public class PolicyIPSecVpnStoreProgram extends BaseNsxPolicyStoreConfigProgram {

    /**
     * Builds the returned list in this order: local endpoint, peer endpoint, protect rules,
     * session config. Any exception is logged and rethrown, the stopwatch stops in the finally
     * block, and the timing line is logged only on success.
     */
    @Override
    protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId,
                                      List<SelfDescribingMessageDO> sdms) {
        logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);
        List<IEntity> ret = Lists.newArrayList();
        PolicyManagerEntity entity = newObj.getVendorObject();
        Stopwatch sw = Stopwatch.createStarted();
        String managerId = CommonUtils.extractHostname(entity.getManagerId());

        try {
            L3Vpn l3Vpn = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE
                    .readValue(entity.getEntityData(), L3Vpn.class);

            //Local endpoint
            String localEpGuid = GuidUtils.getIpSecLocalEndpointGuid(l3Vpn.getLocalAddress());

            // Assumes the first associated entity is a KeyValue holding the context id; an empty
            // list or a different type throws here and is rethrown by the catch below.
            String l3VpnContextId = ((KeyValue) entity.getAssociatedEntities().get(0)).getValue();
            // May be null when no IPSec service is stored for the context; the null then flows
            // into both the local endpoint and the session config.
            Reference l3VpnContextRef = getL3VPNContextReference(customerId, l3VpnContextId, managerId);
            getL3VPNContextReference(customerId, l3VpnContextId, managerId);

            Reference localEPRef = createLocalEndpointEntity(newObj, customerId, ret, l3Vpn, localEpGuid, l3VpnContextRef);
            logger.info("Created a IPSec VPN Local endpoint entity with model key {}", localEPRef.getModelKey());

            //Remote endpoint
            Reference remoteEPRef = createRemoteEndpointEntity(newObj, customerId, ret, managerId, l3Vpn);
            logger.info("Created a IPSec VPN Peer endpoint entity with model key {}", remoteEPRef.getModelKey());

            // The cast assumes a policy-based session; any other subtype throws
            // ClassCastException, which the catch rethrows.
            PolicyBasedL3VpnSession session = (PolicyBasedL3VpnSession) l3Vpn.getL3vpnSession();

            //IPSec Session

            String ipSecSessionGuid = GuidUtils.getIpSecVpnSessionGuid(l3Vpn.getLocalAddress(),
                    l3Vpn.getRemotePublicAddress());

            // Keyed only by the local and remote public address pair, so a later run for the same
            // pair updates the same canonical session.
            PolicyManagerPolicyBasedIPSecVPNSession vpnConfig = sessionUtils.getOrCreateObject(customerId, ipSecSessionGuid,
                    ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, BaseCoreEntity.PropertyName._canonical.name());

            // When NullOrEmpty.isTrue reports the enabled flag as missing, true is used; otherwise
            // the flag's own value passes through.
            L3VpnRulesService rulesService = new L3VpnRulesService(customerId, this.sessionUtils, managerId,
                    NullOrEmpty.isTrue(l3Vpn.getEnabled()) ? true : l3Vpn.getEnabled(),
                    getManagerRef(newObj, customerId));

            List<IPSecVPNPolicyRule> ipSecVPNPolicyRules = rulesService.convertToCoreModelEntity(session.getRules());

            // Each rule references the session by guid, and the session lists the rules at
            // setPolicyRules, giving a two-way link.
            ipSecVPNPolicyRules.forEach(r ->
                    r.setIpsecVPNConfig(this.sessionUtils.createRef(customerId, ipSecSessionGuid,
                            ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION)));

            ret.addAll(ipSecVPNPolicyRules);
            logger.info("Added {} protect rules for customer id {}, l3vpnsession {}",
                    ipSecVPNPolicyRules.size(), customerId, l3Vpn.getDisplayName());

            // References are collected into a set, so rules sharing a guid collapse into one
            // reference.
            Set<Reference> policyRulesRef = ipSecVPNPolicyRules.stream().map(r ->
                    this.sessionUtils.createRef(customerId, r.getObjectGuid(),
                            ObjectType.IPSEC_VPN_POLICY_RULE)).collect(Collectors.toSet());

            vpnConfig.setLocalEndpoint(localEPRef);
            vpnConfig.setPeerEndpoint(remoteEPRef);
            vpnConfig.setPolicyRules(policyRulesRef);
            Reference ipSecVPNTunnel = sessionUtils.createRef(customerId, GuidUtils.getIpSecVpnTunnelGuid(l3Vpn.getLocalAddress(),
                    l3Vpn.getRemotePublicAddress()), ObjectType.IPSEC_VPN_TUNNEL);
            vpnConfig.setIpSecVPNTunnel(ipSecVPNTunnel);
            vpnConfig.setName(l3Vpn.getDisplayName());
            vpnConfig.setManager(getManagerRef(newObj, customerId));
            vpnConfig.setIpsecVPNService(l3VpnContextRef);
            vpnConfig.setIsEnabled(NullOrEmpty.isTrue(l3Vpn.getEnabled()) ? true : l3Vpn.getEnabled());
            // valueOf throws for an SDDC type string that is not a PolicyManagerSddcType constant,
            // and the whole transform then fails.
            vpnConfig.setSddcType(PolicyManagerSddcType.valueOf(entity.getSddcType()));
            ret.add(vpnConfig);

            Reference vpnConfigRef = sessionUtils.createRef(customerId, vpnConfig.getObjectGuid(),
                    ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION);

            SelfDescribingMessageDO tunnelSdm = new IPSecVpnHelper().
                    getIpSecTunnelSdm(l3Vpn.getLocalAddress(), getPeerId(l3Vpn), vpnConfigRef,
                            this.getClass().getName(), customerId, currentTime);

            logger.info("Created an IPSec VPN tunnel SDM for customer {} with tunnel guid {} as hash key",
                    customerId, tunnelSdm.getHashKey());
            // sdms is an output parameter; the tunnel message is added to the caller's list, not
            // to the returned entities.
            sdms.add(tunnelSdm);

        } catch (Exception e) {
            logger.error("Could not transform Network entity {} for customer {}",
                    newObj.getVendorObject().getEntityId(), customerId, e);
            throw Throwables.propagate(e);
        } finally {
            sw.stop();
        }

        logger.info("Completed transform of  PolicyIPSecVPN entity {} for customer {} in {} ms",
                newObj.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));

        return ret;
    }


    private String getPeerId(L3Vpn l3Vpn) {
        return NullOrEmpty.isFalse(l3Vpn.getRemotePrivateAddress()) ? l3Vpn.getRemotePrivateAddress() : l3Vpn.getRemotePublicAddress();
    }

    /**
     * Keyed by the remote public address alone, so sessions to the same peer share one endpoint
     * entity. Addresses are stored as /32 endpoints, and the private one only when present.
     */
    private Reference createRemoteEndpointEntity(BasePolicyCoreEntity newObj, int customerId, List<IEntity> ret,
                                                 String managerId, final L3Vpn l3Vpn) throws Exception{
        String remoteEpGuid = GuidUtils.getIpSecPeerEndpointGuid(l3Vpn.getRemotePublicAddress());
        IPSecVPNPeerEndpoint peerEndpoint =
                sessionUtils.getOrCreateObject(customerId, remoteEpGuid, ObjectType.IPSEC_VPN_PEER_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());
        peerEndpoint.setNetworkAddress(IpAddress.create(l3Vpn.getRemotePublicAddress(), 32,
                IPAddressType.ENDPOINT));
        if (NullOrEmpty.isFalse(l3Vpn.getRemotePrivateAddress())) {
            peerEndpoint.setRemotePrivateIPAddress(IpAddress.create(l3Vpn.getRemotePrivateAddress(),
                    32, IPAddressType.ENDPOINT));
        }
        peerEndpoint.setName(l3Vpn.getRemotePublicAddress());
        peerEndpoint.setManager(getManagerRef(newObj, customerId));
        peerEndpoint.setPeerId(getPeerId(l3Vpn));
        ret.add(peerEndpoint);
        return this.sessionUtils.createRef(customerId, remoteEpGuid, ObjectType.IPSEC_VPN_PEER_ENDPOINT);
    }

    /**
     * The guid is computed by the caller from the local address, which also becomes the endpoint's
     * name and local id.
     */
    private Reference createLocalEndpointEntity(BasePolicyCoreEntity newObj, int customerId, List<IEntity> ret,
                                                L3Vpn l3Vpn, String localEpGuid, Reference l3VpnServiceRef) throws Exception {
        IPSecVPNLocalEndpoint localEndpoint =
                sessionUtils.getOrCreateObject(customerId, localEpGuid, ObjectType.IPSEC_VPN_LOCAL_ENDPOINT,
                        BaseCoreEntity.PropertyName._canonical.name());
        localEndpoint.setNetworkAddress(IpAddress.create(l3Vpn.getLocalAddress(), 32,
                IPAddressType.ENDPOINT));
        localEndpoint.setName(l3Vpn.getLocalAddress());
        localEndpoint.setManager(getManagerRef(newObj, customerId));
        localEndpoint.setIpsecVPNService(l3VpnServiceRef);
        localEndpoint.setLocalId(l3Vpn.getLocalAddress());
        ret.add(localEndpoint);

        return this.sessionUtils.createRef(customerId, localEpGuid, ObjectType.IPSEC_VPN_LOCAL_ENDPOINT);
    }

    /**
     * Builds the service guid from the fixed "L3VpnContext" label, the manager hostname and the
     * context id. Returns a canonical reference when the service exists and null otherwise.
     */
    private Reference getL3VPNContextReference(int customerId, String l3VpnContextId, String managerId)
            throws Exception {
        String l3VpnServiceGuid = GuidUtils.getNSXPolicyManagerEntityGuid("L3VpnContext", managerId,
                l3VpnContextId);
        IPSecVPNService service = this.sessionUtils.<IPSecVPNService>get(customerId, l3VpnServiceGuid,
                ObjectType.IPSEC_VPN_SERVICE, BaseCoreEntity.PropertyName._canonical.name()).get();
        if (service != null) {
            return Reference.createCanonicalRef(service);
        }
        return null;
    }
}
