/*
 * Turns one NSX-T policy-based IPSec VPN session, read as JSON from a vendor entity, into core
 * model entities: a local endpoint, a peer endpoint, the converted policy rules and the session
 * itself, returned together in one list. Endpoint attributes come from Base64-encoded protobuf
 * blobs attached to the entity, and their addresses and ids feed the GUIDs under which the
 * endpoints, session and tunnel are looked up or created. Extra messages go into the caller's sdms
 * list: deletes for rules that have vanished, a tunnel message and an optional connection mapping
 * message. transform fills the customer, manager and builder fields before the private helpers
 * read them.
 */
package com.pelvanix.programs.store.vmware.nsxt;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.vmware.nsx.model.PolicyBasedIPSecVPNSession;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.dp.nsxt.NSXTIPSecVPNLocalEndpointAttributes;
import com.pelvanix.dp.nsxt.NSXTIPSecVPNPeerEndpointAttributes;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.NSXTEntity;
import com.pelvanix.model.vmware.nsxt.core.BaseNsxtCoreEntity;
import com.pelvanix.model.vmware.nsxt.core.NSXTGuidCreator;
import com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNLocalEndpoint;
import com.pelvanix.model.vmware.nsxt.core.NSXTIPSecVPNPeerEndpoint;
import com.pelvanix.model.vmware.nsxt.core.NSXTPolicyBasedIPSecVPNSession;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.codec.binary.Base64;

public class NSXTPolicyBasedIPSecVPNSessionStoreConfigProgram extends BaseNsxtStoreConfigProgram<BaseNsxtCoreEntity> {
    /**
     * Per-call state: transform overwrites these fields on every call and the endpoint helpers
     * read customerId and managerRef from them.
     */
    private String managerId;
    private Reference managerRef;
    private int customerId;
    private NSXTIPSecVPNLocalEndpointAttributes.Builder localEpAttrBuilder;
    private NSXTIPSecVPNPeerEndpointAttributes.Builder peerEpAttrBuilder;

