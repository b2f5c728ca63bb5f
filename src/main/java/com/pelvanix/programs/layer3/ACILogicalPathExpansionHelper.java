/*
 * Rewrites network paths that cross a fabric-wide logical router whose manager is an ACI manager
 * into paths through the individual leaf switches and the hops between them. expandPathsIfPossible
 * drives the work: for each path, expandPath runs rounds of expandRouter, which finds router nodes
 * flanked by their own interfaces. For each such router it finds the source and destination leaf
 * switches from the MAC addresses of neighbouring interfaces, then getExpandedSegment splices
 * leaf-level vertices in place of the router segment. Between two different leaves,
 * getSrcToDstLeafPaths follows route lookups from the source overlay VRF through one intermediate
 * VRF using traverseRouteToNextHop. Entities, MACs, MAC-to-switch matches and leaf-to-leaf paths
 * are cached in maps that are created once per expandPathsIfPossible call and shared by every path
 * in that call.
 */
package com.pelvanix.programs.layer3;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.RouterInterfaceHelper;
import com.pelvanix.model.cisco.core.aci.ACILogicalFabric;
import com.pelvanix.model.cisco.core.aci.ACIManager;
import com.pelvanix.model.cisco.core.aci.ACISwitch;
import com.pelvanix.model.core.ACISwitchRuntime;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.IpV4Address;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.MacAddressRow;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.UnknownRoute;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.denormalized.IPAddressType;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsx.core.EdgeDevice;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.network.l3.forwarding.RouteComputationFunction;
import com.pelvanix.network.l3.forwarding.RouteSelectionPredicateFactory;
import com.pelvanix.programs.topology.ComputeVMToVMTopology.PathDirection;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-request state of its own, so one instance can serve many calls; all caches are maps
 * created in expandPathsIfPossible and passed down through every helper.
 */
public class ACILogicalPathExpansionHelper {
	
	public final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * Every entity lookup reads the canonical or runtime property through this session; its config
	 * store also feeds the policy manager used for route selection.
	 */
	private final IReadSession session;
	/**
	 * Only passed on to RouteSelectionPredicateFactory when leaf-to-leaf routes are computed.
	 */
	private final SearchUtils searchUtils;
	public ACILogicalPathExpansionHelper(IReadSession session, SearchUtils searchUtils) {
		this.session = session;
		this.searchUtils = searchUtils;
	}
	
	/**
	 * Only the first path in the list is inspected, so the answer assumes all paths in the list
	 * cross the same routers. The result is true as soon as any router node on that path has an
	 * ACI manager. A failure while loading entities is logged and the method answers false.
	 */
	public boolean isExpandable(List<Path> pathsFound) {
		if(NullOrEmpty.isTrue(pathsFound)) {
			return false;
		}
		try {
			Path path = pathsFound.get(0);
			for(int i = 0; i < path.getPathNodes().size(); i++) {
				// Non-PathNode components give a null key and are skipped.
				ModelKey modelKey = getModelKey(path.getPathNodes().get(i));
				if(null != modelKey) {
					if(ModelUtils.isRouter(modelKey)) {
						LogicalRouter router = session.<LogicalRouter>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
						if(isExpandable(router)) {
							return true;
						}						
					}
				}
			}
		} catch (Exception e) {
			logger.error("Exception determining if path is expandable.", e);
		}
		return false;
	}
	
	/**
	 * The three caches created here are shared by every path in this call, so a MAC resolved or a
	 * leaf-to-leaf route computed for one path is reused for the next. Results are all-or-nothing:
	 * if any path throws, the whole input list is returned unchanged and every expansion made so
	 * far is discarded.
	 */
	public List<Path> expandPathsIfPossible(List<Path> paths, RouteComputationFunction routeComputationFunction, PathDirection pathDirection, final Graph modelGraph) {		
		if(NullOrEmpty.isTrue(paths)) {
			logger.info("Returning as Paths Received NullOrEmpty");
			return paths;
		}
		Map<ModelKey, IEntity> mkToEntityMap = new HashMap<>();
		Map<ModelKey, String> mkToMacMap = new HashMap<>();
		SetMultimap<String, Reference> macToDeviceMap = HashMultimap.create();
		Map<String,List<Pair<List<Vertex>,PathContext>>> srcToDestLeafPathsMap = new HashMap<>();
		List<Path> retVal = new ArrayList<>();
		for(Path path : paths) {
			try {
				// One input path can yield several output paths, one per source and destination
				// leaf pair and per fabric route, so the output can be longer than the input.
				retVal.addAll(expandPath(path, routeComputationFunction, pathDirection, modelGraph, mkToEntityMap, mkToMacMap, macToDeviceMap,srcToDestLeafPathsMap));
			} catch (Exception e) {
				logger.info("Exception while expanding path {}", path);
				logger.error("Exception : ", e);
				logger.info("Returning original paths");
				return paths;
			}
		}
		// An empty result, for example when no path held an expandable router, falls back to the
		// input so callers never lose their paths.
		if(!retVal.isEmpty()) {
			logger.info("Paths Received {} Paths Returned {}", paths.size(), retVal.size());
			return retVal;
		}
		logger.info("Did not get any paths so returning original paths");
		return paths;
	}
	
