/*
 * Computes routed paths that cross EVPN overlays, where a VRF's route leaves through an interface
 * whose name starts with "nve". For such a route, a first leg runs from the source to the route's
 * next hop in the VRF that owns the nve interface. Then the VRF with the same VNI on the device
 * where that leg ends is found, and a second leg runs from there to the destination. Both legs are
 * joined into one Path per first-leg result, and the Paths for each nve route go into the caller's
 * segment list as one entry. When a second leg fails but ends in a VRF that has its own nve route,
 * that VRF is handed back so processEVPNPaths can repeat the procedure from it.
 */
package com.pelvanix.programs.layer3;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.Clock;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.UnknownRoute;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.protobufs.ObjectInfo;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.L3VPNSessionSelectorFactory;
import com.pelvanix.network.l3.forwarding.RouteComputationFunction;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.network.l3.forwarding.RouteSelectionPredicateFactory;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.utils.ConfigStoreUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EVPNPathComputationHelper {

    public static final Logger logger = LoggerFactory.getLogger(EVPNPathComputationHelper.class);
    /**
     * Read session shared by all lookups; isEVPN takes a session as an argument instead because
     * that method is static.
     */
    private final IReadSession session;
    /**
     * Used only by getLastVRF to walk from a VRF to the other routers of its device; the vertices
     * added to paths come from the Graph passed to each call instead.
     */
    private final ModelGraph graph;
    /**
     * Only passed through to isEVPN for building its route selection predicates.
     */
    private final SearchUtils searchUtils;

    public EVPNPathComputationHelper(IReadSession session, ModelGraph graph, SearchUtils searchUtils) {
        this.session = session;
        this.graph = graph;
        this.searchUtils = searchUtils;
    }

    /**
     * Returns nothing: its result is the lists appended to allSegmentPaths. If fromVRF has no
     * route whose interface name starts with "nve", nothing is appended. fromVRF is reassigned to
     * the VRF returned by each pass, so the next pass starts its first leg there; for example,
     * passes returning {B}, then {C}, then {C} run three times and stop.
     */
    public void processEVPNPaths(final PathContext traversalContext,
                                 ModelKey fromVRF,
                                 RouteComputationFunction routeComputationFunction,
                                 ComputeVMToVMTopology.PathDirection pathDirection,
                                 ModelKey toVRF,
                                 IpAddress srcIp,
                                 IpAddress destIp,
                                 List<List<Path>> allSegmentPaths,
                                 RouteSegment segment,
                                 Graph modelGraph,
                                 IPolicyManager policyManager,
                                 ModelKey destEP, VelocloudTopologyHelper velocloudTopologyHelper, NatService natService,
                                 RouterInterface sourceRouterInterface) throws Exception {

        final int MAX_ITERATIONS = 5;

        // The route list is read once from the starting fromVRF, only to find its first nve route.
        // processEVPNPaths1 handles every nve route of the VRF, so the loop makes a single pass.
        for (Route route : traversalContext.getVrfToRoutes().get(fromVRF)) {
            logger.info("route is {}", route);
            if (route.getInterfaceName() == null || !route.getInterfaceName().startsWith("nve")) {
                continue;
            }
            int iterationCount = 0;
            boolean pathComputationComplete = false;
            // Each pass follows one EVPN hop. It stops when processEVPNPaths1 returns no VRF, more
            // than one VRF, or the VRF it started from. The post-increment allows at most
            // MAX_ITERATIONS (5) passes, so a chain of VRFs that points back on
            // itself cannot loop forever.
            while (!pathComputationComplete && iterationCount++ < MAX_ITERATIONS) {
                Set<ModelKey> result = processEVPNPaths1(traversalContext, fromVRF, routeComputationFunction,
                        pathDirection, toVRF, srcIp, destIp, allSegmentPaths, segment, modelGraph, policyManager, destEP,
                        velocloudTopologyHelper, sourceRouterInterface, natService);
                logger.info("result : {}", result);
                if (NullOrEmpty.isFalse(result) && result.size() == 1) {
                    ModelKey newFromVRF = result.iterator().next();
                    if (fromVRF.equals(newFromVRF)) {
                        pathComputationComplete = true;
                        logger.info("Got same vrf. pathComputationComplete {} iterationCount {}", pathComputationComplete, iterationCount);
                    } else {
                        fromVRF = newFromVRF;
                    }
                } else {
                    pathComputationComplete = true;
                    logger.info("pathComputationComplete {} iterationCount {}", pathComputationComplete, iterationCount);
                }
            }
            break;
        }
    }

    /**
     * Handles every nve route of fromVRF, appending one list of Paths per route to
     * allSegmentPaths. It returns the VRFs where a failed second leg reached another EVPN VRF; an
     * empty set tells the caller that no further pass is needed.
     */
    private Set<ModelKey> processEVPNPaths1(final PathContext traversalContext,
                                            ModelKey fromVRF,
                                            RouteComputationFunction routeComputationFunction,
                                            ComputeVMToVMTopology.PathDirection pathDirection,
                                            ModelKey toVRF,
                                            IpAddress srcIp,
                                            IpAddress destIp,
                                            List<List<Path>> allSegmentPaths,
                                            RouteSegment segment,
                                            Graph modelGraph,
                                            IPolicyManager policyManager,
                                            ModelKey destEP, VelocloudTopologyHelper velocloudTopologyHelper, RouterInterface sourceRouterInterface, NatService natService) throws Exception {
        Set<ModelKey> retVal = new HashSet<>();
        for (Route route : traversalContext.getVrfToRoutes().get(fromVRF)) {
            logger.debug("route is {}", route);
            if (route.getInterfaceName() != null && route.getInterfaceName().startsWith("nve")) {
                // The VRF owning the nve interface may differ from fromVRF; getNveVRF falls back
                // to fromVRF when the interface cannot be found, so this key is always set when
                // fromVRF is.
                ModelKey firstDefVRF = getNveVRF(fromVRF, route.getInterfaceName());
                List<Pair<List<Vertex>, PathContext>> paths = routeComputationFunction.compute(srcIp.getCidr(),
                        firstDefVRF.getKey(),
                        IpAddress.create(route.getNextHop(), 32).getCidr(), pathDirection, toVRF, segment,
                        new ConcurrentHashMap<>(),
                        destEP, sourceRouterInterface, null);
                logger.info("Paths got {}", paths.size());
                for (Pair<List<Vertex>, PathContext> p: paths) {
                    logger.info("Path : {}", p);
                }
                List<Path> segmentPaths = Lists.newArrayList();
                for (Pair<List<Vertex>, PathContext> pathVerticesAndContext : paths) {
                    Path routePath = new Path();
                    PathContext pathcontext = pathVerticesAndContext.getValue();
                    routePath.setPathContext(pathcontext);

                    // The caller's routes for fromVRF are copied into each path's own context, so
                    // the Path keeps the route that chose the nve hop next to the routes found
                    // along the first leg.
                    pathcontext.getVrfToRoutes().putAll(fromVRF, traversalContext.getVrfToRoutes().get(fromVRF));
                    List<Vertex> pathVertices = Lists.newArrayList();
                    // Only the interface of firstDefVRF whose name equals the route's interface
                    // name is put at the front, so the Path begins at the nve interface; when none
                    // matches, nothing is added here.
                    LogicalRouter temp = session.<LogicalRouter>get(firstDefVRF, BaseCoreEntity.PropertyName._canonical.name()).get();
                    for (Reference riRef : temp.getRouterInterfaces()) {
                        final String riName = session.retrieve(riRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                        if (route.getInterfaceName().equals(riName)) {
                            logger.info("Got nve Interface {} {}", riName, riRef.getModelKey().getKey());
                            pathVertices.add(modelGraph.getVertex(riRef.getModelKey().getKey()));
                            break;
                        } else {
                            logger.debug("Non nve interface {} {}", riName, riRef.getModelKey().getKey());
                        }
                    }

                    // Ends up as the last logical-router vertex on the first leg other than
                    // fromVRF, which is where that leg stops. It stays null when the leg holds no
                    // other VRF, and getLastVRF then returns null, which leaves the Path partial.
                    ModelKey lastDefVRF = null;
                    for (Vertex v : pathVerticesAndContext.getKey()) {
                        ModelKey vrfMK = ModelKey.create(v.getId());
                        if (vrfMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber() && !fromVRF.equals(vrfMK)) {
                            lastDefVRF = ModelKey.create(v.getId());
                        }

                    }
                    // Checked exceptions from building the path are wrapped in a RuntimeException,
                    // while runtime exceptions are rethrown unchanged.
                    try {
                        ComputeRouteReachability.addAllToPath(routePath, pathVertices, session);
                        ComputeRouteReachability.addAllToPath(routePath, pathVerticesAndContext.getKey(), session);
                    } catch (Exception ex) {
                        Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
                        throw new RuntimeException(ex);
                    }

                    // The second leg starts in the VRF on lastDefVRF's device that carries the
                    // same VNI as fromVRF.
                    ModelKey lastVRF = getLastVRF(fromVRF, lastDefVRF);
                    // When the second leg starts somewhere other than where the first leg ended,
                    // lastDefVRF gets an unknown-route entry so its context still names that VRF.
                    // The same happens when lastVRF is null but lastDefVRF is not.
                    if (!Objects.equals(lastDefVRF, lastVRF)) {
                        pathcontext.getVrfToRoutes().put(lastDefVRF, UnknownRoute.createUnknownRoute());
                    }

                    logger.info("lastDefVRF {} , lastVrf {}", lastDefVRF, lastVRF);
                    if (lastVRF != null) {
                        // The second leg runs from lastVRF to the real destination, again from the
                        // original source address.
                        List<Pair<List<Vertex>, PathContext>> endPaths = routeComputationFunction.compute(srcIp.getCidr(),
                                lastVRF.getKey(), destIp.getCidr(), pathDirection, toVRF,
                                segment, new ConcurrentHashMap<>(),
                                destEP, sourceRouterInterface, null);

                        logger.debug("Last paths destIp.getCidr() {}", destIp.getCidr());
                        logger.debug("Last paths {}", endPaths);
                        for (Pair<List<Vertex>, PathContext> endpathVerticesAndContext : endPaths) {
                            PathContext endpathcontext = endpathVerticesAndContext.getValue();
                            logger.debug("endpathcontext {}", endpathcontext);
                            logger.debug("endpathcontext.getErrors {}", endpathcontext.getErrors());
                            // Routes found on each second leg are merged into the first leg's
                            // context, so one context describes both legs.
                            if (NullOrEmpty.isFalse(endpathcontext.getVrfToRoutes())) {
                                pathcontext.getVrfToRoutes().putAll(endpathcontext.getVrfToRoutes());
                            }
                            List<Vertex> endVertices = endpathVerticesAndContext.getKey();
                            // The first interface of lastDefVRF whose name starts with "nve" is
                            // inserted at the front of the second leg's vertices, which changes
                            // the list returned by compute itself.
                            Reference riRef = getNVEInterface(lastDefVRF);
                            if (null != riRef) {
                                logger.debug("Adding ri to vertices {}", riRef.getModelKey().getKey());
                                endVertices.add(0, modelGraph.getVertex(riRef.getModelKey().getKey()));
                            }
                            ComputeRouteReachability.addAllToPath(routePath, endVertices, session);

                            // Each end path sets the partial flag in turn, so when there are
                            // several, the last one processed decides it. A failed end path that
                            // reaches another EVPN VRF leaves the flag as it was and passes that
                            // VRF back for another pass.
                            if (endpathcontext.hasErrors()) {
                                Set<ModelKey> result = isRouteOnLastVRFANEVPNRoute(endpathVerticesAndContext, pathDirection,
                                        toVRF, srcIp, destIp, segment, modelGraph, policyManager,
                                        traversalContext, destEP, velocloudTopologyHelper, natService);
                                if (NullOrEmpty.isTrue(result)) {
                                    routePath.setPartial(true);
                                    logger.error("Routing failed with errors {},", endpathcontext.getErrors());
                                } else {
                                    retVal.addAll(result);
                                }
                            } else {
                                routePath.setPartial(false);
                            }

                        }
                    } else {
                        // No VRF with the matching VNI was found, so the Path holds only the first
                        // leg.
                        routePath.setPartial(true);
                    }
                    segmentPaths.add(routePath);
                }
                // One entry is added per nve route even when compute returned no paths; in that
                // case the entry is empty.
                allSegmentPaths.add(segmentPaths);
            }
        }
        // Logs every entry of allSegmentPaths, including entries added by earlier passes or by the
        // caller.
        for (List<Path> segmentPath : allSegmentPaths) {
            logger.debug("segmentPath : {}", segmentPath);
        }
        return retVal;

    }

    /**
     * Takes the last logical-router vertex of a failed second leg and returns it in a one-element
     * set when isEVPN finds an nve route for it; otherwise it returns an empty set. isEVPN is
     * given the caller's traversal context, not the end path's own context.
     */
    private Set<ModelKey> isRouteOnLastVRFANEVPNRoute(Pair<List<Vertex>, PathContext> endpathVerticesAndContext,
                                                      ComputeVMToVMTopology.PathDirection pathDirection,
                                                      ModelKey toVRF,
                                                      IpAddress srcIp,
                                                      IpAddress destIp,
                                                      RouteSegment segment,
                                                      Graph modelGraph,
                                                      IPolicyManager policyManager,
                                                      PathContext pathcontext,
                                                      ModelKey destEP, VelocloudTopologyHelper velocloudTopologyHelper, NatService natService) {
        Set<ModelKey> retVal = new HashSet<>();
        ModelKey lastVrfKey = null;
        for (Vertex v: endpathVerticesAndContext.getKey()) {
            logger.debug("v.getId {}", v.getId());
            ModelKey vrfMK = ModelKey.create(v.getId());
            if (vrfMK.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber()) {
                lastVrfKey = ModelKey.create(v.getId());
            }
        }

        logger.info("lastVrfKey {}", lastVrfKey);
        logger.debug("endpathcontext.getVrfToRoutes() {}", endpathVerticesAndContext.getValue().getVrfToRoutes());
        if (null != lastVrfKey && isEVPN(
                session, modelGraph, lastVrfKey, srcIp, destIp, toVRF, policyManager,
                pathcontext, segment, destEP, velocloudTopologyHelper, natService,
                searchUtils)) {
            retVal.add(lastVrfKey);
            logger.info("Adding lastVrfKey to retVal {}", lastVrfKey);
        }
        return retVal;
    }

    /**
     * Returns the first interface of the VRF whose name starts with "nve", in the router's listing
     * order. It returns null when the VRF is missing or has no such interface; exceptions from the
     * session propagate to the caller.
     */
    private Reference getNVEInterface(ModelKey vrfKey) throws Exception {
        logger.debug("Getting nve for {}", vrfKey );
        LogicalRouter temp = session.<LogicalRouter>get(vrfKey, BaseCoreEntity.PropertyName._canonical.name()).get();

        if (null == temp) {
            logger.info("No vrf for {}", vrfKey );
            return null;
        }
        for (Reference riRef : temp.getRouterInterfaces()) {
            final String riName = session.retrieve(riRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
            if (null != riName && riName.startsWith("nve")) {
                logger.debug("Got nve Interface {} {}", riName, riRef.getModelKey().getKey());
                return riRef;
            } else {
                logger.debug("Non nve interface {} {}", riName, riRef.getModelKey().getKey());
            }
        }
        return null;
    }

    /**
     * Decides whether a VRF forwards traffic from srcIp to destIp over an nve interface. It
     * returns false for a null or Velocloud VRF, for policy-manager or Velocloud edge segment
     * routers, when no route read for the VRF uses an nve interface, when the BGP EVPN feature is
     * off for the VRF's customer, and on any exception.
     */
    public static boolean isEVPN(IReadSession session,
                                 Graph graph,
                                 ModelKey fromVRF,
                                 IpAddress srcIp,
                                 IpAddress destIp,
                                 ModelKey toVrf,
                                 IPolicyManager policyManager,
                                 PathContext traversalContext,
                                 RouteSegment segment,
                                 ModelKey destEP,
                                 VelocloudTopologyHelper velocloudTopologyHelper, NatService natService,
                                 SearchUtils searchUtils) {
        if (null == fromVRF || VelocloudModelUtils.isVelocloudVrf(fromVRF)) {
            return false;
        }

        try {
            // A new data model, VPN service and predicate factory are built on every call rather
            // than kept between calls.
            DataModel dataModel = DataModelFactory.createFromResources();
            L3VPNService l3VPNService = new L3VPNService(session, dataModel);
            RouteSelectionPredicateFactory routePredicateFactory =
                    new RouteSelectionPredicateFactory(graph, session, l3VPNService, new L3VPNSessionSelectorFactory(),
                            velocloudTopologyHelper, policyManager, natService, searchUtils);

            boolean isEVPNPath = false;
            Vertex vertex = graph.getVertex(fromVRF.getKey());
            // The raw element is cast to Node and its data to L3RouterNode. A vertex of another
            // kind, or a missing vertex, throws here, and the catch below turns that into false.
            Node n = (Node) vertex.getRawElement();
            L3RouterNode routerNode = (L3RouterNode) n.getData();
            //Not an EVPN path when the VRF is a policy manager or velocloud edge segment router
            if (routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_PROVIDER)
                    || routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_NETWORK)
                    || routerNode.getSubTypes().contains(ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER)) {
                return false;
            }

            PredicateWithContext<Vertex> nextHopSelector = routePredicateFactory.getRouteSelectionPredicate(fromVRF, toVrf,
                    srcIp.getCidr(), destIp.getCidr(), destEP);
            // The predicate's boolean result is not used; the loop below then reads fromVRF's
            // routes from traversalContext.
            nextHopSelector.apply(vertex, traversalContext);

            for (Route route : traversalContext.getVrfToRoutes().get(fromVRF)) {
                logger.debug("route {}", route);
                if (route.getInterfaceName() != null && route.getInterfaceName().startsWith("nve")) {
                    isEVPNPath = true;
                    break;
                }
            }
            // The feature manager is consulted only once an nve route has been found, so a VRF
            // without one never reaches it.
            if (isEVPNPath) {
                FeatureManager featureManager = FeatureManager.createFrom(policyManager, dataModel);
                if (!featureManager.isFeatureEnabled(fromVRF.getCustomerId(), ObjectInfo.FeatureType.BGPEVPN)) {
                    logger.info("BGP EVPN feature is not enabled for customer {}", fromVRF.getCustomerId());
                    return false;
                } else {
                    logger.info("BGP EVPN feature is enabled for customer {}", fromVRF.getCustomerId());
                }
            }
            return isEVPNPath;
        } catch (Exception e) {
            // Only the exception message is logged, and the check reports false.
            logger.error("Exception while determining isEVPNPath. {}", e.getMessage());
            return false;
        }
    }

    /**
     * Returns the logical router on lastDefVRF's device whose VNI equals beginVRF's VNI. It
     * returns null when either key is null, when beginVRF has no VNI, when no router matches, or
     * when any step throws. For example, if beginVRF has VNI 5001 and the device hosts routers
     * with VNIs 5000 and 5001, the router with 5001 is returned.
     */
    private ModelKey getLastVRF(ModelKey beginVRF, ModelKey lastDefVRF) {
        try {
            if (null == beginVRF || null == lastDefVRF) {
                return null;
            }
            LogicalRouter logicalRouterBegin = session.<LogicalRouter>get(beginVRF, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null == logicalRouterBegin.getVni()) {
                logger.info("Begin Router {} does not have a VNI set", beginVRF.getKey());
                return null;
            }
            // Walks from lastDefVRF to its device and on to each logical router of that device, so
            // the first match in traversal order wins.
            Processor<Vertex, Vertex> processor =
                    new PathProcessorBuilder(graph).start(lastDefVRF.getKey()).rel("routerDevice.logicalRouters").build();
            while (processor.hasNext()) {
                Vertex currVertex = processor.next();
                LogicalRouter currLogicalRouter = (LogicalRouter) currVertex.getRawElement();
                if (logicalRouterBegin.getVni().equals(currLogicalRouter.getVni())) {
                    logger.debug("Got last vrf {}({}) for input ({} , {})", currLogicalRouter.getModelKey().getKey(), currLogicalRouter.getName(), beginVRF.getKey(), lastDefVRF.getKey());
                    return currLogicalRouter.getModelKey();
                }
            }
        } catch (Exception e) {
            logger.info("Exception getting last vrf for ({} {} )", beginVRF.getKey(), lastDefVRF.getKey());
            logger.error("Exception is ", e);
        }
        return null;
    }

    /**
     * Finds the VRF that owns the named nve interface. The interface guid is built from the name
     * of beginVRF's manager and the interface name, the RouterInterface is read from the config
     * store as of the current time, and its router's key is returned. If the interface is not
     * found or any step throws, beginVRF is returned instead.
     */
    private ModelKey getNveVRF(final ModelKey beginVRF, final String nveInterfaceName) {
        logger.debug("In getNveVRF {} {}", beginVRF, nveInterfaceName);

        try {
            LogicalRouter logicalRouterBegin = session.<LogicalRouter>get(beginVRF, BaseCoreEntity.PropertyName._canonical.name()).get();
            final String managerId = session.retrieve(logicalRouterBegin.getManager().getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
            final String nveGuid = CiscoUtils.getRoutedPortGuid(managerId, nveInterfaceName);
            RouterInterface nve =
                    (RouterInterface) ConfigStoreUtils.retrieveCanonicalObjectByGuid(beginVRF.getCustomerId(), session.getConfigStore(),
                            nveGuid, "com.pelvanix.model.core.RouterInterface.config", RouterInterface.class, Clock.instance().getCurrentTimeMillis()).get();
            if (null != nve) {
                logger.info("Returning NveVRF {} {}", nve.getModelKey(), nve.getRouter().getModelKey());
                return nve.getRouter().getModelKey();
            }
            logger.info("NveVRF NOT found");
        } catch (Exception e) {
            logger.info("Exception getting NveVRF for {} {}", beginVRF, nveInterfaceName);
            logger.error("Exception is ", e);
        }

        return beginVRF;

    }
}