    @Override
    protected List<IEntity> transform(BaseNsxtCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms) {
        List<IEntity> ret = Lists.newArrayList();

        final NSXTEntity nsxtEntity = newObj.getVendorObject();

        // Stored on the instance because createLocalEndpoint and createPeerEndpoint read
        // customerId and managerRef from the fields, not from parameters.
        this.customerId = customerId;
        this.managerRef = getManagerRef(newObj, customerId);
        IPSecVpnHelper ipSecVpnHelper = new IPSecVpnHelper();
        logger.debug("Starting transform for {} customerId {}", nsxtEntity.getEntityId(), customerId);
        NSXTCustomObjectMapper mapper = NSXTCustomObjectMapper.getNSXTCustomMapper();
        // Only the hostname part of the manager id is kept; it goes into the VPN service GUID and
        // the rules converter.
        this.managerId = CommonUtils.extractHostname(nsxtEntity.getManagerId());

        try {
            // A parse failure here, or any later failure, lands in the catch below and is rethrown
            // unchecked.
            PolicyBasedIPSecVPNSession vendorObject = mapper.readValue(nsxtEntity.getEntityData(),
                    PolicyBasedIPSecVPNSession.class);

            // Fresh builders on each call, so attributes from an earlier entity are never merged
            // into this one.
            localEpAttrBuilder = NSXTIPSecVPNLocalEndpointAttributes.newBuilder();
            peerEpAttrBuilder = NSXTIPSecVPNPeerEndpointAttributes.newBuilder();

            //get the local and peer endpoint attributes
            for (KeyValue kv : nsxtEntity.getAssociatedEntities()) {
                // Keys other than these two are ignored; a repeated key merges into the same
                // builder, where protobuf merge overwrites singular fields and appends repeated
                // ones. A missing key leaves that side's attributes with only default field
                // values.
                if (kv.getKey().equals("local_endpoint_attr")) {
                    localEpAttrBuilder.mergeFrom(Base64.decodeBase64(kv.getValue()));
                } else if (kv.getKey().equals("peer_endpoint_attr")) {
                    peerEpAttrBuilder.mergeFrom(Base64.decodeBase64(kv.getValue()));
                }
            }
            NSXTIPSecVPNLocalEndpointAttributes localEndpointAttributes = localEpAttrBuilder.build();
            NSXTIPSecVPNPeerEndpointAttributes peerEndpointAttributes = peerEpAttrBuilder.build();

            //find the core IPSEC VPN session and then add the endpoint references
            String ipsecVPNServiceGuid = NSXTGuidCreator.createGuid(ObjectType.NSXT_IPSEC_VPN_SERVICE,
                    vendorObject.getIpsecVpnServiceId(), managerId);
            // The service reference is shared: the local endpoint and the session both point at
            // it.
            Reference ipsecVPNServiceRef = sessionUtils.createRef(customerId, ipsecVPNServiceGuid,
                    ObjectType.NSXT_IPSEC_VPN_SERVICE);

            NSXTIPSecVPNLocalEndpoint localEndpoint = createLocalEndpoint(localEndpointAttributes, ipsecVPNServiceRef);

            NSXTIPSecVPNPeerEndpoint peerEndpoint = createPeerEndpoint(peerEndpointAttributes);


            // Endpoints are added ahead of the rules and the session, which keeps this order in
            // the returned list.
            ret.add(localEndpoint);
            ret.add(peerEndpoint);

            // The session GUID comes from the local and peer addresses, not from the vendor id, so
            // any session between the same two addresses resolves to the same stored object.
            String ipSecVpnSessionGuid = GuidUtils.getIpSecVpnSessionGuid(localEndpointAttributes.getLocalAddress(), peerEndpointAttributes.getPeerAddress());

            // Returns the previously stored session when one exists, so its old rule set is still
            // available for the deletion check below.
            NSXTPolicyBasedIPSecVPNSession nsxtPolicyBasedIPSecVPNSession = (NSXTPolicyBasedIPSecVPNSession) sessionUtils.getOrCreateObject(customerId, ipSecVpnSessionGuid,
                    ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION, BaseCoreEntity.PropertyName._canonical.name());

            Reference ipsecVPNSessionRef = sessionUtils.createRef(customerId, ipSecVpnSessionGuid, ObjectType.NSXT_POLICY_BASED_IPSEC_VPN_SESSION);

            // Same GUID computation as createLocalEndpoint, so this reference targets the endpoint
            // already added to ret.
            String localEpGuid = GuidUtils.getIpSecLocalEndpointGuid(localEndpointAttributes.getLocalAddress());
            Reference localEpRef = sessionUtils.createRef(customerId, localEpGuid, ObjectType.NSXT_IPSEC_VPN_LOCAL_ENDPOINT);

            String peerIpGuid = GuidUtils.getIpSecPeerEndpointGuid(peerEndpointAttributes.getPeerAddress());
            Reference peerEpRef = sessionUtils.createRef(customerId, peerIpGuid, ObjectType.NSXT_IPSEC_VPN_PEER_ENDPOINT);

            // get all the rules and configure with the IPSEC VPN session
            IPSecVPNRulesConverter rulesConverter = new IPSecVPNRulesConverter(customerId, sessionUtils, managerId, managerRef);

            // Each converted rule gets a back-reference to this session.
            List<IPSecVPNPolicyRule> policyRules = rulesConverter.convertToCoreModelEntity(vendorObject.getPolicyRules());
            policyRules.forEach(r -> {
                r.setIpsecVPNConfig(ipsecVPNSessionRef);
            });

            ret.addAll(policyRules);
            logger.info("Added {} policy rules for customer id {}, NSXTPolicyBasedIPSecVPNSession {}",
                    policyRules.size(), customerId, nsxtPolicyBasedIPSecVPNSession.getName());

            //determine set of policy rules that are deleted
            Set<Reference> policyRuleReferences = policyRules.stream()
                    .map(r -> sessionUtils.createRef(customerId, r.getObjectGuid(), ObjectType.IPSEC_VPN_POLICY_RULE))
                    .collect(Collectors.toSet());

            // Sets.difference yields the old references missing from the new set; e.g. stored {A,
            // B, C} against new {B, C, D} gives {A}. It must run before setPolicyRules below
            // replaces the stored set, or the old rules would be lost.
            Sets.SetView<Reference> deletedPolicyRules = Sets.difference(nsxtPolicyBasedIPSecVPNSession.getPolicyRules(),
                    policyRuleReferences);

            // Delete messages for the vanished rules are keyed under the session's model key.
            generateDeleteSDMs(sdms, ipsecVPNSessionRef.getModelKey(), deletedPolicyRules);

            // The display name serves as both the name and the asset identifier.
            nsxtPolicyBasedIPSecVPNSession.setName(vendorObject.getDisplayName());
            nsxtPolicyBasedIPSecVPNSession.setVendorId(vendorObject.getId());
            nsxtPolicyBasedIPSecVPNSession.setAssetIdentifier(vendorObject.getDisplayName());
            nsxtPolicyBasedIPSecVPNSession.setManager(managerRef);
            nsxtPolicyBasedIPSecVPNSession.setIsEnabled(vendorObject.getEnabled());
            nsxtPolicyBasedIPSecVPNSession.setIpsecVPNService(ipsecVPNServiceRef);
            nsxtPolicyBasedIPSecVPNSession.setLocalEndpoint(localEpRef);
            nsxtPolicyBasedIPSecVPNSession.setPeerEndpoint(peerEpRef);
            nsxtPolicyBasedIPSecVPNSession.setPolicyRules(policyRuleReferences);

            // Unlike the session, the tunnel GUID is built from the local and peer ids rather than
            // the addresses.
            final Reference ipSecVPNTunnel = sessionUtils.createRef(customerId,
                    GuidUtils.getIpSecVpnTunnelGuid(localEndpointAttributes.getLocalId(), peerEndpointAttributes.getPeerId()),
                    ObjectType.IPSEC_VPN_TUNNEL);
            nsxtPolicyBasedIPSecVPNSession.setIpSecVPNTunnel(ipSecVPNTunnel);

            ret.add(nsxtPolicyBasedIPSecVPNSession);

            //create the tunnel entity
            SelfDescribingMessageDO tunnelSdm = ipSecVpnHelper.getIpSecTunnelSdm(localEndpointAttributes.getLocalId(),
                    peerEndpointAttributes.getPeerId(), ipsecVPNSessionRef, getClass().getName(), customerId, currentTime);
            logger.info("Created an IPSec VPN tunnel SDM for customer {} with tunnel guid {} as hash key", customerId, tunnelSdm.getHashKey());
            sdms.add(tunnelSdm);

            // The helper may return null, and then no mapping message is added.
            SelfDescribingMessageDO connectionEntityMappingSDM = ipSecVpnHelper.getConnectionEntityMappingSDM(customerId,
                    session, getManagerRef(newObj, customerId).getModelKey(), managerId, ipsecVPNSessionRef,
                    ipSecVPNTunnel, policyRules, logger);
            if (connectionEntityMappingSDM != null) {
                sdms.add(connectionEntityMappingSDM);
            }
            return ret;
        } catch (Exception e) {
            logger.error("Error in storing NSXTPolicyBasedIPSecVPNSession for customerId {} and managerId {}", customerId, managerId, e);
            // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones
            // in a RuntimeException; any messages already appended to sdms stay there.
            throw Throwables.propagate(e);
        }
    }