	/**
	 * Runs one round per expandable router found on the original path, and each round expands
	 * every path produced by the previous round. A round that produces no paths ends the loop and
	 * returns the original path unexpanded, so it is kept beside the other paths' expansions.
	 */
	private List<Path> expandPath(Path path, RouteComputationFunction routeComputationFunction, PathDirection pathDirection, final Graph modelGraph,
			Map<ModelKey, IEntity> mkToEntityMap, Map<ModelKey, String> mkToMacMap, SetMultimap<String, Reference> macToDeviceMap,Map<String,List<Pair<List<Vertex>,PathContext>>> srcToDestLeafPathsMap) throws Exception{

		// Only the count of this list is used: it sets how many rounds run. The keys themselves
		// are not passed on, because expandRouter finds the routers again on each path it
		// receives.
		List<ModelKey> routersToExpand = new ArrayList<>();
		for(int i = 0; i < path.getPathNodes().size(); i++) {			
			ModelKey modelKey = getModelKey(path.getPathNodes().get(i));
			if(null != modelKey) {
				if(ModelUtils.isRouter(modelKey)) {
					LogicalRouter router = session.<LogicalRouter>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
					if(isExpandable(router)) {
						routersToExpand.add(modelKey);
					}						
				}				
			}
		}
		logger.info("No of router to expand {}", routersToExpand.size());
		// Round zero starts from the single original path; each later round works on the paths
		// produced by the round before.
		List<Path> pathsToExpand = Lists.newArrayList(path);
		for(int i =0; i < routersToExpand.size();i++) {
			List<Path> expandedPaths = new ArrayList<>();
			for(Path pathToExpand:pathsToExpand){
				List<Path> currExpandedPaths = expandRouter(pathToExpand, routeComputationFunction, pathDirection, modelGraph, mkToEntityMap, mkToMacMap, macToDeviceMap,srcToDestLeafPathsMap);
				if(NullOrEmpty.isFalse(currExpandedPaths)) {
					expandedPaths.addAll(currExpandedPaths);
				}
			}
			// The test is true when expandedPaths is empty.
			if(!NullOrEmpty.isFalse(expandedPaths)) {
				return Lists.newArrayList(path);
			}
			pathsToExpand = expandedPaths;
		}
		return pathsToExpand;
	}
	
	/**
	 * Scans every node of the path and expands each router with an ACI manager whose previous and
	 * next nodes are interfaces of that same router. Each expansion is built from the unchanged
	 * input path, so the results for two such routers are separate paths, each rewriting one
	 * router segment. If leaf lookup fails for any qualifying router, an empty list is returned at
	 * once and results already gathered for earlier routers are dropped.
	 */
	private List<Path> expandRouter(Path path, RouteComputationFunction routeComputationFunction, PathDirection pathDirection, final Graph modelGraph,
			Map<ModelKey, IEntity> mkToEntityMap, Map<ModelKey, String> mkToMacMap, SetMultimap<String, Reference> macToDeviceMap,Map<String,List<Pair<List<Vertex>,PathContext>>> srcToDestLeafPathsMap) throws Exception{
		
		logger.info("Expanding Path {}", path);
		List<Path> retVal = new ArrayList<>();
		for(int i = 0; i < path.getPathNodes().size(); i++) {	
			ModelKey modelKey = getModelKey(path.getPathNodes().get(i));
			if(null != modelKey) {
				if(ModelUtils.isRouter(modelKey)) {
					LogicalRouter router = session.<LogicalRouter>get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
					if(isExpandable(router)) {
						logger.debug("Expanding {}", modelKey);
						// Caches the global router so later getEntity calls with its key skip the
						// session read.
						mkToEntityMap.put(modelKey, router);
						// Bounds are checked first, so a router at either end of the path is never
						// treated as a segment to expand.
						boolean isPrevNodeRIOnSameRouter = isValidIndex(path.getPathNodes(), i-1)?isRIBelongingToRouter(path.getPathNodes().get(i-1), router):false;
						boolean isNextNodeRIOnSameRouter = isValidIndex(path.getPathNodes(), i+1)?isRIBelongingToRouter(path.getPathNodes().get(i+1), router):false;
						// A segment is expanded only when the path has the shape interface,
						// router, interface and both interfaces are on this router. For example,
						// with the router at index 5, the nodes at 4 and 6 must both be its
						// interfaces.
						if(isPrevNodeRIOnSameRouter && isNextNodeRIOnSameRouter) {
							logger.debug("Identified seg to expand");
							List<Pair<Reference, Reference>> srcDstleafs = getSrcDestLeafNodes(path, i, router, mkToEntityMap, mkToMacMap, macToDeviceMap);
							logger.info("In expandPath : srcDstleafs {}", srcDstleafs);
							if(NullOrEmpty.isTrue(srcDstleafs)) {
								logger.debug("Could not find src dest leafs");
								return Lists.newArrayList();
							}
							for(Pair<Reference, Reference> srcDstleafPair: srcDstleafs){
								retVal.addAll(getExpandedSegment(srcDstleafPair, path, router, i, pathDirection, modelGraph, mkToEntityMap,srcToDestLeafPathsMap));
							}
						}
					}						
				}				
			}
		}
		return retVal;
	}

