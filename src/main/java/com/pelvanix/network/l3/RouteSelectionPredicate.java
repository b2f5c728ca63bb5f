/*
 * Decides, for each router vertex reached during path computation, whether a route toward the
 * destination IP leads on to a next-hop router, and records each hop it finds as a visited path
 * segment on the traversal context. apply first tries an L3 VPN path, then applies NAT rewrites
 * that depend on path direction, loads the router's routes through a per-router cached
 * RoutingService and takes the best-match routes. Leaked or VPN routes are resolved through the
 * leaked VRF. Other routes are matched to the router's interface vertices, and the next hop is
 * then searched on the attached L2 network, bridged networks, a Velocloud L2, subclass domains and
 * finally a search-based fallback. destinationIp and the routing cache are mutable state shared
 * across apply calls on one instance, so a DNAT rewrite also changes the destination that later
 * routers see.
 */
package com.pelvanix.network.l3;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.CommonUtils;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.L2Bridge;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.lbprotocols.other.OtherState;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.graph.traversal.GraphModelVertex;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.NextHopMappingService;
import com.pelvanix.network.l3.forwarding.RoutingService;
import com.pelvanix.network.l3.forwarding.hybridconnect.VmcDxRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.vpn.L3VPNRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.vpn.MPLSEVPNPathComputationHelper;
import com.pelvanix.programlibrary.StoreProgramLibrary;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.layer2.L2BridgeUtils;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.NextHopFallbackComputation;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RouteSelectionPredicate implements PredicateWithContext<Vertex> {
    public static final Logger logger = LoggerFactory.getLogger(RouteSelectionPredicate.class);

    /**
     * Routing tables keyed by router key, filled lazily by getRoutingService so that each router's
     * routes are loaded at most once per predicate instance.
     */
    private final Map<String, RoutingService> routingMap = new HashMap<>();
    /**
     * Starts as the network address of the constructor argument. apply reassigns it when a DNAT
     * rule matches, so routers processed later route toward the translated address. Readers strip
     * any "/" suffix before turning it into an address.
     */
    private String destinationIp;
    protected final IReadSession source;
    private final NextHopMappingService nextHopMappingService = new NextHopMappingService();
    /**
     * Optional target VRF. When set, direct routes on other routers and L2 lookups with no
     * next-hop IP succeed only by reaching an interface of this VRF.
     */
    private final ModelKey toVRF;
    protected final Graph graph;
    private final IPolicyManager policyManager;
    private FeatureManager featureManager;

    private final L3VPNRouteSelectionPredicate l3VpnPredicate;
    private final VelocloudTopologyHelper velocloudTopologyHelper;
    private final NatService natService;
    /**
     * Tags passed to natService.setVrfIpInfo to say which kind of translation a recorded address
     * change was.
     */
    private final static String SNAT = "SNAT";
    private final static String DNAT = "DNAT";
    private final VmcDxRouteSelectionPredicate dxPredicate;
    private final SearchUtils searchUtils;
    /**
     * Search-based lookup of the next-hop router interface, used by nextHopNicExists only after
     * every graph-based check has failed.
     */
    private final NextHopFallbackComputation fallbackComputation;

    public RouteSelectionPredicate(
            String destinationIp,
            IReadSession session,
            Graph graph,
            L3VPNRouteSelectionPredicate l3VpnPredicate,
            VelocloudTopologyHelper velocloudTopologyHelper,
            VmcDxRouteSelectionPredicate dxPredicate,
            @Nullable ModelKey toVRF,
            IPolicyManager policyManager,
            NatService natService,
            SearchUtils searchUtils) {
        Preconditions.checkNotNull(destinationIp, "destinationIp");
        // The destination is stored as a network address, so every later route lookup starts from
        // that form rather than from the raw string.
        this.destinationIp = IpAddress.createFromCidr(destinationIp).getNetworkAddress();
        this.source = session;
        this.toVRF = toVRF;
        this.graph = graph;
        this.policyManager = policyManager;
        this.l3VpnPredicate = l3VpnPredicate;
        this.velocloudTopologyHelper = velocloudTopologyHelper;
        this.natService = natService;
        this.dxPredicate = dxPredicate;
        this.searchUtils = searchUtils;
        fallbackComputation = new NextHopFallbackComputation(searchUtils, policyManager, session);
        // A FeatureManager is required by isL2BridgeFeatureEnabled, so failing to build one aborts
        // construction.
        try {
            this.featureManager = FeatureManager.createFrom(policyManager);
        } catch (Exception e) {
            logger.error("Failed to create Feature Manager ", e);
            throw new RuntimeException("Failed to create FeatureManager", e);
        }
        // A failed next-hop mapping config load is only logged, so construction continues without
        // it.
        try {
            NextHopMappingService.initConfig();
        } catch (IOException ex) {
            logger.error("Failed to init nextHop Mapping", ex);
        }
    }

    /**
     * Non-router vertices return true so traversal passes through interfaces and networks. Router
     * vertices return true only if a VPN path or a next-hop path was added to the context. A
     * missing route, no reachable next hop or any exception returns false.
     */
    @Override
    public <K extends TraversalContext> boolean apply(@Nullable Vertex fromVertex, K context) {

        try {

            boolean snat = false;
            boolean dnat = false;
            // The addresses are captured before any NAT rewrite because setVrfIpInfo needs both
            // the original and the translated values.
            String originalSrcIp = context.getSourcIp();
            String originalDestIp = context.getDestIp();
            Node rawElement = (Node) fromVertex.getRawElement();
            L3RouterNode routerNode = null;

            // Only router vertices need a routing decision; everything else is accepted unchanged.
            if (!(rawElement.getData() instanceof L3RouterNode)) {
                return true;
            }
            routerNode = (L3RouterNode) rawElement.getData();
            logger.info("Processing router {}", routerNode.getKey());

            // A VPN path, when found, is final and the normal routing table is never consulted for
            // this router.
            boolean pathExistsOverVPN = false;
            if (routerNode.getVpnService() != null) {
                logger.info("Attempting to find a path over the configured L3 VPN for routerId {}", fromVertex.getId());
                pathExistsOverVPN = handleL3VpnPath(fromVertex, context);
            }

            if (pathExistsOverVPN) {
                logger.info("Found a path over VPN on VRF {} and  destinationIp{}", fromVertex.getId(), destinationIp);
                return true;
            }

            Object routerId = fromVertex.getId();
            // We need to find the routes which contains this destination ip address
            InetAddress destIp = InetAddress.getByName(destinationIp.split("/")[0]);
            if (context != null && context instanceof PathContext) {
                PathContext pathContext = (PathContext) context;
                // On the reverse direction a NAT rule already recorded for this VRF is undone. An
                // SNAT rule turns the reply's destination back into the rule's original address,
                // which is flagged as dnat. A DNAT rule turns the reply's source into the rule's
                // translated address, which is flagged as snat.
                if (natService != null && routerNode.isNatEnabled() && pathContext.getDirection().equals(ComputeVMToVMTopology.PathDirection.REVERSE) && pathContext.getNatRuleForVrf(new ModelKey(fromVertex.getId())) != null) {
                    NatRule r = pathContext.getNatRuleForVrf(new ModelKey(fromVertex.getId()));
                    if (r.getType().equals(NatRuleType.SNAT)) {
                        String originalAddressString = r.getOriginalAddressString();
                        String dnatIp = natService.getIpAddressInCidrFormat(originalAddressString);
                        destinationIp = dnatIp;
                        logger.info("Changed the destination ip from {} to {}", context.getDestIp(), destinationIp);
                        context.setDestIp(destinationIp);
                        // destIp is recomputed so the route lookup below uses the translated
                        // destination rather than the one computed earlier.
                        destIp = InetAddress.getByName(IpAddress.createFromCidr(destinationIp).getNetworkAddress());
                        dnat = true;
                    } else if (r.getType().equals(NatRuleType.DNAT)) {
                        String originalAddressString = r.getTranslatedAddressString();
                        context.setSourcIp(natService.getIpAddressInCidrFormat(originalAddressString));
                        logger.info("Changed the source ip to {}", originalAddressString);
                        snat = true;
                    }
                }
                // On the forward direction DNAT is checked against the ingress router interface
                // held in the context. Physical routers use the physical-device check with the
                // router node, and other routers are checked by router key.
                if (routerNode.isNatEnabled() && natService != null && context.getRouterInterface() != null && pathContext.getDirection().equals(ComputeVMToVMTopology.PathDirection.FORWARD)) {
                    if (natService.checkPhysical(routerNode)) {
                        String dnatIp = natService.checkDnatForPhysical(routerNode, context.getDestIp(), context.getRouterInterface().getId(), (PathContext) context);
                        if (dnatIp != null) {
                            destinationIp = dnatIp;
                            logger.info("Changed the destination ip from {} to {} for physical vrf {}", context.getDestIp(), destinationIp, routerNode.getKey());
                            context.setDestIp(destinationIp);
                            destIp = InetAddress.getByName(IpAddress.createFromCidr(destinationIp).getNetworkAddress());
                            dnat = true;
                        }
                    } else {
                        String dnatIp = natService.checkDnat(routerNode.getKey(), context.getDestIp(), context.getRouterInterface().getId(), (PathContext) context);
                        if (dnatIp != null) {
                            destinationIp = dnatIp;
                            logger.info("Changed the destination ip from {} to {} for vrf {}", context.getDestIp(), destinationIp, routerNode.getKey());
                            context.setDestIp(destinationIp);
                            destIp = InetAddress.getByName(IpAddress.createFromCidr(destinationIp).getNetworkAddress());
                            dnat = true;
                        }
                    }
                }
            }
            logger.info("Finding best match routes using routing service for routerid {} and destinationIp {}", fromVertex.getId(), destinationIp);

            // if no VPN related path found, Try in normal routing table
            RoutingService routingInfo = getRoutingService(fromVertex);
            // A null result ends with false here. An empty list goes on and fails in
            // processPathToNextHopRouter, which finds nothing to process.
            List<Route> bestMatchRoutes = routingInfo.getBestMatchRoutes(destIp, 1);
            logger.info("Found best match routes for destinationIp {}, routes {} on routerId {}", destinationIp, bestMatchRoutes, routerId);

            if (bestMatchRoutes == null) {
                logger.error("No Route found for destinationIp {}, routerId {}", destinationIp, routerId);
                return false;
            }

            // Every best-match route is recorded against this VRF's key, whether or not a next hop
            // is found later.
            if (context instanceof PathContext) {
                PathContext pathContext = (PathContext) context;
                bestMatchRoutes.forEach(bestMatchRoute -> pathContext.addRoute(ModelKey.create(fromVertex.getId()), bestMatchRoute));
            }

            // A fresh ModelGraph over the read session is built per router and passed down to the
            // L2 gateway lookups.
            ModelGraph modelGraph = new ModelGraph(source, StoreProgramLibrary.schema);
            if (processPathToNextHopRouter(routerNode, fromVertex, context, bestMatchRoutes, modelGraph)) {

                Node routerInterfaceNode = null;
                Node snatRouterInterfaceNode = null;
                // All visited segments are scanned, including those added for earlier routers.
                // snatRouterInterfaceNode keeps the first router-interface vertex met and
                // routerInterfaceNode keeps the last one.
                List<List<Vertex>> listOfVerticesList = context.getVisitedPathSegments();
                for (List<Vertex> list : listOfVerticesList) {
                    for (Vertex node : list) {
                        if (isRouterInterfaceNode(node)) {
                            if (snatRouterInterfaceNode == null) {
                                snatRouterInterfaceNode = ((GraphModelVertex) node).getRawElement();
                            }
                            routerInterfaceNode = ((GraphModelVertex) node).getRawElement();
                        }
                    }
                }

                if (context instanceof PathContext) {
                    PathContext pathContext = (PathContext) context;
                    // SNAT is checked only on the forward direction, and only when some
                    // router-interface vertex was found, since the check needs that interface's
                    // id.
                    if (routerNode.isNatEnabled() && natService != null && pathContext.getDirection().equals(ComputeVMToVMTopology.PathDirection.FORWARD) && snatRouterInterfaceNode != null) {
                        if (natService.checkPhysical(routerNode)) {
                            String snatIp = natService.checkSnatForPhysical(routerNode, context.getDestIp(), snatRouterInterfaceNode.getId(), (PathContext) context);
                            if (snatIp != null) {
                                logger.info("Changed the source ip from {} to {}", context.getSourcIp(), snatIp);
                                context.setSourcIp(snatIp);
                                snat = true;
                            }

                        } else {
                            String snatIp = natService.checkSnat(routerNode.getKey(), context.getSourcIp(), snatRouterInterfaceNode.getId(), (PathContext) context);
                            // This means there exists a snat rule and we changed the source ip in context. So we need to record this info
                            if (snatIp != null) {
                                logger.info("Changed the source ip from {} to {}", context.getSourcIp(), snatIp);
                                context.setSourcIp(snatIp);
                                snat = true;
                            }
                        }
                    }
                }

                // Each applied translation is recorded on natService with the original address,
                // the current context address, the ingress interface and the first interface
                // found, so that the reverse direction can later find the rule for this VRF.
                if (snat) {
                    natService.setPathViaNat(true);
                    natService.setVrfIpInfo((PathContext) context, new ModelKey(fromVertex.getId()), originalSrcIp, context.getSourcIp(), (Node) context.getRouterInterface().getRawElement(), snatRouterInterfaceNode, SNAT);
                }

                if (dnat) {
                    natService.setPathViaNat(true);
                    natService.setVrfIpInfo((PathContext) context, new ModelKey(fromVertex.getId()), originalDestIp, context.getDestIp(), (Node) context.getRouterInterface().getRawElement(), snatRouterInterfaceNode, DNAT);
                }

                // After any NAT on the path, the context's router interface moves to the last
                // interface found so the next router's NAT checks start from it. A null
                // routerInterfaceNode or a missing graph vertex raises NullPointerException, which
                // is logged and ignored.
                if (natService != null && natService.isPathViaNat() && context.getVisitedPathSegments().size() > 0) {
                    try {
                        context.setRouterInterface(graph.getVertex(routerInterfaceNode.getId()));
                    } catch (NullPointerException e) {
                        logger.warn("Ignoring the exception as in case of Velocloud we do not have the router interface in the graph");
                    }
                }
                logger.info("Found outgoing interface for destinationIp {}, routerId {}", destinationIp, routerId);
                return true;
            } else {
                logger.error("Failed to find nextHop for destination ip {} on router {}", destinationIp, routerId);
                return false;
            }
        } catch (Exception ex) {
            logger.error("Exception occurred while route calculation for router " + fromVertex.getId(), ex);
            return false;
        }
    }


    /**
     * Used to pick router-interface vertices out of the visited segments.
     */
    private boolean isRouterInterfaceNode(Vertex vertex) {
        Node node = (Node) vertex.getRawElement();
        return node.getData() instanceof L3RouterInterfaceNode;
    }

    // Handles the L3 VPN path
    private <K extends TraversalContext> boolean handleL3VpnPath(Vertex fromVertex, K context) {
        // The VPN predicate adds its own segments to the context on success; this wrapper only
        // logs a failure.
        boolean l3VpnPathExists = l3VpnPredicate.apply(fromVertex, context);
        if (!l3VpnPathExists) {
            logger.error("No route found from router {} to destination IP {} using L3 VPN", fromVertex.getId(), destinationIp);
        }
        return l3VpnPathExists;
    }


    /**
     * Ordinary routes are tried first. Because of the short-circuit on found, leaked and VPN
     * routes are processed only when no ordinary route reached a next hop. The ordinary list is a
     * local copy that addPathToNextHopRouter shrinks as routes are matched.
     */
    private boolean processPathToNextHopRouter(L3RouterNode routerNode, Vertex fromVertex, TraversalContext context, List<Route> bestMatchRoute, ModelGraph modelGraph) {
        boolean found = false;
        List<Route> leakedRoutes = new ArrayList<>();
        List<Route> nonLeakedRoutes = new ArrayList<>();
        for (Route route : bestMatchRoute) {
            if (isLeakedOrVPNRoute(route)) {
                leakedRoutes.add(route);
            } else {
                nonLeakedRoutes.add(route);
            }
        }
        if (NullOrEmpty.isFalse(nonLeakedRoutes)) {
            found = addPathToNextHopRouter(routerNode, fromVertex, context, nonLeakedRoutes, modelGraph);
        }
        if (NullOrEmpty.isFalse(leakedRoutes)) {
            logger.info("{} LeakedRoutes {}", leakedRoutes.size(), leakedRoutes);
            logger.info("{} NonLeakedRoutes {}", nonLeakedRoutes.size(), nonLeakedRoutes);
            found = found || addPathToLeakedVRF(fromVertex, context, leakedRoutes);
        }
        return found;
    }

    /**
     * A route counts as leaked or VPN if it names a leaked VRF, or if it has a VPN label whose out
     * label parses as a number, e.g. "24001". A null, empty or non-numeric out label does not
     * count.
     */
    private boolean isLeakedOrVPNRoute(Route route) {
        if (null != route.getLeakedVRF()) {
            return true;
        }
        if (null != route.getVpnLabel() && NumberUtils.isNumber(route.getVpnLabel().getOutLabel())) {
            return true;
        }
        return false;
    }


    /**
     * The short-circuit stops at the first leaked route that yields a path, so later leaked routes
     * are not evaluated.
     */
    private boolean addPathToLeakedVRF(Vertex fromVertex, TraversalContext context, List<Route> leakedRoutes) {
        boolean found = false;
        for (Route leakedRoute : leakedRoutes) {
            found = found || processPathToNextHopRouterForLeakedRoute(fromVertex, context, leakedRoute);
        }
        return found;
    }


    /**
     * Resolves the leaked VRF, then looks up the destination in that VRF's own routing table,
     * which is cached like any other. Only a VPN leaked route can succeed: the leaked VRF must
     * hold a VPN route whose in label equals this route's out label, ignoring case. For example
     * out label "24001" matches in label "24001". All other cases return false, and exceptions are
     * logged and turned into false.
     */
    private boolean processPathToNextHopRouterForLeakedRoute(Vertex fromVertex, TraversalContext context, Route leakedRoute) {
        try {
            //LEAKED ROUTE FINDING
            LogicalRouter leakedVRF = MPLSEVPNPathComputationHelper.getLeakedVRF(fromVertex, leakedRoute, source);
            if (null != leakedVRF) {
                logger.info("leakedVRF : context before {}", context);
                // This local graph is the vertex's own model graph, not the graph field, so the
                // leaked VRF vertex is built in the same model as fromVertex.
                com.pelvanix.model.graph.Graph graph = ((GraphModelVertex) fromVertex).getGraph();
                Vertex leakedVRFVertex = new GraphModelVertex(graph,
                        graph.getNode(leakedVRF.getModelKey().getKey()));
                RoutingService routingInfo = getRoutingService(leakedVRFVertex);
                InetAddress destIp = InetAddress.getByName(destinationIp.split("/")[0]);
                List<Route> routes = routingInfo.getBestMatchRoutes(destIp, 1);
                if (NullOrEmpty.isTrue(routes)) {
                    return false;
                }
                if (MPLSEVPNPathComputationHelper.isVPNRoute(leakedRoute)) {
                    for (Route r : routes) {
                        if (MPLSEVPNPathComputationHelper.isVPNRoute(r) && leakedRoute.getVpnLabel().getOutLabel().equalsIgnoreCase(
                                r.getVpnLabel()
                                        .getInLabel())) {

                            context.addVisitedPathSegment(MPLSEVPNPathComputationHelper.pathToLeakedVRF(fromVertex,
                                    leakedVRFVertex));
                            return true;

                        }
                    }
                    return false;
                }
                return false;
            } else {
                return false;
            }
        } catch (Exception e) {
            logger.error("Exception processPathToNextHopRouterForLeakedRoute ", e);
            return false;
        }
    }

    /**
     * Each out-neighbour of the router is offered to processInterface. processInterface is
     * evaluated before "|| found", so every interface is still processed after a success. Matched
     * routes are removed from bestMatchRoute, and the loop stops once none remain. The interfaces
     * from getAdditionalInterfaces are tried only when no out-edge produced a path.
     */
    private boolean addPathToNextHopRouter(L3RouterNode routerNode, Vertex fromVertex, TraversalContext context, List<Route> bestMatchRoute, ModelGraph modelGraph) {
        boolean found = false;
        logger.info("vertex is {}, {}", fromVertex, fromVertex.getRawElement());

        Iterable<Edge> edges = fromVertex.getEdges(Direction.OUT);
        for (Edge edge : edges) {
            logger.info("edge is {}, {}, {}", edge, edge.getLabel(), edge.getId());
            Vertex toVertex = edge.getVertex(Direction.OUT);
            found = processInterface(routerNode, fromVertex, toVertex, context, bestMatchRoute, modelGraph) || found;
            if (bestMatchRoute.size() == 0) {
                logger.info("finished all routes, so skipping rest of the compares");
                break;
            }
        }
        if (found) {
            return found;
        }

        List<Vertex> interfaces = getAdditionalInterfaces(fromVertex);

        for (Vertex inf : interfaces) {
            found = processInterface(routerNode, fromVertex, inf, context, bestMatchRoute, modelGraph) || found;
            if (bestMatchRoute.size() == 0) {
                logger.info("finished all routes, so skipping rest of the compares");
                break;
            }
        }

        return found;
    }

    /**
     * Non-interface neighbours are ignored. Every route matched to this interface is removed from
     * the caller's shared list so later interfaces do not process it again; removal relies on
     * Route equality.
     */
    private boolean processInterface(L3RouterNode routerNode, Vertex fromVertex, Vertex intface, TraversalContext context, List<Route> bestMatchRoute, ModelGraph modelGraph) {
        boolean found = false;
        Node node = (Node) intface.getRawElement();
        logger.info("node is {}", node, node.getId());
        logger.info("In addPathToNextHopRouter.processInterface, checking node: {}", node.getData().toString());
        if (node.getData() instanceof L3RouterInterfaceNode) {
            List<Route> foundRouteList = new ArrayList<>();
            found = processVertex(routerNode, fromVertex, intface, context, bestMatchRoute, foundRouteList, modelGraph);
            if (foundRouteList.size() > 0) {
                //Remove all Routes which have been found
                for (Route foundRoute : foundRouteList) {
                    logger.info("route {} has been found, so removing it. length before removal {}", foundRoute, bestMatchRoute.size());
                    bestMatchRoute.remove(foundRoute);
                    logger.info("length after removal {}", bestMatchRoute.size());
                }
            }
        } else {
            logger.info("not instance of L3RouterInterfaceNode");
        }
        return found;
    }

    /**
     * No additional interfaces by default.
     */
    protected List<Vertex> getAdditionalInterfaces(Vertex fromVertex) {
        return Collections.emptyList();
    }


    /**
     * For each route whose outgoing interface matches this interface vertex, adds the path segment
     * it implies. A direct route to this router, or any direct route when no toVRF is set, adds a
     * segment holding only the interface. Otherwise the toVRF is searched from the interface. A
     * non-direct route maps its next-hop IP per customer and searches for that next hop, then
     * falls back to the DX predicate when the policy allows. Exceptions are rethrown as
     * RuntimeException, which apply turns into false.
     */
    private boolean processVertex(L3RouterNode routerNode, Vertex<?> fromVertex,
                                  Vertex<?> toVertex, TraversalContext context, List<Route> chosenRoutes, List<Route> foundRouteList, ModelGraph modelGraph) {

        logger.info("Processing vertices from-to " + fromVertex.getId() + " : " + toVertex.getId());

        // The DX policy is read once per interface rather than once per route.
        boolean isVmcDxFeatureEnabled = isVmcDxFeatureEnabled();

        Node riNode = (Node) toVertex.getRawElement();
        L3RouterInterfaceNode routerInterface = (L3RouterInterfaceNode) riNode.getData();
        boolean foundForAnyRoute = false;
        for (Route chosenRoute : chosenRoutes) {
            try {

                // Routes leaving through another interface are skipped and stay in the list for
                // later interfaces.
                boolean same = checkSame(chosenRoute, routerInterface);
                if (!same) {
                    logger.info("checkSame failed for {} & {}", chosenRoute.getInterfaceName(), routerInterface.getInterfaceName());
                    continue;
                }
                if (chosenRoute.isDirect()) {
                    logger.info("Chosen direct route network {} next hop {} outgoing interface {} and the router" +
                                    " interface {}",
                            chosenRoute.getNetwork(), chosenRoute.getNextHop(), chosenRoute.getInterfaceName(),
                            routerInterface.getInterfaceName());

                    if (toVRF != null && !toVRF.getKey().equalsIgnoreCase(routerNode.getKey())) {
                        logger.info("Checking if toVRF {} is directly connected to router {}", toVRF, routerNode.getKey());
                        // The lookup passes no next-hop IP, so it succeeds only through toVRF
                        // matching, bridges or fallbacks. Its result is only logged:
                        // foundForAnyRoute is set below for every matched direct route.
                        boolean found = nextHopNicExists(toVertex, null, context, modelGraph, chosenRoute.getModelKey().getCustomerId());
                        if (!found) {
                            logger.info("toVRF {} is not directly connected to vrf {}", toVRF, routerNode.getKey());
                        }
                    } else {
                        // need to add next hop network
                        context.addVisitedPathSegment(Arrays.asList(toVertex));
                    }
                    foundForAnyRoute = true;
                } else {
                    logger.info("Chosen non-direct route network {} next hop {} outgoing interface {} and the router" +
                                    " interface {}",
                            chosenRoute.getNetwork(), chosenRoute.getNextHop(), chosenRoute.getInterfaceName(),
                            routerInterface.getInterfaceName());
                    String nextHopIp = chosenRoute.getNextHopIp().getIpAddress();
                    // The next-hop IP is passed through the per-customer mapping before searching,
                    // so the lookup uses the mapped address.
                    String mappedNextHopIp = nextHopMappingService.getNextHop(chosenRoute.getModelKey().getCustomerId(), nextHopIp);
                    boolean foundViaRouting = nextHopNicExists(toVertex, mappedNextHopIp, context, modelGraph, chosenRoute.getModelKey().getCustomerId());
                    foundForAnyRoute = foundViaRouting || foundForAnyRoute;

                    if (!foundViaRouting && isVmcDxFeatureEnabled) {
                        boolean foundViaDx = dxPredicate.apply(fromVertex, mappedNextHopIp, context);
                        if (foundViaDx) {
                            foundForAnyRoute = true;
                            logger.info("Route found via DX for fromVertex {}, nextHop {}", fromVertex.getId(), mappedNextHopIp);
                        }
                    }
                }
                // Every interface-matched route is added here whether or not its next hop was
                // reached, so the caller removes it from the shared list either way.
                foundRouteList.add(chosenRoute);
                // Once every chosen route has matched, the remaining routes need no further checks
                // on this interface.
                if (foundRouteList.size() == chosenRoutes.size()) {
                    break;
                }
            } catch (Exception e) {
                logger.error(String.format("Error in getting best matching route [%s]", e.getMessage()), e);
                Throwables.propagateIfInstanceOf(e, RuntimeException.class);
                throw new RuntimeException(e);
            }
        }
        return foundForAnyRoute;
    }

    /**
     * Two Ethernet names match when their port ids match, e.g. "Eth3-110" and "Eth3". Other names
     * must be equal exactly, and when the route names a router interface, that must equal the
     * node's interface too.
     */
    private boolean checkSame(Route chosenRoute, L3RouterInterfaceNode routerInterface) {

        logger.info("In checkSame, comparing {} and {}", routerInterface.getInterfaceName(), chosenRoute.getInterfaceName());

        if (CiscoUtils.isEthernetInterface(routerInterface.getInterfaceName())
                && CiscoUtils.isEthernetInterface(chosenRoute.getInterfaceName())) {
            // ethernet names may come in different forms, e.g.
            // Eth3-110
            // Eth3
            // so we cannot compare the names directly, compare the port ids instead

            String portIdForRI = CiscoUtils.getCiscoCatalystPortEntityId(routerInterface.getInterfaceName());
            String portIdForRoute = CiscoUtils.getCiscoCatalystPortEntityId(chosenRoute.getInterfaceName());

            return portIdForRI.equalsIgnoreCase(portIdForRoute);
        } else {
            // other interface names are compared directly
            return routerInterface.getInterfaceName().equals(chosenRoute.getInterfaceName()) && (chosenRoute.getRouterInterface() == null || chosenRoute.getRouterInterface().equals(routerInterface.getRouterInterface()));
        }
    }


    /**
     * Tries the ways to reach the next hop in order and returns at the first success, each of
     * which appends a segment: the interface's own L2 network; L2 bridges when that feature is
     * enabled; bridged networks on the L2 entity; a Velocloud L2 for VLAN networks; subclass
     * domains; and finally a search by IP. An interface with no L2 vertex goes straight to the
     * search. A null nextHop means the goal is the toVRF.
     */
    private boolean nextHopNicExists(Vertex<?> currNicVertex, String nextHop, TraversalContext context, ModelGraph modelGraph, int customerId) throws Exception {

        logger.info("Current NIC {} : Next Hop : {}", currNicVertex.getId(), nextHop);

        Vertex<Node> l2Vertex = getL2Vertex(currNicVertex);
        if (null != l2Vertex) {
            // First Check if the nextHop NIC is on this l2 network, then it is easy else we need to look at other
            // l2 entities too. Specially VLAN bridging can cause this as the VLAN can exists on different l2.
            // Makes it more tricky to map between l2 & vlan.
            if (nextHopNicExistsForL2(currNicVertex, l2Vertex, nextHop, context, modelGraph)) {
                return true;
            }
            // we check bridged l2s
            if (isL2BridgeFeatureEnabled()) {
                logger.info("Checking using bridged vlans");
                ModelKey l2MK = ((L3L2NetworkNode) ((Node) l2Vertex.getRawElement()).getData())
                        .getLayer2Network().getModelKey();
                for (L2Bridge l2Bridge : CollectionUtils.emptyIfNull(L2BridgeUtils.getL2BridgesForL2Network(l2MK, source))) {
                    logger.info("For l2bridge {}, checking l2network references {}", l2Bridge.getModelKey(), l2Bridge.getBridgedVlanL2NetworkRefs());
                    for (Reference l2nReference : l2Bridge.getBridgedVlanL2NetworkRefs()) {
                        Vertex<Node> bridgedL2Vertex = graph.getVertex(l2nReference.getModelKey().getKey());
                        if (nextHopNicExistsForL2(currNicVertex, bridgedL2Vertex, nextHop, context, modelGraph)) {
                            return true;
                        }
                    }
                }
            } else {
                logger.info("L2Bridge policy is disabled, skipping bridged path evaluation");
            }
            // we check aci bridged l2s only if subnets from before do not exists the next hop
            logger.info("Checking using aci bridged n/w");

            ModelKey l2MK = ((L3L2NetworkNode) ((Node) l2Vertex.getRawElement()).getData())
                    .getLayer2Network().getModelKey();
            // getBridgedNetworks returns an empty set for L2 types other than VLAN and VXLAN, so
            // only those can add candidates here.
            for (Reference l2nReference : CollectionUtils.emptyIfNull(getBridgedNetworks(l2MK, source))) {
                Vertex<Node> bridgedL2Vertex = graph.getVertex(l2nReference.getModelKey().getKey());
                if (nextHopNicExistsForL2(currNicVertex, bridgedL2Vertex, nextHop, context, modelGraph)) {
                    return true;
                }
            }

            ModelKey l2Mk = new ModelKey(l2Vertex.getId());
            if (l2Mk.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE) {
                // handleVelocloudL2ForVlan returns false only when no Velocloud L2 exists. Any
                // other failure is thrown and ends route processing for this router.
                if (handleVelocloudL2ForVlan(currNicVertex, l2Mk, context)) {
                    return true;
                }
            }
            // check if the nextHop exists in the other domains too.
            if (nextHopExistsViaDomain(currNicVertex, l2Vertex, nextHop, context, modelGraph)) {
                return true;
            }
            logger.info("Checking fallback RI search for l2 : {}, nexthop {}", l2MK, nextHop);
            // search RI by Ip
            RouterInterface ri = fallbackComputation.findNextHopRIWithoutL2ViaSearch(nextHop, customerId);
            if (addVertexToContext(ri, currNicVertex, l2Vertex, context)) {
                return true;
            }

        } else {
            logger.info("Checking fallback RI search for null l2 and nexthop {}", nextHop);
            RouterInterface ri = fallbackComputation.findNextHopRIViaSearch(nextHop, customerId);
            if (addVertexToContext(ri, currNicVertex, null, context)) {
                return true;
            }
        }

        if (nextHop != null) {
            logger.error("Failed to locate nextHop {} on network {} from currentNic {}", nextHop, l2Vertex == null ? null : l2Vertex.getId(), currNicVertex.getId());
        } else {
            logger.error("Failed to reach toVRF {} on network {} from currentNic {}", toVRF, l2Vertex == null ? null : l2Vertex.getId(), currNicVertex.getId());
        }
        return false;
    }

    /**
     * A found interface is added only if it and its router are both vertices in the graph. For
     * example, an interface whose vertex is missing returns false without touching the context.
     */
    private boolean addVertexToContext(RouterInterface ri, Vertex<?> currNicVertex, Vertex<Node> l2Vertex, TraversalContext context) {
        if (ri == null) {
            logger.info("Found null ri for current nic {} and l2 {}", currNicVertex, l2Vertex);
            return false;
        }
        Vertex<Node> nicVertex = graph.getVertex(ri.getModelKey().getKey());
        Vertex<Node> routerVertex = getRouterVertex(nicVertex);
        if (nicVertex != null && routerVertex != null) {
            addVerticesToContext(currNicVertex, l2Vertex, nicVertex, routerVertex, context);
            return true;
        } else {
            logger.info("nicVertex is {} and routerVertex is {}, so not adding the ri {} to the context", nicVertex, routerVertex, ri);
            return false;
        }
    }


    /**
     * Hook for subclasses that can find the next hop in other domains; by default nothing is found
     * there.
     */
    protected boolean nextHopExistsViaDomain(Vertex<?> currNicVertex, Vertex<Node> l2Vertex, String nextHop, TraversalContext context, ModelGraph modelGraph) throws Exception {
        return false;
    }

    /**
     * A VLAN bound to Velocloud must map to exactly one Velocloud L2. That L2, its router
     * interface and its router are built as new vertices and added as one segment. No match
     * returns false, more than one raises the path-computation error, and every exception is
     * rethrown as RuntimeException.
     */
    private boolean handleVelocloudL2ForVlan(Vertex currNicVertex, ModelKey l2Mk, TraversalContext context) {

        try {
            Set<ModelKey> veloL2s = velocloudTopologyHelper.getVelocloudL2ForVlan(l2Mk);
            if (NullOrEmpty.isTrue(veloL2s)) {
                logger.warn("No Velocloud Layer2Networks found for vlan {}", l2Mk);
                return false;
            }

            if (veloL2s.size() > 1) {
                // If velocloud is integrated with this vlan then we should always have only one velocloud l2.
                // if we have more than one that means either velocloud intents got messed up or we have a bug
                throw new PathComputationException(6086, ErrorCodeUtils.getErrorMessage(6086, l2Mk.getKey()));
            }

            logger.info("Velocloud l2 {} found for vlan {}", veloL2s, l2Mk);
            ModelKey veloL2Mk = new ModelKey(veloL2s.iterator().next().getKey());

            Vertex veloL2Vertex = createVertex(velocloudTopologyHelper.createVelocloudL2Node(veloL2Mk));
            Vertex riVertex = createVertex(velocloudTopologyHelper.createRouterInterfaceNodeForL2(veloL2Mk));
            Vertex routerVertex = createVertex(velocloudTopologyHelper.createRouterNodeForRI(new ModelKey(riVertex.getId())));
            addVerticesToContext(currNicVertex, veloL2Vertex, riVertex, routerVertex, context);

        } catch (Exception e) {
            CommonUtils.logException(logger, e, String.format("Exception occurred while getting Velocloud l2 network for vlan %s", l2Mk));
            throw new RuntimeException(e);

        }
        return true;
    }

    /**
     * Casts the shared graph, so the Velocloud path works only when the graph field is a
     * GraphModelGraph.
     */
    private Vertex createVertex(Node node) {
        return ((GraphModelGraph) graph).createVertex(node);
    }

    /**
     * First asks Layer2Utils for gateway router interfaces on this L2 for the next hop, and takes
     * the first one whose interface and router are both graph vertices. Failing that, when a toVRF
     * is set, each interface attached to the L2 is checked for belonging to the toVRF. A null
     * l2Vertex returns false, which lets callers pass bridged vertices that may be absent from the
     * graph.
     */
    private boolean nextHopNicExistsForL2(Vertex<?> currNicVertex, Vertex<Node> l2Vertex, String nextHop, TraversalContext context, ModelGraph modelGraph) {

        if (null == l2Vertex) {
            logger.info("returning as l2Vertex is null");
            return false;
        }

        logger.info("Processing L2 " + l2Vertex.getId());
        L3L2NetworkNode l3L2NetworkNode = (L3L2NetworkNode) ((Node) l2Vertex.getRawElement()).getData();

        List<RouterInterface> routerInterfaces = Layer2Utils.getGatewayRouterInterfaces(l3L2NetworkNode
                .getLayer2Network().getModelKey(), nextHop, currNicVertex, source, modelGraph);

        if (NullOrEmpty.isFalse(routerInterfaces)) { // if successful
            for (RouterInterface ri : routerInterfaces) {
                Vertex<Node> nicVertex = graph.getVertex(ri.getModelKey().getKey());
                Vertex<Node> routerVertex = nicVertex == null ? null : getRouterVertex(nicVertex);
                if (nicVertex != null && routerVertex != null) {
                    addVerticesToContext(currNicVertex, l2Vertex, nicVertex, routerVertex, context);
                    return true;
                }
            }
        }

        if (toVRF != null) {
            // Check if any nic on this network belongs to the toVRF
            for (Edge e : l2Vertex.getEdges(Direction.OUT)) {
                Vertex<Node> nicVertex = e.getVertex(Direction.OUT);
                if (nicVertex.getRawElement().getData() instanceof L3RouterInterfaceNode) {
                    L3RouterInterfaceNode rnic = (L3RouterInterfaceNode) nicVertex.getRawElement().getData();

                    // Interfaces whose load-balancing state is an OtherState other than ACTIVE are
                    // skipped, so inactive members of a group cannot become the next hop.
                    if (rnic.getLbState() != null && rnic.getLbState() instanceof OtherState
                            && !OtherState.ACTIVE.getState().equals(rnic.getLbState().getState())) {
                        logger.warn("Ignoring Router Interface. ModelKey: {} LBState {}", rnic != null && rnic.getRouterInterface() != null ? rnic.getRouterInterface().getModelKey() : null, rnic.getLbState());
                        continue;
                    }

                    Vertex<Node> routerVertex = getRouterVertex(nicVertex);
                    if (routerVertex == null) {
                        logger.error("No router edge found from rnic {}", nicVertex.getId());
                        continue;
                    }
                    L3RouterNode routerNode = (L3RouterNode) routerVertex.getRawElement().getData();
                    if (routerNode.getKey().equals(toVRF.getKey())) {
                        logger.info("Found matching toVRF {} for rnic {}", toVRF, rnic.getKey());
                        addVerticesToContext(currNicVertex, l2Vertex, nicVertex, routerVertex, context);
                        return true;
                    }
                }
            }

        }

        return false;
    }

    /**
     * Segment order is current interface, L2 network if any, next-hop interface, next-hop router.
     * With no L2 the segment has three vertices.
     */
    protected void addVerticesToContext(Vertex<?> currNicVertex, Vertex<Node> l2Vertex, Vertex<Node> nicVertex,
                                        Vertex<Node> routerVertex, TraversalContext context) {
        List<Vertex> vertices = new ArrayList<>();
        vertices.add(currNicVertex);
        if (l2Vertex != null) {
            vertices.add(l2Vertex);
        }
        vertices.add(nicVertex);
        vertices.add(routerVertex);
        context.addVisitedPathSegment(vertices);
    }


    /**
     * Returns the first out-neighbour holding router data, or null if the interface has none.
     */
    protected Vertex<Node> getRouterVertex(Vertex<?> rnicVertex) {
        for (Edge out : rnicVertex.getEdges(Direction.OUT)) {
            Vertex outVertex = out.getVertex(Direction.OUT);
            if (((Node) outVertex.getRawElement()).getData() instanceof L3RouterNode) {
                return outVertex;
            }
        }
        return null;
    }

    /**
     * Returns the first out-neighbour holding L2 network data, or null; a null result sends
     * nextHopNicExists straight to the search fallback.
     */
    private Vertex<Node> getL2Vertex(Vertex<?> rnicVertex) {
        for (Edge out : rnicVertex.getEdges(Direction.OUT)) {
            Vertex outVertex = out.getVertex(Direction.OUT);
            if (((Node) outVertex.getRawElement()).getData() instanceof L3L2NetworkNode) {
                return outVertex;
            }
        }
        return null;
    }


    private boolean isL2BridgeFeatureEnabled() {
        return featureManager.isFeatureEnabled(0, ObjectInfo.FeatureType.L2_BRIDGE);
    }

    /**
     * Any failure reading the DX policy leaves the feature off.
     */
    private boolean isVmcDxFeatureEnabled() {
        boolean isVmcDxFeatureEnabled = false;
        try {
            isVmcDxFeatureEnabled = policyManager.getSystemValue(0, IPolicyManager.NAMESPACE.VMC.value,
                    IPolicyManager.PROPERTY.ENABLE_VMC_DX_NETWORKING.value, false);
        } catch (Exception polExc) {
            logger.error("Failed to find info about VMC DX NETWORKING POLICY , setting it to false");
        }
        return isVmcDxFeatureEnabled;
    }

    /**
     * Routes are loaded on first use for a router and cached under its key. Physical and ACI
     * routers load only the routes a search matches for destinationIp; other routers load every
     * route they reference. Null entities are dropped and duplicates collapse in the set. A router
     * missing from the store still gets an empty RoutingService cached, so later lookups on it
     * find no routes.
     */
    private RoutingService getRoutingService(Vertex fromVertex) throws Exception {
        Node n1 = (Node) fromVertex.getRawElement();
        L3RouterNode router = (L3RouterNode) n1.getData();
        RoutingService routing = routingMap.get(router.getKey());

        if (routing == null) {
            routing = new RoutingService();

            // load the routes of this router
            IEntity router1 = source.get(
                    ModelKey.create(n1.getId()),
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (router1 != null) {
                LogicalRouter logicalRouter = (LogicalRouter) router1;
                // Both loaders return futures that are waited on here, so this call blocks until
                // all route entities are fetched.
                List<IEntity> routes = (logicalRouter.isPhysicalRouter() || logicalRouter.isACIRouter()) ? getRoutesForDestinationIp(logicalRouter).get() : getAllRoutes(logicalRouter).get();

                Set<Route> nonNullRoutes = new HashSet<>();
                for (IEntity en : routes) {
                    if (en != null) {
                        nonNullRoutes.add((Route) en);
                    }
                }
                routing.addAllRoutes(nonNullRoutes);
            } else {
                logger.error("No router present with id {} in system", n1.getId());
            }
            routingMap.put(router.getKey(), routing);
        }
        return routing;
    }

    /**
     * Issues one read per route key and combines them with allAsList, which fails as a whole if
     * any single read fails.
     */
    private ListenableFuture<List<IEntity>> getAllRoutes(LogicalRouter router) throws Exception {
        List<ListenableFuture<IEntity>> routesf = new ArrayList<>();
        for (ModelKey routeMk : LogicalRouterRuntimeUtil.getRouteMks(source, router)) {
            routesf.add(source.get(routeMk, BaseCoreEntity.PropertyName._canonical.name()));
        }
        return Futures.allAsList(routesf);
    }

    /**
     * Searches at the instant the session started, asking only for model keys. The query keeps
     * routes of this VRF whose network range contains the destination as a number, plus every
     * Direct route. For example a route with start 167772160 and end 167772415 matches a
     * destination value of 167772165. A null result or empty doc ids yields a future of an empty
     * list.
     */
    private ListenableFuture<List<IEntity>> getRoutesForDestinationIp(LogicalRouter router) throws Exception {

        List<ListenableFuture<IEntity>> routesf = new ArrayList<>();
        QueryContext context = QueryContext.create(DateTimeZone.UTC);
        context.setQuerySource(QueryContext.QuerySource.PROGRAM);
        context.setDisableImplicitSort(true);
        context.setIncludeFacets(false);
        context.setIncludeModelKeyOnly(true);
        final DateTime prgStartDate = new DateTime(source.getSessionInitTime(), context.getTimeZone());
        context.setTimeRange(new TimeRange(prgStartDate, prgStartDate));

        long ipToLong = IpAddressUtils.ipToLong(destinationIp.split("/")[0]);

        String query = String.format("routes where vrf.modelKey = '%1$s' and ((network.start <= %2$s and network" +
                ".end >= %2$s) or protocol = 'Direct')", router.getModelKey().getKey(), ipToLong);

        logger.info("Executing query [{}] against destinationIp={} at time={}", new Object[]{query, destinationIp, source.getSessionInitTime()});

        SearchUtils.QueryResult queryResult = searchUtils.runSearch(router.getModelKey().getCustomerId(), query, Collections.emptySet(), context).get();

        if (queryResult == null) {
            logger.info("Query result null for query {}", query);
            return Futures.allAsList(routesf);
        }
        DocIds elements = queryResult.getDocIds();
        if (DocIds.isNullOrEmpty(elements)) {
            logger.info("Empty docIds for query {}", query);
            return Futures.allAsList(routesf);
        }

        Set<ModelKey> modelKeys = DocIds.toMksSet(elements);
        logger.info("Found {} modelKeys for matching routes against destinationIp={}", NullOrEmpty.isTrue(modelKeys) ? 0 : modelKeys.size(), destinationIp);
        for (ModelKey routeMk : modelKeys) {
            routesf.add(source.get(routeMk, BaseCoreEntity.PropertyName._canonical.name()));
        }
        return Futures.allAsList(routesf);
    }

    /**
     * Only VLAN and VXLAN networks are looked up. Other types, and any failure to read the entity,
     * give an empty set so callers can iterate it without checks.
     */
    private Set<Reference> getBridgedNetworks(ModelKey l2MK, IReadSession readSession) {
        if (l2MK.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE || l2MK.getObjectType() == ObjectType.VXLAN_L2_NETWORK_VALUE) {
            try {
                Layer2Network layer2Network = (Layer2Network) readSession.get(l2MK, BaseCoreEntity.PropertyName._canonical.name()).get();
                logger.info("Found Layer2Network {}", layer2Network.getModelKey().toString());
                logger.info("Returning {} bridge networks", layer2Network.getBridgedNetworks().size());
                return layer2Network.getBridgedNetworks();
            } catch (Exception e) {
                logger.error("Failed to get BridgedNetworks for {}", l2MK, e);
            }
        }
        return Sets.newHashSet();
    }

}
