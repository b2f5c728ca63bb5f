package com.pelvanix.network.l3.forwarding;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.SetMultimap;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3RouterNodeHelper;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.graph.traversal.GraphModelVertex;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.network.l3.forwarding.vpn.MPLSEVPNPathComputationHelper;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programs.layer3.L3VPNService;
import com.pelvanix.programs.store.vmware.nsxt.NSXTHelper;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Computes layer-3 forwarding paths from a starting VRF. It runs a breadth-first walk over the
 * routing graph, records each hop in a paths DAG, then lists the paths of that DAG, each paired
 * with its own PathContext.
 */
public class RouteComputationFunction {

  private static final Logger logger = LoggerFactory.getLogger(RouteComputationFunction.class);
  private final Graph graph;
  private final IReadSession source;
  private final ComputeVMToVMTopology.PathDirection pathDirection;
  private final L3VPNService l3VPNService;
  private final RouteSelectionPredicateFactory routePredicateFactory;
  private final ModelGraph modelGraph;
  final NSXTHelper nsxtHelper = new NSXTHelper();
  final VMToVMTopologyUtils vmToVMTopologyUtils = new VMToVMTopologyUtils();
  private final ConcurrentMap<String, Set<String>> tierRouterToSr;
  private final VelocloudTopologyHelper velocloudTopologyHelper;

  private final NatService natService;

  private Map<ModelKey, NatRule> vrfToNatMap = new HashMap<>();

  /**
   * Only graph is checked here. natService may be null, which turns off the NAT target switching
   * during traversal.
   */
  public RouteComputationFunction(IReadSession source,
      Graph graph,
      ComputeVMToVMTopology.PathDirection pathDirection,
      L3VPNService l3VPNService,
      RouteSelectionPredicateFactory predicateFactory,
      ConcurrentMap<String, Set<String>> tierRouterToSr,
      ModelGraph modelGraph,
      VelocloudTopologyHelper velocloudTopologyHelper,
      NatService natService) {
    Preconditions.checkNotNull(graph, "graph is null");
    this.graph = graph;
    this.source = source;
    this.pathDirection = pathDirection;
    this.l3VPNService = l3VPNService;
    this.routePredicateFactory = predicateFactory;
    this.tierRouterToSr = tierRouterToSr;
    this.modelGraph = modelGraph;
    this.velocloudTopologyHelper = velocloudTopologyHelper;
    this.natService = natService;
  }


  /**
   * Returns at least one pair whenever computePath succeeds. A failed lookup of the start vertex
   * still yields one pair with an empty vertex list and the error in its context.
   */
  public List<Pair<List<Vertex>, PathContext>> compute(String srcIp,
      String fromVRF,
      String destinationIp,
      ComputeVMToVMTopology.PathDirection pathDirection,
      @Nullable ModelKey toVRF,
      @Nullable RouteSegment segment,
      ConcurrentMap<String, RouteSegment> srToRouteSegmentMap,
      ModelKey destEP,
      RouterInterface sourceRouterInterface,
      Map<ModelKey, NatRule> vrfToNatMap) {
    Preconditions.checkNotNull(fromVRF, "source gateway id");
    Preconditions.checkNotNull(destinationIp, "destination ip");

    // check if from VRF is a DR/Tier1 router
    if (tierRouterToSr.containsKey(fromVRF)) {
      List<Pair<List<Vertex>, PathContext>> nsxtPath = new LinkedList<>();
      Set<String> srRouters = tierRouterToSr.get(fromVRF);
      for (String srRouter : srRouters) {
        logger.info("Change fromVrf from {} to {}", fromVRF, srRouter);
        fromVRF = srRouter;
        List<Pair<List<Vertex>, PathContext>> nsxtPathTemp =
            computePath(srcIp, fromVRF, destinationIp, toVRF, segment, srToRouteSegmentMap, destEP, sourceRouterInterface, vrfToNatMap);
        nsxtPath.addAll(nsxtPathTemp);
        // Runs after each SR's computation, so every listed SR gets mapped to the segment, unless
        // segment is null or the SR key is empty.
        updateSrToRouteSegmentMap(srRouter, segment, srToRouteSegmentMap);
      }
      return nsxtPath;
    }

    return computePath(srcIp, fromVRF, destinationIp, toVRF, segment, srToRouteSegmentMap, destEP,
        sourceRouterInterface, vrfToNatMap);
  }

