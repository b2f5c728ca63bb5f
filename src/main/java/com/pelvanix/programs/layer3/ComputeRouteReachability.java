/*
 * Computes layer-3 forwarding paths between two network endpoints for one direction and returns
 * them as lists of model-key path nodes. A call first tries same-subnet shortcuts for sources
 * without a next hop. Otherwise it resolves source VRF and router-interface entries and runs route
 * computation per route segment, by the overlay, EVPN or plain routing branch. It then joins each
 * combination of segment results into a full path with source and destination legs. The per-call
 * values searchUtils, dnatIp and vrfToNatMap are stored in fields that helpers such as
 * checkDestVrf read, so they must be set before the main overload runs. The static addToPath maps
 * traversal vertices to path nodes.
 */
package com.pelvanix.programs.layer3;

import static com.google.common.collect.Lists.newArrayList;
import static com.pelvanix.common.utils.CollectionUtils.permutations;
import static com.pelvanix.model.core.utils.ModelUtils.getVmForInterface;
import static com.pelvanix.model.core.utils.ModelUtils.isConnectedToPolicySegment;
import static com.pelvanix.model.core.utils.PathUtils.pathNode;
import static com.pelvanix.model.core.utils.VelocloudModelUtils.isVelocloudEdge;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.features.FeatureManager;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.GenericNetworkInterface;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Layer3NetworkRuntime;
import com.pelvanix.model.core.NatRule;
import com.pelvanix.model.core.NatRuleType;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.VlanLayer2Network;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3PeeringNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3Tunnel;
import com.pelvanix.model.core.layer3.L3VPNSessionNode;
import com.pelvanix.model.core.layer3.L3VPNTunnelNode;
import com.pelvanix.model.core.layer3.MultiPathNode;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.datamodel.DataModel;
import com.pelvanix.model.datamodel.DataModelFactory;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.metamodel.Schema;
import com.pelvanix.model.protobufs.ObjectInfo.FeatureType;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.forwarding.L3VPNSessionSelectorFactory;
import com.pelvanix.network.l3.forwarding.RouteComputationFunction;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.network.l3.forwarding.RouteSelectionPredicateFactory;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.layer2.L2BridgeUtils;
import com.pelvanix.programs.layer2.Layer2Utils;
import com.pelvanix.programs.layer2.NextHopFallbackComputation;
import com.pelvanix.programs.layer3.juniperevpn.CentrallyRoutedOverlay;
import com.pelvanix.programs.layer3.juniperevpn.CentrallyRoutedOverlayUtils;
import com.pelvanix.programs.topology.ComputeVMToVMTopology.PathDirection;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.config.PolicyManager;
import com.pelvanix.storage.session.IReadSession;
import com.pelvanix.storage.session.SessionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.math3.util.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds a model graph and read session fixed at construction, plus per-call settings that
 * computePath writes into fields before any helper reads them.
 */
public class ComputeRouteReachability {

  public final Logger logger = LoggerFactory.getLogger(this.getClass());

  private final ModelGraph modelGraph;
  private final IReadSession session;
  private final SessionUtils sessionUtils;
  /**
   * Destination NAT address, set only by the eight-argument computePath. When non-null it replaces
   * each segment's destination IP, except when a forward NAT destination list exists. It also
   * steers checkDestVrf.
   */
  private IpAddress dnatIp = null;
  /**
   * Overwritten by both computePath overloads; gateway lookups and the fallback search in
   * getVRFAndRouterInterfaces read it from this field.
   */
  private SearchUtils searchUtils;
  /**
   * Null when the instance is built through the two-argument constructor.
   */
  private VelocloudTopologyHelper velocloudTopologyHelper;
  /**
   * Null with the two-argument constructor; every read of NAT data in this class checks it for
   * null first.
   */
  private NatService natService;
  /**
   * Passed unchanged to RouteComputationFunction; it stays this empty map unless the five-argument
   * constructor supplies one.
   */
  private ConcurrentMap<String, Set<String>> tierRouterToSr = new ConcurrentHashMap<>();
  /**
   * VRF keys mapped to NAT rules. checkDestVrf scans it for SNAT rules on reverse paths, and
   * processPaths hands it to route computation. It starts empty and is replaced by the
   * eight-argument overload.
   */
  private Map<ModelKey, NatRule> vrfToNatMap = new HashMap<>();

  /**
   * Both arguments are required. The model graph and session utilities are derived once here and
   * reused by every later call on this instance.
   */
  public ComputeRouteReachability(Schema schema, IReadSession session) {
    Preconditions.checkNotNull(schema, "schema");
    Preconditions.checkNotNull(session, "session");
    this.modelGraph = new ModelGraph(session, schema);
    this.session = session;
    this.sessionUtils = new SessionUtils(this.session);
  }

  /**
   * Chains to the two-argument constructor first so the graph and session exist. It then replaces
   * the default empty router map and sets the edge and NAT helpers.
   */
  public ComputeRouteReachability(
      Schema schema,
      IReadSession session,
      ConcurrentMap<String, Set<String>> tierRouterToSr,
      VelocloudTopologyHelper velocloudTopologyHelper,
      NatService natService) {

    this(schema, session);
    this.tierRouterToSr = tierRouterToSr;
    this.velocloudTopologyHelper = velocloudTopologyHelper;
    this.natService = natService;
  }

  /**
   * Stores dnatIp and vrfToNatMap in fields before delegating, because checkDestVrf, the segment
   * loop and processPaths read them from the fields and not from parameters.
   */
  public List<Path> computePath(
      NetworkEndpoint src,
      NetworkEndpoint dest,
      List<RouteSegment> segments,
      PathDirection pathDirection,
      ConcurrentMap<String, RouteSegment> srToRouteSegmentMap,
      SearchUtils searchUtils,
      IpAddress dnatIp,
      Map<ModelKey, NatRule> vrfToNatMap) {

    this.searchUtils = searchUtils;
    this.dnatIp = dnatIp;
    this.vrfToNatMap = vrfToNatMap;
    return computePath(src, dest, segments, pathDirection, srToRouteSegmentMap, searchUtils);
  }