    /**
     * Looks up or creates the local endpoint keyed by its local address, then overwrites its
     * fields from the attributes; the address is stored as a /32 endpoint address.
     */
    private NSXTIPSecVPNLocalEndpoint createLocalEndpoint(NSXTIPSecVPNLocalEndpointAttributes localEndpointAttributes, Reference ipsecVpnServiceRef) throws Exception {

        String guid = GuidUtils.getIpSecLocalEndpointGuid(localEndpointAttributes.getLocalAddress());
        NSXTIPSecVPNLocalEndpoint nsxtipSecVPNLocalEndpoint = (NSXTIPSecVPNLocalEndpoint) sessionUtils.getOrCreateObject(customerId, guid,
                ObjectType.NSXT_IPSEC_VPN_LOCAL_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());

        nsxtipSecVPNLocalEndpoint.setName(localEndpointAttributes.getDisplayName());
        nsxtipSecVPNLocalEndpoint.setVendorId(localEndpointAttributes.getId());
        nsxtipSecVPNLocalEndpoint.setAssetIdentifier(localEndpointAttributes.getDisplayName());
        nsxtipSecVPNLocalEndpoint.setManager(managerRef);
        nsxtipSecVPNLocalEndpoint.setNetworkAddress(IpAddress.create(localEndpointAttributes.getLocalAddress(), 32, IPAddressType.ENDPOINT));
        nsxtipSecVPNLocalEndpoint.setIpsecVPNService(ipsecVpnServiceRef);
        nsxtipSecVPNLocalEndpoint.setLocalId(localEndpointAttributes.getLocalId());

        return nsxtipSecVPNLocalEndpoint;
    }

    /**
     * Mirrors createLocalEndpoint for the peer side, keyed by peer address, but records
     * authentication mode and peer id and sets no VPN service reference.
     */
    private NSXTIPSecVPNPeerEndpoint createPeerEndpoint(NSXTIPSecVPNPeerEndpointAttributes peerEndpointAttributes) throws Exception {
        String guid = GuidUtils.getIpSecPeerEndpointGuid(peerEndpointAttributes.getPeerAddress());
        NSXTIPSecVPNPeerEndpoint nsxtipSecVPNPeerEndpoint = (NSXTIPSecVPNPeerEndpoint) sessionUtils.getOrCreateObject(customerId, guid,
                ObjectType.NSXT_IPSEC_VPN_PEER_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());
        nsxtipSecVPNPeerEndpoint.setName(peerEndpointAttributes.getDisplayName());
        nsxtipSecVPNPeerEndpoint.setVendorId(peerEndpointAttributes.getId());
        nsxtipSecVPNPeerEndpoint.setAssetIdentifier(peerEndpointAttributes.getDisplayName());
        nsxtipSecVPNPeerEndpoint.setManager(managerRef);
        nsxtipSecVPNPeerEndpoint.setNetworkAddress(IpAddress.create(peerEndpointAttributes.getPeerAddress(), 32, IPAddressType.ENDPOINT));
        nsxtipSecVPNPeerEndpoint.setAuthenticationMode(peerEndpointAttributes.getAuthenticationMode());
        nsxtipSecVPNPeerEndpoint.setPeerId(peerEndpointAttributes.getPeerId());
        return nsxtipSecVPNPeerEndpoint;
    }
}