  /**
   * Walks from fromVRF using the route selection predicate. Each vertex is processed once. A
   * branch stops at a router interface, a Velocloud gateway or toVRF, or when no further hop is
   * selected.
   */
  private List<Pair<List<Vertex>, PathContext>> computePath(String srcIp,
      String fromVRF,
      String destinationIp,
      ModelKey toVRF,
      RouteSegment segment,
      ConcurrentMap<String, RouteSegment> srToRouteSegmentMap,
      ModelKey destEP,
      RouterInterface sourceRouterInterface,
      Map<ModelKey, NatRule> vrfToNatMap) {

    PathContext traversalContext = new PathContext(pathDirection);
    Vertex vertex;

    // Only the reverse walk is seeded with the caller's NAT map. The forward walk instead copies
    // the traversal's NAT map onto the paths at the end.
    if (pathDirection.equals(ComputeVMToVMTopology.PathDirection.REVERSE)) {
      traversalContext.setVrfToNatMap(vrfToNatMap);
    }

    try {
      // Velocloud VRFs get a router node built on the fly rather than looked up. This needs graph
      // to be a GraphModelGraph; otherwise the cast fails and the generic catch below reports the
      // error.
      if (ModelKey.isModelKey(fromVRF) && VelocloudModelUtils.isVelocloudVrf(new ModelKey(fromVRF))) {
        vertex = ((GraphModelGraph)graph).createVertex(velocloudTopologyHelper.createVelocloudRouterNode(new ModelKey(fromVRF)));
      } else {
        vertex = graph.getVertex(fromVRF);
      }
    } catch (NullPointerException e) {
      String msg = String.format("Graph does not contain the VRF [%s]", fromVRF);
      logger.warn(msg);
      traversalContext.addError(fromVRF, msg);
      List<Pair<List<Vertex>, PathContext>> paths = new ArrayList<>();
      Pair<List<Vertex>, PathContext> pathContextPair =
          new Pair<>(Lists.newArrayList(), traversalContext);
      paths.add(pathContextPair);
      return paths;
    } catch (Exception e) {
      String msg = String.format("Exception [%s] occurred while getting vertex for fromVrf %s", e.getMessage(), fromVRF);
      traversalContext.addError(fromVRF, msg);
      List<Pair<List<Vertex>, PathContext>> paths = new ArrayList<>();
      Pair<List<Vertex>, PathContext> pathContextPair =
          new Pair<>(Lists.newArrayList(), traversalContext);
      paths.add(pathContextPair);
      return paths;
    }
    // A null vertex here fails with NullPointerException, and a non-router start fails with
    // IllegalArgumentException. Neither is caught.
    Preconditions.checkNotNull(vertex, "no router found for [%s]", fromVRF);

    Preconditions.checkArgument(isRouterNode(vertex),
        "Vertex is not a router [%s]", vertex.getId());

    // processed LR to node mapping
    Map<String, String> lrToNode = new HashMap<>();

    Set<String> visited = new HashSet<>();

    // This holds the paths
    DefaultGraphBuilder pathsDagBuilder = DefaultGraphBuilder.newBuilder();
    // Initialize the queue using the source vertex
    Queue<Vertex> queue = new LinkedList<>();
    queue.add(vertex);

    // "sourceId" keeps track of the source of the path we're building in the graph. We start with the source router of the path.
    String sourceId = vertex.getId();
    // "destinationId" is initially the source and is moved to the
    // vertex currently being processed as the traversal advances.
    String destinationId = vertex.getId();
    boolean returnDeepestPath = false;

    Map<String, String> nodeToParent = new HashMap<>();

    logger.info("going for queue processing in RouteComputationFunction::compute, queue size {}", queue.size());
    if (toVRF != null) {
      traversalContext.setToVrf(toVRF.getKey());
    }
    if (sourceRouterInterface != null) {
      try {
        // A router interface missing from the graph leaves the context without one; the walk still
        // goes on.
        traversalContext.setRouterInterface(graph.getVertex(sourceRouterInterface.getModelKey().getKey()));
      } catch (NullPointerException e) {
        logger.warn("Ignoring the exception as in case of Velocloud we do not have the router interface in the graph");
      }
    }
    // Process each vertex in the queue
    while (!queue.isEmpty()) {
      // FIFO order makes this breadth-first. The same vertex may be queued more than once, and the
      // visited check below drops the repeats.
      Vertex<?> v = queue.remove();

      // Once the traversal context holds a source or destination IP, use it for
      // route selection on the rest of the path; otherwise record the current one.
      if (traversalContext.getSourcIp() != null) {
        srcIp = traversalContext.getSourcIp();
      } else {
        traversalContext.setSourcIp(srcIp);
      }

      if (traversalContext.getDestIp() != null) {
        destinationIp = traversalContext.getDestIp();
      } else {
        traversalContext.setDestIp(destinationIp);
      }

      // We use the routeSelectionPredicate to select the next hops from this
      // vertex. Once a route selection predicate is satisfied the selected
      // segments are added to the graph and their terminating vertices enqueued.
      PredicateWithContext<Vertex> nextHopSelector = routePredicateFactory.getRouteSelectionPredicate(
          ModelKey.create(v.getId()), toVRF, srcIp, destinationIp, destEP);

      // Every vertex in this graph must be a GraphModelVertex wrapping a Node, or this cast fails.
      Node currentNodeEdgePoint = (Node) ((GraphModelVertex) v).getRawElement();

      // As we progress through the traversal, the last point to which
      // the edge is pointing to will be the source vertex, so we need to add
      // this as a node which is part of the path.
      // The source Id is the Vertex start point of the segment, destination is the next hop.
      // e.g source Id VM1, next hop VRF1, source Id of next segment VRF1, next hop VRF2, ....
      destinationId = currentNodeEdgePoint.getId();
      // Adding the source id of this segment to the path
      pathsDagBuilder.addNode(currentNodeEdgePoint);

      // Next hops from which the traversal continues
      List<Vertex<?>> connectedVertices = Lists.newArrayList();

      // The node has already been added to the DAG above, even when this vertex turns out to be a
      // repeat.
      logger.info("VISITING " + v.getId());

      // Ensure we skip any vertices which we have already processed.
      if (visited.contains(v.getId())) {
        logger.info("{} is already visited, skipping it", v.getId());
        continue;
      }

      visited.add(v.getId());
      Node n = (Node) ((GraphModelVertex) v).getRawElement();

      // The predicate fills the context's visited path segments. Each segment is a list of
      // vertices leading away from v.
      boolean found = nextHopSelector.apply(v, traversalContext);

      // fall back to MPLS/EVPN path computation
      if (!found) {
        // The helper is built only for vertices where normal route selection found nothing.
        MPLSEVPNPathComputationHelper mplsevpnPathComputationHelper = new MPLSEVPNPathComputationHelper(
            source,
            graph,
            pathDirection,
            l3VPNService,
            routePredicateFactory,
            tierRouterToSr,
            modelGraph,
            velocloudTopologyHelper,
            natService);
        found = mplsevpnPathComputationHelper.checkAndProcessEVPN(srcIp,
            v,
            traversalContext,
            segment,
            srToRouteSegmentMap,
            destEP,
            vrfToNatMap);
      }
      // A found hop with no segments at a VMC network, an AWS VRF, an internet gateway or a
      // Velocloud edge ends the whole traversal. Anything still queued is left unprocessed.
      logger.info("Found = {}", found);
      logger.debug("traversalContext = {}", traversalContext);
      if (found) {
        // Reached VMC network node
        if (isVMCNetworkNode(n) && traversalContext.getVisitedPathSegments().isEmpty()) {
          logger.info("Reached VMC Network node {} for destination ip {}", n.getId(), destinationIp);
          break;
        }
        if (isAWSVRF(n) && traversalContext.getVisitedPathSegments().isEmpty()) {
          logger.info("Reached AWS Network node {} for destination ip {}", n.getId(), destinationIp);
          break;
        }
        // Reached AWS Internet Gateway
        if (isInternetGateway(n) && traversalContext.getVisitedPathSegments().isEmpty()) {
          logger.info("Reached AWS Internet Gateway {} for destination ip {}", n.getId(), destinationIp);
          break;
        }
        // Reached Velocloud Edge node
        if (VelocloudModelUtils.isVelocloudVrf(new ModelKey(n.getId())) && traversalContext.getVisitedPathSegments().isEmpty()) {
          logger.info("Reached VeloCloud Edge {} for destination ip {}", n.getId(), destinationIp);
          break;
        }
      }
      if (found) {
        // Each visited path segment is added to the paths DAG.
        List<List<Vertex>> listOfVerticesList;
        if (traversalContext.getVisitedPathSegments().size() > 0) {
          listOfVerticesList = traversalContext.getVisitedPathSegments();

          // ECMP filtering applies only to a DR that was reached through an SR hop recorded in
          // lrToNode. The DR's source must also report NSX-T Flash onwards, and there must be more
          // than one segment.
          if (listOfVerticesList.size() > 0) {
            // check needs to be done early. check for NSXT Flash in case of multiple ecmp path
            if (listOfVerticesList.size() > 1 && isNsxtDR(v)
                && lrToNode.containsKey(v.getId()) && nsxtHelper.isNSXTFlashOnwards(source, ModelKey.create(v.getId()))) {
              logger.info("preprocessing paths to remove invalid ecmp paths starting from dr {}", v.getId());
              listOfVerticesList = preprocessPathsForNSXTFlash(lrToNode.get(v.getId()), listOfVerticesList);

            }
            logger.info("Source gateway {} destination Ip {} Path hop {}", fromVRF, destinationIp,
                    listOfVerticesList);
            // Segment [A, B, C] from current node N adds edges N->A, A->B and B->C.
            for (List<Vertex> list : listOfVerticesList) {
              // Chain the segment's vertices onto the DAG, starting from the current node.
              Node currentEdgeStartPoint = currentNodeEdgePoint;
              // node.node edge: (start point "currentEdgeStartPoint", end point "nodes.next()").
              for (Vertex node : list) {

                Node processnode = (Node) ((GraphModelVertex) node).getRawElement();
                // Add the terminating node of the traversal as part of the path of the
                // traversal
                pathsDagBuilder.addNode(processnode);

                pathsDagBuilder.addDirectedEdge(currentEdgeStartPoint.getId(), processnode.getId());
                currentEdgeStartPoint = processnode;

              }
              // A segment ending at a router interface or a Velocloud gateway closes this branch.
              // Its end is not enqueued, and the final path listing then returns every maximal
              // path.
              if (isRouterInterfaceNode(list.get(list.size() - 1))) {
                destinationId = currentNodeEdgePoint.getId();
                returnDeepestPath = true;
                logger.info("Found Route to router interface {}", v.getId());
              } else if (VelocloudModelUtils.isVelocloudGateway(new ModelKey(list.get(list.size() - 1).getId()))) {
                // If the source or the destination is velocloud then we don't need to check further in the path
                destinationId = currentNodeEdgePoint.getId();
                returnDeepestPath = true;
                logger.info("Reached Velocloud Gateway Node {}", list.get(list.size() - 1).getId());
              } else {
                // Only the segment's last vertex continues the walk; intermediate vertices are DAG
                // nodes only.
                connectedVertices.add(list.get(list.size() - 1));
                populateNodeParentMap(list, nodeToParent);
              }
            }
          }
          // Cleared so the next vertex's predicate does not also see these segments.
          traversalContext.clearVisitedPathSegments();
        } else {
          String msg = String.format("No path returned source gateway [%s] destination Ip [%s] Routers [%s]",
              fromVRF, destinationIp, visited);
          logger.info(msg);
          traversalContext.addError(currentNodeEdgePoint.getId(), msg);
        }

        for (Vertex edgeVertex : connectedVertices) {
          /**
           * For NAT, once the next hop is the current toVRF, switch to the next VRF and
           * destination IP left to traverse, or clear toVRF when no more than one remains.
           */

          if (natService != null && natService.isPathViaNat()
              && toVRF != null && toVRF.getKey().equals(edgeVertex.getId())
              && !VelocloudModelUtils.isVelocloudVrf(new ModelKey(edgeVertex.getId()))) {
            // The NAT target maps come from natService and are changed in place, so later calls
            // sharing natService see the reduced map.
            if (pathDirection.equals(ComputeVMToVMTopology.PathDirection.FORWARD)) {
              if (natService.getVrfsToIpAddressToTraverse().size() > 1) {
                if (natService.getVrfsToIpAddressToTraverse().containsKey(toVRF)) {
                  natService.getVrfsToIpAddressToTraverse().remove(toVRF);
                  // The next target is whichever entry the map iterates first, and its IP becomes
                  // the destination IP. The next loop iteration picks that IP up from the context.
                  toVRF = natService.getVrfsToIpAddressToTraverse().entrySet().iterator().next().getKey();
                  IpAddress destIp = natService.getVrfsToIpAddressToTraverse().entrySet().iterator().next().getValue();
                  traversalContext.setToVrf(toVRF.toString());
                  traversalContext.setDestIp(destIp.toString());
                  logger.info("Setting toVrf to {} and DestIp to {} for Forward Path", toVRF, destIp);
                }

              } else {
                // With one NAT target or fewer left, toVRF is cleared, so the rest of the walk is
                // no longer bounded by a target VRF.
                logger.info("Setting toVRF to null");
                toVRF = null;
                traversalContext.setToVrf(null);
              }
            } else {
              if (natService.getVrfsToIpAddressToTraverseReversePath().size() > 1) {
                if (natService.getVrfsToIpAddressToTraverseReversePath().containsKey(toVRF)) {
                  natService.getVrfsToIpAddressToTraverseReversePath().remove(toVRF);
                  toVRF = natService.getVrfsToIpAddressToTraverseReversePath().entrySet().iterator().next().getKey();
                  IpAddress destIp = natService.getVrfsToIpAddressToTraverseReversePath().entrySet().iterator().next().getValue();
                  traversalContext.setToVrf(toVRF.toString());
                  traversalContext.setDestIp(destIp.toString());
                  logger.info("Setting toVrf to {} and DestIp to {} for Reverse Path ", toVRF, destIp);
                }
              } else {
                logger.info("Setting toVRF to null in reverse");
                toVRF = null;
                traversalContext.setToVrf(null);
              }
            }
          }

          // The comparison ignores case and runs after the NAT switch. A hop equal to the previous
          // NAT target is enqueued unless the new target has the same key.
          if ((toVRF != null && edgeVertex.getId().equalsIgnoreCase(toVRF.getKey()))) {
            // stop BFS search here as destination l3 node is reached
            returnDeepestPath = true;
          } else {
            queue.add(edgeVertex);
          }
          // for an SR -> DR hop with NSXT Flash, remember the transport node the SR resides on
          if (!isNsxtSR(v) || !isNsxtDR(edgeVertex)
              || !nsxtHelper.isNSXTFlashOnwards(source, ModelKey.create(v.getId()))) {
            // Only an SR -> DR hop with NSX-T Flash records the SR's transport node, keyed by DR
            // id, for the ECMP filter above.
            continue;
          }

          NSXTTransportNode transportNode =
                  vmToVMTopologyUtils.getTransportNode(modelGraph, ModelKey.create(v.getId()), ObjectType.NSXT_SERVICE_ROUTER);
          if (transportNode != null) {
            logger.info("dr {} located on tn {}", edgeVertex.getId(), transportNode.getModelKey());
            lrToNode.put(edgeVertex.getId(), transportNode.getModelKey().getKey());
          } else {
            logger.info("Could not locate TN for {}", v.getId());
          }
        }
      } else {
        String msg = String.format("PATH not found source gateway [%s] destination Ip [%s] Routers [%s]",
            fromVRF, destinationIp, visited);
        logger.warn(msg);
        traversalContext.addError(currentNodeEdgePoint.getId(), msg);
      }
      visited.add(v.getId());
      // Runs whether or not a route was found, so every visited SR is mapped to the segment.
      if (isNsxtSR(v)) {
          // we need to do mapping between sr router and rs
          String srRouterMK = ((L3RouterNode) ((Node) v.getRawElement()).getData()).getKey();
          logger.info("Adding SR router {} and RS {} in to the srToRouteSegmentMap.", srRouterMK, segment);
          updateSrToRouteSegmentMap(srRouterMK, segment, srToRouteSegmentMap);
      }
    }
    logger.info("Done with queue processing");
    // An empty destination never equals a node id. The listing then ends every path at a leaf and
    // marks none of them partial.
    if (sourceId.equals(destinationId) || returnDeepestPath) {
      destinationId = "";
    }

    List<Pair<List<Vertex>, PathContext>> paths = getPathsListFromPathsDag
                (pathsDagBuilder.build(), sourceId, destinationId, nodeToParent);

    // Drops paths whose node ids appear, in order, inside another path.
    removePathSubsets(paths);

    //Update vrfToRoutes of traversalContext in paths list
    setVrfToRoutesForPathsInContext(paths, traversalContext);
    // Every path gets all VRF IP infos gathered during the walk, whether or not it passes those
    // VRFs.
    setVrfIpInfoForPathsInContext(paths, traversalContext);
    // Getting NAT vrf info for paths is applicable only for forward path
    if (pathDirection.equals(ComputeVMToVMTopology.PathDirection.FORWARD)) {
      setNatVrfInfoForPathsInContext(paths, traversalContext);
    }

    // Keeps the result non-empty: with no paths, one empty path carries the traversal context and
    // its errors.
    if (null != paths && paths.isEmpty()) {
      logger.info("Got empty paths");
      Pair<List<Vertex>, PathContext> pathContextPair =
              new Pair<>(Lists.newArrayList(), traversalContext);
      paths.add(pathContextPair);
    }

    // paths size must be greater than or equal to 1 here.

    logger.info("Returning paths {}", paths);
    return paths;
  }

