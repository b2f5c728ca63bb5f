/*
 * Maps an edge's IPsec section into NSX IPsec VPN service, session, endpoint and policy-rule
 * entities, stores them, and collects change messages. process takes one of two paths:
 * disableIPSec when no sites exist, otherwise mapIPSecConfig. Either way it puts the resulting
 * service reference on the logical router. mapIPSecConfig has processSiteData store each site's
 * endpoints, rule, session and tunnel SDM, then records session-set changes, stores the service
 * and updates local-id associations. The sdms list is instance state that only grows and is
 * returned as-is, so one instance reused for several edges keeps returning earlier messages.
 */
package com.pelvanix.programs.store.vmware.nsx.mapper;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.GuidUtils;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.vpn.Action;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.protobufs.SelfDescribingMessageDO;
import com.pelvanix.model.vmware.VMwareModelUtils;
import com.pelvanix.model.vmware.nsx.core.NSXIPSecVPNLocalEndpoint;
import com.pelvanix.model.vmware.nsx.core.NSXIPSecVPNPeerEndpoint;
import com.pelvanix.model.vmware.nsx.core.NSXIPSecVPNService;
import com.pelvanix.model.vmware.nsx.core.NSXPolicyBasedIPSecVPNSession;
import com.pelvanix.model.vmware.nsx.v4_0.Features;
import com.pelvanix.model.vmware.nsx.v4_0.Features.Ipsec.Sites.Site;
import com.pelvanix.programs.common.EntityAssociationService;
import com.pelvanix.programs.ipsecvpn.IPSecVpnHelper;
import com.pelvanix.storage.DebugContext;
import com.pelvanix.storage.session.ISession;
import com.pelvanix.storage.session.InventoryUtils;
import com.pelvanix.storage.session.SessionUtils;

import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.pelvanix.model.core.BaseCoreEntity.PropertyName._canonical;
import static com.pelvanix.model.protobufs.ObjectType.EDGE_DEVICE;
import static com.pelvanix.model.protobufs.ObjectType.IPSEC_VPN_POLICY_RULE;
import static com.pelvanix.model.protobufs.ObjectType.IPSEC_VPN_TUNNEL;
import static com.pelvanix.model.protobufs.ObjectType.LOGICAL_ROUTER;
import static com.pelvanix.model.protobufs.ObjectType.NSX_IPSEC_VPN_LOCAL_ENDPOINT;
import static com.pelvanix.model.protobufs.ObjectType.NSX_IPSEC_VPN_PEER_ENDPOINT;
import static com.pelvanix.model.protobufs.ObjectType.NSX_IPSEC_VPN_SERVICE;
import static com.pelvanix.model.protobufs.ObjectType.NSX_MANAGER;
import static com.pelvanix.model.protobufs.ObjectType.NSX_POLICY_BASED_IPSEC_VPN_SESSION;

/**
 * Mapper Class for mapping NSX IPSEC VPN configuration to core objects.
 */
public class EdgeIpsecVpnService {
    private static final Logger logger = LoggerFactory.getLogger(EdgeIpsecVpnService.class);
    private final ISession session;

    /**
     * Shared by processSiteData, mapIPSecConfig and disableIPSec. No shown code clears it, and
     * process returns this same list object.
     */
    private final List<SelfDescribingMessageDO> sdms;
    private final SessionUtils sessionUtils;
    private final InventoryUtils inventoryUtils;
    private final DebugContext ctx;
	/**
	 * Used only by manageLocalIdAssociatedEntities.
	 */
	private EntityAssociationService entityAssociationService;

    /**
     * Every helper is bound to the session passed in here.
     */
    EdgeIpsecVpnService(final ISession session) {
        this.session = session;
        sessionUtils = new SessionUtils(session);
        inventoryUtils = new InventoryUtils(session);
        ctx = DebugContext.create(getClass().getName());
		entityAssociationService = new EntityAssociationService(session);
        sdms = Lists.newArrayList();
    }

