/*
 * Turns one NSX policy-manager record of a policy-based IPSec VPN session into core model
 * entities: a local endpoint, a peer endpoint, protect rules and the session config. These are
 * appended to the list that the base transform returns. The record's JSON supplies the peer data
 * and rules, and its associated key/values supply the local address and L3 VPN context id that
 * feed the GUIDs linking the pieces. Endpoints and the session are fetched or created through
 * sessionUtilsProxy by GUID, so the same addresses resolve to the same objects on each run. For
 * VMC SDDCs it also appends tunnel and connection-mapping messages to the caller's sdms list.
 */
package com.pelvanix.programs.store.vmware.policymanager.onprem;

import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.vmware.nsx_policy.model.PolicyBasedIPSecVpnSession;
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
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.policymanager.KeyValue;
import com.pelvanix.model.vmware.policymanager.PolicyManagerEntity;
import com.pelvanix.model.vmware.policymanager.core.BasePolicyCoreEntity;
import com.pelvanix.model.vmware.policymanager.core.helper.PolicyManagerSddcType;
import com.pelvanix.model.vmware.policymanager.ipsecvpn.PolicyManagerPolicyBasedIPSecVPNSession;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.programs.store.vmware.policymanager.BaseNsxPolicyStoreConfigProgram;
import com.pelvanix.programs.store.vmware.policymanager.deserializers.PolicyManagerCustomObjectMapper;

import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Relies on sessionUtilsProxy, logger, session and currentTime, none of which are declared in this
 * class.
 */
public class PolicyIPSecVpnStoreProgramOnPrem extends BaseNsxPolicyStoreConfigProgram {