  /**
   * A null segment or an empty SR key is ignored, leaving any earlier mapping in place.
   */
  private void updateSrToRouteSegmentMap(String srRouter, RouteSegment segment,
                                         ConcurrentMap<String, RouteSegment> srToRouteSegmentMap) {
        if (NullOrEmpty.isTrue(srRouter) || segment == null) {
            return;
        }
        srToRouteSegmentMap.put(srRouter, segment);
  }

  /**
   * Filters ECMP paths for NSXT Flash. If a path ends at an SR located on the given
   * transport node, only that path is returned; otherwise all paths are returned unchanged.
   */

  @VisibleForTesting List<List<Vertex>> preprocessPathsForNSXTFlash(String currentTN,
                                                                    final List<List<Vertex>> listOfVerticesList) {
        // The first path whose last vertex is an SR on currentTN wins. Paths not ending at an SR
        // never stop the search.
        for (List<Vertex> path: listOfVerticesList) {
            Vertex nextHop = path.get(path.size() - 1);
            if (isNsxtSR(nextHop)) {
                NSXTTransportNode transportNode =
                    vmToVMTopologyUtils.getTransportNode(modelGraph, ModelKey.create(nextHop.getId()), ObjectType.NSXT_SERVICE_ROUTER);
                if (transportNode == null || !currentTN.equals(transportNode.getModelKey().getKey())) {
                    continue;
                }
                logger.info("path for SR {} is valid, filtering out rest of the paths. All paths {}", nextHop, listOfVerticesList);
                return Collections.singletonList(path);
            }
        }
        return listOfVerticesList;
  }