	/**
	 * True only for a non-null list and an index inside its bounds. For example, an index of -1 or
	 * one equal to the list size gives false.
	 */
	public boolean isValidIndex(List list, int index){
		return ((list!= null) && (index >=0) && (index< list.size()));
	}
	/**
	 * Preconditions: the path nodes at index-1 and index+1 are interfaces of globalRouter, which
	 * expandRouter has checked. The three nodes from index-1 to index+1 are replaced and
	 * everything before and after is copied. When both leaves are the same switch, one path
	 * results with the leaf's device-level router in the middle. Otherwise one path results for
	 * each fabric route from getSrcToDstLeafPaths. Each new path gets a fresh PathContext and
	 * copies the partial flag.
	 */
	private List<Path> getExpandedSegment(Pair<Reference,Reference> srcDestLeafs,Path originalPath, LogicalRouter globalRouter, int indexOfGlobalRouterInPath, PathDirection pathDirection, final Graph modelGraph, Map<ModelKey, IEntity> mkToEntityMap,Map<String,List<Pair<List<Vertex>,PathContext>>> srcToDestLeafPathsMap) throws Exception{
		//find routers of src and dst leafs from globalRouter
		//add path for overlay to leaf 
		//find route from leaf overlay interface to dstLeaf overlay interface
		//add path for leaf overlay to leaf node globalVRF
		//add this path to our path

		RouterInterface srcRouterInterfaceOnGlobalRouter = (RouterInterface)getEntity(originalPath.getPathNodes().get(indexOfGlobalRouterInPath-1));
		logger.debug("In getExpandedSegment : srcRouterInterfaceOnGlobalRouter {}", srcRouterInterfaceOnGlobalRouter.getModelKey());
		RouterInterface dstRouterInterfaceOnGlobalRouter = (RouterInterface)getEntity(originalPath.getPathNodes().get(indexOfGlobalRouterInPath+1));
		logger.debug("In getExpandedSegment : dstRouterInterfaceOnGlobalRouter {}", dstRouterInterfaceOnGlobalRouter.getModelKey());
		//get leaf global router and overlay router
		Pair<LogicalRouter, LogicalRouter> routersOnSrcLeaf = getDeviceLevelRouters(srcDestLeafs.getKey(), globalRouter);
		logger.debug("In getExpandedSegment : routersOnSrcLeaf {} {}", routersOnSrcLeaf.getKey().getModelKey(), routersOnSrcLeaf.getValue().getModelKey());
		Pair<LogicalRouter, LogicalRouter> routersOnDstLeaf = getDeviceLevelRouters(srcDestLeafs.getValue(), globalRouter);
		logger.debug("In getExpandedSegment : routersOnDstLeaf {} {}", routersOnDstLeaf.getKey().getModelKey(), routersOnDstLeaf.getValue().getModelKey());
		//Find src and dst Router Interfaces on Src and Dst Leafs
		RouterInterface srcRIOnSrcLeaf = getLocalRouterInterface(routersOnSrcLeaf.getKey(), srcRouterInterfaceOnGlobalRouter);
		logger.debug("In getExpandedSegment : srcRIOnSrcLeaf {}", srcRIOnSrcLeaf.getModelKey());
		Vertex srcRIOnSrcLeafVertex = modelGraph.getVertex(srcRIOnSrcLeaf.getModelKey().getKey());
		Vertex srcRouterVertex = modelGraph.getVertex(routersOnSrcLeaf.getKey().getModelKey().getKey());
		// The overlay router's TEP interface marks where traffic enters and leaves the fabric; its
		// address is used below as the route lookup source and destination.
		RouterInterface srcPTEP = getPTep(routersOnSrcLeaf.getValue());
		logger.debug("In getExpandedSegment : srcPTEP {}", srcPTEP.getModelKey());
		Vertex srcPTEPVertex = modelGraph.getVertex(srcPTEP.getModelKey().getKey());
		Vertex srcOverlayRouterVertex = modelGraph.getVertex(routersOnSrcLeaf.getValue().getModelKey().getKey());
		RouterInterface dstRIOnDstLeaf = getLocalRouterInterface(routersOnDstLeaf.getKey(), dstRouterInterfaceOnGlobalRouter);
		logger.debug("In getExpandedSegment : dstRIOnDstLeaf {}", dstRIOnDstLeaf.getModelKey());
		Vertex dstRIOnDstLeafVertex = modelGraph.getVertex(dstRIOnDstLeaf.getModelKey().getKey());
		Vertex dstRouterVertex = modelGraph.getVertex(routersOnDstLeaf.getKey().getModelKey().getKey());
		RouterInterface dstPTEP = getPTep(routersOnDstLeaf.getValue());
		logger.debug("In getExpandedSegment : dstPTEP {}", dstPTEP.getModelKey());
		Vertex dstPTEPVertex = modelGraph.getVertex(dstPTEP.getModelKey().getKey());
		modelGraph.getVertex(routersOnDstLeaf.getValue().getModelKey().getKey());
		
		List<Path> retVal = new ArrayList<>();

		List<Pair<List<Vertex>,PathContext>> srcToDestLeafPaths = new ArrayList<>();
		// Same-leaf case: both ends sit on one switch, so no fabric hop is needed. The replacement
		// is just local ingress interface, leaf router, local egress interface.
		if(srcDestLeafs.getKey().equals(srcDestLeafs.getValue())){
			Path temp = new Path();
			PathContext tempPathContext = new PathContext(pathDirection);
			temp.setPathContext(tempPathContext);
			// The end index excludes the interface at index-1, which is the interface on the
			// global router being replaced. The copy at index+2 likewise skips the egress
			// interface.
			for(PathComponent pc: originalPath.getPathNodes().subList(0, indexOfGlobalRouterInPath-1)) {
				temp.addPathNode(pc);
			}
			addAllToPath(temp, Lists.newArrayList(srcRIOnSrcLeafVertex,srcRouterVertex,dstRIOnDstLeafVertex));
			for(PathComponent pc: originalPath.getPathNodes().subList(indexOfGlobalRouterInPath+2, originalPath.getPathNodes().size())) {
				temp.addPathNode(pc);
			}
			temp.setPartial(originalPath.isPartial());
			if(originalPath.getPathContext() instanceof PathContext){
				SetMultimap<ModelKey,Route> vrfToRoutes = ((PathContext) originalPath.getPathContext()).getVrfToRoutes();
				for(Entry<ModelKey, Route> entry : vrfToRoutes.entries()){
					tempPathContext.addRoute(entry.getKey(),entry.getValue());
					// Routes recorded against the global router are copied as they are. In
					// addition, a new route carrying only the same network is added on the
					// destination leaf's device-level router, so the last hop of the new path has
					// a route entry.
					if(entry.getKey().equals(globalRouter.getModelKey())){
						logger.info("In getExpandedSegment : Adding route for last hop {} {}",routersOnDstLeaf.getKey().getModelKey(),entry.getValue());
						Route origRoute = entry.getValue();
						Route newRoute = new Route();
						newRoute.setNetwork(origRoute.getNetwork());
						tempPathContext.addRoute(routersOnDstLeaf.getKey().getModelKey(),newRoute);
					}
				}
			}
			
			retVal.add(temp);
		}else {
			// The PTEP CIDRs serve as source and destination addresses for the lookup between the
			// two overlay VRFs. Results for the same VRF pair and addresses come from the cache
			// after the first call.
			srcToDestLeafPaths = getSrcToDstLeafPaths(routersOnSrcLeaf.getValue().getModelKey(), routersOnDstLeaf.getValue().getModelKey(), srcPTEP.getIPv4Address().getCidr(), dstPTEP.getIPv4Address().getCidr(),pathDirection,modelGraph,mkToEntityMap,srcToDestLeafPathsMap);
			for(Pair<List<Vertex>,PathContext> srcDestPath : srcToDestLeafPaths) {
				Path temp = new Path();
				PathContext tempPathContext = new PathContext(pathDirection);
				temp.setPathContext(tempPathContext);
				for(PathComponent pc: originalPath.getPathNodes().subList(0, indexOfGlobalRouterInPath-1)) {
					temp.addPathNode(pc);
				}
				// Assembled order: source local interface, source leaf router, source TEP, source
				// overlay router, then the fabric hop vertices, then destination TEP, destination
				// leaf router, destination local interface.
				addAllToPath(temp, Lists.newArrayList(srcRIOnSrcLeafVertex,srcRouterVertex,srcPTEPVertex,srcOverlayRouterVertex));
				addAllToPath(temp, srcDestPath.getKey());
				addAllToPath(temp, Lists.newArrayList(dstPTEPVertex,dstRouterVertex,dstRIOnDstLeafVertex));
				for(PathComponent pc: originalPath.getPathNodes().subList(indexOfGlobalRouterInPath+2, originalPath.getPathNodes().size())) {
					temp.addPathNode(pc);
				}
				temp.setPartial(originalPath.isPartial());
				// The source leaf router and destination overlay router get placeholder unknown
				// routes, since no lookup is done for them here.
				tempPathContext.addRoute(routersOnSrcLeaf.getKey().getModelKey(),UnknownRoute.createUnknownRoute());
				tempPathContext.addRoute(routersOnDstLeaf.getValue().getModelKey(),UnknownRoute.createUnknownRoute());
				if(originalPath.getPathContext() instanceof PathContext){
					SetMultimap<ModelKey,Route> vrfToRoutes = ((PathContext) originalPath.getPathContext()).getVrfToRoutes();
					for(Entry<ModelKey, Route> entry : vrfToRoutes.entries()){
						tempPathContext.addRoute(entry.getKey(),entry.getValue());
						if(entry.getKey().equals(globalRouter.getModelKey())){
							logger.info("In getExpandedSegment : Adding route for last hop {} {}",routersOnDstLeaf.getKey().getModelKey(),entry.getValue());
							Route origRoute = entry.getValue();
							Route newRoute = new Route();
							newRoute.setNetwork(origRoute.getNetwork());
							tempPathContext.addRoute(routersOnDstLeaf.getKey().getModelKey(),newRoute);
						}
					}
				}
				// Adds the overlay and intermediate VRF routes that produced this particular
				// fabric path, keeping each path's context matched to its own hops.
				SetMultimap<ModelKey,Route> vrfToRoutes = srcDestPath.getValue().getVrfToRoutes();
				for(Entry<ModelKey, Route> entry : vrfToRoutes.entries()){
					tempPathContext.addRoute(entry.getKey(),entry.getValue());
				}
				retVal.add(temp);
			}
		}
		return retVal;
	}
	
