/*
 * Carries L3 path computation across MPLS label routes. checkAndProcessEVPN keeps the routes of
 * the starting VRF that have a numeric outgoing VPN label and checks that the customer has the
 * BGPEVPN feature. For each such route it finds the leaked VRF on the same device and runs a
 * nested RouteComputationFunction from there to the route's next hop. It cuts each resulting path
 * back to its last router. It then searches that router's associated switch for a route whose
 * incoming label equals the outgoing label, and appends the matching interface and the final VRF.
 * Each path is written into the shared PathContext as a visited segment, and its VRF-to-route map
 * is merged in.
 */
package com.pelvanix.network.l3.forwarding.vpn;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelVertex;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.RouteComputationFunction;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.network.l3.forwarding.RouteSelectionPredicateFactory;
import com.pelvanix.programs.layer3.L3VPNService;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPLSEVPNPathComputationHelper {
	/**
	 * Log lines from this helper appear under the RouteComputationFunction logger category.
	 */
	private final static Logger logger = LoggerFactory.getLogger(RouteComputationFunction.class);
	private final Graph graph;
	private final IReadSession source;
	private final ComputeVMToVMTopology.PathDirection pathDirection;
	private final L3VPNService l3VPNService;
	private final RouteSelectionPredicateFactory routePredicateFactory;
	private final ModelGraph modelGraph;
	/**
	 * Passed unchanged, along with the other collaborators below, to each nested
	 * RouteComputationFunction.
	 */
	private final ConcurrentMap<String, Set<String>> tierRouterToSr;
	private final VelocloudTopologyHelper velocloudTopologyHelper;
	private final NatService natService;
	private Map<ModelKey, NatRule> vrfToNatMap = new HashMap<>();

	public MPLSEVPNPathComputationHelper(IReadSession source, Graph graph, ComputeVMToVMTopology.PathDirection pathDirection, L3VPNService l3vpnService, RouteSelectionPredicateFactory routeSelectionPredicateFactory, ConcurrentMap<String, Set<String>> tierRouterToSr, ModelGraph modelGraph, VelocloudTopologyHelper velocloudTopologyHelper, NatService natService) {
		// Only the graph is checked here; the other arguments are stored and passed on as they
		// are.
		Preconditions.checkNotNull(graph, "graph is null");
		this.graph = graph;
		this.source = source;
		this.pathDirection = pathDirection;
		this.l3VPNService = l3vpnService;
		this.routePredicateFactory = routeSelectionPredicateFactory;
		this.tierRouterToSr = tierRouterToSr;
		this.modelGraph = modelGraph;
		this.velocloudTopologyHelper = velocloudTopologyHelper;
		this.natService = natService;
	}

	/**
	 * Returns true only if at least one VPN route produced a path that ends in a final VRF. The
	 * vrfToNatMap argument, not the field, is what gets passed down.
	 */
	public boolean checkAndProcessEVPN(String srcIp, Vertex fromVertex, PathContext traversalContext, RouteSegment segment, ConcurrentMap<String, RouteSegment> srToRouteSegmentMap, ModelKey destEP, Map<ModelKey, NatRule> vrfToNatMap) {
		if(null == fromVertex) {
			return false;
		}
		if(null == traversalContext) {
			return false;
		}
		Node rawElement = (Node) fromVertex.getRawElement();
		ModelKey fromVRFMK = null;
		L3RouterNode routerNode = null;
		if (rawElement.getData() instanceof L3RouterNode) {
			routerNode = (L3RouterNode) rawElement.getData();
			// A vertex whose data is not a router leaves the key null, so the method returns
			// false.
			fromVRFMK = new ModelKey(routerNode.getKey());
		}
		if(null == fromVRFMK) {
			return false;
		}
		List<Route> vpnRoutes = new ArrayList<>();
		// emptyIfNull means a VRF with no entry in the context's route map yields no routes, and
		// the method returns false.
		for (Route route : CollectionUtils.emptyIfNull(traversalContext.getVrfToRoutes().get(fromVRFMK))) {
			if (isVPNRoute(route)) {
				vpnRoutes.add(route);
			}
		}
		if(NullOrEmpty.isTrue(vpnRoutes)) {
			return false;
		}

		try {
			// The data model and feature manager are rebuilt on every call. Any exception while
			// building them or checking the feature returns false, just as a disabled feature
			// does.
			DataModel dataModel = DataModelFactory.createFromResources();
			FeatureManager featureManager = FeatureManager.createFrom(routePredicateFactory.getPolicyManager(), dataModel);
			if (!featureManager.isFeatureEnabled(fromVRFMK.getCustomerId(), ObjectInfo.FeatureType.BGPEVPN)) {
				logger.info("MPLS VPN feature is not enabled for customer {}", fromVRFMK.getCustomerId());
				return false;
			}
			logger.info("MPLS VPN feature is enabled for customer {}", fromVRFMK.getCustomerId());
		} catch (Exception e) {
			logger.error("Exception while checking for Feature enabled");
			return false;
		}

		return processVPNRoutes(srcIp,fromVertex, vpnRoutes, segment, srToRouteSegmentMap, destEP, vrfToNatMap, traversalContext);
	}
	
	/**
	 * A route counts as a VPN route when its outgoing label parses as a number. For example, "16"
	 * qualifies but "nolabel" does not.
	 */
	public static boolean isVPNRoute(Route route) {
        if (route.getVpnLabel() != null && NumberUtils.isNumber(route.getVpnLabel().getOutLabel())) {
           return true;
        }
        return false;
    }


	
	private boolean processVPNRoutes(String srcIp, Vertex fromVertex, List<Route> vpnRoutes, RouteSegment segment, ConcurrentMap<String, RouteSegment> srToRouteSegmentMap, ModelKey destEP, Map<ModelKey, NatRule> vrfToNatMap, PathContext traversalContext) {
		boolean found = false;
		// The short-circuit stops calling processVPNRoute once one route succeeds. With three
		// routes where the first succeeds, the other two are never added to the context.
		for(Route vpnRoute: vpnRoutes) {
			found = found || processVPNRoute(srcIp,fromVertex, vpnRoute, segment, srToRouteSegmentMap, destEP, vrfToNatMap, traversalContext);
		}
		return found;
	}

	private boolean processVPNRoute(String srcIp,Vertex fromVertex, Route vpnRoute, RouteSegment segment, ConcurrentMap<String, RouteSegment> srToRouteSegmentMap, ModelKey destEP, Map<ModelKey, NatRule> vrfToNatMap, PathContext traversalContext) {
		logger.info("Processing vpn route {}", vpnRoute);
		boolean result = false;

		try {
			// The route is recorded for the starting VRF before the leaked VRF lookup, so it stays
			// recorded even when the method later returns false.
			traversalContext.addRoute(ModelKey.create(fromVertex.getId()), vpnRoute);
			LogicalRouter leakedVRF = getLeakedVRF(fromVertex, vpnRoute, source);
			if(null == leakedVRF) {
				return result;
			} 
			logger.info("leakedVRF {} {}", leakedVRF.getModelKey().getKey(), leakedVRF.getObjectGuid());
			com.pelvanix.model.graph.Graph graph = ((GraphModelVertex)fromVertex).getGraph();
			// The leaked VRF vertex is built on the same underlying model graph as fromVertex,
			// which must therefore be a GraphModelVertex.
			Vertex leakedVRFVertex = new GraphModelVertex(graph, graph.getNode(leakedVRF.getModelKey().getKey()));
			List<Vertex> pathToLeakedVRF = pathToLeakedVRF(fromVertex, leakedVRFVertex);
			RouterInterface srcRouterInterface = getSourceRouterInterface(pathToLeakedVRF);
			String destIp = vpnRoute.getNextHop() + "/32";
			logger.info("Calling routecomputation for srcIp {} , destIp {}", srcIp, destIp);
			// Starts the nested computation at the leaked VRF, with the source interface taken
			// from the path leading to it.
			RouteComputationFunction rcf = new RouteComputationFunction(source, this.graph, pathDirection, l3VPNService, routePredicateFactory, tierRouterToSr, modelGraph, velocloudTopologyHelper, natService);
			List<Pair<List<Vertex>, PathContext>> paths = rcf.compute(srcIp, leakedVRF.getModelKey().getKey(), destIp, pathDirection, null, segment, srToRouteSegmentMap, destEP, srcRouterInterface, vrfToNatMap);

			for (Pair<List<Vertex>, PathContext> path : CollectionUtils.emptyIfNull(paths)) {
				PathContext pathContext = path.getValue();
				List<Vertex> pathVertices = path.getKey();
				if (NullOrEmpty.isTrue(pathVertices)) {
					continue;
				}
				// Trims trailing non-router vertices from pathVertices in place.
				Vertex lastVertex = getLastRouterAndTruncateList(pathVertices);
				//A null lastVertex means there is a path to the leaked VRF but no path to the egress PE vrf through mpls path.
				if(null != lastVertex) {
					ModelKey vrfMK = new ModelKey(lastVertex.getId());
					LogicalRouter lr = (LogicalRouter) source.get(vrfMK, BaseCoreEntity.PropertyName._canonical.name()).get();
					logger.info("Got lastVRF {} {}", lr.getModelKey().getKey(), lr.getObjectGuid());
					// With no matching device there is no search, so this path cannot succeed. Its
					// segment is still added below.
					Reference deviceRef = getDeviceRef(lr);
					String vpnLabel = vpnRoute.getVpnLabel().getOutLabel();
					List<ModelKey> matchingRouteMKs = null;
					if (null != deviceRef) {
						// Looks for routes on the associated device whose incoming label equals
						// this route's outgoing label and whose own outgoing label marks them as
						// unlabelled.
						String query = String.format("routes where device.modelKey = '%1$s' and vpnLabel.inLabel = '%2$s' and vpnLabel.outlabel in ('unlabelled','no label','nolabel')", deviceRef.getModelKey().getKey(),
								vpnLabel);
						SearchUtils.QueryResult qr = (SearchUtils.QueryResult)this.routePredicateFactory.getSearchUtils().runSearch(leakedVRF.getModelKey().getCustomerId(), query).get();
						DocIds ids = qr.getDocIds();
						matchingRouteMKs = DocIds.toMks(ids);
					} else {
						logger.info("No associated device found for lastVRF {}", lr.getModelKey().getKey());
					}
					for(ModelKey matchingRouteMK: CollectionUtils.emptyIfNull(matchingRouteMKs)) {
						Route matchingRoute = (Route) source.get(matchingRouteMK, BaseCoreEntity.PropertyName._canonical.name()).get();
						// The label is checked again, case-insensitively, on the loaded route
						// before it is accepted.
						if(null != matchingRoute.getVpnLabel() && vpnLabel.equalsIgnoreCase(matchingRoute.getVpnLabel().getInLabel())) {
							LogicalRouter finalRouter = (LogicalRouter) source.get(matchingRoute.getLogicalRouter().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
							logger.info("Got finalRouter {} {}", finalRouter.getModelKey().getKey(), finalRouter.getObjectGuid());
							// Scans the last VRF's interfaces for the first one with an address
							// equal to the next hop. That interface vertex is appended before the
							// final VRF vertex.
							if (lr.getRouterInterfaces().size() > 0) {
								for(Reference ri: lr.getRouterInterfaces()) {
									logger.info("processing ri {}", ri.getModelKey().getKey());
									RouterInterface routerInterface = (RouterInterface) source.get(ri.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
									if (null != routerInterface) {
										boolean found = false;
										for (IpAddress ipAddress : routerInterface.getIpAddresses()) {
											if (ipAddress.getIpAddress().equalsIgnoreCase(IpAddress.createFromCidr(destIp).getIpAddress())) {
												Vertex riVertex = new GraphModelVertex(graph, graph.getNode(ri.getModelKey().getKey()));
												logger.info("Adding ri to pathVertices {}", riVertex.getId());
												pathVertices.add(riVertex);
												pathVertices.add(riVertex);
												found = true;
												break;
											}
										}
										if (found) {
											break;
										}
									}
								}
							}
							Vertex finalVRFVertex = new GraphModelVertex(graph, graph.getNode(finalRouter.getModelKey().getKey()));
							pathVertices.add(finalVRFVertex);
							result = true;
							// Only the first matching route is used for this path.
							break;
						}
					}
				}
				// Runs for every non-empty path, even when no final VRF was appended, so a partial
				// path through the leaked VRF is still recorded.
				List<Vertex> visitedPathSegment = new ArrayList<>();
				visitedPathSegment.addAll(pathToLeakedVRF);
				visitedPathSegment.addAll(pathVertices);
				traversalContext.addVisitedPathSegment(visitedPathSegment);
				// putAll replaces any existing entries for the same VRF keys with those from the
				// nested context.
				traversalContext.getVrfToRoutes().putAll(pathContext.getVrfToRoutes());
				logger.info("Adding visitedPathSegment {}", visitedPathSegment);
			}
		} catch (Exception e) {
			// Any failure is logged and the result reached so far is returned. It can be true if
			// an earlier path already succeeded.
			logger.error("Exception processing Leaked Route", e);
		}

		return result;
	}

	/**
	 * For example, [R1, I1, R2, I2, I3] collects indices 4 and 3, returns R2, and leaves [R1, I1,
	 * R2]. If no router is found, it returns null and leaves the list untouched.
	 */
	private Vertex getLastRouterAndTruncateList(List<Vertex> pathVertices) {
		Vertex lastRouterVertex = null;
		List<Integer> verticesToRemove = new ArrayList<>();
		for(int i = pathVertices.size() - 1; i >= 0; i--)
		{
			if(isRouterNode(pathVertices.get(i))) {
				lastRouterVertex = pathVertices.get(i);
				break;
			}
			verticesToRemove.add(i);
		}
		//Indices were collected from the end, so removing them in order keeps the remaining indices valid.
		if(null != lastRouterVertex) {
			for(int i: verticesToRemove) {
				pathVertices.remove(i);
			}
		}
		return lastRouterVertex;
	}

	/**
	 * Returns the first associated device of the router's device whose object type is one of the
	 * listed values, or null if none matches.
	 */
	private Reference getDeviceRef(LogicalRouter lr) throws Exception {
		RouterDevice rd = ((RouterDevice)this.source.get(lr.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get());
		for (Reference ref : rd.getAssociatedDevices()) {
			int deviceType = ref.getModelKey().getObjectType();
			if ((ObjectType.CISCO_L3SWITCH_DEVICE_VALUE == deviceType) || (1003 == deviceType) || (1011 == deviceType) || (ObjectType.JUNIPER_SWITCH_VALUE == deviceType)) {
				return ref;
			}
		}
		return null;
	}

	/**
	 * Returns the first router interface found on the path, loaded from the read session. It
	 * returns null if there is none or the load fails.
	 */
	public RouterInterface getSourceRouterInterface(List<Vertex> pathToLeakedVRF) {
		try{
			for(Vertex v : pathToLeakedVRF) {
				Node node = (Node) v.getRawElement();
				if(node.getData() instanceof L3RouterInterfaceNode) {
					L3RouterInterfaceNode riData = (L3RouterInterfaceNode)node.getData();
					return (RouterInterface) source.get(riData.getRouterInterface().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
				}
			}
			return null;
		} catch(Exception e) {
			logger.error("Exception getting routerinterface ", e);
			return null;
		}
	}
	
	private boolean isRouterNode(Vertex vertex) {
		Node node = (Node) vertex.getRawElement();
		return node.getData() instanceof L3RouterNode;
	}

	/**
	 * Builds the path from fromVertex through the first neighbour of the leaked VRF whose
	 * interface name contains "loopback" in any case, then the leaked VRF. The loopback vertex is
	 * appended twice, just as the matched interface is in processVPNRoute.
	 */
	public static List<Vertex> pathToLeakedVRF(Vertex fromVertex, Vertex leakedVRFVertex) {
		List<Vertex> vertices = new ArrayList<>();
		vertices.add(fromVertex);
		Iterable edges = leakedVRFVertex.getEdges(Direction.OUT, new String[0]);
		for (Object edge : edges) {
			Vertex toVertex = ((Edge) edge).getVertex(Direction.OUT);
			if(null == toVertex) {
				continue;
			}
			Node node = (Node) toVertex.getRawElement();
			if (node.getData() instanceof L3RouterInterfaceNode) {
				L3RouterInterfaceNode riData = (L3RouterInterfaceNode) node.getData();
				if (riData.getInterfaceName().toLowerCase().contains("loopback")) {
					vertices.add(toVertex);
					vertices.add(toVertex);
					break;
				}
			}
		}
		vertices.add(leakedVRFVertex);
		return vertices;
	}

	/**
	 * Looks up the route's leaked VRF name, or "default" when it has none, among the other logical
	 * routers on the starting VRF's device by vendor ID. The starting VRF itself is skipped. It
	 * returns null when nothing matches or a lookup throws.
	 */
	public static LogicalRouter getLeakedVRF(Vertex fromVertex, Route route, IReadSession source) {
		try {
			String leakedVRFName = route.getLeakedVRF() != null ? route.getLeakedVRF() : "default";
			ModelKey fromVertexMK = new ModelKey(fromVertex.getId());
			LogicalRouter fromRouter = (LogicalRouter) source.get(fromVertexMK, BaseCoreEntity.PropertyName._canonical.name()).get();
			ModelKey rdMK = fromRouter.getRouterDevice().getModelKey();

			RouterDevice rd = ((RouterDevice) source.get(rdMK, BaseCoreEntity.PropertyName._canonical.name()).get());
			LogicalRouter leakedVRF = null;
			for (Reference ref : rd.getLogicalRouters()) {
				ModelKey lrMk = ref.getModelKey();
				if (lrMk.equals(fromVertexMK)) {
					continue;
				}
				LogicalRouter lr = (LogicalRouter) source.get(lrMk, BaseCoreEntity.PropertyName._canonical.name()).get();
				if (leakedVRFName.equals(lr.getVendorId())) {
					return lr;
				}
			}
		} catch (Exception e) {
			logger.error("Exception getting leaked vrf", e);
		}
		return null;
	}
}