  private boolean checkl3RouterNode(Vertex edgeVertex) {
    ModelKey modelKey = ModelKey.create(((Node) edgeVertex.getRawElement()).getId());
    return modelKey.getObjectType() == ObjectType.LOGICAL_ROUTER.getNumber();

  }

  /**
   * Path [A, C] is removed when [A, B, C] is present. Identical paths skip each other, so
   * duplicates are all kept.
   */
  @VisibleForTesting
  public void removePathSubsets(List<Pair<List<Vertex>, PathContext>> paths) {
    List<Pair<List<Vertex>, PathContext>> pathsToRemove = Lists.newArrayList();
    // Removing paths from path list which are sub-paths of other paths (containment check)
    for (Pair<List<Vertex>, PathContext> searchIfSubset : paths) {
      List<Vertex> pathToSearchFor = searchIfSubset.getKey();
      for (Pair<List<Vertex>, PathContext> searchForSubset : paths) {
        List<Vertex> pathToSearchIn = searchForSubset.getKey();
        if (pathToSearchIn.equals(pathToSearchFor)) {
          continue;
        }
        if (checkIfList2InList1(pathToSearchIn, pathToSearchFor)) {
          pathsToRemove.add(searchIfSubset);
        }
      }
    }
    paths.removeAll(pathsToRemove);
  }