    /**
     * API to create/update {@code NSXIPSecVPNService} object corresponding to {@code ipsec}
     *
     * @param cid           customer id
     * @param managerId     host name of NSX Manager like: 192.168.0.2
     * @param edgeId        unique NSX identifier for Edge like: edge-51
     * @param logicalRouter {@code LogicalRouter} object created for edge with edgeId
     * @param features      the NSX features object from which Edge features like IPSec are extracted
     * @return list of SDMs for changes in IPSEC VPN sessions and for the VPN tunnels, possibly empty
     */
    public final List<SelfDescribingMessageDO> process(int cid, String managerId, String edgeId,
                                    LogicalRouter logicalRouter,
                                    Features features) {
        // logicalRouter must be non-null, because it is used before the try body can fail and
        // again in the catch. Errors are logged with the router guid and customer id, then
        // rethrown unchecked.
        try {
            Reference logicalRouterRef = getLogicalRouterRef(cid, logicalRouter);
            // A null features object is allowed here because areVPNSitesPresent checks it. That
            // case takes the disable path.
            boolean vpnSitesPresent = areVPNSitesPresent(features);
            Reference ipsecVpn;
            if (!vpnSitesPresent) {
                ipsecVpn = disableIPSec(cid, managerId, edgeId, logicalRouterRef);
            } else {
                ipsecVpn = mapIPSecConfig(cid, managerId, edgeId, features.getIpsec(),
                        logicalRouterRef);
            }
            // Only the caller's in-memory router is updated. This class never stores the
            // LogicalRouter.
            logicalRouter.setIpsecVPNService(ipsecVpn);
            return sdms;
        } catch (Exception e) {
            logger.error("Error in processing ipsec data for vrf guid={}, customerId={}", logicalRouter.getObjectGuid(),
                    cid, e);
            throw Throwables.propagate(e);
        }
    }

    /**
     * The session's local endpoint reference must be non-null. The endpoint is loaded from its
     * canonical store, and a missing endpoint raises a RuntimeException naming both keys.
     * Otherwise the result matches the String overload applied to the endpoint's localId.
     */
    public static String getVpnSiteUUID(final ISession session,
										final NSXPolicyBasedIPSecVPNSession ipSecVPNSession)
            throws Exception {
        Preconditions.checkNotNull(ipSecVPNSession, "ipSecVPNSession");
        NSXIPSecVPNLocalEndpoint localEndpoint = (NSXIPSecVPNLocalEndpoint) session.get(ipSecVPNSession.getLocalEndpoint().getModelKey(),
                BaseCoreEntity.PropertyName._canonical.name()).get();
        if (localEndpoint == null) {
            throw new RuntimeException(String.format("NSXIPSecVPNLocalEndpoint=%s not found for NSXPolicyBasedIPSecVPNSession=%s",
                    ipSecVPNSession.getLocalEndpoint().getModelKey().getKey(),
                    ipSecVPNSession.getModelKey().getKey()));
        }
        return getVpnSiteUUID(localEndpoint.getLocalId());
    }

    /**
     * The result is "[X]-[localId]", where X is the string form of ObjectType.IPSEC_VPN_SESSION.
     * For localId "site-a" that gives "[X]-[site-a]". manageLocalIdAssociatedEntities uses this
     * value as the association key, so sessions sharing a localId share one key.
     */
    public static String getVpnSiteUUID(final String localId) {
        Preconditions.checkNotNull(localId, "localId");
        return String.format("[%s]-[%s]", ObjectType.IPSEC_VPN_SESSION, localId);
    }

    private Reference mapIPSecConfig(int cid,
                                     String managerId,
                                     String edgeId,
                                     Features.Ipsec ipsec,
                                     Reference logicalRouterRef)
            throws Exception {
        logger.info("Map ipsec vpn for logicalRouter {}", logicalRouterRef.getModelKey());
        // disableIPSec builds the same guid from the same inputs, so both paths update one service
        // entity per manager and edge.
        String ipsecVPNServiceGuid = GuidUtils.getIpsecVPNGuid(managerId, edgeId, EDGE_DEVICE);

        NSXIPSecVPNService nsxipSecVPNService = (NSXIPSecVPNService) sessionUtils.getOrCreateObject(cid, ipsecVPNServiceGuid, NSX_IPSEC_VPN_SERVICE, _canonical.name());
        nsxipSecVPNService.setName(edgeId);
        nsxipSecVPNService.setEnabled(ipsec.isEnabled());

        // The copy is taken before setIpsecVPNSessions replaces the set, so the comparison below
        // sees the previous state.
        Set<Reference> oldSessionRefs = Sets.newHashSet(nsxipSecVPNService.getIpsecVPNSessions());

        // Each session is stored inside processSiteData before the service itself is stored.
        Map<NSXPolicyBasedIPSecVPNSession, String> currentSessionsMap =
				processSiteData(cid, managerId, sessionUtils.createRef(cid, ipsecVPNServiceGuid, NSX_IPSEC_VPN_SERVICE),
						ipsec);
		Set<Reference> currentSiteRefs = currentSessionsMap.keySet().stream().map(Reference::createCanonicalRef).collect(Collectors.toSet());
        nsxipSecVPNService.setIpsecVPNSessions(currentSiteRefs);

        // A change message is produced only when the session set differs. A null result from
        // getInventoryChangeSDM is dropped.
        if (!currentSiteRefs.equals(oldSessionRefs)) {
            SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(oldSessionRefs, currentSiteRefs, getClass().getName());
            if (sdm != null)
                sdms.add(sdm);
        }

        nsxipSecVPNService.setLogicalRouter(logicalRouterRef);
		session.store(cid, BaseCoreEntity.PropertyName._canonical.name(), nsxipSecVPNService, ctx);
		// Runs after the service is stored and needs the session-to-localId pairs that
		// processSiteData returned.
		manageLocalIdAssociatedEntities(cid, currentSessionsMap);
        return new Reference(nsxipSecVPNService.getModelKey());
    }