	/**
	 * Returns the base entities plus the new ones. Any exception is logged and rethrown unchecked,
	 * so the caller gets either the full list or an exception.
	 */
	@Override
	protected List<IEntity> transform(BasePolicyCoreEntity newObj, int customerId, List<SelfDescribingMessageDO> sdms)
			 {
		
		logger.info("Starting transform for {} customerId {}", newObj.getVendorObject().getEntityId(), customerId);
		IPSecVpnHelper ipSecVpnHelper = new IPSecVpnHelper();
		
		// The base transform runs first, and every entity built below is added to its list.
		List<IEntity> ret = super.transform(newObj, customerId, sdms);
		PolicyManagerEntity  entity = newObj.getVendorObject();
		
		Stopwatch sw = Stopwatch.createStarted();
		// Only the hostname part of the manager id is used, both in the L3 VPN context GUID and in
		// the rules service.
		String managerId = CommonUtils.extractHostname(entity.getManagerId());
		try {
			// A parse failure here is caught below and rethrown.
			PolicyBasedIPSecVpnSession ipSecVpnSession = PolicyManagerCustomObjectMapper.SINGLETON_INSTANCE
					.readValue(entity.getEntityData(), PolicyBasedIPSecVpnSession.class);

			
			String localAddress = null;
			String localEpGuid = null;
			String l3VpnContextId = null;
			Reference l3VpnContextRef = null;
			// Keys are matched exactly and case-sensitively, and a repeated key overwrites the
			// earlier value. If a key is absent, its values stay null and are passed on as null to
			// the endpoint, GUID and service-reference calls.
			if (NullOrEmpty.isFalse(entity.getAssociatedEntities())) {
				for (KeyValue kv : entity.getAssociatedEntities()) {
					if (kv.getKey().equals("l3vpncontextid")) {
						l3VpnContextId = kv.getValue();
						l3VpnContextRef = getL3VPNContextReference(customerId, l3VpnContextId, managerId);

					} else if (kv.getKey().equals("LocalAddressId")) {
						localAddress = kv.getValue();
						localEpGuid = GuidUtils.getIpSecLocalEndpointGuid(localAddress);
						
					}
				}
			}

			getL3VPNContextReference(customerId, l3VpnContextId, managerId);

			// create an IPSec VPN Local endpoint entity.
			Reference localEPRef = createLocalEndpointEntity(newObj, customerId, ret, localAddress, localEpGuid, l3VpnContextRef);
			logger.info("Created a IPSec VPN Local endpoint entity with model key {}", localEPRef.getModelKey());

			// create an ipsec VPN Remote endpoint entity.
			Reference remoteEPRef = createRemoteEndpointEntity(newObj, customerId, ret,  managerId, ipSecVpnSession);
			logger.info("Created a IPSec VPN Peer endpoint entity with model key {}", remoteEPRef.getModelKey());

			// The session GUID is derived from the local and peer addresses, so one address pair
			// maps to one session object. The tunnel GUID below is built from the same pair.
			String ipSecSessionGuid = GuidUtils.getIpSecVpnSessionGuid(localAddress, ipSecVpnSession.getPeerAddress());
			PolicyManagerPolicyBasedIPSecVPNSession vpnConfig = (PolicyManagerPolicyBasedIPSecVPNSession) sessionUtilsProxy
					.getOrCreateObject(customerId, ipSecSessionGuid, ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION, BaseCoreEntity.PropertyName._canonical.name());

			IPSecVpnRulesService rulesService = new IPSecVpnRulesService(customerId, sessionUtilsProxy, managerId,
					NullOrEmpty.isTrue(ipSecVpnSession.getEnabled()) ? true : ipSecVpnSession.getEnabled(), getManagerRef(newObj, customerId));
			List<IPSecVPNPolicyRule> ipSecVPNPolicyRules = rulesService.convertToCoreModelEntity(ipSecVpnSession.getRules());
			// Each rule points back to the session through a reference built from the same GUID as
			// vpnConfig.
			ipSecVPNPolicyRules.forEach(r -> r.setIpsecVPNConfig(sessionUtilsProxy.createRef(customerId, ipSecSessionGuid, ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION)));
			ret.addAll(ipSecVPNPolicyRules);
			logger.info("Added {} protect rules for customer id {}, l3vpnsession {}", ipSecVPNPolicyRules.size(), customerId, ipSecVpnSession.getDisplayName());

		
			// Collecting to a set drops duplicate rule references.
			Set<Reference> policyRulesRef = ipSecVPNPolicyRules.stream()
					.map(r -> sessionUtilsProxy.createRef(customerId, r.getObjectGuid(), ObjectType.IPSEC_VPN_POLICY_RULE))
					.collect(Collectors.toSet());

			

			vpnConfig.setLocalEndpoint(localEPRef);
			vpnConfig.setPeerEndpoint(remoteEPRef);

			vpnConfig.setPolicyRules(policyRulesRef);
			
			Reference ipSecVPNTunnel = sessionUtilsProxy.createRef(customerId, GuidUtils.getIpSecVpnTunnelGuid(localAddress, ipSecVpnSession.getPeerAddress()), ObjectType.IPSEC_VPN_TUNNEL);
			
			
			vpnConfig.setIpSecVPNTunnel(ipSecVPNTunnel);
			vpnConfig.setName(ipSecVpnSession.getDisplayName());
			vpnConfig.setManager(getManagerRef(newObj, customerId));
			vpnConfig.setIpsecVPNService(l3VpnContextRef);
			vpnConfig.setIsEnabled( NullOrEmpty.isTrue(ipSecVpnSession.getEnabled()) ? true :  ipSecVpnSession.getEnabled());
			
			
			// Enum valueOf throws if the stored SDDC type matches no constant, and that exception
			// goes through the catch below.
			vpnConfig.setSddcType(PolicyManagerSddcType.valueOf(entity.getSddcType()));
			
			ret.add(vpnConfig);
			
			// Built from the session object's own GUID, for use by the VMC-only messages.
			Reference vpnConfigRef = sessionUtilsProxy.createRef(customerId, vpnConfig.getObjectGuid(), ObjectType.POLICYMANAGER_POLICY_BASED_IPSEC_VPN_SESSION);
			// Tunnel and connection-mapping messages are produced only for VMC; other SDDC types
			// get entities alone.
			if (vpnConfig.getSddcType().equals(PolicyManagerSddcType.VMC)){
				SelfDescribingMessageDO tunnelSdm =  ipSecVpnHelper.getIpSecTunnelSdm(localAddress, ipSecVpnSession.getPeerAddress(), vpnConfigRef, getClass().getName(),  customerId, currentTime);		
				logger.info("Created an IPSec VPN tunnel SDM for customer {} with tunnel guid {} as hash key", customerId, tunnelSdm.getHashKey());	
				sdms.add( tunnelSdm);
				SelfDescribingMessageDO connectionEntityMappingSDM = ipSecVpnHelper.getConnectionEntityMappingSDM(customerId, session, getManagerRef(newObj, customerId).getModelKey(),managerId, vpnConfigRef, ipSecVPNTunnel, ipSecVPNPolicyRules, logger);
				// The helper may return null, in which case no mapping message is added.
				if(connectionEntityMappingSDM!= null)
					sdms.add(connectionEntityMappingSDM);
			}
			

		} catch (Exception e) {
			logger.error("Could not transform Network entity {} for customer {}",newObj.getVendorObject().getEntityId(), customerId , e );
			// Unchecked exceptions and errors are rethrown as they are, and checked ones are
			// wrapped in a RuntimeException.
			throw Throwables.propagate(e);
		} finally {
			// The stopwatch is stopped on both paths, but its elapsed time is logged only after a
			// successful transform.
			sw.stop();
		}
		

		logger.info("Completed transform of  PolicyIPSecVPN entity {} for customer {} in {} ms", newObj.getVendorObject().getEntityId(), customerId, sw.elapsed(TimeUnit.MILLISECONDS));
		return ret;

	}