  /**
   * Ordered subsequence test by node id using one forward index. [A, C] is in [A, B, C], but [C,
   * A] is not. An empty pathToSearchFor is always in.
   */
  private boolean checkIfList2InList1(List<Vertex> pathToSearchIn, List<Vertex> pathToSearchFor) {
    //Checking if all elements of pathToSearchFor path are also present in pathToSearchIn path list
    int searchInAtIndex = 0;
    boolean isSubset = true;
    for (Vertex vertex : pathToSearchFor) {
      boolean found = false;
      Node searchForNode = (Node) vertex.getRawElement();
      while (searchInAtIndex < pathToSearchIn.size()) {
        Vertex v = pathToSearchIn.get(searchInAtIndex);
        Node currentNode = (Node) v.getRawElement();
        searchInAtIndex++;
        if (currentNode.getId().equals(searchForNode.getId())) {
          found = true;
          break;
        }
      }
      if (!found) {
        isSubset = false;
        break;
      }
    }
    return isSubset;
  }

  /**
   * All paths receive the traversal's NAT map from the same context.
   */
  private void setNatVrfInfoForPathsInContext(List<Pair<List<Vertex>, PathContext>> paths, PathContext traversalContext) {
    for (Pair<List<Vertex>, PathContext> pathPair : paths) {

      Map<ModelKey, NatRule> vrfToNatMap = traversalContext.getVrfToNatMap();

      PathContext pathContext = pathPair.getValue();
      pathContext.setVrfToNatMap(vrfToNatMap);
    }
  }