	/**
	 * The two passes mean all removals for disabled sessions run before any addition for enabled
	 * ones. So within one call, an add for a site UUID is never followed by a remove of that UUID.
	 */
	private void manageLocalIdAssociatedEntities(int cid,
								Map<NSXPolicyBasedIPSecVPNSession, String> currentSessionsMap)
			throws Exception {
		for (Entry<NSXPolicyBasedIPSecVPNSession, String> e : currentSessionsMap.entrySet()) {
			final NSXPolicyBasedIPSecVPNSession nsxPolicyBasedIPSecVPNSession = e.getKey();
			Reference ref = Reference.createCanonicalRef(nsxPolicyBasedIPSecVPNSession);
			if (!nsxPolicyBasedIPSecVPNSession.isIsEnabled()) {
				entityAssociationService.remove(cid, ref.getModelKey(), ObjectType.IPSEC_VPN_SESSION.name(), getVpnSiteUUID(e.getValue()));
			}
		}

		for (Entry<NSXPolicyBasedIPSecVPNSession, String> e : currentSessionsMap.entrySet()) {
			final NSXPolicyBasedIPSecVPNSession nsxPolicyBasedIPSecVPNSession = e.getKey();
			Reference ref = Reference.createCanonicalRef(nsxPolicyBasedIPSecVPNSession);
			if (nsxPolicyBasedIPSecVPNSession.isIsEnabled()) {
				entityAssociationService.add(cid, ref.getModelKey(), ObjectType.IPSEC_VPN_SESSION.name(), getVpnSiteUUID(e.getValue()));
			}
		}
	}