	/**
	 * Computes every two-hop route path from one overlay VRF to another: the first lookup gives
	 * routes out of fromVRF, and each route that reaches a peer VRF triggers a second lookup from
	 * that VRF. For example, two routes out of the source and two out of the intermediate VRF give
	 * up to four results. Each result pairs the vertex list with a context holding just the two
	 * routes used.
	 */
	List<Pair<List<Vertex>,PathContext>> getSrcToDstLeafPaths(ModelKey fromVRF, ModelKey toVRF, String srcIp, String dstIp, PathDirection pathDirection, final Graph modelGraph,Map<ModelKey, IEntity> mkToEntityMap,Map<String,List<Pair<List<Vertex>,PathContext>>> srcToDestLeafPathsMap) throws Exception{
		String key = fromVRF.getKey() + "_" +toVRF.getKey() + "_"+ srcIp + "_" +dstIp;
		// An empty list is also cached, so a pair with no route is not looked up again within the
		// same expansion call.
		if(srcToDestLeafPathsMap.get(key)!= null){
			logger.debug("Got from Map srcToDestLeafPathsMap key {}",key);
			return srcToDestLeafPathsMap.get(key);
		}
		List<Pair<List<Vertex>,PathContext>> pathsAll = new ArrayList<>();
		// Policy manager, data model, VPN service and predicate factory are rebuilt on every
		// uncached call.
		IPolicyManager policyManager = PolicyManager.loadFromSystemProperties(session.getConfigStore());
		DataModel dataModel = DataModelFactory.createFromResources();
		L3VPNService l3VPNService = new L3VPNService(session, dataModel);
		RouteSelectionPredicateFactory routePredicateFactory = new RouteSelectionPredicateFactory(modelGraph, session, l3VPNService, null, policyManager,searchUtils);
		Vertex vertex = modelGraph.getVertex(fromVRF.getKey());
		PredicateWithContext<Vertex> nextHopSelector = routePredicateFactory.getRouteSelectionPredicate(fromVRF, toVRF, srcIp, dstIp, null);
		PathContext traversalContext = new PathContext(pathDirection);
		// Applying the predicate at the source VRF vertex records the selected routes in
		// traversalContext; the returned boolean is not used.
		nextHopSelector.apply(vertex,traversalContext);
		Map<ModelKey,Collection<Route>> vrfToRoutes = traversalContext.getVrfToRoutes().asMap();
		logger.debug("In getSrcToDstLeafPaths : vrfToRoutes {}",vrfToRoutes);
		logger.debug("In getSrcToDstLeafPaths : vrfToRoutes.get(fromVRF).size() {}",traversalContext.getVrfToRoutes().get(fromVRF).size());
		for(Route route : traversalContext.getVrfToRoutes().get(fromVRF)){
			List<Vertex> srcLeafToSpine = traverseRouteToNextHop(fromVRF,srcIp,route,routePredicateFactory,pathDirection,modelGraph,mkToEntityMap);
			if(NullOrEmpty.isTrue(srcLeafToSpine)){
				logger.debug("Could not get path from leaf to spine fromVRF {} route {}",fromVRF,route);
			}else{
				// The last vertex of a hop is the peer VRF reached, which becomes the start of the
				// second lookup.
				Vertex lastVertex = srcLeafToSpine.get(srcLeafToSpine.size()-1);
				ModelKey newFromVRF = ModelKey.create(lastVertex.getId());
				Vertex newVertex = modelGraph.getVertex(newFromVRF.getKey());
				PredicateWithContext<Vertex> nextHopSelector1 = routePredicateFactory.getRouteSelectionPredicate(newFromVRF, toVRF, srcIp, dstIp, null);
				PathContext newTraversalContext = new PathContext(pathDirection);
				nextHopSelector1.apply(newVertex,newTraversalContext);
				Map<ModelKey,Collection<Route>> newVrfToRoutes = newTraversalContext.getVrfToRoutes().asMap();
				logger.debug("In getSrcToDstLeafPaths : newVrfToRoutes {}",newVrfToRoutes);
				logger.debug("In getSrcToDstLeafPaths : newVrfToRoutes.get(newFromVRF).size() {}",newTraversalContext.getVrfToRoutes().get(newFromVRF).size());
				for(Route newRoute : newTraversalContext.getVrfToRoutes().get(newFromVRF)){
					// For the second hop, the first route's next hop turned into a /32 address
					// replaces the PTEP as the source address. traverseRouteToNextHop uses it only
					// when it must choose among several peer interfaces.
					List<Vertex> spineToDstLeaf = traverseRouteToNextHop(newFromVRF,IpAddressUtils.createIpAddress(route.getNextHop(), 32, IPAddressType.UNKNOWN_IPADDRESS_TYPE).getCidr(),newRoute,routePredicateFactory,pathDirection,modelGraph,mkToEntityMap);
					if(NullOrEmpty.isTrue(spineToDstLeaf)){
						logger.debug("Could not get spineToDstLeaf path : fromVRF {} route {}",newFromVRF,newRoute);
					}else{
						List<Vertex> tempPath = Lists.newArrayList();
						tempPath.addAll(srcLeafToSpine);
						tempPath.addAll(spineToDstLeaf);
						PathContext tempTraversalContext = new PathContext(pathDirection);
						tempTraversalContext.getVrfToRoutes().put(fromVRF,route);
						tempTraversalContext.getVrfToRoutes().put(newFromVRF, newRoute);
						pathsAll.add(new Pair<List<Vertex>,PathContext>(tempPath,tempTraversalContext));
					}
				}
			}
		}
		logger.info("In getExpandedSegment. allPaths {}",pathsAll);
		// Stored even when empty, so later calls with the same key return this list.
		srcToDestLeafPathsMap.put(key, pathsAll);
		return pathsAll;
	}
	