  // Setting VRF and Ip Info to all paths
  private void setVrfIpInfoForPathsInContext(List<Pair<List<Vertex>, PathContext>> paths, PathContext traversalContext) {
    for (Pair<List<Vertex>, PathContext> pathPair : paths) {

      List<ComputeVMToVMTopology.VrfIpInfo> vrfIpInfoList = traversalContext.getVrfIpInfos();
      PathContext pathContext = pathPair.getValue();
      for (ComputeVMToVMTopology.VrfIpInfo vrfIpInfo : vrfIpInfoList) {
        pathContext.addVrfIpInfo(vrfIpInfo);
      }
    }
  }

  //Update vrfToRoutes of traversalContext in paths list
  private void setVrfToRoutesForPathsInContext(List<Pair<List<Vertex>, PathContext>> paths, PathContext traversalContext) {
    // When several routes match one interface, set iteration order decides which is taken. A VPN
    // route is taken only for a loopback interface.
    for (Pair<List<Vertex>, PathContext> pathPair : paths) {
      SetMultimap<ModelKey, Route> vrfToRoutes = traversalContext.getVrfToRoutes();
      PathContext pathContext = pathPair.getValue();
      List<Vertex> pathVertices = pathPair.getKey();
      // For each router followed by an interface, take the first route via that interface,
      // or the first VPN route when the interface is a loopback.
      // If the last node is a router, all its routes are added.
      for (int i = 0; i < pathVertices.size() - 1; i++) {
        Vertex pathVertex = pathVertices.get(i);
        Vertex nextVertex = pathVertices.get(i + 1);
        if (!(((Node) nextVertex.getRawElement()).getData() instanceof L3RouterInterfaceNode)) {
          continue;
        }
        String interfaceName = ((L3RouterInterfaceNode) ((Node) nextVertex.getRawElement()).getData()).getInterfaceName();
        String nodeModelId = ((Node) pathVertex.getRawElement()).getId();
        Set<Route> possibleRoutes = vrfToRoutes.get(ModelKey.create(nodeModelId));
        if (possibleRoutes.size() > 0) {
          for (Route possibleRoute : possibleRoutes) {
            if (possibleRoute.getInterfaceName() != null && possibleRoute.getInterfaceName().equals(interfaceName)) {
              pathContext.addRoute(ModelKey.create(nodeModelId), possibleRoute);
              break;
            } else {
              if (MPLSEVPNPathComputationHelper.isVPNRoute(possibleRoute)) {
                if (CiscoUtils.isLoopback(interfaceName)) {
                  pathContext.addRoute(ModelKey.create(nodeModelId), possibleRoute);
                  break;
                }
              }
            }
          }
        }
      }
      //Processing last node - If last router, adding its routes to path context
      if (NullOrEmpty.isFalse(pathVertices)) {
        // Only a trailing router gets all of its routes. A trailing interface or network adds none
        // here.
        Vertex lastVertex = pathVertices.get(pathVertices.size() - 1);
        String lastNodeModelId = ((Node) lastVertex.getRawElement()).getId();
        logger.info("Last node is {}", lastNodeModelId);
        if (((Node) lastVertex.getRawElement()).getData() instanceof L3RouterNode) {
          logger.info("Last node is router");
          Set<Route> routes = vrfToRoutes.get(ModelKey.create(lastNodeModelId));
          for (Route r : CollectionUtils.emptyIfNull(routes)) {
            pathContext.addRoute(new ModelKey(lastNodeModelId), r);
          }
        }
      }
      // Routes keyed by object types 621 and 617 are added to every path
      for (Map.Entry entry : vrfToRoutes.entries()) {
        if (((ModelKey) entry.getKey()).getObjectType() == ObjectType.AWS_ROUTE_TABLE_VALUE || ((ModelKey) entry.getKey()).getObjectType() == ObjectType.AWS_VPN_GATEWAY_VALUE) {
          pathContext.addRoute((ModelKey) entry.getKey(), (Route) entry.getValue());
        }
      }
      // Set any errors from traversal to the new pathcontext errors which are for partial or no path

      pathVertices.forEach(vertex-> {
        // Only errors keyed by a vertex on this path are copied, so errors on other branches stay
        // off it.
        if (traversalContext.getErrors().get(vertex.getId()) != null) {
          pathContext.addError(vertex.getId(), traversalContext.getErrors().get(vertex.getId()));
        }
      });
    }
  }