    /**
     * ipsec.getSites() must be non-null. process guarantees this only through areVPNSitesPresent.
     * For each site, the local endpoint, peer endpoint and policy rule are stored before the
     * session, and the session holds references to all of them. The map pairs each stored session
     * with its site's localId. One tunnel SDM is added per site, whether the site is enabled or
     * not.
     */
    private Map<NSXPolicyBasedIPSecVPNSession, String> processSiteData(int cid, String managerId,
                                    Reference ipsecVPNServiceRef,
                                    Features.Ipsec ipsec) throws Exception {
		final Map<NSXPolicyBasedIPSecVPNSession, String> sessionToLocalIdMap = Maps.newHashMap();
        for (Site s: ipsec.getSites().getSite()) {
            // NSXPolicyBasedIPSecVPNSession guid uses local IP + peer IP

			String sessionGuid = GuidUtils.getIpSecVpnSessionGuid(s.getLocalIp(), s.getPeerIp());
            NSXPolicyBasedIPSecVPNSession nsxPolicyBasedIPSecVPNSession =
					(NSXPolicyBasedIPSecVPNSession) sessionUtils.getOrCreateObject(cid, sessionGuid,
							NSX_POLICY_BASED_IPSEC_VPN_SESSION, _canonical.name());
            nsxPolicyBasedIPSecVPNSession.setVendorId(s.getSiteId());
            nsxPolicyBasedIPSecVPNSession.setName(s.getName());
            nsxPolicyBasedIPSecVPNSession.setManager(sessionUtils.createRef(cid, managerId, NSX_MANAGER));
            nsxPolicyBasedIPSecVPNSession.setIsEnabled(s.isEnabled());
            nsxPolicyBasedIPSecVPNSession.setIpsecVPNService(ipsecVPNServiceRef);

            // Built from the guid rather than the session object, so the peer endpoint, the policy
            // rule and the tunnel SDM can refer to the session before it is stored.
            Reference sessionRef = sessionUtils.createRef(cid, sessionGuid,
            		NSX_POLICY_BASED_IPSEC_VPN_SESSION);

            // process localEndpoint
            String localEpGuid = GuidUtils.getIpSecLocalEndpointGuid(s.getLocalIp());
            NSXIPSecVPNLocalEndpoint localEndpoint =  (NSXIPSecVPNLocalEndpoint)
            		sessionUtils.getOrCreateObject(cid, localEpGuid, NSX_IPSEC_VPN_LOCAL_ENDPOINT, _canonical.name());
            localEndpoint.setLocalId(s.getLocalId());
            // The endpoint is recorded as a single-host /32 address.
            localEndpoint.setNetworkAddress(IpAddress.create(s.getLocalIp(), 32, IPAddressType.ENDPOINT));
            localEndpoint.setIpsecVPNService(ipsecVPNServiceRef);
            session.store(cid, _canonical.name(), localEndpoint, ctx);

            Reference localEpRef = sessionUtils.createRef(cid, localEpGuid,
            		NSX_IPSEC_VPN_LOCAL_ENDPOINT);
            nsxPolicyBasedIPSecVPNSession.setLocalEndpoint(localEpRef);

            // process peerEndpoint
            String peerEpGuid = GuidUtils.getIpSecPeerEndpointGuid(s.getPeerIp());
			NSXIPSecVPNPeerEndpoint peerEndpoint = (NSXIPSecVPNPeerEndpoint) sessionUtils.getOrCreateObject(cid, peerEpGuid, NSX_IPSEC_VPN_PEER_ENDPOINT, _canonical.name());
            peerEndpoint.setPeerId(s.getPeerId());
			peerEndpoint.setNetworkAddress(IpAddress.create(s.getPeerIp(), 32, IPAddressType.ENDPOINT));
			peerEndpoint.setAuthenticationMode(s.getAuthenticationMode());
            peerEndpoint.setIpsecVPNConfig(sessionRef);

            // The tunnel guid comes from the same local and peer IP pair as the session. The
            // tunnel is only referenced here and described by the SDM added below; this class does
            // not store it.
            Reference ipSecVPNTunnel = sessionUtils.createRef(cid, GuidUtils.getIpSecVpnTunnelGuid(s.getLocalIp(), s.getPeerIp()),
					IPSEC_VPN_TUNNEL);
            nsxPolicyBasedIPSecVPNSession.setIpSecVPNTunnel(ipSecVPNTunnel);

			session.store(cid, _canonical.name(), peerEndpoint, ctx);

            Reference peerEpRef = sessionUtils.createRef(cid, peerEpGuid,
            		NSX_IPSEC_VPN_PEER_ENDPOINT);
            nsxPolicyBasedIPSecVPNSession.setPeerEndpoint(peerEpRef);

            // set local & remote networks to create IPSecVPNPolicyRule object
			Set<IpAddress> localSubnets = Sets.newHashSet();
			// A subnet that fails to parse is logged and skipped, so one bad entry does not drop
			// the site. The rule receives the remaining subnets, and the set may be empty.
			if (s.getLocalSubnets() != null && NullOrEmpty.isFalse(s.getLocalSubnets().getSubnet())) {
				for (String subnet: s.getLocalSubnets().getSubnet()) {
					try {
						localSubnets.add(getSubnet(subnet));
					} catch (Exception e) {
						logger.error("Error in parsing local subnet={} for site={}", subnet, s.getSiteId(), e);
					}
				}
			}

			Set<IpAddress> peeredSubnets = Sets.newHashSet();
			if (s.getPeerSubnets() != null && NullOrEmpty.isFalse(s.getPeerSubnets().getSubnet())) {
				for (String subnet: s.getPeerSubnets().getSubnet()) {
					try {
						peeredSubnets.add(getSubnet(subnet));
					} catch (Exception e) {
						logger.error("Error in parsing peered subnet={} for site={}", subnet, s.getSiteId(), e);
					}
				}
			}

            // This guid is keyed by site id and manager, while the session guid is keyed by IP
            // pair. A site whose IPs change keeps its rule guid but gets a different session.
            String policyRuleGuid = new StringBuilder()
                    .append(VMwareModelUtils.getObjectGuid(s.getSiteId(), managerId))
                    .append('-')
                    .append('[')
                    .append(IPSEC_VPN_POLICY_RULE)
                    .append(']')
                    .toString();
            IPSecVPNPolicyRule policyRule =
					(IPSecVPNPolicyRule) sessionUtils.getOrCreateObject(cid, policyRuleGuid, IPSEC_VPN_POLICY_RULE, _canonical.name());
            policyRule.setIpsecVPNConfig(sessionRef);
            policyRule.setLocalNetworks(localSubnets);
            policyRule.setRemoteNetworks(peeredSubnets);
            policyRule.setEnabled(s.isEnabled());
			// Every rule written here uses PROTECT.
			policyRule.setAction(Action.PROTECT);
            session.store(cid, _canonical.name(), policyRule, ctx);

            // add policy rule to VPN session
            Reference policyRuleRef = sessionUtils.createRef(cid, policyRuleGuid,
            		IPSEC_VPN_POLICY_RULE);
            // The reference is added to whatever rules the session object returned by
            // getOrCreateObject already holds; the set is not replaced.
            nsxPolicyBasedIPSecVPNSession.addPolicyRule(policyRuleRef);
            session.store(cid, _canonical.name(), nsxPolicyBasedIPSecVPNSession, ctx);
			sessionToLocalIdMap.put(nsxPolicyBasedIPSecVPNSession, s.getLocalId());

			// create SDM for vpn tunnel
			SelfDescribingMessageDO tunnelSdm = new IPSecVpnHelper().getIpSecTunnelSdm(s.getLocalId(),
					s.getPeerId(), sessionRef, getClass().getName(), cid, session.getSessionInitTime());
			sdms.add(tunnelSdm);
        }
        return sessionToLocalIdMap;
    }