	/**
	 * Follows one route a single hop. It finds the outgoing interface on srcVRF by name suffix,
	 * then looks for interfaces on the same layer 2 network that own the route's next-hop address.
	 * On success it returns exactly four vertices: outgoing interface, layer 2 network, chosen
	 * peer interface and peer VRF. It returns an empty list when there is no outgoing interface,
	 * no layer 2 network, no peer or no peer could be chosen.
	 */
	List<Vertex> traverseRouteToNextHop(ModelKey srcVRF,String srcVRFPTEPIp,Route route,RouteSelectionPredicateFactory routePredicateFactory,PathDirection pathDirection,Graph modelGraph,Map<ModelKey, IEntity> mkToEntityMap) throws Exception{
		List<Vertex> retVal = new ArrayList<>();
		logger.debug("In traverseRouteToNextHop : srcVRF {} srcVRFPTEPIp {}",srcVRF, srcVRFPTEPIp);
		String nextHop = route.getNextHop();
		String outInterfaceName = route.getInterfaceName();
		RouterInterface riOut = null ;
		LogicalRouter srcRouter = (LogicalRouter)getEntity(srcVRF, mkToEntityMap);
		for(Reference ri: srcRouter.getRouterInterfaces()){
			// Interfaces are read without caching so only the matching one is stored below; the
			// first interface whose name ends with the route's interface name wins.
			RouterInterface tempRI = (RouterInterface)getEntity(ri.getModelKey(), mkToEntityMap, false);
			if(tempRI.getName().endsWith(outInterfaceName)){
				riOut = tempRI;
				mkToEntityMap.put(riOut.getModelKey(), riOut);
				logger.debug("traverseRouteToNextHop : riOut {}",riOut.getName());
				break;
			}else {
				logger.debug("traverseRouteToNextHop : tempRI.getName() {} did not match {}",tempRI.getName(),outInterfaceName);
			}
		}
		Set<RouterInterface> peerRIs = new HashSet<>();
		Set<Reference> peerVRF = new HashSet<>();
		if(riOut != null && riOut.getLayer2Network() != null){
			logger.debug("traverseRouteToNextHop : riOut.l2 {}",riOut.getLayer2Network());
			Layer2Network l2 = (Layer2Network)getEntity(riOut.getLayer2Network().getModelKey(), mkToEntityMap);
			for(Reference peerRIRef : l2.getNumberedNetworkInterfaces()) {
				if(ModelUtils.isRouterInterface(peerRIRef.getModelKey())) {
					RouterInterface peerRI = (RouterInterface)getEntity(peerRIRef.getModelKey(), mkToEntityMap);
					for(IpV4Address ip : peerRI.getIPv4Addresses()){
						// A peer qualifies when any of its IPv4 addresses equals the next hop as a
						// plain address string.
						if(nextHop.equals(ip.getIpAddress())){
							mkToEntityMap.put(peerRI.getModelKey(), peerRI);
							peerRIs.add(peerRI);
							peerVRF.add(peerRI.getRouter());
						}
					}	
				}
			}
			logger.debug("traverseRouteToNextHop : peerVRFs {}",peerVRF);
			logger.debug("traverseRouteToNextHop : peerRIs.size {}",peerRIs.size());
			if(peerVRF.isEmpty()){
				logger.info("traverseRouteToNextHop : NO peer RI for next hop {}", nextHop);
				return retVal;
			}
			// If peers sit on several VRFs, one is taken in whatever order the hash set yields.
			ModelKey peerVRFMK = peerVRF.iterator().next().getModelKey();
			List<RouterInterface> peerRIsList = Lists.newArrayList(peerRIs);
			RouterInterface shortlistedPeerRI = null;
			if(peerRIsList.size() == 1){
				shortlistedPeerRI = peerRIsList.get(0);
				logger.debug("traverseRouteToNextHop : shortlistedPeerRI {}",shortlistedPeerRI.getName());
			}else if(peerRIsList.size() > 1){
				PredicateWithContext<Vertex> nextHopSelector = routePredicateFactory.getRouteSelectionPredicate(peerVRFMK, srcVRF, peerRIsList.get(0).getIPv4Address().getCidr(), srcVRFPTEPIp, null);
				PathContext traversalContext = new PathContext(pathDirection);
				Vertex vertex = modelGraph.getVertex(peerVRFMK.getKey());
				nextHopSelector.apply(vertex,traversalContext);
				for(Route routeTemp : traversalContext.getVrfToRoutes().get(peerVRFMK)){
					logger.debug("traverseRouteToNextHop : routeTemp {}",routeTemp);
					String outIfName = routeTemp.getInterfaceName();
					for(RouterInterface peerRI : peerRIs){
						if(peerRI.getName().endsWith(outIfName)){
							shortlistedPeerRI = peerRI;
							logger.debug("traverseRouteToNextHop : shortlistedPeerRI {}",shortlistedPeerRI.getName());
							break;
						}else {
							logger.debug("traverseRouteToNextHop : peerRI.getName() did not match {}",peerRI.getName(),outIfName);
						}
					}
				}
			}
			if(shortlistedPeerRI != null){
				retVal.add(modelGraph.getVertex(riOut.getModelKey().getKey()));
				retVal.add(modelGraph.getVertex(riOut.getLayer2Network().getModelKey().getKey()));
				retVal.add(modelGraph.getVertex(shortlistedPeerRI.getModelKey().getKey()));
				retVal.add(modelGraph.getVertex(peerVRFMK.getKey()));
				return retVal;
			}else{
				logger.info("traverseRouteToNextHop : NO shortlistedPeerRI / riOut ");
			}
		}else {
			logger.info("traverseRouteToNextHop : NO riOut / riOut ");
		}
		return retVal;
	}
	