  /**
   * Recursively walks the paths DAG built during traversal and returns every
   * path from the source, each paired with a new PathContext.
   */
  @VisibleForTesting
  public List<Pair<List<Vertex>, PathContext>> getPathsListFromPathsDag(com.pelvanix.model.graph.Graph graph,
      String sourceId,
      String destinationId, Map<String, String> nodeToParent) {
    // path and pathVertices are shared across the recursion. Each call pushes one entry and pops
    // it before returning.
    Stack<Vertex> path = new Stack<>();
    List<String> pathVertices = Lists.newArrayList();
    List<Pair<List<Vertex>, PathContext>> paths = new ArrayList<>();
    recursivelyFindAllPaths(graph, sourceId, destinationId, path, pathVertices, paths, nodeToParent);
    return paths;
  }

  private void recursivelyFindAllPaths(com.pelvanix.model.graph.Graph graph,
      String sourceId,
      String destinationId,
      Stack<Vertex> path,
      List<String> pathVertices,
      List<Pair<List<Vertex>, PathContext>> paths,
      Map<String, String> nodeToParent) {


    // sourceId must name a node in the DAG; it is wrapped again as a vertex for the returned path.
    path.push(new GraphModelVertex(graph, graph.getNode(sourceId)));
    pathVertices.add(sourceId);

    // If we've reached the destination add the full path segment and return
    if (sourceId.equals(destinationId)) {
      // Reaching the destination ends this branch even if the node has more outgoing edges.
      PathContext pathContext = new PathContext(pathDirection);
      Pair<List<Vertex>, PathContext> pathContextPair =
          new Pair<>(Lists.newArrayList(path), pathContext);
      paths.add(pathContextPair);
    } else if (graph.getOutgoingNeighbours(graph.getNode(sourceId)).size() > 0) {
      for (int i = 0; i < graph.getOutgoingNeighbours(graph.getNode(sourceId)).size(); i++) {
        Node adjnode = graph.getOutgoingNeighbours(graph.getNode(sourceId)).get(i);
        // Skip edges already in the path or leading to a node sharing a parent with a node already in the path
        if (!edgeRepeatedInPath(pathVertices, sourceId, adjnode.getId(), nodeToParent)) {
          recursivelyFindAllPaths(graph, adjnode.getId(), destinationId, path, pathVertices, paths, nodeToParent);
        }
      }
    } else {
      // If we have nowhere to go next we have a partial path
      PathContext pathContext = new PathContext(pathDirection);
      // With an empty destination, every dead end is a complete path rather than a partial one.
      if (!"".equals(destinationId)) {
        pathContext.addError(sourceId, "Partial");
      }
      Pair<List<Vertex>, PathContext> pathContextPair = new Pair<>(Lists.newArrayList(path), pathContext);
      paths.add(pathContextPair);
    }
    path.pop();
    // Removes the last entry, undoing the add made on entry.
    pathVertices.remove(pathVertices.size() - 1);
  }

  /**
   * True if the edge sourceId->destinationId already appears in the current path, which stops
   * cycles. Also true if destinationId has a recorded parent that is shared by some earlier node
   * in the path, other than destinationId itself.
   */
  private boolean edgeRepeatedInPath(List<String> pathVertices, String sourceId, String destinationId, Map<String, String> nodeToParent) {

    // With no recorded parent, the sentinel makes the second check fail, unless a recorded parent
    // key is itself "UNKNOWN".
    String searchFor = "UNKNOWN";
    if (nodeToParent.containsKey(destinationId)) {
        searchFor = nodeToParent.get(destinationId);
    }
    // Edges are consecutive pairs, so the current node (the last entry) is never tested as an edge
    // source.
    for (int index = 1; index < pathVertices.size(); index++) {
      String edgeInPathSource = pathVertices.get(index - 1);
      String edgeInPathDst = pathVertices.get(index);

      if (edgeInPathSource.equals(sourceId) && edgeInPathDst.equals(destinationId)) {
        return true;
      } else if (!destinationId.equals(edgeInPathSource) && nodeToParent.containsKey(edgeInPathSource) && searchFor.equals(nodeToParent.get(edgeInPathSource))) {
        return true;
      }
    }
    return false;
  }