  /**
   * A shortcut case returns a single path. Otherwise it returns one path per combination of
   * segment results for each source VRF entry, and the expansion helper may replace the result.
   * Checked exceptions leave as RuntimeException.
   */
  public List<Path> computePath(
      NetworkEndpoint src,
      NetworkEndpoint dest,
      List<RouteSegment> segments,
      PathDirection pathDirection,
      ConcurrentMap<String, RouteSegment> srToRouteSegmentMap,
      SearchUtils searchUtils) {
    this.searchUtils = searchUtils;
    List<Path> pathsFound = newArrayList();
    // Path only if source and destination vnics are on same subnet.

    try {
      logger.info("Computing routing path from source {} to dest {}", src, dest);
      IPolicyManager policyManager =
          PolicyManager.loadFromSystemProperties(session.getConfigStore());
      // The source's customer id scopes the layer-3 graph lookup and every synthetic endpoint key
      // built below.
      int cid = src.getModelKey().getCustomerId();
      IpAddress destIpV4Address = dest.getIpAddress();
      // unknownIp & LBVirtualServer are unidirectional endpoints
      boolean isBiDirectionalPath = !dest.isUnknownIpEp() && !dest.isLBVirtualServerEP();
      // Only the first layer-3 graph of the customer is used. The same traversal wrapper feeds
      // route selection, route computation and the final expansion step.
      Graph graph = getL3Graph(cid);
      com.pelvanix.graph.traversal.Graph l3Graph = new GraphModelGraph(graph);
      // TODO : Some other query provider here ?
      DataModel dataModel = DataModelFactory.createFromResources();
      L3VPNService l3VPNService = new L3VPNService(session, dataModel);
      SDWanHelper sdWanHelper = new SDWanHelper(cid, session, graph);

      RouteSelectionPredicateFactory routePredicateFactory =
          new RouteSelectionPredicateFactory(
              l3Graph,
              session,
              l3VPNService,
              new L3VPNSessionSelectorFactory(),
              velocloudTopologyHelper,
              policyManager,
              natService,
              searchUtils);
      RouteComputationFunction routeComputationFunction =
          new RouteComputationFunction(
              session,
              l3Graph,
              pathDirection,
              l3VPNService,
              routePredicateFactory,
              tierRouterToSr,
              modelGraph,
              velocloudTopologyHelper,
              natService);

      // An empty next hop on the source means no gateway is involved, so the same-subnet shortcuts
      // are tried before VRF resolution. A case that matches none of them falls through to normal
      // routing below.
      if (NullOrEmpty.isTrue(src.getNextHop())) {
        // The overlay test runs before the shortcuts; when it holds, the whole result comes from
        // processEVPNPathForSameL2.
        if (CentrallyRoutedOverlayUtils.isCentrallyRouterOverlayPath(
            session, src, dest, policyManager)) {
          List<Path> paths =
              processEVPNPathForSameL2(
                  src,
                  dest,
                  pathDirection,
                  searchUtils,
                  segments,
                  sdWanHelper,
                  isBiDirectionalPath,
                  routeComputationFunction);
          return paths;
        }
        // Source and Destination in same subnet, path will contain source and destination nic Mk
        if (isBiDirectionalPath && !isVelocloudEdge(dest.getModelKey())
            && !isVelocloudEdge(src.getModelKey())) {
          logger.info(
              "Source Vnic {} and Dest Vnic {} are on same Layer2",
              src.getModelKey(),
              dest.getModelKey());
          // The same-L2 path is the source leg from getInitialPath followed by the destination nic
          // and the VM it connects to, for example VM-A, nic-A, L2, nic-B, VM-B.
          Path srcToDstPath = getInitialPath(src);
          srcToDstPath.addPathNode(pathNode(dest.getModelKey()));
          NumberedNetworkInterface nic =
              (NumberedNetworkInterface)
                  session.get(dest.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                      .get();
          ModelKey vmMk = VMToVMTopologyUtils.getConnectedTo(nic);
          srcToDstPath.addPathNode(pathNode(vmMk));
          srcToDstPath.setPathContext(new PathContext(pathDirection));
          pathsFound.add(srcToDstPath);
          return pathsFound;
        } else if (dest.isUnknownIpEp() && !isVelocloudEdge(src.getModelKey())) {
          // A default destination address skips this shortcut, so control drops to VRF resolution
          // instead of returning.
          if (!destIpV4Address.isDefault()) {
            logger.info(
                "DestinationIP {} is subnet with src vnic {}", destIpV4Address, src.getModelKey());
            Path srcToDstPath = getInitialPath(src);
            // The unknown destination is represented by a synthetic key built from the customer id
            // and the address.
            srcToDstPath.addPathNode(pathNode(createMkForUnknownIp(cid, destIpV4Address)));
            srcToDstPath.setPathContext(new PathContext(pathDirection));
            pathsFound.add(srcToDstPath);
            return pathsFound;
          }
        } else if (dest.isLBVirtualServerEP()) {
          // As with unknown IPs, a default address here leaves the shortcut and continues with
          // routed resolution.
          if (!destIpV4Address.isDefault()) {
            logger.info(
                "DestinationIPof load balancer {} is in same subnet with src vnic {}",
                destIpV4Address,
                src.getModelKey());
            Path srcToDstPath = getInitialPath(src);
            srcToDstPath.addPathNode(pathNode(dest.getModelKey()));
            srcToDstPath.setPathContext(new PathContext(pathDirection));
            pathsFound.add(srcToDstPath);
            return pathsFound;
          }
        }
      }

      // Each entry pairs a begin VRF with an optional source router interface. A gateway that
      // resolves to several interfaces yields several entries, and every entry adds its own paths
      // to pathsFound.
      List<VrfAndRouterInterface> vrfAndRouterInterfaces =
          getVRFAndRouterInterfaces(src, dest, policyManager, sdWanHelper, pathDirection);

      for (VrfAndRouterInterface entry : vrfAndRouterInterfaces) {
        ModelKey beginVRF = entry.srcVrfMk;
        ModelKey endVrf = entry.destVrfMk;
        // Source and Destination connected to same vlan L2 but we are not able to resolve to same
        // source and dst velocloud objects.
        if ((isVelocloudEdge(src.getModelKey())
            && isVelocloudEdge(dest.getModelKey())
            && Objects.equals(beginVRF, endVrf))) {
          // Two edge endpoints that resolve to one VRF get the direct same-L2 edge path, and this
          // return ends the loop even if more entries exist.
          pathsFound.add(getSameL2PathForVelocloud(cid, sdWanHelper, src, dest, pathDirection));
          return pathsFound;
        }

        // Compute routes on all each mpls Segment sequentially.
        // Routes generated will be stitched to generate final paths
        // e.g. If there are two segments to be traversed, number of mplsRoutes
        // generated for the same will be equal to number of possible routes in first path x number
        // of possible routes in second path
        RouterInterface sourceRouterInterface = entry.srcRi;
        // Gets one list of candidate paths per segment that is not skipped, in segment order; it
        // is the input to the permutation step.
        List<List<Path>> allSegmentPaths = new ArrayList<>();
        // Set once any segment takes the overlay branch; populateFinalPath then leaves the source
        // router interface out of every path.
        boolean isCentrallyRoutedOverlay = false;

        for (RouteSegment segment : segments) {
          logger.info("Processing segment {}", segment);
          // A segment without explicit VRFs inherits the entry's begin and end VRF, so a single
          // open segment spans the whole route.
          ModelKey fromVRF = segment.getFromVRF() == null ? beginVRF : segment.getFromVRF();
          ModelKey toVRF = segment.getToVRF() == null ? endVrf : segment.getToVRF();
          IpAddress destIp;

          // Destination precedence: the first NAT destination IP on forward paths, then dnatIp in
          // either direction, then the segment's own destination. The two dnatIp branches yield
          // the same value and differ only in their log text.
          if (natService != null
              && natService.getDestIpToTraverse().size() != 0
              && pathDirection.equals(PathDirection.FORWARD)) {
            destIp = natService.getDestIpToTraverse().get(0);
            logger.info("destip for nat {}", destIp);
          } else if (pathDirection.equals(PathDirection.REVERSE) && dnatIp != null) {
            logger.info("Setting destination ip in reverse {}", dnatIp);
            destIp = dnatIp;
          } else if (dnatIp != null) {
            logger.info("Dstination ip dnat {}", dnatIp);
            destIp = dnatIp;
          } else {
            destIp = segment.getDstIp();
          }

          // The source IP always comes from the segment; only the destination side is rewritten
          // for NAT.
          IpAddress srcIp = segment.getSrcIp();
          // Equal begin and end VRFs normally mean nothing to route, so the segment is skipped.
          // With NAT data present the destination VRF is cleared instead, and routing still runs
          // from that VRF without a fixed end VRF.
          if (natService != null
              && (natService.getVrfsToTraverse().size() != 0 || dnatIp != null)
              && fromVRF != null
              && fromVRF.equals(toVRF)) {
            toVRF = null;
          } else if (fromVRF != null && fromVRF.equals(toVRF)) {
            logger.info("From and to VRF is same {}", toVRF);
            continue;
          }

          logger.info(
              "Computing route from router {} to destIP {} , dest router {}",
              fromVRF,
              destIp,
              toVRF);
          // Each segment gets its own context, shared by the EVPN check and the path computation
          // that follows.
          PathContext traversalContext = new PathContext(pathDirection);

          // The arguments of this test do not change between segments, so every processed segment
          // takes this branch or none does.
          if (CentrallyRoutedOverlayUtils.isCentrallyRouterOverlayPath(
              session, src, dest, policyManager)) {
            isCentrallyRoutedOverlay = true;
            CentrallyRoutedOverlay centrallyRoutedOverlay =
                new CentrallyRoutedOverlay(session, searchUtils, routeComputationFunction);
            centrallyRoutedOverlay.computePath(
                src,
                dest,
                pathDirection,
                segment,
                sourceRouterInterface,
                allSegmentPaths);
          } else if (EVPNPathComputationHelper.isEVPN(
              session,
              l3Graph,
              fromVRF,
              srcIp,
              destIp,
              toVRF,
              policyManager,
              traversalContext,
              segment,
              dest.getModelKey(),
              velocloudTopologyHelper,
              natService,
              searchUtils)) {
            logger.info("This is an EVPN Path");
            // The EVPN helper receives the same segment inputs as processPaths, plus the policy
            // manager and the edge and NAT helpers, and is handed allSegmentPaths for its results.
            EVPNPathComputationHelper evpnPathComputationHelper =
                new EVPNPathComputationHelper(session, modelGraph, searchUtils);
            evpnPathComputationHelper.processEVPNPaths(
                traversalContext,
                fromVRF,
                routeComputationFunction,
                pathDirection,
                toVRF,
                srcIp,
                destIp,
                allSegmentPaths,
                segment,
                l3Graph,
                policyManager,
                dest.getModelKey(),
                velocloudTopologyHelper,
                natService,
                sourceRouterInterface);
          } else {
            // Plain routed segment: the route computation results become one list appended to
            // allSegmentPaths.
            processPaths(
                traversalContext,
                fromVRF,
                routeComputationFunction,
                pathDirection,
                toVRF,
                srcIp,
                destIp,
                allSegmentPaths,
                segment,
                l3Graph,
                srToRouteSegmentMap,
                dest.getModelKey(),
                sourceRouterInterface);
          }
        }

        // TODO Explore using composition of graphs rather than combining
        // final path by permuting paths across graphs.
        // Produces explosion of paths with MultiEdges
        List<List<Path>> allPathPermutationsPossible = permutations(allSegmentPaths);
        // Example: two segments with 2 and 3 candidate paths give 6 combinations, each a list with
        // one path per segment in segment order; populateFinalPath turns each combination into one
        // result path.
        logger.info("allPathPermutationsPossible {}", allPathPermutationsPossible.size());
        // These are null when the entry was resolved without a gateway interface, such as the
        // edge, subnet and policy segment cases. populateFinalPath then adds no interface node,
        // and no router node for an empty joined path.
        ModelKey sourceRouterInterfaceKey =
            sourceRouterInterface != null ? sourceRouterInterface.getModelKey() : null;
        ModelKey sourceRouterKey =
            sourceRouterInterface != null ? sourceRouterInterface.getRouter().getModelKey() : null;
        populateFinalPath(
            src,
            dest,
            pathsFound,
            cid,
            destIpV4Address,
            isBiDirectionalPath,
            isCentrallyRoutedOverlay,
            sdWanHelper,
            beginVRF,
            endVrf,
            allPathPermutationsPossible,
            sourceRouterInterfaceKey,
            sourceRouterKey);
      }
      logger.debug("pathsFound {}", pathsFound);
      // Expansion runs once over the paths of all entries; when isExpandable holds, its output
      // replaces pathsFound as the result.
      ACILogicalPathExpansionHelper aciLogicalPathExpansionHelper =
          new ACILogicalPathExpansionHelper(session, searchUtils);
      if (aciLogicalPathExpansionHelper.isExpandable(pathsFound)) {
        List<Path> expandedPathsFound =
            aciLogicalPathExpansionHelper.expandPathsIfPossible(
                pathsFound, routeComputationFunction, pathDirection, l3Graph);
        return expandedPathsFound;
      }

      return pathsFound;
    } catch (Exception ex) {
      // Runtime exceptions pass through unchanged and checked ones are wrapped, so callers only
      // ever see unchecked exceptions.
      Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
      throw new RuntimeException(ex);
    }
  }

  /**
   * Appends one path per combination to pathsFound. Each path is the source leg, then the optional
   * source interface, then the joined segment paths, then a destination leg chosen by endpoint
   * kind.
   */
  private void populateFinalPath(
      NetworkEndpoint src,
      NetworkEndpoint dest,
      List<Path> pathsFound,
      int cid,
      IpAddress destIpV4Address,
      boolean isBiDirectionalPath,
      boolean isCentrallyRoutedBridgingEvpn,
      SDWanHelper sdWanHelper,
      ModelKey beginVRF,
      ModelKey endVrf,
      List<List<Path>> allPathPermutationsPossible,
      ModelKey sourceRouterInterfaceKey,
      ModelKey sourceRouterKey)
      throws Exception {
    for (List<Path> completePath : allPathPermutationsPossible) {
      // The final path is partial if any part is; for example, three parts where only the second
      // is partial give a partial result.
      boolean isPartial = false;
      for (Path pathPart : completePath) {
        isPartial = isPartial || pathPart.isPartial();
      }

      Path finalPath;
      // Edge sources start with their endpoint IP entity and the matching L2. Other sources start
      // with the VM, nic and L2 leg from getInitialPath.
      if (isVelocloudEdge(src.getModelKey())) {
        finalPath = getInitialPathForVelocloudEdge(sdWanHelper, src);
      } else {
        finalPath = getInitialPath(src);
      }

      // Omitted for overlay paths, so they go straight from the source leg into the segment nodes.
      if (sourceRouterInterfaceKey != null && !isCentrallyRoutedBridgingEvpn) {
        finalPath.addPathNode(pathNode(sourceRouterInterfaceKey));
      }

      // TODO Fix for partial path
      finalPath.setPartial(isPartial);
      completePath.forEach(
          path -> path.getPathNodes().forEach(pathComponent -> finalPath.addPathNode(pathComponent)));
      // Runs before any destination node is added, so it only touches the source leg and the
      // joined segment nodes.
      ModelUtils.removeConsecutiveDuplicates(finalPath.getPathNodes());

      // A non-empty path gets a destination leg. An empty one, with no source leg and no segment
      // nodes, falls back to the source router alone.
      if (finalPath.getPathNodes().size() > 0) {
        // An edge destination gets its L2 only when begin and end VRF differ, and then always ends
        // with its endpoint IP entity.
        if (isVelocloudEdge(dest.getModelKey())) {
          if (!Objects.equals(beginVRF, endVrf)) {
            ModelKey l2 =
                sdWanHelper.getL2NetworkForEdgeDeviceAndIp(
                    dest.getModelKey(), dest.getIpAddress().getNetworkAddress());
            if (l2 != null) {
              finalPath.addPathNode(pathNode(l2));
            }
          }
          finalPath.addPathNode(
              pathNode(
                  ModelUtils.createEndpointIpEntityMk(
                      cid, dest.getIpAddress().getIpAddress())));
        } else if (!finalPath.isPartial() && isBiDirectionalPath) {
          // Only a complete bidirectional path is extended to the destination VM. A partial one
          // ends at its last routed node with no destination leg.
          NumberedNetworkInterface nic =
              (NumberedNetworkInterface)
                  session.get(dest.getModelKey(), BaseCoreEntity.PropertyName._canonical.name())
                      .get();
          ModelKey vm = VMToVMTopologyUtils.getConnectedTo(nic);

          try {
            // VS nics take their L2 from endpoint context, and other nics from getL2ForVnic. A
            // failure in either is rethrown unchecked.
            ModelKey l2Mk =
                ModelUtils.isVSNic(nic)
                    ? getL2ForVSNic(nic.getModelKey(), dest)
                    : getL2ForVnic(nic);
            finalPath.addPathNode(pathNode(l2Mk));
          } catch (Exception ex) {
            Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
            throw new RuntimeException(ex);
          }
          // The destination leg L2, nic, VM mirrors the source leg VM, nic, L2 in reverse order.
          finalPath.addPathNode(pathNode(nic.getModelKey()));
          finalPath.addPathNode(pathNode(vm));
        } else if (dest.isUnknownIpEp()) {
          finalPath.addPathNode(pathNode(createMkForUnknownIp(cid, destIpV4Address)));
        } else if (dest.isLBVirtualServerEP()) {
          finalPath.addPathNode(pathNode(dest.getModelKey()));
        }

      } else {
        // The router of the source interface stands in for an otherwise empty path so the result
        // is never empty when a source interface is known.
        if (sourceRouterKey != null) {
          finalPath.addPathNode(pathNode(sourceRouterKey));
        }
      }

      // add up all path contexts, in a copy of the first part's: the same first part starts every
      // combination that picks it, so its own context must stay as it is
      PathContext firstPathContext = (PathContext) completePath.get(0).getPathContext();
      // The copy takes the first part's direction; mergeContext and its EVPN error then bring over
      // that part's data without changing its own context.
      PathContext finalPathContext = new PathContext(firstPathContext.getDirection());
      CentrallyRoutedOverlay.mergeContext(finalPathContext, firstPathContext);
      finalPathContext.setEvpnPathError(firstPathContext.getEvpnPathError());
      // From later parts only the VRF-to-route entries are added; their errors and other context
      // data are not carried into the final context.
      for (int i = 1; i < completePath.size(); i++) {
        com.pelvanix.graph.traversal.TraversalContext currTraversalContext =
            completePath.get(i).getPathContext();
        // Contexts of another type are skipped, so their routes are missing from the merged
        // context.
        if (currTraversalContext instanceof PathContext) {
          com.google.common.collect.SetMultimap<ModelKey, Route> currVrfToRoutes =
              ((PathContext) currTraversalContext).getVrfToRoutes();
          if (NullOrEmpty.isFalse(currVrfToRoutes)) {
            finalPathContext.getVrfToRoutes().putAll(currVrfToRoutes);
          }
        }
      }

      finalPath.setPathContext(finalPathContext);
      logger.debug("finalPathContext : {}", finalPathContext);
      pathsFound.add(finalPath);
    }
  }

  /**
   * Used for overlay paths when the source has no next hop. Each segment is computed by
   * CentrallyRoutedOverlay without a source interface and finished on its own, so unlike the main
   * loop, segments are never combined with each other.
   */
  private List<Path> processEVPNPathForSameL2(
      NetworkEndpoint src,
      NetworkEndpoint dest,
      PathDirection pathDirection,
      SearchUtils searchUtils,
      List<RouteSegment> segments,
      SDWanHelper sdWanHelper,
      boolean isBiDirectionalPath,
      RouteComputationFunction routeComputationFunction)
      throws Exception {
    List<Path> paths = newArrayList();
    for (RouteSegment segment : segments) {
      List<List<Path>> allSegmentPaths = new ArrayList<>();
      CentrallyRoutedOverlay centrallyRoutedOverlay =
          new CentrallyRoutedOverlay(session, searchUtils, routeComputationFunction);
      centrallyRoutedOverlay.computePath(
          src, dest, pathDirection, segment, null, allSegmentPaths);

      // Null begin and end VRF count as equal in populateFinalPath, so an edge destination gets no
      // L2 node on this path.
      List<List<Path>> allPathPermutationsPossible = permutations(allSegmentPaths);
      populateFinalPath(
          src,
          dest,
          paths,
          src.getModelKey().getCustomerId(),
          dest.getIpAddress(),
          isBiDirectionalPath,
          true,
          sdWanHelper,
          null,
          null,
          allPathPermutationsPossible,
          null,
          null);
    }
    return paths;
  }

  /**
   * The path is the source endpoint IP entity, its L2 if one is found, then the destination
   * endpoint IP entity; no routers appear because both ends share one L2.
   */
  private Path getSameL2PathForVelocloud(
      int customerId,
      SDWanHelper sdWanHelper,
      NetworkEndpoint src,
      NetworkEndpoint dest,
      PathDirection pathDirection)
      throws Exception {
    Path p = getInitialPathForVelocloudEdge(sdWanHelper, src);
    p.addPathNode(
        pathNode(
            ModelUtils.createEndpointIpEntityMk(
                customerId, dest.getIpAddress().getIpAddress())));
    p.setPathContext(new PathContext(pathDirection));
    return p;
  }

  /**
   * Returns an empty path for a source that is not an edge. The L2 node is left out when no L2
   * matches the source's network address.
   */
  private Path getInitialPathForVelocloudEdge(SDWanHelper sdWanHelper, NetworkEndpoint src)
      throws Exception {
    Path initialPath = new Path();
    if (isVelocloudEdge(src.getModelKey())) {
      initialPath.addPathNode(
          pathNode(
              ModelUtils.createEndpointIpEntityMk(
                  src.getModelKey().getCustomerId(), src.getIpAddress().getIpAddress())));
      ModelKey l2 =
          sdWanHelper.getL2NetworkForEdgeDeviceAndIp(
              src.getModelKey(), src.getIpAddress().getNetworkAddress());

      if (l2 != null) {
        initialPath.addPathNode(pathNode(l2));
      }
    }
    return initialPath;
  }

  /**
   * Checks the cases in order: both ends edges, source edge, source nic on the subnet or
   * policy-segment type, then gateway resolution. The early cases return a single entry with no
   * router interface; gateway resolution returns one entry per router interface found.
   */
  private List<VrfAndRouterInterface> getVRFAndRouterInterfaces(
      NetworkEndpoint src,
      NetworkEndpoint dest,
      IPolicyManager policyManager,
      SDWanHelper sdWanHelper,
      PathDirection pathDirection)
      throws Exception {

    List<VrfAndRouterInterface> retVal = Lists.newArrayList();
    if (isVelocloudEdge(src.getModelKey()) && isVelocloudEdge(dest.getModelKey())) {
      // null router interfaces as this may be end to end path between two velocloud edges.
      ModelKey srcSegmentVrf =
          sdWanHelper.getSegmentVrf(src.getModelKey(), src.getIpAddress().getNetworkAddress());
      // Error 6085 means no segment VRF matches the edge and its network address; the same check
      // guards the destination below.
      if (srcSegmentVrf == null) {
        throw new PathComputationException(
            6085,
            ErrorCodeUtils.getErrorMessage(
                session,
                6085,
                new Object[] {src.getModelKey().getKey(), src.getIpAddress().getIpAddress()}));
      }

      ModelKey destSegmentVrf =
          sdWanHelper.getSegmentVrf(dest.getModelKey(), dest.getIpAddress().getNetworkAddress());
      if (destSegmentVrf == null) {
        throw new PathComputationException(
            6085,
            ErrorCodeUtils.getErrorMessage(
                session,
                6085,
                new Object[] {dest.getModelKey().getKey(), dest.getIpAddress().getIpAddress()}));
      }
      retVal.add(new VrfAndRouterInterface(srcSegmentVrf, null, destSegmentVrf, null));
      return retVal;
    }

    // With only the source an edge, the destination VRF comes from checkDestVrf and may be null
    // when no NAT data applies.
    if (isVelocloudEdge(src.getModelKey())) {
      ModelKey srcSegmentVrf =
          sdWanHelper.getSegmentVrf(src.getModelKey(), src.getIpAddress().getNetworkAddress());
      if (srcSegmentVrf == null) {
        throw new PathComputationException(
            6085,
            ErrorCodeUtils.getErrorMessage(
                session,
                6085,
                new Object[] {src.getModelKey().getKey(), src.getIpAddress().getIpAddress()}));
      }
      ModelKey destVRF = checkDestVrf(pathDirection);
      retVal.add(new VrfAndRouterInterface(srcSegmentVrf, null, destVRF, null));
      return retVal;
    }

    if (src.isVnicEp()) {
      NumberedNetworkInterface srcNic =
          (NumberedNetworkInterface)
              session.get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

      // The source's next-hop value itself becomes the begin VRF key here; it is not resolved as a
      // gateway address.
      if (ModelUtils.isConnectedToAWSSubnet(srcNic)) {
        ModelKey beginVRF = new ModelKey(src.getNextHop());
        ModelKey destVRF = checkDestVrf(pathDirection);
        RouterInterface sourceRouterInterface = null;
        retVal.add(new VrfAndRouterInterface(beginVRF, sourceRouterInterface, destVRF, null));
        return retVal;
      }

      if (isConnectedToPolicySegment(srcNic)) {
        NumberedNetworkInterface nic =
            (NumberedNetworkInterface)
                session.get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        ILayer2Network sourceL2 =
            (ILayer2Network)
                session.get(
                        nic.getLayer2Network().getModelKey(),
                        BaseCoreEntity.PropertyName._canonical.name())
                    .get();
        // The first gateway entity of the segment becomes the begin VRF; getSourceVRFInVMC throws
        // IllegalStateException when there is none.
        ModelKey beginVRF = getSourceVRFInVMC(sourceL2);

        ModelKey destVRF = checkDestVrf(pathDirection);
        RouterInterface sourceRouterInterface = null;
        retVal.add(new VrfAndRouterInterface(beginVRF, sourceRouterInterface, destVRF, null));
        return retVal;
      }
    }

    List<RouterInterface> sourceRouterInterfaces = newArrayList();

    // TODO Remove hostLeg from starting path

    String defaultGateway = src.getNextHop();

    NumberedNetworkInterface nic =
        (NumberedNetworkInterface)
            session.get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
    // VS nics read their L2 from the endpoint context and throw 6002 when it is absent; other nics
    // use their own L2 reference.
    ModelKey l2Mk = ModelUtils.isVSNic(nic) ? getL2ForVSNic(nic.getModelKey(), src) : 
      nic.getLayer2Network()
            .getModelKey();
    ILayer2Network sourceL2 =
        (ILayer2Network)
            session
                .get(l2Mk, BaseCoreEntity.PropertyName._canonical.name())
                .get();

    // Without a gateway no router interface can be chosen, so control skips to the 6008 error at
    // the end of this method.
    if (NullOrEmpty.isFalse(defaultGateway)) {
      logger.info(
          "Selecting source router interface based on gatewayRouterInterface of sourceL2 {}",
          sourceL2.getModelKey());
      // Fallback chain: gateway interfaces on the source L2, then on its bridged networks, then
      // across L2 bridges, then via a single VLAN edge L2, then a search. The bridged and bridge
      // steps run only when the direct lookup is empty; the later steps run while the list is
      // still empty.
      List<RouterInterface> sourceRouterInterfacesTemp =
          Layer2Utils.getGatewayRouterInterfaces(
              sourceL2.getModelKey(),
              defaultGateway,
              modelGraph,
              src,
              session,
              searchUtils,
              policyManager);

      if (NullOrEmpty.isFalse(sourceRouterInterfacesTemp)) {
        sourceRouterInterfaces.addAll(sourceRouterInterfacesTemp);
      } else {
        logger.info(
            "Didnt find router interface for gateway {} on sourceL2 {}, checking erstwhile bridgeNetwork",
            defaultGateway,
            sourceL2.getModelKey().toString());
        // Every bridged network is tried and the interfaces of all of them accumulate, so this
        // step can add several entries.
        for (Reference bridgedNetwork : sourceL2.getBridgedNetworks()) {
          sourceRouterInterfacesTemp =
              Layer2Utils.getGatewayRouterInterfaces(
                  bridgedNetwork.getModelKey(),
                  defaultGateway,
                  modelGraph,
                  src,
                  session,
                  searchUtils,
                  policyManager);
          if (NullOrEmpty.isFalse(sourceRouterInterfacesTemp)) {
            sourceRouterInterfaces.addAll(sourceRouterInterfacesTemp);
          }
        }
        if (NullOrEmpty.isTrue(sourceRouterInterfaces)) {
          // The L2 bridge lookup runs only when the loaded policy enables that feature.
          boolean isL2BridgeEnabled =
              FeatureManager.createFrom(policyManager).isFeatureEnabled(0, FeatureType.L2_BRIDGE);
          if (isL2BridgeEnabled) {
            logger.info(
                "Didnt find router interface on erstwhile bridgeNetwork logic, checking L2 Bridge");
            // Get the router interfaces of both sides of the bridge
            sourceRouterInterfacesTemp =
                L2BridgeUtils.getRouterInterfacesFromL2NetworksAndBridges(
                    defaultGateway, sourceL2.getModelKey(), session, modelGraph, src);
            if (NullOrEmpty.isFalse(sourceRouterInterfacesTemp)) {
              sourceRouterInterfaces.addAll(sourceRouterInterfacesTemp);
            }
          } else {
            logger.info("L2Bridge policy is disabled, skipping bridged path evaluation");
          }
        }
      }
      // The VLAN step needs the source L2 to be a VLAN network and no interface found so far. No
      // matching edge L2 skips the step; more than one is error 6086.
      if (NullOrEmpty.isTrue(sourceRouterInterfaces) && sourceL2 instanceof VlanLayer2Network) {
        Set<ModelKey> velol2s =
            velocloudTopologyHelper.getVelocloudL2ForVlanAndIP(
                (VlanLayer2Network) sourceL2, nic.getIPv4Address().getIpAddress());
        if (NullOrEmpty.isFalse(velol2s)) {
          if (velol2s.size() > 1) {
            throw new PathComputationException(
                6086, ErrorCodeUtils.getErrorMessage(session, 6086, new Object[] {l2Mk}));
          }
          Set<ModelKey> ris =
              velocloudTopologyHelper.getRouterInterfacesForL2(velol2s.iterator().next());
          if (NullOrEmpty.isTrue(ris)) {
            logger.error("No Lan Interfaces found for velocloud l2 {}", velol2s.iterator().next());
            throw new PathComputationException(
                6094,
                ErrorCodeUtils.getErrorMessage(
                    session, 6094, new Object[] {velol2s.iterator().next()}));
          }
          // Only the first interface in the set's iteration order is used. Error 6094 is raised
          // when the edge L2 has no interfaces, and 6095 when the chosen one cannot be loaded.
          RouterInterface ri =
              (RouterInterface)
                  session.get(ris.iterator().next(), BaseCoreEntity.PropertyName._canonical.name())
                      .get();
          if (ri == null) {
            throw new PathComputationException(
                6095, ErrorCodeUtils.getErrorMessage(session, 6095, new Object[] {ris.iterator().next()}));
          }
          sourceRouterInterfaces.add(ri);
        }
      }

      // The search fallback returns null on any failure, so an empty list stays empty and ends in
      // error 6008.
      if (NullOrEmpty.isTrue(sourceRouterInterfaces)) {
        RouterInterface noVlanRI =
            fetchNoVlanRIUsingFallback(
                searchUtils, policyManager, session, defaultGateway, nic.getModelKey().getCustomerId());
        if (noVlanRI != null) {
          sourceRouterInterfaces.add(noVlanRI);
        }
      }

      if (NullOrEmpty.isTrue(sourceRouterInterfaces)) {
        logger.error("Unable to find router interface for gateway {} by any of the methods", defaultGateway);
        String errorMsg = 
            ErrorCodes.getPathErrorMsg(
                String.format("Unable to determine router for Gateway IP %s", defaultGateway));
        logger.warn(errorMsg);
        throw new PathComputationException(6008, errorMsg);
      }
      logger.info(
          "Selected RI {} based on vnic {} default Gateway {}",
          sourceRouterInterfaces,
          src.getModelKey(),
          defaultGateway);
      // One entry per interface; the destination VRF is recomputed for each but only changes for
      // an edge destination.
      for (RouterInterface sourceRouterInterface : sourceRouterInterfaces) {
        // Compute route on interface level :
        ModelKey beginVRF = null;
        ModelKey destVRF = null;
        // An interface for which isNSXTRouterNic holds and that has an internal VRF starts routing
        // from that VRF; all other interfaces start from their owning router.
        if (ModelUtils.isNSXTRouterNic(sourceRouterInterface) && sourceRouterInterface.getInternalVrf() != null) {
          beginVRF = sourceRouterInterface.getInternalVrf().getModelKey();
          logger.info(
              "Path {} to {} starts from NSX-T internal router {}",
              src,
              dest,
              beginVRF.getKey());
        } else {
          beginVRF = sourceRouterInterface.getRouter().getModelKey();
        }

        // An edge destination must resolve to a segment VRF, or error 6085 is raised for the
        // destination.
        if (isVelocloudEdge(dest.getModelKey())) {
          destVRF =
              sdWanHelper.getSegmentVrf(
                  dest.getModelKey(), dest.getIpAddress().getNetworkAddress());
          if (destVRF == null) {
            throw new PathComputationException(
                6085,
                ErrorCodeUtils.getErrorMessage(
                    session,
                    6085,
                    new Object[] {dest.getModelKey().getKey(), dest.getIpAddress().getIpAddress()}));
          }
        } else {
          destVRF = checkDestVrf(pathDirection);
        }
        retVal.add(new VrfAndRouterInterface(beginVRF, sourceRouterInterface, destVRF, null));
      }
      return retVal;
    }
    // Reached only when the source has no gateway next hop; the message names the source network
    // and nic.
    String errorMsg = 
      ErrorCodes.getPathErrorMsg(
          String.format(
            "No RouterInterface attached to Network %s for source nic %s",
            sourceL2.getName(), nic.getName()));
    logger.warn(errorMsg);
    throw new PathComputationException(6008, errorMsg);

  }
  
  /**
   * Search errors are logged at info and swallowed, so the caller treats null as no interface
   * found.
   */
  private RouterInterface fetchNoVlanRIUsingFallback(SearchUtils searchUtils,
      IPolicyManager policyManager, IReadSession session, String defaultGateway, int customerId) {
    NextHopFallbackComputation fallbackComputation = new NextHopFallbackComputation(searchUtils, policyManager,
        session);
    RouterInterface noVlanRI = null;
    try {
      noVlanRI = fallbackComputation.findNextHopRIWithoutL2ViaSearch(defaultGateway, customerId);
    } catch (Exception e) {
      logger.info("Got Exception in fallback search for Router interface without L2 for ip {}", defaultGateway, e);
    }
    return noVlanRI;
  }

  /**
   * Precedence: first NAT VRF on forward paths, then the VRFs tied to dnatIp on forward paths,
   * then an SNAT VRF on reverse paths with dnatIp set. Any other case returns null, for example a
   * reverse path with NAT data but no dnatIp.
   */
  private ModelKey checkDestVrf(PathDirection pathDirection) throws Exception {

    ModelKey destVRF = null;
    if (natService != null
        && natService.getVrfsToTraverse().size() != 0
        && pathDirection.equals(PathDirection.FORWARD)) {
      destVRF = natService.getVrfsToTraverse().get(0);
      logger.info("DestVrf forward path {}", destVRF);
    } else if (natService != null
        && dnatIp != null
        && pathDirection.equals(PathDirection.FORWARD)) {
      destVRF = natService.getVrfsAssociatedWithDnat(dnatIp.getIpAddress());
      logger.info("DestVrf for forward path {}", destVRF);
    } else if (dnatIp != null
        && pathDirection.equals(PathDirection.REVERSE)
        && vrfToNatMap.size() > 0) {
      // When several SNAT rules exist, the VRF seen last in iteration wins; for example {VRF-1:
      // DNAT, VRF-2: SNAT} yields VRF-2.
      for (Map.Entry<ModelKey, NatRule> entry : vrfToNatMap.entrySet()) {
        if (entry.getValue().getType().equals(NatRuleType.SNAT)) {
          destVRF = entry.getKey();
        }
      }
    }
    return destVRF;
  }

  /**
   * Runs route computation for one segment and appends one list of paths, one per returned vertex
   * sequence, to allSegmentPaths.
   */
  private void processPaths(
      PathContext traversalContext,
      ModelKey fromVRF,
      RouteComputationFunction routeComputationFunction,
      PathDirection pathDirection,
      ModelKey toVRF,
      IpAddress srcIp,
      IpAddress destIp,
      List<List<Path>> allSegmentPaths,
      RouteSegment segment,
      com.pelvanix.graph.traversal.Graph modelGraph,
      ConcurrentMap<String, RouteSegment> srToRouteSegmentMap,
      ModelKey destEP,
      RouterInterface sourceRouterInterface)
      throws Exception {
    // IPs go in as CIDRs and the begin VRF as its key string; toVRF may be null after the same-VRF
    // NAT case.
    List<Pair<List<Vertex>, PathContext>> paths =
        routeComputationFunction.compute(
            srcIp.getCidr(),
            fromVRF.getKey(),
            destIp.getCidr(),
            pathDirection,
            toVRF,
            segment,
            srToRouteSegmentMap,
            destEP,
            sourceRouterInterface,
            vrfToNatMap);
    List<Path> segmentPaths = newArrayList();

    for (Pair<List<Vertex>, PathContext> pathVerticesAndContext : paths) {
      PathContext pathcontext = pathVerticesAndContext.getValue();
      Iterable<Vertex> pathVertices = pathVerticesAndContext.getKey();
      Path routePath = new Path();
      routePath.setPathContext(pathcontext);
      try {
        // A context with errors marks the path partial, but its vertices are still added, and
        // populateFinalPath spreads the partial flag to the final path.
        if (pathcontext.hasErrors()) {
          routePath.setPartial(true);
          logger.error("Routing failed with errors {},", pathcontext.getErrors());
        }
        addAllToPath(routePath, pathVertices, session);
      } catch (Exception ex) {
        Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
        throw new RuntimeException(ex);
      }
      segmentPaths.add(routePath);
    }
    // The list is appended even when route computation returned nothing, which keeps one list per
    // processed segment.
    allSegmentPaths.add(segmentPaths);
    logger.info("Routing paths for segment {} is {}", segment, segmentPaths);
  }

  /**
   * Builds the source leg by endpoint kind: virtual server, VS nic and L2; VM, nic and L2; or
   * connected entity, interface and L2. Any other endpoint kind gets an empty path.
   */
  private Path getInitialPath(NetworkEndpoint ep) throws Exception {
    Path initialPath = new Path();
    ModelKey epMk = ep.getModelKey();
    if (ModelUtils.isVSNic(epMk)) {
      VirtualServerNIC virtualServerNIC =
          (VirtualServerNIC)
              session.get(epMk, BaseCoreEntity.PropertyName._canonical.name()).get();
      if (virtualServerNIC.getVsRef() != null) {
        initialPath.addPathNode(pathNode(virtualServerNIC.getVsRef().getModelKey()));
      }
      initialPath.addPathNode(pathNode(virtualServerNIC.getModelKey()));
      initialPath.addPathNode(pathNode(getL2ForVSNic(epMk, ep)));
    } else if (ModelUtils.isVnic(epMk)) {
      NumberedNetworkInterface nic =
          (NumberedNetworkInterface)
              session.get(epMk, BaseCoreEntity.PropertyName._canonical.name()).get();
      ModelKey vm = getVmForInterface(nic);
      initialPath.addPathNode(pathNode(vm));
      initialPath.addPathNode(pathNode(nic.getModelKey()));
      initialPath.addPathNode(pathNode(getL2ForVnic(nic)));
    } else if (KubernetesUtils.isCIF(epMk)) {
      GenericNetworkInterface nic =
          (GenericNetworkInterface)
              session.get(epMk, BaseCoreEntity.PropertyName._canonical.name()).get();
      // An interface without connectedTo, such as a host interface, starts directly at the
      // interface node.
      if (nic.getConnectedTo() != null) { // If not host ni
        initialPath.addPathNode(pathNode(nic.getConnectedTo().getModelKey()));
      }
      initialPath.addPathNode(pathNode(nic.getModelKey()));
      initialPath.addPathNode(pathNode(nic.getLayer2Network().getModelKey()));
    }
    return initialPath;
  }

  /**
   * A VLAN L2 is replaced by an edge L2 only when exactly one edge L2 matches the VLAN and the
   * nic's address; with none or several, the nic's own L2 is kept.
   */
  private ModelKey getL2ForVnic(NumberedNetworkInterface nic) throws Exception {
    // Check if gateway is w.r.t velocloud edge, if yes then pick that
    // velocloud L2.
    ModelKey l2 = nic.getLayer2Network().getModelKey();
    if (l2.getObjectType() == ObjectType.VLAN_L2_NETWORK_VALUE) {
      // Nic is VM nic which is connected to vlan network. Check if any
      // velocloud edge is configured with this vlan network.
      Set<ModelKey> veloL2s =
          velocloudTopologyHelper.getVelocloudL2ForVlanAndIP(
              l2, nic.getIPv4Address().getIpAddress());
      if (NullOrEmpty.isFalse(veloL2s) && veloL2s.size() == 1) {
        return veloL2s.iterator().next();
      }
    }
    return l2;
  }

  /**
   * The L2 comes from endpoint context under the nic key plus a suffix; for a nic key "n1" the
   * context key is "n1_l2_mk". A missing value raises error 6002.
   */
  private ModelKey getL2ForVSNic(ModelKey nicMk, NetworkEndpoint ep) {
    String l2Key = nicMk.getKey() + "_l2_mk";
    if (NullOrEmpty.isFalse(ep.getContext(l2Key))) {
      return ModelKey.create(ep.getContext(l2Key));
    }
    String errorMsg = 
        ErrorCodes.getPathErrorMsg(String.format("Unable to determine layer2 for Vnic %s", nicMk));
    logger.warn(errorMsg);
    throw new PathComputationException(6002, errorMsg);
  }

  private Path getInitialPath(
      VirtualMachineData srcVm, NumberedNetworkInterface vnic1, ILayer2Network sourceL2) {
    Path initialPath = new Path();
    initialPath.addPathNode(pathNode(srcVm.getModelKey()));
    initialPath.addPathNode(pathNode(vnic1.getModelKey()));
    initialPath.addPathNode(pathNode(sourceL2.getModelKey()));
    return initialPath;
  }

  private Path getInitialPathWithLB(
      LBCoreVirtualServer lbCoreVirtualServer,
      NumberedNetworkInterface vnic1,
      ILayer2Network sourceL2) {
    Path initialPath = new Path();
    initialPath.addPathNode(pathNode(lbCoreVirtualServer.getModelKey()));
    initialPath.addPathNode(pathNode(vnic1.getModelKey()));
    initialPath.addPathNode(pathNode(sourceL2.getModelKey()));
    return initialPath;
  }

  /**
   * The key is built from the customer id, the unknown-IP object type and the address as a number,
   * so one address within one customer always maps to the same key.
   */
  private ModelKey createMkForUnknownIp(int customerId, IpAddress destIpV4Address) {
    return ModelKey.create(
        customerId,
        ObjectType.UNKNOWN_IP_ADDRESS.getNumber(),
        IpAddressUtils.ipToLong(destIpV4Address.getIpAddress()));
  }

  /**
   * Converts route computation vertices to path nodes in traversal order; any vertex whose data
   * has no mapping stops the whole conversion with an exception.
   */
  public static void addAllToPath(Path routePath, Iterable<Vertex> path, IReadSession session)
      throws Exception {
    for (Vertex v : path) {
      Node rawElement = (Node) v.getRawElement();
      addToPath(rawElement, routePath, session);
    }
  }

  /**
   * L2 networks and router interfaces map to the model keys they carry, and VPN session, tunnel,
   * peering and gateway nodes to keys built from the node id. Multipath and tunnel nodes are
   * copied with their data, and any other data type raises IllegalArgumentException.
   */
  public static void addToPath(Node element, Path path, IReadSession session) throws Exception {
    if (element.getData() instanceof L3L2NetworkNode) {
      ModelKey modelKey = ((L3L2NetworkNode) element.getData()).getLayer2Network().getModelKey();
      path.addPathNode(pathNode(modelKey));
    } else if (element.getData() instanceof L3RouterNode) {
      // The router key is rebuilt from the node key, and the stored entity's own key is used for
      // the path node.
      ModelKey modelKey = ModelKey.create(((L3RouterNode) element.getData()).getKey());
      IEntity router =
          (IEntity)
              session.get(modelKey, BaseCoreEntity.PropertyName._canonical.name()).get();
      path.addPathNode(pathNode(router.getModelKey()));
    } else if (element.getData() instanceof L3RouterInterfaceNode) {
      ModelKey modelKey =
          ((L3RouterInterfaceNode) element.getData()).getRouterInterface().getModelKey();
      path.addPathNode(pathNode(modelKey));
    } else if (element.getData() instanceof L3VPNSessionNode) {
      ModelKey modelKey = ModelKey.create(element.getId());
      path.addPathNode(pathNode(modelKey));
    } else if (element.getData() instanceof L3VPNTunnelNode) {
      ModelKey modelKey = ModelKey.create(element.getId());
      path.addPathNode(pathNode(modelKey));
    } else if (element.getData() instanceof L3PeeringNode) {
      ModelKey modelKey = ModelKey.create(element.getId());
      path.addPathNode(pathNode(modelKey));
    } else if (element.getData() instanceof L3GatewayNode) {
      ModelKey modelKey = ModelKey.create(element.getId());
      path.addPathNode(pathNode(modelKey));
    } else if (element.getData() instanceof MultiPathNode) {
      // These nodes keep their graph data in a fresh node so later steps can still read it from
      // the path.
      Node node = new Node(element.getId());
      node.setData(element.getData());
      path.addPathNode(new PathNode(node));
    } else if (element.getData() instanceof L3Tunnel) {
      Node node = new Node(element.getId());
      node.setData(element.getData());
      path.addPathNode(new PathNode(node));
    } else {
      throw new IllegalArgumentException("Illegal type " + element.getData().getClass());
    }
  }

  private ILayer2Network getLayer2Network(NumberedNetworkInterface vnic) throws Exception {

    if (vnic.getLayer2Network() != null) {
      return (ILayer2Network)
          session
              .get(
                  vnic.getLayer2Network().getModelKey(),
                  BaseCoreEntity.PropertyName._canonical.name())
              .get();
    }
    return null;
  }

  /**
   * Takes the first runtime layer-3 graph for the customer and filters it with
   * filterNSXTTierRouters before use.
   */
  private Graph getL3Graph(int customerId) throws Exception {

    // Use first l3 graph found for the customer
    Iterable<ModelKey> l3Mks =
        session
            .getAllModelKeys(
                customerId, ObjectType.L3_NETWORK, BaseCoreEntity.PropertyName._runtime.name())
            .get();
    Iterable<Layer3NetworkRuntime> it =
        sessionUtils.<Layer3NetworkRuntime>getEntities(l3Mks, BaseCoreEntity.PropertyName._runtime.name()).get();

    Iterator<Layer3NetworkRuntime> l3Graphs = it.iterator();

    if (l3Graphs.hasNext()) {
      NSXTPathUtils nsxtPathUtils = new NSXTPathUtils();
      Graph g = l3Graphs.next().getGraph();
      return nsxtPathUtils.filterNSXTTierRouters(g);
    }
    // With no graph, route computation gets an empty graph, so only the same-subnet shortcuts can
    // produce paths.
    logger.warn("L3Graph not found... Returning empty graph ");
    // Return empty graph
    return DefaultGraphBuilder.newBuilder().build();
  }

  /**
   * The first gateway entity of the segment stands for its source VRF; a segment without gateway
   * entities raises IllegalStateException.
   */
  private ModelKey getSourceVRFInVMC(ILayer2Network sourceL2) {
    if (NullOrEmpty.isTrue(sourceL2.getGatewayEntities())) {
      throw new IllegalStateException(
          String.format("PolicyManager Segment %s not associated with any network", sourceL2.getModelKey()));
    }
    Reference gatewayEntity = sourceL2.getGatewayEntities().iterator().next();
    return gatewayEntity.getModelKey();
  }

  /**
   * One source resolution result: begin and end VRF keys and the source router interface, which is
   * null when resolution used no gateway interface.
   */
  private static class VrfAndRouterInterface {

    ModelKey srcVrfMk;
    ModelKey destVrfMk;
    RouterInterface srcRi;
    RouterInterface destRi;

    VrfAndRouterInterface(
        ModelKey srcVrfMk, RouterInterface srcRi, ModelKey destVrfMk, RouterInterface destRi) {
      this.srcVrfMk = srcVrfMk;
      this.destVrfMk = destVrfMk;
      this.srcRi = srcRi;
      this.destRi = destRi;
    }
  }
}