	/**
	 * Reads through the cache and stores whatever it loads.
	 */
	IEntity getEntity(ModelKey mk, Map<ModelKey, IEntity> mkToEntityMap) throws Exception{
		return getEntity(mk, mkToEntityMap,true);
	}
	
	/**
	 * Returns the cached entity if present, otherwise loads the canonical property from the
	 * session. The result is stored only when non-null and storeInMap is true, so a missing entity
	 * is read again on the next call.
	 */
	IEntity getEntity(ModelKey mk, Map<ModelKey, IEntity> mkToEntityMap, boolean storeInMap) throws Exception{
		if(mkToEntityMap.get(mk) != null){
			return mkToEntityMap.get(mk);
		}
		IEntity entity = (IEntity)(session.get(mk, BaseCoreEntity.PropertyName._canonical.name()).get());
		if(entity != null && storeInMap){
			mkToEntityMap.put(mk, entity);
		}
		return entity;
	}
	
	/**
	 * Scans the logical routers of the router device behind an ACI switch. The device-level router
	 * is one whose name ends with the global router's name; the overlay router is one whose name
	 * contains overlay in any case. It returns as soon as both are set, and a later match
	 * overwrites an earlier one until then. It gives null when either is never found.
	 */
	private Pair<LogicalRouter, LogicalRouter> getDeviceLevelRouters(Reference deviceRef, LogicalRouter globalRouter) throws Exception{
		LogicalRouter deviceLevelRouter = null;
		LogicalRouter overlayRouter = null;
		ACISwitch aciSwitch = (ACISwitch)session.get(deviceRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		RouterDevice routerDevice = (RouterDevice)session.get(aciSwitch.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
		for(Reference ref: routerDevice.getLogicalRouters()) {
			LogicalRouter router = session.<LogicalRouter>get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if(router.getName().endsWith(globalRouter.getName())) {
				deviceLevelRouter = router;
			}
			if(router.getName().toLowerCase().contains("overlay")){
				overlayRouter = router;
			}
			if(deviceLevelRouter != null && overlayRouter != null){
				return new Pair<LogicalRouter, LogicalRouter>(deviceLevelRouter, overlayRouter);
			}
		}
		return null;
	}
	
	/**
	 * Returns the first interface flagged as a TEP, or null when the router has none.
	 */
	private RouterInterface getPTep(LogicalRouter router) throws Exception{
		for(Reference ref: router.getRouterInterfaces()) {
			RouterInterface ri = session.<RouterInterface>get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			if(ri.isTep()){
				return ri;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first interface on the device-level router that shares any IPv4 address with the
	 * given global router interface, comparing with the address objects' equality. It gives null
	 * when none match.
	 */
	private RouterInterface getLocalRouterInterface(LogicalRouter deviceLevelRouter, RouterInterface riOnGlobalRouter) throws Exception {
		for(Reference ref: deviceLevelRouter.getRouterInterfaces()) {
			RouterInterface ri = session.<RouterInterface>get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
			for(IpV4Address addr : ri.getIPv4Addresses()) {
				if(riOnGlobalRouter.getIPv4Addresses().contains(addr)) {
					return ri;
				}
			}
		}
		return null;
	}
	
	/**
	 * Only PathNode components carry a model key; every other component gives null.
	 */
	private ModelKey getModelKey(PathComponent pc) {
		if(pc instanceof PathNode) {
			PathNode node = (PathNode)pc;
			return ModelKey.create(node.getNode().getId());
		}
		return null;
	}
	
	/**
	 * Reads without the entity cache, straight from the session.
	 */
	private IEntity getEntity(PathComponent pc) throws Exception{
		ModelKey modelKey = getModelKey(pc);
		return session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
	}
	
	/**
	 * Index-2 and index+2 skip the interfaces on either side of the router, so the search starts
	 * one step further out on each side. The source search walks backward and the destination
	 * search walks forward. It gives null when either MAC is not found, which makes expandRouter
	 * return an empty list.
	 */
	private List<Pair<Reference, Reference>> getSrcDestLeafNodes(Path path, int indexOfGlobalRouterInPath, LogicalRouter router, Map<ModelKey, IEntity> mkToEntityMap, Map<ModelKey, String> mkToMacMap, SetMultimap<String, Reference> macToDeviceMap) throws Exception {
		String srcInterfaceMac = getMacAddressOfNumberedNetworkInterface(path, indexOfGlobalRouterInPath-2, false, mkToMacMap);
		logger.debug("Got InterfaceMac (source) {}", srcInterfaceMac);
		if(null != srcInterfaceMac) {
			String dstInterfaceMac = getMacAddressOfNumberedNetworkInterface(path, indexOfGlobalRouterInPath+2, true, mkToMacMap);
			logger.debug("Got InterfaceMac (dest) {}", dstInterfaceMac);
			if(null != dstInterfaceMac) {
				return getLeafDevicesFromMac(router, srcInterfaceMac, dstInterfaceMac, mkToEntityMap, macToDeviceMap);
			}
		}	
		return null;
	}
	
	/**
	 * MACs are lowercased so cache lookups and table matches ignore case. The fabric's switch
	 * runtime MAC tables are scanned only when the cache lacks a switch for either MAC, and the
	 * scan records every match for both MACs into the cache.
	 */
	private List<Pair<Reference, Reference>> getLeafDevicesFromMac(LogicalRouter globalRouter, String srcMac, String dstMac, Map<ModelKey, IEntity> mkToEntityMap, SetMultimap<String, Reference> macToDeviceMap) throws Exception{
		String srcMacToCheck = srcMac.toLowerCase();
		String dstMacToCheck = dstMac.toLowerCase();
		Set<Reference> srcLeafs = new HashSet<>();
		if(NullOrEmpty.isFalse(macToDeviceMap.get(srcMacToCheck))){
			srcLeafs.addAll(macToDeviceMap.get(srcMacToCheck));
		}
		Set<Reference> dstLeafs = new HashSet<>();
		if(NullOrEmpty.isFalse(macToDeviceMap.get(dstMacToCheck))){
			dstLeafs.addAll(macToDeviceMap.get(dstMacToCheck));
		}
		if(NullOrEmpty.isTrue(srcLeafs) || NullOrEmpty.isTrue(dstLeafs)){
			ACIManager aciManager = (ACIManager)(session.get(globalRouter.getManager().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get());
			logger.debug("getRIOnDeviceLevelRouter : Got ACI Manager{} ", aciManager.getModelKey());
			ACILogicalFabric aciFabric = (ACILogicalFabric)(session.get(aciManager.getAciFabric().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get());
			logger.debug("getRIOnDeviceLevelRouter : Got ACI Fabric{} ", aciFabric.getModelKey());
			for(Reference switchRef: aciFabric.getSwitches()) {
				logger.debug("getRIOnDeviceLevelRouter : Checking on  ACI Switch {} ", switchRef.getModelKey());
				ACISwitchRuntime aciSwitchRuntime = (ACISwitchRuntime)session.get(switchRef.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
				logger.debug("Processing Mac Table with {} rows for ACISwitchRuntime mk {}", aciSwitchRuntime.getMacAddTable() == null? "null" : aciSwitchRuntime.getMacAddTable().getRows().size(), aciSwitchRuntime.getModelKey());
				if(aciSwitchRuntime.getMacAddTable() != null) {
					for(MacAddressRow row : aciSwitchRuntime.getMacAddTable().getRows()) {
						String rowMac = row.getMac().toLowerCase();
						// A row matches on the exact MAC or on one of its alternate forms from
						// ModelUtils.
						if(srcMacToCheck.equalsIgnoreCase(rowMac) || ModelUtils.getAlternateForms(srcMacToCheck).contains(rowMac)) {
							logger.debug("getRIOnDeviceLevelRouter : Determined src leaf for mac {} {} ", srcMac, switchRef);
							macToDeviceMap.put(srcMacToCheck, switchRef);
							srcLeafs.add(switchRef);
						} 
						if(dstMacToCheck.equalsIgnoreCase(rowMac) || ModelUtils.getAlternateForms(dstMacToCheck).contains(rowMac)) {
							logger.debug("getRIOnDeviceLevelRouter : Determined dst leaf for mac {} {} ", dstMac, switchRef);
							macToDeviceMap.put(dstMacToCheck, switchRef);
							dstLeafs.add(switchRef);
						} 
					}
				}
			}
		}
		// Leaves holding both MACs pair with themselves, and every other source leaf pairs with
		// every destination leaf. For example, source {L1, L2} and destination {L1, L3} give (L1,
		// L1), (L2, L1) and (L2, L3).
		List<Pair<Reference, Reference>> srcDstLeafPairs = new ArrayList<>();
		List<Reference> tempSrcLeafs = new ArrayList<>();
		for(Reference srcLeaf: srcLeafs) {
			if(dstLeafs.contains(srcLeaf)) {
				srcDstLeafPairs.add(new Pair<Reference, Reference>(srcLeaf, srcLeaf));
			} else {				
				tempSrcLeafs.add(srcLeaf);
			}
		}
		for(Reference srcLeaf: tempSrcLeafs) {
			for(Reference dstLeaf :dstLeafs){
				srcDstLeafPairs.add(new Pair<Reference, Reference>(srcLeaf, dstLeaf));
			}
		}
		logger.debug("in getLeafDevicesFromMac : srcMac {} srcLeafs {}",srcMac,srcLeafs);
		logger.debug("in getLeafDevicesFromMac : dstMac {} dstLeafs {}",dstMac,dstLeafs);
		logger.info("in getLeafDevicesFromMac : Returning srcDstLeafPairs {} for srcMac {} dstMac {}", srcDstLeafPairs, srcMac,dstMac);
		return srcDstLeafPairs;
	}
	
	/**
	 * Steps one node at a time, by -1 when forwardDirection is false, and stops at the first
	 * router interface or vNIC. It returns that node's MAC even when it is null, and null once it
	 * runs off either end of the path.
	 */
	private String getMacAddressOfNumberedNetworkInterface(Path path, int index, boolean forwardDirection, Map<ModelKey, String> mkToMacMap) throws Exception {
		int indexIncr = 1;
		if(!forwardDirection) {
			indexIncr = -1;
		}
		while(index >= 0 && index < path.getPathNodes().size()) {
			PathComponent pc = path.getPathNodes().get(index);
			if(pc instanceof PathNode) {
				PathNode node = (PathNode)pc;
				ModelKey modelKey = ModelKey.create(node.getNode().getId());
				if(ModelUtils.isRouterInterface(modelKey) || ModelUtils.isVnic(modelKey)) {
					return getMacAddressOfNumberedNetworkInterface(modelKey, mkToMacMap);
				}
			}
			index = index+indexIncr;
		}	
		return null;
	}
	
	/**
	 * vNIC and edge-derived MACs are cached; an interface's own physical address is returned
	 * without caching, so it is read from the session again on the next call.
	 */
	private String getMacAddressOfNumberedNetworkInterface(ModelKey modelKey, Map<ModelKey, String> mkToMacMap) throws Exception {
		if(mkToMacMap.get(modelKey) != null){
			logger.debug("Got from Map mkToMacMap {} {}",modelKey,mkToMacMap.get(modelKey));
			return mkToMacMap.get(modelKey);
		}
		if(ModelUtils.isVnic(modelKey)) {
			Vnic vnic = (Vnic)(session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get());
			if(null != vnic) {
				logger.info("Sending mac for vnic {} {}", modelKey, vnic.getPhysicalAddress());
				mkToMacMap.put(modelKey, vnic.getPhysicalAddress());
				return vnic.getPhysicalAddress();
			} else {
				logger.info("Did not get Vnic for {}", modelKey);
			}
		}
		if(ModelUtils.isRouterInterface(modelKey)) {
			RouterInterface ri = (RouterInterface)(session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get());
			if(null != ri) {
				if(null != ri.getPhysicalAddress()) {
					return ri.getPhysicalAddress();
				} else if(null != ri.getIPv4Address() && RouterInterfaceHelper.isEdgeRouterInterface(ri)){
					
					ModelKey routerDeviceMK = ri.getRouterDevice().getModelKey();
					RouterDevice rd = (RouterDevice)session.get(routerDeviceMK, BaseCoreEntity.PropertyName._canonical.name()).get();
					if(rd != null) {
						for(Reference ref : rd.getAssociatedDevices()) {
							if(ModelUtils.isEdgeDevice(ref.getModelKey())) {
								EdgeDevice edge = session.<EdgeDevice>get(ref.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
								if(null != edge && null != edge.getActiveDevice()) {
									VirtualMachineData edgeVM = session.<VirtualMachineData>get(edge.getActiveDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
									if(null != edgeVM) {
										for(Reference vnicRef : edgeVM.getVnics()) {
											Vnic vnic = (Vnic)(session.get(vnicRef.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get());
											if(null != vnic && ri.getIPv4Address().equals(vnic.getIPv4Address())) {
												logger.info("Got matching vnic {} with ip address {} and mac {}", vnic.getModelKey(), vnic.getIPv4Address(), vnic.getPhysicalAddress());
												mkToMacMap.put(modelKey, vnic.getPhysicalAddress());
												return vnic.getPhysicalAddress();
											}
										}								
									}
								}
							}
						}
					}
				}	
			} else {
				logger.info("Did not get router interface for {}", modelKey);
			}
		}
		return null;
	}
	
	/**
	 * True only for a PathNode whose key is a router interface listed among the router's interface
	 * references. It is false for any other component, including a router interface belonging to a
	 * different router.
	 */
	private boolean isRIBelongingToRouter(PathComponent pc, LogicalRouter router) {
		if(pc instanceof PathNode) {
			PathNode node = (PathNode)pc;
			ModelKey modelKey = ModelKey.create(node.getNode().getId());
			if(ModelUtils.isRouterInterface(modelKey) && router.getRouterInterfaces().contains(new Reference(modelKey))) {
				return true;
			}
		}else {
			logger.info("pc not instance of pathNode {}", pc);
		}
		return false;
	}
	
	/**
	 * Expandable means the entity's manager key has the ACI manager object type; a missing manager
	 * or key gives false.
	 */
	private boolean isExpandable(IEntity router) {
		if(null != router && null != router.getManager()&& null != router.getManager().getModelKey()) {
			logger.debug("isExpandable {} {}", router.getManager().getModelKey().getObjectType(), ObjectType.ACI_MANAGER.getNumber());
			if(router.getManager().getModelKey().getObjectType() == ObjectType.ACI_MANAGER.getNumber()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Delegates to ComputeRouteReachability so the vertices are appended the same way as in route
	 * reachability paths.
	 */
	private void addAllToPath(Path routePath, Iterable<Vertex> path) throws Exception {
		ComputeRouteReachability.addAllToPath(routePath, path,session);		
	}	
	
}