	/**
	 * The peer endpoint is keyed by the peer address alone, so sessions to the same peer share one
	 * object. Both its network address and its remote private address are set to that peer as a
	 * /32 endpoint. The entity is appended to ret, and a reference with the same GUID is returned.
	 */
	private Reference createRemoteEndpointEntity(BasePolicyCoreEntity newObj, int customerId, List<IEntity> ret, 
			String managerId, PolicyBasedIPSecVpnSession ipSecVpnSession) throws Exception {
					String remoteEpGuid = GuidUtils.getIpSecPeerEndpointGuid(  ipSecVpnSession.getPeerAddress());
					IPSecVPNPeerEndpoint  peerEndpoint =  (IPSecVPNPeerEndpoint) sessionUtilsProxy
							.getOrCreateObject(customerId, remoteEpGuid, ObjectType.IPSEC_VPN_PEER_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());
					// The prefix length is 32, so the peer is recorded as a single host.
					peerEndpoint.setNetworkAddress(IpAddress.create(ipSecVpnSession.getPeerAddress(), 32,IPAddressType.ENDPOINT));
					peerEndpoint.setRemotePrivateIPAddress(IpAddress.create(ipSecVpnSession.getPeerAddress(), 32,IPAddressType.ENDPOINT));
					peerEndpoint.setName(ipSecVpnSession.getPeerAddress());
					peerEndpoint.setManager(getManagerRef(newObj, customerId));
					peerEndpoint.setPeerId(ipSecVpnSession.getPeerId());
					ret.add(peerEndpoint);
					return sessionUtilsProxy.createRef(customerId, remoteEpGuid, ObjectType.IPSEC_VPN_PEER_ENDPOINT);
	}

	/**
	 * The local endpoint is keyed by the GUID computed from the LocalAddressId value. The address
	 * is used as its /32 network address, its name and its local id. The L3 VPN context reference
	 * becomes its IPSec VPN service, and the entity is added to ret before its reference is
	 * returned.
	 */
	private Reference createLocalEndpointEntity(BasePolicyCoreEntity newObj, int customerId, List<IEntity> ret,
			String localAddress, String localEpGuid, Reference l3VpnServiceRef) throws Exception {
		IPSecVPNLocalEndpoint localEndpoint = (IPSecVPNLocalEndpoint) sessionUtilsProxy.getOrCreateObject(customerId,
				localEpGuid, ObjectType.IPSEC_VPN_LOCAL_ENDPOINT, BaseCoreEntity.PropertyName._canonical.name());
		localEndpoint.setNetworkAddress(IpAddress.create(localAddress, 32, IPAddressType.ENDPOINT));
		localEndpoint.setName(localAddress);
		localEndpoint.setManager(getManagerRef(newObj, customerId));
		localEndpoint.setIpsecVPNService(l3VpnServiceRef);
		localEndpoint.setLocalId(localAddress);
		ret.add(localEndpoint);
		return sessionUtilsProxy.createRef(customerId, localEpGuid, ObjectType.IPSEC_VPN_LOCAL_ENDPOINT);
	}

	/**
	 * Combines the fixed type name "L3VpnContext", the manager hostname and the context id into a
	 * GUID. It only builds a reference and neither fetches nor creates the service object.
	 */
	private Reference getL3VPNContextReference(int customerId, String l3VpnContextId, String managerId) throws Exception {
		String l3VpnServiceGuid = GuidUtils.getNSXPolicyManagerEntityGuid("L3VpnContext", managerId, l3VpnContextId);
		return sessionUtilsProxy.createRef(customerId, l3VpnServiceGuid, ObjectType.IPSEC_VPN_SERVICE);
	}

}