  private boolean isRouterNode(Vertex vertex) {
    Node node = (Node) vertex.getRawElement();
    return node.getData() instanceof L3RouterNode ? true : false;
  }

  private boolean isRouterInterfaceNode(Vertex vertex) {
    Node node = (Node) vertex.getRawElement();
    return node.getData() instanceof L3RouterInterfaceNode ? true : false;
  }

  private boolean isL2NetworkNode(Vertex vertex) {
    Node node = (Node) vertex.getRawElement();
    return node.getData() instanceof L3L2NetworkNode ? true : false;
  }

  private boolean isVMCNetworkNode(Node n) {
    // Check if this is a L3RouterNode
    if (!(n.getData() instanceof L3RouterNode)) {
      return false;
    }
    L3RouterNode l3RouterNode = (L3RouterNode) n.getData();
    return l3RouterNode.getSubTypes().contains(ObjectType.POLICYMANAGER_NETWORK);
  }

  private boolean isAWSVRF(Node n) {
    // Check if this is a L3RouterNode
    if (!(n.getData() instanceof L3RouterNode)) {
      return false;
    }
    L3RouterNode l3RouterNode = (L3RouterNode) n.getData();
    return l3RouterNode.getSubTypes().contains(ObjectType.AWS_VRF);
  }

  private boolean isVRF(Vertex v, ObjectType subType) {
    // Check if this is a L3RouterNode
    Node n = (Node) v.getRawElement();
    Object node = n.getData();
    if (!(node instanceof L3RouterNode)) {
      return false;
    }
    L3RouterNode l3RouterNode = (L3RouterNode) node;
    return l3RouterNode.getSubTypes().contains(subType);
  }

  private boolean isNsxtSR(Vertex n) {
    return isVRF(n, ObjectType.NSXT_SERVICE_ROUTER);
  }

  private boolean isNsxtDR(Vertex n) {
    return isVRF(n, ObjectType.NSXT_DISTRIBUTED_ROUTER);
  }

  private boolean isInternetGateway(Node n) {
    // Check if this is an L3Gateway Node
    if (!(n.getData() instanceof L3GatewayNode)) {
      return false;
    }
    L3GatewayNode l3GatewayNode = (L3GatewayNode) n.getData();
    return ObjectType.AWS_INTERNET_GATEWAY.equals(l3GatewayNode.getSubType());
  }

  private boolean isVMCProviderNode(Node n) {
    // Check if this is a L3RouterNode
    if (!(n.getData() instanceof L3RouterNode)) {
      return false;
    }
    L3RouterNode l3RouterNode = (L3RouterNode) n.getData();
    return l3RouterNode.getSubTypes().contains(ObjectType.POLICYMANAGER_NETWORK);
  }

  /**
   * Needs at least four vertices. Only a segment ending L2 network -> router interface -> NSX-T T0
   * SR router gets an entry.
   */
  private void populateNodeParentMap(List<Vertex> list, Map<String, String> nodeToParent) {
    if (NullOrEmpty.isTrue(list) || list.size() < 4) {
      return;
    }
    int length = list.size();
    Vertex router = list.get(length - 1);
    Vertex ri = list.get(length - 2);
    Vertex l2 = list.get(length - 3);

    if (isRouterNode(router)
            && isRouterInterfaceNode(ri)
            && isL2NetworkNode(l2)) {
      Node routerNode = (Node) router.getRawElement();
      L3RouterNode l3RouterNode = (L3RouterNode) routerNode.getData();
      // The interface id is mapped to the SR's parent key. Interfaces of SRs sharing one parent
      // then block one another in edgeRepeatedInPath.
      if (L3RouterNodeHelper.isNsxtT0SRRouter(l3RouterNode)) {
        nodeToParent.put(ri.getId(), l3RouterNode.getParentKey());
        logger.info("node {} parent key {}", ri.getId(), l3RouterNode.getParentKey());
      }
    }
  }

  /**
   * Adds the SR key under the tier router key. compute then expands that tier router into one
   * computation per SR.
   */
  public void addTierRouterToSrMapping(ModelKey toVRF, L3RouterNode l3RouterNode) {
    if (!tierRouterToSr.containsKey(toVRF.getKey())) {
      tierRouterToSr.put(toVRF.getKey(), new HashSet<>());
    }
    tierRouterToSr.get(toVRF.getKey()).add(l3RouterNode.getKey());
  }
}