    // converts string like: 192.168.0.0/32 to IPAdress object
    @VisibleForTesting
    static IpAddress getSubnet(String subnet) {
        if (IpAddressUtils.isIPv4CIDR(subnet)) {
            String[] arr = subnet.split("/");
            if (arr != null && arr.length == 2) {
                return IpAddress.create(arr[0], Integer.parseInt(arr[1]), IPAddressType.SUBNET);
            }
        }
        throw new RuntimeException("Unable to parse subnet: " + subnet);
    }

    // disable IPSec VPN in the GW device
    private Reference disableIPSec(int cid,
                                   String managerId,
                                   String edgeId,
                                   Reference logicalRouterRef)
            throws Exception {
        logger.info("No VPN Sites are present in logicalRouter {}", logicalRouterRef.getModelKey());
        NSXIPSecVPNService nsxipSecVPNService;
        nsxipSecVPNService = (NSXIPSecVPNService) sessionUtils.getOrCreateObject(cid, GuidUtils.getIpsecVPNGuid(managerId, edgeId, EDGE_DEVICE), NSX_IPSEC_VPN_SERVICE, _canonical.name());
        nsxipSecVPNService.setName(edgeId);

        // If sessions were recorded before, a change message from them to an empty set is added.
        // An empty previous set produces no message.
        if (NullOrEmpty.isFalse(nsxipSecVPNService.getIpsecVPNSessions())) {
            SelfDescribingMessageDO sdm = inventoryUtils.getInventoryChangeSDM(nsxipSecVPNService.getIpsecVPNSessions(), Sets.newHashSet(), getClass().getName());
            if (sdm != null)
                sdms.add(sdm);
        }

        nsxipSecVPNService.setEnabled(false);
        nsxipSecVPNService.setIpsecVPNSessions(Sets.newHashSet());
        nsxipSecVPNService.setLogicalRouter(logicalRouterRef);
        session.store(cid, _canonical.name(), nsxipSecVPNService, ctx);
        return new Reference(nsxipSecVPNService.getModelKey());
    }

    /**
     * Prefers the router's existing model key. Without one, it builds a reference from the
     * router's object guid.
     */
    private Reference getLogicalRouterRef(int cid, LogicalRouter logicalRouter) {
        if (logicalRouter.getModelKey() != null)
            return new Reference(logicalRouter.getModelKey());

        return sessionUtils.createRef(cid, logicalRouter.getObjectGuid(), LOGICAL_ROUTER);
    }

    /**
     * All four levels must be present, and the site list must satisfy NullOrEmpty.isFalse.
     * Otherwise process takes the disable path.
     */
    private boolean areVPNSitesPresent(Features features) {
        return (features != null) && (features.getIpsec() != null) &&
                (features.getIpsec().getSites() != null) &&
                NullOrEmpty.isFalse(features.getIpsec().getSites().getSite());
    }
}
