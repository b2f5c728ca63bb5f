/*
 * Works out, for a VRF or a transit gateway attachment, the flow context and the local and peered
 * subnets reachable over each of its VPN sessions and DX tunnels. It walks the layer-3 graph to
 * the remote side and reads canonical entities from the session. getPeerFlowContextAndSubnets is
 * the entry point. Attachments are handed to per-object-type domain subnet providers. For other
 * keys, VPN sessions and DX tunnels are resolved separately, and each remote VRF is handled by its
 * node type. Flow context entities are loaded lazily into one per-instance map, which
 * getFlowContextInfo fills and getAllFlowContexts and getFlowContext read.
 */
package com.pelvanix.programs.ipsecvpn;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.aws.core.AWSGatewayRoutingFunction;
import com.pelvanix.model.aws.core.AWSNextHopType;
import com.pelvanix.model.aws.core.AWSRoute;
import com.pelvanix.model.aws.core.AWSSubnet;
import com.pelvanix.model.aws.core.AWSVPC;
import com.pelvanix.model.aws.core.AWSVPCRouteTable;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.EipBasedFlowLookupTable;
import com.pelvanix.model.core.FlowContext;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.hybridconnect.ConnectivityType;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.hybridconnect.aws.VmcAWSDxConnection;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.GatewayRoute;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.vpn.IPSecVPNPolicyRule;
import com.pelvanix.model.core.vpn.IPSecVPNSession;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.L3GraphNodesWalker;
import com.pelvanix.programs.layer3.HybridDomainSubnetsProviderFactory;
import com.pelvanix.programs.layer3.IHybridDomainSubnetsProvider;
import com.pelvanix.programs.layer3.L3VPNService;
import com.pelvanix.programs.utils.Layer3DomainHelper;
import com.pelvanix.storage.session.ISession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlowContextAndSubnetsService {

	private final Logger logger = LoggerFactory.getLogger(getClass().getName());

	private final int customerId;
	private final ISession session;
	private final L3VPNService l3VPNService;
	private final L3GraphNodesWalker walker;
	private final GraphModelGraph l3Graph;
	private final Layer3DomainHelper layer3DomainHelper;

	private final HybridDomainSubnetsProviderFactory hybridDomainSubnetsProviderFactory;

	/**
	 * Cache keyed by flow context model key; an absent value is stored as well, so a key that
	 * failed once is not fetched again by this instance.
	 */
	private final Map<ModelKey, Optional<FlowContext<EipBasedFlowLookupTable>>> modelKeyFlowContextMap;

	public FlowContextAndSubnetsService(int customerId, ISession session, GraphModelGraph l3Graph, L3GraphNodesWalker walker, L3VPNService l3VPNService, Layer3DomainHelper layer3DomainHelper) {
		Preconditions.checkNotNull(session, "session is null");
		Preconditions.checkNotNull(l3VPNService, "l3VPNService is null");
		Preconditions.checkNotNull(walker, "walker is null");
		Preconditions.checkNotNull(l3Graph, "l3Graph is null");
		Preconditions.checkNotNull(layer3DomainHelper, "layer3DomainHelper is null");

		this.customerId = customerId;
		this.session = session;
		this.l3VPNService = l3VPNService;
		this.walker = walker;
		this.l3Graph = l3Graph;
		this.layer3DomainHelper = layer3DomainHelper;

		// The factory is built on the same session, so its providers read the same store as this
		// service.
		this.hybridDomainSubnetsProviderFactory = new HybridDomainSubnetsProviderFactory(this.session);
		this.modelKeyFlowContextMap = new HashMap<>();
	}

	/**
	 * The returned list holds the VPN results followed by the DX results, and is empty when the
	 * VRF has neither. Attachments are checked first and never touch the graph.
	 */
	public List<IHybridDomainSubnetsProvider.Result> getPeerFlowContextAndSubnets(ModelKey vrfMk) throws Exception {
		List<IHybridDomainSubnetsProvider.Result> results = new ArrayList<>();

		Preconditions.checkNotNull(vrfMk, "vrfMk is null");

		if (ModelUtils.isTGWAttachment(vrfMk)) {
			return getTgwAttachmentFlowContextAndSubnets(vrfMk);
		}

		// 1. Get VRF Vertex object.
		Vertex<Node> srcVrf = l3Graph.getVertex(vrfMk.getKey());
		// 2.Get all the Session Vertex connected to Srs Vrf.
		List<Vertex> srcSessionVertices = walker.getVpnSessionVertices(srcVrf);
		// Having no sessions only logs a warning; the DX tunnels of the same VRF are still
		// examined.
		if (NullOrEmpty.isFalse(srcSessionVertices)) {
			results.addAll(this.getVPNFlowContextAndSubnets(vrfMk, srcVrf, srcSessionVertices));
		} else {
			logger.warn("No VPN Sessions found for vrf {}", srcVrf.getId());
		}

		List<Vertex> l3TunnelVertices = walker.getDXTunnelVertices(srcVrf);
		if (NullOrEmpty.isFalse(l3TunnelVertices)) {
			results.addAll(this.getDXFlowContextAndSubnets(vrfMk, srcVrf, l3TunnelVertices));
		} else {
			logger.warn("No DX Tunnels found for vrf {}", srcVrf.getId());
		}
		return results;
	}


	// Collects the domain subnets of every peer of a transit gateway attachment.
	private List<IHybridDomainSubnetsProvider.Result> getTgwAttachmentFlowContextAndSubnets(ModelKey sourceAttachmentMk) throws Exception {

		// The provider is chosen by the attachment key's object type; with no provider the call
		// yields an empty list instead of failing.
		IHybridDomainSubnetsProvider domainSubnetsProvider = hybridDomainSubnetsProviderFactory.getDomainSubnetsProvider(ObjectType.forNumber(sourceAttachmentMk.getObjectType()));
		if (domainSubnetsProvider == null) {
			logger.error("DomainServiceProvider is not defined for object type ={}", ObjectType.forNumber(sourceAttachmentMk.getObjectType()));
			return Collections.emptyList();
		}

		Set<ModelKey> peers = domainSubnetsProvider.getPeers(sourceAttachmentMk);

		if (NullOrEmpty.isTrue(peers)) {
			logger.info("No Peer entities found for sourceEntity={}", sourceAttachmentMk);
			return Collections.emptyList();
		}
		List<IHybridDomainSubnetsProvider.Result> results = new ArrayList<>();

		// Each peer gets its own provider, chosen by the peer's object type. Peers without one are
		// logged and skipped, and results follow the iteration order of the peer set.
		for (ModelKey peer : peers) {
			IHybridDomainSubnetsProvider peerDomainsAndSubnetsProvider = hybridDomainSubnetsProviderFactory.getDomainSubnetsProvider(ObjectType.forNumber(peer.getObjectType()));
			if (peerDomainsAndSubnetsProvider == null) {
				logger.error("DomainServiceProvider is not defined for object type ={}", ObjectType.forNumber(peer.getObjectType()));
				continue;
			}
			IHybridDomainSubnetsProvider.Result result =peerDomainsAndSubnetsProvider.getDomainSubnets(peer);
			results.add(result);
		}
		return results;
	}

	/**
	 * Each session needs both a remote session and a remote VRF; if either is missing the session
	 * is logged and skipped. An unexpected remote node type throws, and the results already
	 * gathered for earlier sessions are lost with it.
	 */
	public List<IHybridDomainSubnetsProvider.Result> getVPNFlowContextAndSubnets(ModelKey vrfMk, Vertex<Node> srcVrf,List<Vertex> srcSessionVertices ) throws Exception {
		List<IHybridDomainSubnetsProvider.Result> resultSet = new ArrayList<>();

		for (Vertex srcSessionVertex : srcSessionVertices) {
			ModelKey srcSessionMk = ModelKey.create(srcSessionVertex.getId());
			Vertex remoteSession = walker.getRemoteSession(srcVrf, srcSessionMk);
			if (remoteSession == null) {
				logger.error("Remote Session Vertex not found for srcVrf = {} and session {}", srcVrf.getId(), srcSessionMk.getKey());
				continue;
			}
			Vertex remoteVrf = walker.getRemoteVrf(srcVrf, srcSessionMk);
			if (remoteVrf == null) {
				logger.error("Remote VRF Vertex not found for srcVrf = {} and session {}", srcVrf.getId(), srcSessionMk.getKey());
				continue;
			}

			ModelKey remoteSessionMk = ModelKey.create(remoteSession.getId());
			// The raw element's data tells the kind of peer: a router gets policy-rule subnets, an
			// AWS gateway gets route-table matching.
			Object innerNode = ((Node) remoteVrf.getRawElement()).getData();
			IHybridDomainSubnetsProvider.Result fcAndSubnets;
			if (innerNode instanceof L3RouterNode) {
				// No tunnel key exists on the VPN path, so null is passed and the session key
				// carries the lookup.
				fcAndSubnets = this.getFlowContextAndSubnetsForVpnOrDx(remoteVrf, null, remoteSessionMk, ConnectivityType.VPN);
			} else if (innerNode instanceof L3GatewayNode) {
				fcAndSubnets = this.getFlowContextAndSubnetsForAws(remoteVrf, remoteSessionMk);

			} else {
				throw new IllegalStateException(String.format("Illegal type of node found : %s for vrf = %s and session = %s",
						innerNode.getClass().getName(), vrfMk.getKey(), srcSessionMk.getKey()));
			}
			// A null result means some entity in the chain could not be loaded, so that session
			// adds nothing.
			if (fcAndSubnets != null) {
				resultSet.add(fcAndSubnets);
			}
		}
		return resultSet;
	}

	/**
	 * Only router peers are supported over DX; any other remote node type throws
	 * IllegalStateException. A remote VRF that cannot be found only skips its tunnel.
	 */
	public List<IHybridDomainSubnetsProvider.Result> getDXFlowContextAndSubnets(ModelKey vrfMk, Vertex<Node> srcVrf,List<Vertex> l3TunnelVertices) throws Exception {
		List<IHybridDomainSubnetsProvider.Result> resultSet = new ArrayList<>();

		for (Vertex l3TunnelVertex : l3TunnelVertices) {
			ModelKey l3TunnelMk = ModelKey.create(l3TunnelVertex.getId());
			Vertex remoteVrf = walker.getPeerDXVrf(srcVrf, l3TunnelVertex);
			if (remoteVrf == null) {
				logger.error("Remote VRF Vertex not found for srcVrf = {} and tunnel {}", srcVrf.getId(), l3TunnelMk.getKey());
				continue;
			}
			Object innerNode = ((Node) remoteVrf.getRawElement()).getData();
			if (innerNode instanceof L3RouterNode) {
				// The session key is null here; the tunnel key is what getDXResult uses to find
				// the DX connection.
				IHybridDomainSubnetsProvider.Result fcAndSubnets = this.getFlowContextAndSubnetsForVpnOrDx(remoteVrf, l3TunnelMk, null, ConnectivityType.DX);
				if (fcAndSubnets != null) {
					resultSet.add(fcAndSubnets);
				}
				continue;
			}
			throw new IllegalStateException(String.format("Illegal type of node found : %s for vrf = %s and tunnel = %s",
					innerNode.getClass().getName(), vrfMk.getKey(), l3TunnelMk.getKey()));
		}
		return resultSet;
	}

	/**
	 * Follows gateway, first VPC, that VPC's VRF and the VRF's first default gateway routing
	 * function; if any link cannot be loaded, the method returns null. Subnets are then paired by
	 * comparing VPC route tables with the gateway routes that point at the remote session.
	 */
	protected IHybridDomainSubnetsProvider.Result getFlowContextAndSubnetsForAws(Vertex<Node> awsVpnGatewayVertex, ModelKey remoteSessionMk) throws Exception {
		Set<IpAddress> peeredSubnets = new HashSet<>();
		Set<IpAddress> localSubnets = new HashSet<>();

		String vpnGatewayMk = awsVpnGatewayVertex.getId();
		AWSVpnGateway awsVPNGateway = (AWSVpnGateway) session.get(ModelKey.create(vpnGatewayMk), BaseCoreEntity.PropertyName._canonical.name()).get();
		if (awsVPNGateway == null) {
			logger.error("Could not fetch AWS VPN Gateway {}", vpnGatewayMk);
			return null;
		}

		if (NullOrEmpty.isTrue(awsVPNGateway.getVpcs())) {
			logger.error("AWS VPN Gateway {}, not attached to any VPC", awsVPNGateway.getModelKey());
			return null;
		}

		// When the gateway is attached to several VPCs, only the first one from the iterator is
		// used.
		ModelKey vpcMk = awsVPNGateway.getVpcs().iterator().next().getModelKey();
		AWSVPC awsvpc = (AWSVPC) session.get(vpcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (awsvpc == null) {
			logger.error("Could not fetch AWS VPC {}", vpcMk);
			return null;
		}

		LogicalRouter awsVRF = (LogicalRouter) session.get(awsvpc.getVrf().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		if (awsVRF == null) {
			logger.error("Could not fetch AWS VRF {}", awsvpc.getVrf().getModelKey());
			return null;
		}

		Set<Reference> defaultGateways = awsVRF.getDefaultGateways();
		if (NullOrEmpty.isTrue(defaultGateways)) {
			logger.error("Could not find AWS Gateway Routing function connected to AWS VRF {}", awsVRF.getModelKey());
			return null;
		}
		AWSGatewayRoutingFunction awsGatewayRoutingFunction = (AWSGatewayRoutingFunction) session.get(defaultGateways.iterator().next().getModelKey(),
				BaseCoreEntity.PropertyName._canonical.name()).get();
		if (awsGatewayRoutingFunction == null) {
			logger.error("Could not fetch AWS Gateway Routing Function {}", defaultGateways.iterator().next().getModelKey());
			return null;
		}

		// Keeps the gateway routes whose next hops include the remote session. The match depends
		// on Reference equality with a Reference built from the session key.
		Set<GatewayRoute> sessionRoutes = awsGatewayRoutingFunction.getRoutes().stream().filter(s -> s.getNextHopRefs().contains(new Reference(remoteSessionMk))).collect(Collectors.toSet());
		// The flow context is taken from the VPC, not from the VRF as on the router paths.
		ModelKey flowContextMk = awsvpc.getFlowContext().getModelKey();

		// Only subnets linked to the AWS VRF in the layer-3 graph are examined, each through its
		// own route table.
		Set<AWSSubnet> subnets = getConnectedSubnets(awsVRF.getModelKey().getKey());
		for (AWSSubnet s : subnets) {
			Reference routeTable = s.getRouteTable();
			AWSVPCRouteTable awsvpcRouteTable = (AWSVPCRouteTable) session.get(routeTable.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (awsvpcRouteTable == null) {
				logger.error("Could not fetch Route Table for subnet {}, skipping subnet", s);
				continue;
			}

			for (Reference routeRef : awsvpcRouteTable.getRoutes()) {
				AWSRoute r = (AWSRoute) session.get(routeRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				// Only routes whose next hop type is gateway and whose next hop id starts with
				// "vgw" can pair with session routes.
				if (AWSNextHopType.GATEWAY.getValue().equals(r.getNextHopType()) && r.getNextHop().startsWith("vgw")) {
					for (GatewayRoute sessionRoute : sessionRoutes) {
						if (IpAddressUtils.isInRange(r.getNetworkIp().getIpAddress(), sessionRoute.getNetworkIp())) {
							// A subnet's CIDR becomes local once any of its routes overlaps a
							// session route; the sets drop repeats across routes and subnets.
							localSubnets.add(s.getCidr());
							peeredSubnets.add(r.getNetworkIp());
						} else if (IpAddressUtils.isInRange(sessionRoute.getNetworkIp().getIpAddress(), r.getNetworkIp())) {
							localSubnets.add(s.getCidr());
							peeredSubnets.add(sessionRoute.getNetworkIp());
						}
					}
				}
			}
		}
		// No tunnel key exists on the AWS path, so the second field is null.
		return new IHybridDomainSubnetsProvider.Result(flowContextMk, null, localSubnets, peeredSubnets);
	}

	/**
	 * Follows the outgoing edges of the VRF vertex, found by its key string. Only targets holding
	 * an L3L2NetworkNode are used, each loaded through its layer-2 network key as an AWSSubnet,
	 * and subnets that cannot be fetched are skipped.
	 */
	private Set<AWSSubnet> getConnectedSubnets(String vrfMk) throws Exception {

		Set<AWSSubnet> subnets = new HashSet<>();
		Vertex<?> fromVertex = l3Graph.getVertex(vrfMk);
		for (Edge edge : fromVertex.getEdges(Direction.OUT)) {
			Vertex toVertex = edge.getVertex(Direction.OUT);
			Node n = (Node) toVertex.getRawElement();
			if (n.getData() instanceof L3L2NetworkNode) {
				ModelKey subnetMk = ((L3L2NetworkNode) n.getData()).getLayer2Network().getModelKey();
				AWSSubnet awsSubnet = (AWSSubnet) session.get(subnetMk, BaseCoreEntity.PropertyName._canonical.name()).get();
				if (awsSubnet == null) {
					logger.error("Could not fetch aws subnet {}, skipping", subnetMk);
					continue;
				}
				subnets.add(awsSubnet);
			}
		}
		return subnets;
	}

	/**
	 * Picks the flow context from the VRF's layer-3 domain, or the customer's default domain when
	 * it has none, then builds the result for the given connectivity type. Any other type yields
	 * null.
	 */
	private IHybridDomainSubnetsProvider.Result getFlowContextAndSubnetsForVpnOrDx(Vertex<Node> remoteVrfVertex, ModelKey l3TunnelMk, ModelKey remoteSessionMk,
																				   ConnectivityType connectivityType) throws Exception {
		ModelKey remoteVrfMk = ModelKey.create(remoteVrfVertex.getId());
		LogicalRouter remoteVrf = (LogicalRouter) session.get(remoteVrfMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (remoteVrf == null) {
			logger.error("Remote vrf {} not found.", remoteVrfMk.getKey());
			return null;
		}
		ModelKey flowContextMk;
		if (remoteVrf.getLayer3Domain() == null) {
			logger.warn("Flow Context not found for LogicalRouter = {}. Setting default domain.", remoteVrfMk);
			flowContextMk = layer3DomainHelper.getDefaultDomain(customerId);
		} else {
			flowContextMk = remoteVrf.getLayer3Domain().getModelKey();
		}
		if (ConnectivityType.VPN.equals(connectivityType)) {
			logger.info("Flow Context {} for VRF = {} and Session {}", flowContextMk, remoteVrfMk, remoteSessionMk);
			return getVPNResult(flowContextMk, remoteSessionMk);
		} else if (ConnectivityType.DX.equals(connectivityType)) {
			logger.info("Flow Context {} for VRF = {} and Tunnel {}", flowContextMk, remoteVrfMk, l3TunnelMk);
			return getDXResult(flowContextMk, l3TunnelMk);
		}
		return null;
	}

	/**
	 * Throws when the session has no policy rules. Otherwise local subnets are the union of every
	 * rule's local networks and peered subnets the union of its remote networks.
	 */
	private IHybridDomainSubnetsProvider.Result getVPNResult(ModelKey flowContextMk, ModelKey sessionMk) throws Exception {
		Iterable<IPSecVPNPolicyRule> policyRules = l3VPNService.getIpsecVPNRulesForPolicyBasedSessions(Sets.newHashSet(sessionMk));
		if (NullOrEmpty.isTrue(policyRules)) {
			throw new IllegalStateException(String.format("No policy rules found for session %s", sessionMk.getKey()));
		}
		Set<IpAddress> localSubnets = Sets.newHashSet();
		policyRules.forEach(rule -> localSubnets.addAll(rule.getLocalNetworks()));

		Set<IpAddress> peeredSubnets = Sets.newHashSet();
		policyRules.forEach(rule -> peeredSubnets.addAll(rule.getRemoteNetworks()));
		IPSecVPNSession vpnSession = (IPSecVPNSession) session.get(sessionMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		String vpnTunnelMk = null;
		// The tunnel key is filled only when both the session and its tunnel exist; otherwise the
		// result carries null in that field.
		if (null != vpnSession && null != vpnSession.getIpSecVPNTunnel()) {
			vpnTunnelMk = vpnSession.getIpSecVPNTunnel().getModelKey().getKey();
		}
		return new IHybridDomainSubnetsProvider.Result(flowContextMk, vpnTunnelMk, localSubnets, peeredSubnets);
	}

	/**
	 * Local subnets are the DX connection's learnt subnets and peered subnets its successfully
	 * advertised ones, and the connection key fills the second field.
	 */
	private IHybridDomainSubnetsProvider.Result getDXResult(ModelKey flowContextMk, ModelKey l3TunnelMk) throws Exception {
		Set<IpAddress> localSubnets = Sets.newHashSet();
		Set<IpAddress> peeredSubnets = Sets.newHashSet();

		AWSDxTunnel dxTunnel = (AWSDxTunnel) session.get(l3TunnelMk, BaseCoreEntity.PropertyName._canonical.name()).get();
		if (null != dxTunnel && null != dxTunnel.getDxConnection()) {
			VmcAWSDxConnection dxConnection = (VmcAWSDxConnection) session.
					get(dxTunnel.getDxConnection().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if (null != dxConnection) {
				localSubnets.addAll(dxConnection.getLearntSubnets());
				peeredSubnets.addAll(dxConnection.getAdvertisedSubnetsSuccess());
				return new IHybridDomainSubnetsProvider.Result(flowContextMk, dxConnection.getModelKey().getKey(), localSubnets, peeredSubnets);
			} else {
				logger.info("Unable to find DX Connection with Mk: {}", dxTunnel.getDxConnection().getModelKey());
			}

		} else {
			logger.info("Unable to find DX Connection from tunnelMk: {}", l3TunnelMk);
		}
		// A missing tunnel or connection still returns a non-null result, with empty subnet sets
		// and a null key, so the caller adds it to the list.
		return new IHybridDomainSubnetsProvider.Result(flowContextMk, null, localSubnets, peeredSubnets);
	}

	/**
	 * Returns the values view of the cache: only flow contexts requested so far through
	 * getFlowContextInfo, absent entries included.
	 */
	public Collection<Optional<FlowContext<EipBasedFlowLookupTable>>> getAllFlowContexts(){
		return this.modelKeyFlowContextMap.values();
	}

	/**
	 * Both a missing entity and a fetch exception are cached as absent, so later calls for the
	 * same key return absent without trying again.
	 */
	public Optional<FlowContext<EipBasedFlowLookupTable>> getFlowContextInfo(ModelKey fcMk) {
		return modelKeyFlowContextMap.computeIfAbsent(fcMk, mk-> {
			try {
				FlowContext<EipBasedFlowLookupTable> vpnFlowContext = (FlowContext<EipBasedFlowLookupTable>) this.session.get(fcMk, BaseCoreEntity.PropertyName._canonical.name()).get();
				if (vpnFlowContext != null) {
					return Optional.of(vpnFlowContext);
				}
			} catch (Exception ex) {
				logger.error("Error in fetching flow context: {}", mk, ex);
			}
			return Optional.absent();
		});
	}

	/**
	 * Resolves the flow context by the key's object type. A logical router uses its layer-3
	 * domain, an AWS VPN gateway uses the flow context of its first VPC, and a transit gateway
	 * attachment uses its provider's result. Each unresolved case returns null; unlike the VPN
	 * path, a router with no domain gets no default domain.
	 */
	public FlowContext<EipBasedFlowLookupTable> getFlowContext(ModelKey vpnVrfMk) throws Exception {

		// logical router
		if(vpnVrfMk.getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
			LogicalRouter vpnRouter = (LogicalRouter) session.get(vpnVrfMk,  BaseCoreEntity.PropertyName._canonical.name()).get();
			if (vpnRouter != null && vpnRouter.getLayer3Domain() != null ) {
				return getFlowContextInfo(vpnRouter.getLayer3Domain().getModelKey()).orNull();
			}
			return null;
		// AWS VPN gateway
		} else if (vpnVrfMk.getObjectType() == ObjectType.AWS_VPN_GATEWAY_VALUE) {
			AWSVpnGateway vpnGateway = (AWSVpnGateway) session.get(vpnVrfMk, BaseCoreEntity.PropertyName._canonical.name()).get();
			// Only the first attached VPC is consulted, matching getFlowContextAndSubnetsForAws.
			if (vpnGateway != null && !NullOrEmpty.isTrue(vpnGateway.getVpcs())) {
				Reference vpcRef = vpnGateway.getVpcs().iterator().next();
				AWSVPC awsVpc = (AWSVPC)session.get(vpcRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				if(awsVpc != null && awsVpc.getFlowContext() != null ){
					return getFlowContextInfo(awsVpc.getFlowContext().getModelKey()).orNull();
				}
				return null;
			}
			return null;
		} else if(ModelUtils.isTGWAttachment(vpnVrfMk)){
			// The provider is looked up by the attachment's object type, and its full subnet
			// result is fetched only to read the flow context key from it.
			IHybridDomainSubnetsProvider domainSubnetsProvider = hybridDomainSubnetsProviderFactory.getDomainSubnetsProvider(ObjectType.forNumber(vpnVrfMk.getObjectType()));
			if (domainSubnetsProvider == null) {
				return null;
			}
			IHybridDomainSubnetsProvider.Result resultForTGWAttachment = domainSubnetsProvider.getDomainSubnets(vpnVrfMk);
			if (resultForTGWAttachment == null){
				return null;
			}
			return getFlowContextInfo(resultForTGWAttachment.flowContext).orNull();
		}
		return null;
	}

}
