/*
 * Computes network paths between two endpoints across an EVPN-VXLAN fabric whose routing happens
 * at a spine. It joins a route lookup for the endpoint traffic (the overlay) with route
 * computations between VTEP router interfaces (the underlay). computePath picks one of three
 * strategies from the path type. Each strategy finds the endpoints' leaf switches and their VTEP
 * interfaces, then runs the shared RouteComputationFunction for every leaf/spine or leaf/leaf VTEP
 * pair and turns the vertex lists into Path objects whose PathContext gains VTEP-to-VXLAN and EVPN
 * route records. For different L2 networks, the leaf-to-spine and spine-to-destination halves are
 * grouped by spine interface and merged. Results and most errors are appended to the caller's
 * allSegmentPaths list.
 */
package com.pelvanix.programs.layer3.juniperevpn;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.CollectionUtils;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.L3SwitchDeviceRuntime;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RemoteMacMetaData;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.IpAddressUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.network.l3.forwarding.RouteComputationFunction;
import com.pelvanix.network.l3.forwarding.RouteSegment;
import com.pelvanix.programs.common.ErrorCodeUtils;
import com.pelvanix.programs.layer3.ComputeRouteReachability;
import com.pelvanix.programs.topology.ComputeVMToVMTopology;
import com.pelvanix.programs.topology.PathComputationException;
import com.pelvanix.programs.topology.PathContext;
import com.pelvanix.programs.topology.VMToVMTopologyUtils;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.query.parser.QueryContext;
import com.pelvanix.query.parser.TimeRange;
import com.pelvanix.query.runner.DocIds;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.apache.commons.collections.map.MultiValueMap;
import org.apache.commons.math3.util.Pair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The three final collaborators are set once in the constructor and shared by every call, so all
 * per-call results travel only through method arguments, return values and the allSegmentPaths
 * list each public method appends to.
 */
public class CentrallyRoutedOverlay {

    private static final Logger logger = LoggerFactory.getLogger(CentrallyRoutedOverlay.class);
    /**
     * Read access to model entities by model key, using the canonical property for configuration
     * and the runtime property for the spine's remote MAC data. Its init time also fixes the time
     * range of every search run by runSearch.
     */
    private final IReadSession session;
    private final SearchUtils searchUtils;
    /**
     * Used both for the overlay lookup (endpoint IP from the source VRF) and for every underlay
     * lookup (VTEP interface to VTEP interface).
     */
    private final RouteComputationFunction routeComputationFunction;

    public CentrallyRoutedOverlay(IReadSession session, SearchUtils fullTextSearch, RouteComputationFunction routeComputationFunction) {
        this.session = session;
        this.searchUtils = fullTextSearch;
        this.routeComputationFunction = routeComputationFunction;
    }

    /**
     * Entry point. It resolves the path type, loads the source Vnic and its Layer2Network, then
     * dispatches to the matching strategy. Each session get returns a future that is waited on
     * with get(), so lookups run one after another and block the caller. Any path type other than
     * the three recognised strings throws PathComputationException 5000.
     */
    public void computePath(
            NetworkEndpoint src,
            NetworkEndpoint dest,
            ComputeVMToVMTopology.PathDirection pathDirection,
            RouteSegment segment,
            RouterInterface sourceRouterInterface,
            List<List<Path>> allSegmentPaths) throws Exception {
        logger.info("Computing CRB-EVPN path for srcEndpoint={} destEndpoint={} direction={} routerInterfaceMk={}",
                src, dest, pathDirection, sourceRouterInterface == null ? null : sourceRouterInterface.getModelKey());
        // The returned string is compared case-insensitively, so "same_l2_path" selects the same
        // branch as "SAME_L2_PATH".
        String pathType = CentrallyRoutedOverlayUtils.verifyAndGetPathType(session, src, dest, sourceRouterInterface);
        Vnic srcVnic = session.<Vnic>get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        Layer2Network srcL2 = session.<Layer2Network>get(srcVnic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        if ("PATH_TO_INTERNET".equalsIgnoreCase(pathType)) {
            computePathToInternet(src, dest, pathDirection, segment, srcL2, sourceRouterInterface, allSegmentPaths);
        } else if ("SAME_L2_PATH".equalsIgnoreCase(pathType)) {
            computePathForSameL2(src, dest, pathDirection, segment, srcL2, allSegmentPaths);
        } else if ("DIFFERENT_L2_PATH".equalsIgnoreCase(pathType)) {
            // The destination Vnic and its L2 network are loaded only here, because only the
            // different-L2 strategy needs the destination VXLAN L2 for the suffix half.
            Vnic destVnic = session.<Vnic>get(dest.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            Layer2Network destL2 = session.<Layer2Network>get(destVnic.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            computePathForDifferentL2(src, dest, pathDirection, segment, srcL2, destL2, sourceRouterInterface, allSegmentPaths);
        } else {
            throw new PathComputationException(5000, "Unable to determine path");
        }
    }

    /**
     * Computes the overlay route from the source into the source VRF and checks that it ends at
     * that VRF. It then takes the first associated device of the router device as the spine and
     * finds the source leafs, using the EVPN leafs or falling back to the spine's remote MAC
     * table. Finally it computes the underlay from every source leaf VTEP to every spine VTEP,
     * adding one list per pair. Example: 2 leaf VTEPs and 1 spine VTEP add two lists. Each early
     * exit appends one basic path carrying an EVPN error instead.
     */
    public void computePathToInternet(NetworkEndpoint src,
                                      NetworkEndpoint dest,
                                      ComputeVMToVMTopology.PathDirection pathDirection,
                                      RouteSegment segment,
                                      Layer2Network srcLayer2,
                                      RouterInterface sourceRouterInterface,
                                      List<List<Path>> allSegmentPaths) throws Exception {
        // The router device behind the source router interface. Its associated devices supply the
        // spine.
        RouterDevice routerDevice = session.<RouterDevice>get(sourceRouterInterface.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        // The overlay route is extracted before the null replacement below.
        // getOverlayRouteForInnerPacket returns null for a null overlay path, and every later
        // prefix conversion then skips adding EVPN route info.
        Pair<List<Vertex>, PathContext> overlayPath = computerPathForOverlay(src, dest, routeComputationFunction, pathDirection, segment, sourceRouterInterface);
        Pair<RouterInterface, Route> evpnOverlayRoute = getOverlayRouteForInnerPacket(sourceRouterInterface, overlayPath);
        // An empty vertex list stands in for a missing overlay result, so
        // isDefaultGatewayVrfNotPresent reports true and the error branch below runs with a usable
        // PathContext.
        if (overlayPath == null) {
            overlayPath = new Pair<List<Vertex>, PathContext>(new ArrayList<>(), new PathContext(pathDirection));
        }
        // On this failure the error is stored in the overlay context under the source router
        // interface key, and the overlay pair itself is converted and appended as one list, with
        // no leading router interface node.
        if (isDefaultGatewayVrfNotPresent(overlayPath, sourceRouterInterface)) {
            String errorMessage = ErrorCodes.getPathErrorMsg(String.format("Unable to determine router for Gateway IP %s", src.getNextHop()));
            overlayPath.getValue().addError(sourceRouterInterface.getModelKey().getKey(), errorMessage);
            allSegmentPaths.add(convertPathToVertices(Lists.newArrayList(overlayPath)));
            return;
        }
        // Only the first associated device is taken as the spine. The null check below covers a
        // null element and an empty set.
        Reference spineMk = routerDevice.getAssociatedDevices().iterator().hasNext() ? routerDevice.getAssociatedDevices().iterator().next() : null;
        if (spineMk == null) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7008, src.getModelKey().getKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        // Leafs found through EVPN data come first. Only an empty result triggers the lookup of
        // the endpoint MAC in the spine's remote MAC table.
        Set<ModelKey> srcLeafSwitchMks = CentrallyRoutedOverlayUtils.retrieveLeafsDoingEVPN(src, session);
        if (NullOrEmpty.isTrue(srcLeafSwitchMks)) {
            srcLeafSwitchMks.addAll(findLeafForEndpoint(src, spineMk, session));
        }
        if (NullOrEmpty.isTrue(srcLeafSwitchMks)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7006, src.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }

        // VTEP interfaces are collected across all source leafs together, so one empty result
        // stops the whole computation with code 7007.
        Set<RouterInterface> srcVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, srcLeafSwitchMks);
        if (srcVTEPInterfaces.isEmpty()) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, src.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        // The spine's VTEP interfaces are the underlay targets. Each one's IPv4 CIDR becomes a
        // destination address below.
        Set<RouterInterface> spineVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, Sets.newHashSet(spineMk.getModelKey()));
        if (spineVTEPInterfaces.isEmpty()) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, src.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }

        for (RouterInterface leafRI : srcVTEPInterfaces) {
            for (RouterInterface spineRI : spineVTEPInterfaces) {
                // The underlay starts at the leaf VTEP's own address and VRF and targets the spine
                // VTEP's CIDR. The overlay route is attached to each resulting context during the
                // prefix conversion.
                List<Pair<List<Vertex>, PathContext>> pairsPaths = computePathForUnderlay(routeComputationFunction, pathDirection, segment, leafRI, spineRI.getIPv4Address().getCidr());
                List<Path> paths = convertVerticesToPathPrefix(leafRI, spineRI, pairsPaths, srcLayer2, srcLeafSwitchMks, evpnOverlayRoute);
                allSegmentPaths.add(paths);
            }
        }
        if (allSegmentPaths.size() == 0) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7004, src.getModelKey().getKey(), src.getIpAddress().getIpAddress());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
        }
    }

    /**
     * Returns true when the overlay vertex list is null or empty, when the router interface has no
     * router, or when the last vertex is not that router's node. Example: vertices [..., vrfA]
     * with a router interface whose router key is vrfA give false, and the computation continues.
     */
    private boolean isDefaultGatewayVrfNotPresent(Pair<List<Vertex>, PathContext> overlayPath, RouterInterface sourceRouterInterface) {
        List<Vertex> vertices = overlayPath.getKey();
        if (NullOrEmpty.isTrue(vertices)) {
            return true;
        }
        if (sourceRouterInterface.getRouter() == null) {
            logger.warn("Router Interface={} doesn't have router set", sourceRouterInterface.getModelKey());
            return true;
        }
        return !vertices.get(vertices.size() - 1).getId().equals(sourceRouterInterface.getRouter().getModelKey().getKey());
    }

    /**
     * Handles endpoints on the same L2 network. There is no overlay lookup and no spine: the
     * underlay runs directly from each source leaf VTEP to each destination leaf VTEP. No
     * MAC-table fallback is tried here, so missing EVPN leafs for either endpoint end the
     * computation at once with the same-L2 basic error path.
     */
    public void computePathForSameL2(NetworkEndpoint src,
                                     NetworkEndpoint dest,
                                     ComputeVMToVMTopology.PathDirection pathDirection,
                                     RouteSegment segment,
                                     Layer2Network layer2Network,
                                     List<List<Path>> allSegmentPaths) throws PathComputationException {

        Set<ModelKey> srcLeafSwitchMks = CentrallyRoutedOverlayUtils.retrieveLeafsDoingEVPN(src, session);
        if (NullOrEmpty.isTrue(srcLeafSwitchMks)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7006, src.getModelKey());
            prepareBasicPathForSameL2WithErrorMessage(errorMessage, src, dest, pathDirection, allSegmentPaths);
            return;
        }
        Set<RouterInterface> srcVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, srcLeafSwitchMks);
        if (NullOrEmpty.isTrue(srcVTEPInterfaces)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, src.getModelKey());
            prepareBasicPathForSameL2WithErrorMessage(errorMessage, src, dest, pathDirection, allSegmentPaths);
            return;
        }

        Set<ModelKey> destLeafSwitchMks = CentrallyRoutedOverlayUtils.retrieveLeafsDoingEVPN(dest, session);
        if (NullOrEmpty.isTrue(destLeafSwitchMks)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7006, dest.getModelKey());
            prepareBasicPathForSameL2WithErrorMessage(errorMessage, src, dest, pathDirection, allSegmentPaths);
            return;
        }
        Set<RouterInterface> destVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, destLeafSwitchMks);
        if (NullOrEmpty.isTrue(destVTEPInterfaces)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, dest.getModelKey());
            prepareBasicPathForSameL2WithErrorMessage(errorMessage, src, dest, pathDirection, allSegmentPaths);
            return;
        }
        for (RouterInterface srcLeafRI : srcVTEPInterfaces) {
            for (RouterInterface destLeafRI : destVTEPInterfaces) {
                // One underlay computation per VTEP pair, each appended as its own list. Example:
                // 2 source VTEPs and 3 destination VTEPs add six lists.
                List<Pair<List<Vertex>, PathContext>> pairsPaths = computePathForUnderlay(routeComputationFunction, pathDirection, segment, srcLeafRI, destLeafRI.getIPv4Address().getCidr());
                List<Path> paths = convertVerticesToPathForSameL2(srcLeafRI, layer2Network, srcLeafSwitchMks, pairsPaths);
                allSegmentPaths.add(paths);
            }
        }
        if (allSegmentPaths.size() == 0) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7004, src.getModelKey().getKey(), src.getIpAddress().getIpAddress());
            prepareBasicPathForSameL2WithErrorMessage(errorMessage, src, dest, pathDirection, allSegmentPaths);
        }
    }

    /**
     * Builds one five-node placeholder path in the order source VM, source NIC, source L2 network,
     * destination NIC, destination connected VM. The error text is set on a fresh PathContext, and
     * the path is appended as a single list. Any failure while loading the interfaces becomes
     * PathComputationException 5000, and the original exception is not kept.
     */
    private void prepareBasicPathForSameL2WithErrorMessage(String errorMessage, NetworkEndpoint src, NetworkEndpoint dest,
                                                           ComputeVMToVMTopology.PathDirection pathDirection, List<List<Path>> allSegmentPaths) {
        try {
            Path path = new Path();
            PathContext context = new PathContext(pathDirection);
            context.setEvpnPathError(errorMessage);
            path.setPathContext(context);
            NumberedNetworkInterface nic = session.<NumberedNetworkInterface>get(src.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey vm = ModelUtils.getVmForInterface(nic);
            path.addPathNode(PathUtils.pathNode(vm));
            path.addPathNode(PathUtils.pathNode(nic.getModelKey()));
            path.addPathNode(PathUtils.pathNode(nic.getLayer2Network().getModelKey()));
            path.addPathNode(PathUtils.pathNode(dest.getModelKey()));
            NumberedNetworkInterface destNnic = session.<NumberedNetworkInterface>get(dest.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey vmMk = VMToVMTopologyUtils.getConnectedTo(destNnic);
            path.addPathNode(PathUtils.pathNode(vmMk));
            allSegmentPaths.add(Lists.newArrayList(path));
        } catch (Exception e) {
            throw new PathComputationException(5000, "Unable to determine path");
        }
    }

    /**
     * Handles endpoints on different L2 networks. It runs the overlay lookup and stops if that
     * lookup fails, then finds the spine, the source leafs and their VTEPs, and computes the
     * leaf-to-spine halves. It then finds the destination leafs and their VTEPs and computes the
     * spine-to-destination halves. Both halves are keyed by spine router interface, and mergePaths
     * joins halves that meet at the same spine interface. Each failed step appends a basic error
     * path built from the overlay result and returns.
     */
    public void computePathForDifferentL2(NetworkEndpoint src,
                                          NetworkEndpoint dest,
                                          ComputeVMToVMTopology.PathDirection pathDirection,
                                          RouteSegment segment,
                                          Layer2Network srcLayer2,
                                          Layer2Network destLayer2,
                                          RouterInterface sourceRouterInterface,
                                          List<List<Path>> allSegmentPaths) throws Exception {
        RouterDevice routerDevice = session.<RouterDevice>get(sourceRouterInterface.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        Pair<List<Vertex>, PathContext> overlayPath = computerPathForOverlay(src, dest, routeComputationFunction, pathDirection, segment, sourceRouterInterface);
        Pair<RouterInterface, Route> evpnOverlayRoute = getOverlayRouteForInnerPacket(sourceRouterInterface, overlayPath);
        logger.info("Evpn overlay routes={}", evpnOverlayRoute);
        if (overlayPath == null) {
            overlayPath = new Pair<List<Vertex>, PathContext>(new ArrayList<>(), new PathContext(pathDirection));
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7004, src.getModelKey().getKey(), src.getIpAddress().getIpAddress());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        // An overlay context that already carries errors is returned as-is, converted to paths, so
        // those routing errors reach the caller in place of an EVPN error message.
        if (overlayPath.getValue().hasErrors()) {
            allSegmentPaths.add(convertPathToVertices(Lists.newArrayList(overlayPath)));
            return;
        }
        logger.info("RouterDevice={} with switches={}", sourceRouterInterface.getRouterDevice(), routerDevice == null ? null : routerDevice.getAssociatedDevices());
        // Unlike the internet case, a null router device is tolerated here and leads to the same
        // spine-missing error as an empty associated-device set.
        Reference spineMk = routerDevice == null || !routerDevice.getAssociatedDevices().iterator().hasNext() ? null :routerDevice.getAssociatedDevices().iterator().next();
        if (spineMk == null) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7008, src.getModelKey().getKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        Set<ModelKey> srcLeafSwitchMks = CentrallyRoutedOverlayUtils.retrieveLeafsDoingEVPN(src, session);
        if (NullOrEmpty.isTrue(srcLeafSwitchMks)) {
            srcLeafSwitchMks.addAll(findLeafForEndpoint(src, spineMk, session));
        }
        if (NullOrEmpty.isTrue(srcLeafSwitchMks)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7006, src.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        Set<RouterInterface> srcVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, srcLeafSwitchMks);
        logger.info("Source VTEP interface={} for src endpoint={}", srcLeafSwitchMks, src);
        if (srcVTEPInterfaces.isEmpty()) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, src.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        Set<RouterInterface> spineVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, Sets.newHashSet(spineMk.getModelKey()));
        logger.info("Spine VTEP interface={} for src endpoint={} dest enpoint={}", spineVTEPInterfaces, src, dest);
        if (spineVTEPInterfaces.isEmpty()) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, src.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        // A commons-collections MultiValueMap keeps a collection per key, so each put for the same
        // spine router interface adds another list rather than replacing it. Example: spine S maps
        // to [paths from leaf1, paths from leaf2].
        MultiValueMap srcLeafToSpine = new MultiValueMap();

        for (RouterInterface leafRI : srcVTEPInterfaces) {
            for (RouterInterface spineRI : spineVTEPInterfaces) {
                List<Pair<List<Vertex>, PathContext>> pairsPaths = computePathForUnderlay(routeComputationFunction, pathDirection, segment, leafRI, spineRI.getIPv4Address().getCidr());
                List<Path> paths = convertVerticesToPathPrefix(leafRI, spineRI, pairsPaths, srcLayer2, srcLeafSwitchMks, evpnOverlayRoute);
                printPathModelKeys("Path from Leaf to spine", paths);
                srcLeafToSpine.put(spineRI, paths);
            }
        }
        if (srcLeafToSpine.values().size() == 0) {
            logger.error("No paths found leaf to spine");
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7004, src.getModelKey().getKey(), src.getIpAddress().getIpAddress());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }

        // Destination leafs are looked up only after the source half succeeded, so source-side
        // errors are reported first and no destination lookups run when they occur.
        Set<ModelKey> destLeafSwitchMks = CentrallyRoutedOverlayUtils.retrieveLeafsDoingEVPN(dest, session);
        if (NullOrEmpty.isTrue(destLeafSwitchMks)) {
            destLeafSwitchMks.addAll(findLeafForEndpoint(dest, spineMk, session));
        }
        if (NullOrEmpty.isTrue(destLeafSwitchMks)) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7006, dest.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        Set<RouterInterface> destVTEPInterfaces = CentrallyRoutedOverlayUtils.getAllVTEPInterfaces(session, destLeafSwitchMks);
        logger.info("Destination VTEP interface={} for dest endpoint={}", destVTEPInterfaces, dest);
        if (destVTEPInterfaces.isEmpty()) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7007, dest.getModelKey());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        MultiValueMap spineToDestLeaf = new MultiValueMap();
        for (RouterInterface spineRI : spineVTEPInterfaces) {
            for (RouterInterface destRI : destVTEPInterfaces) {
                // The underlay starts at the spine VTEP and targets the destination VTEP's CIDR.
                // Keying by the same spine router interface used for the first half lets
                // mergePaths pair halves that share it.
                List<Pair<List<Vertex>, PathContext>> pairsPaths = computePathForUnderlay(routeComputationFunction, pathDirection, segment, spineRI, destRI.getIPv4Address().getCidr());
                List<Path> paths = convertVerticesToPathSuffix(pairsPaths, destLayer2, destLeafSwitchMks);
                printPathModelKeys("Path from Spine to Dest leaf", paths);
                spineToDestLeaf.put(spineRI, paths);
            }
        }
        if (spineToDestLeaf.values().size() == 0) {
            logger.error("No paths found spine to leaf");
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7004, src.getModelKey().getKey(), src.getIpAddress().getIpAddress());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
        // mergePaths appends the joined paths straight into allSegmentPaths.
        mergePaths(srcLeafToSpine, spineToDestLeaf, allSegmentPaths);
        if (allSegmentPaths.size() == 0) {
            String errorMessage = ErrorCodeUtils.getErrorMessage(session, 7004, src.getModelKey().getKey(), src.getIpAddress().getIpAddress());
            prepareBasicPathWithErrorMessage(errorMessage, allSegmentPaths, addSourceRIToPath(sourceRouterInterface, overlayPath));
            return;
        }
    }

    /**
     * Writes the error into every path's context and appends the list as a single entry. Each
     * context is cast to PathContext, so the paths passed in must carry that type.
     */
    private void prepareBasicPathWithErrorMessage(String errorMessage, List<List<Path>> allSegmentPaths, List<Path> basicPaths) {
        logger.info("Preparing basic path={} with errorMessage={}", basicPaths, errorMessage);
        for (Path p : basicPaths) {
            PathContext pathContext = (PathContext) p.getPathContext();
            pathContext.setEvpnPathError(errorMessage);
        }
        allSegmentPaths.add(basicPaths);
    }

    /**
     * Resolves an endpoint's leafs from the spine's view. The endpoint MAC's active source is
     * either an IPv4 address, in which case router interfaces with that address are searched and
     * the first associated device of each one's router device is taken, or an ESI, in which case
     * the devices owning switch ports with that ESI are taken. Returns an empty set when no MAC
     * entry matches or the value has neither form.
     */
    private Set<ModelKey> findLeafForEndpoint(NetworkEndpoint endpoint, Reference spineMk, IReadSession session) throws Exception {
        Vnic vnic = session.<Vnic>get(endpoint.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
        String activeSource = getActiveSource(spineMk, session, vnic.getPhysicalAddress());
        Set<ModelKey> devices = Sets.newHashSet();
        if (NullOrEmpty.isFalse(activeSource) && IpAddressUtils.isIPv4Address(activeSource)) {
            // The address is inserted into a query string in the search language and run for the
            // endpoint's customer.
            String query = String.format("router interface where ip address = '%1$s'", activeSource);
            Set<ModelKey> modelKeys = runSearch(query, endpoint.getModelKey().getCustomerId());
            for (ModelKey mk : modelKeys) {
                RouterInterface ri = session.<RouterInterface>get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                RouterDevice routerDevice = session.<RouterDevice>get(ri.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                Iterator<Reference> iterator = routerDevice.getAssociatedDevices().iterator();
                // Only the first associated device of each router device is kept, matching how the
                // spine itself is chosen.
                if (iterator.hasNext()) {
                    devices.add(iterator.next().getModelKey());
                }
            }
        } else if (CentrallyRoutedOverlayUtils.isESI(activeSource)) {
            Set<ModelKey> modelKeys = runSearch(String.format("switch ports where esi = '%s'", activeSource), endpoint.getModelKey().getCustomerId());
            for (ModelKey mk : modelKeys) {
                SwitchPort sp = session.<SwitchPort>get(mk, BaseCoreEntity.PropertyName._canonical.name()).get();
                devices.add(sp.getDevice().getModelKey());
            }
        }
        return devices;
    }

    /**
     * Reads the spine's runtime data and returns the active source of the first remote MAC entry
     * whose address equals the endpoint MAC, compared case-insensitively after both pass through
     * sanitizeMacAddress. Entries whose sanitized address is null or empty are skipped. Returns
     * null when nothing matches.
     */
    private String getActiveSource(Reference spineMk, IReadSession session, String macAddress) throws InterruptedException, ExecutionException {
        L3SwitchDeviceRuntime device = session.<L3SwitchDeviceRuntime>get(spineMk.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
        List<RemoteMacMetaData> remoteMacMetaDataList = device.getRemoteMacMetaDataList();
        for (RemoteMacMetaData m : remoteMacMetaDataList) {
            String mac1 = CentrallyRoutedOverlayUtils.sanitizeMacAddress(m.getMacAddress());
            String mac2 = CentrallyRoutedOverlayUtils.sanitizeMacAddress(macAddress);

            if (NullOrEmpty.isFalse(mac1) && NullOrEmpty.isFalse(mac2) && mac1.equalsIgnoreCase(mac2)) {
                return m.getActiveSource();
            }
        }
        return null;
    }

    /**
     * Joins halves that meet at the same spine interface. Both maps were filled from the same
     * spine VTEP set, so each key here also exists in the second map. Example: spine S with first
     * half [[p1,p2]] and second half [[q1],[q2,q3]] gives, for p1, the lists [p1+q1] and [p1+q2,
     * p1+q3], and the same for p2, so four lists are appended.
     */
    private void mergePaths(MultiValueMap srcLeafToSpine, MultiValueMap spineToDestLeaf, List<List<Path>> allSegmentPaths) {
        Set set = srcLeafToSpine.keySet();
        for (Object k : set) {
            RouterInterface spineRI = (RouterInterface) k;
            // MultiValueMap stores each key's values in an ArrayList by default, which is what
            // these casts rely on.
            ArrayList<List<Path>> firstHalf = (ArrayList<List<Path>>) srcLeafToSpine.get(spineRI);
            ArrayList<List<Path>> secondHalf = (ArrayList<List<Path>>) spineToDestLeaf.get(spineRI);
            for (List<Path> allEcmpPaths : firstHalf) {
                for (Path p : allEcmpPaths) {
                    allSegmentPaths.addAll(joinPathToSecondHalf(p, secondHalf, spineRI));
                }
            }
        }
    }

    /**
     * Before merging, the direct lo0.0 routes are stripped from the first path's spine VRF routes.
     * Then one list is produced per second-half list, holding the merge of the first path with
     * each path in it.
     */
    private List<List<Path>> joinPathToSecondHalf(Path first, ArrayList<List<Path>> secondHalf, RouterInterface spineRIMk) {
        List<List<Path>> finalPaths = Lists.newArrayList();
        removePathNodesAndContextStartingSpineVrf(first, spineRIMk);
        for (List<Path> listOfPaths : secondHalf) {
            List<Path> lists = Lists.newArrayList();
            for (Path second : listOfPaths) {
                lists.add(mergeAllInfo(first, second, spineRIMk));
            }
            finalPaths.add(lists);
        }
        return finalPaths;
    }

    /**
     * Builds a new path. It takes the first path's nodes up to, but not including, the junction
     * node (the spine interface's router), then appends all of the second path's nodes only when
     * the first context has no errors. The result is partial if either context has errors. The
     * EVPN error comes from the first context if non-empty, otherwise from the second. The second
     * context is merged only along with its nodes.
     */
    private Path mergeAllInfo(Path first, Path second, RouterInterface spineRIMk) {
        ModelKey junctionVrf = spineRIMk.getRouter().getModelKey();
        PathContext firstContext = (PathContext) first.getPathContext();
        PathContext secondContext = (PathContext) second.getPathContext();
        Path path = new Path();
        PathContext pathContext = new PathContext(firstContext.getDirection());
        path.setPathContext(pathContext);
        path.setPartial(firstContext.hasErrors() || secondContext.hasErrors());
        pathContext.setEvpnPathError(NullOrEmpty.isFalse(firstContext.getEvpnPathError()) ? firstContext.getEvpnPathError() : secondContext.getEvpnPathError());
        for (PathComponent pc : first.getPathNodes()) {
            PathNode pn = (PathNode) pc;
            // Node ids are compared case-insensitively with the junction VRF key. Every node after
            // the first match is dropped, so the spine part of the path comes from the second
            // half.
            if (junctionVrf.getKey().equalsIgnoreCase(pn.getNode().getId())) {
                break;
            }
            path.addPathNode(pc);
        }
        mergeContext(pathContext, firstContext);
        if (!firstContext.hasErrors()) {
            for (PathComponent pc : second.getPathNodes()) {
                path.addPathNode(pc);
            }
            mergeContext(pathContext, secondContext);
        }
        printPathModelKeys("Merged path connecting end leafs", Lists.newArrayList(path));
        return path;
    }

    /**
     * Copies routes, VTEP-to-VXLAN infos, EVPN route infos, the VRF-to-NAT map, VRF IP infos and
     * errors from source into destination. For map entries with the same key, the source value
     * overwrites the destination value. Routes are added one by one instead, so routes already
     * present for a VRF are kept.
     */
    public static void mergeContext(PathContext destinationContext, PathContext sourceContext) {
        addRoutes(destinationContext, sourceContext);
        destinationContext.getVtepToVxlanInfos().putAll(sourceContext.getVtepToVxlanInfos());
        destinationContext.getEvpnRouteInfo().putAll(sourceContext.getEvpnRouteInfo());
        destinationContext.getVrfToNatMap().putAll(sourceContext.getVrfToNatMap());
        destinationContext.getVrfIpInfos().addAll(sourceContext.getVrfIpInfos());
        destinationContext.getErrors().putAll(sourceContext.getErrors());
    }

    /**
     * Adds each route through addRoute per VRF instead of replacing the VRF's set, so routes from
     * two merged halves for the same VRF end up together.
     */
    private static void addRoutes(PathContext pathContext, PathContext sourceContext) {
        Set<ModelKey> vrfMks = sourceContext.getVrfToRoutes().keySet();
        for (ModelKey mk : vrfMks) {
            Set<Route> routes = sourceContext.getVrfToRoutes().get(mk);
            for (Route r : routes) {
                pathContext.addRoute(mk, r);
            }
        }
    }

    /**
     * Logs each path's node ids. Any exception, such as a component that is not a PathNode, is
     * caught and logged, so this logging cannot abort a path computation.
     */
    private void printPathModelKeys(String messagePrefix, List<Path> paths) {
        try {
            paths.forEach(path -> logger.info("{} {}", messagePrefix, path.getPathNodes().stream().map(pc -> ((PathNode) pc).getNode().getId()).collect(Collectors.toList())));
        } catch (Exception e) {
            logger.warn("Exception while print path modelkeys", e);
        }

    }

    /**
     * Removes no path nodes. It deletes, in place, the direct routes through interface lo0.0 from
     * this path's route set for the spine VRF, so mergeContext later does not copy them into the
     * merged path. Paths with errors, with two or fewer components, or whose last component is not
     * a PathNode are left unchanged.
     */
    private void removePathNodesAndContextStartingSpineVrf(Path path, RouterInterface spineRI) {
        List<PathComponent> pathNodes = path.getPathNodes();
        if (path.getPathContext().hasErrors() || pathNodes.size() <= 2) {
            return;
        }
        if (!(pathNodes.get(pathNodes.size() - 1) instanceof PathNode)) {
            return;
        }
        // Iterator.remove changes the set held inside the path's own context. Because
        // joinPathToSecondHalf runs this once per first-half path, the removal is done once for
        // each of them.
        Iterator<Route> iterator = ((PathContext) path.getPathContext()).getVrfToRoutes().get(spineRI.getRouter().getModelKey()).iterator();
        while (iterator.hasNext()) {
            Route r = iterator.next();
            if (r.isDirect() && "lo0.0".equalsIgnoreCase(r.getInterfaceName())) {
                iterator.remove();
            }
        }
    }

    /**
     * Computes the overlay route from the source endpoint's CIDR, starting in the source
     * interface's VRF, to the destination CIDR, passing the destination model key and the source
     * interface. Only the first result is returned, and null when the function finds none.
     */
    private Pair<List<Vertex>, PathContext> computerPathForOverlay(NetworkEndpoint src,
                                                                   NetworkEndpoint dest, RouteComputationFunction routeComputationFunction,
                                                                   ComputeVMToVMTopology.PathDirection pathDirection, RouteSegment segment,
                                                                   RouterInterface sourceRouterInterface) {

        List<Pair<List<Vertex>, PathContext>> result = routeComputationFunction.compute(
                src.getIpAddress().getCidr(), sourceRouterInterface.getRouter().getModelKey().getKey(),
                dest.getIpAddress().getCidr(), pathDirection, null, segment,
                new ConcurrentHashMap<>(), dest.getModelKey(), sourceRouterInterface, Maps.newHashMap());

        logger.info("Path for VM reachability {}", result);
        return result.size() > 0 ? result.get(0) : null;
    }

    /**
     * Computes an underlay route from a VTEP interface's own IPv4 CIDR in its VRF to the given
     * CIDR, with no destination model key. Every result is returned, one per alternative path, and
     * each becomes one Path in the caller's list.
     */
    private List<Pair<List<Vertex>, PathContext>> computePathForUnderlay(RouteComputationFunction routeComputationFunction,
                                                                         ComputeVMToVMTopology.PathDirection pathDirection, RouteSegment segment,
                                                                         RouterInterface sourceRouterInterface, String destinationIpCidr) {

        List<Pair<List<Vertex>, PathContext>> result = routeComputationFunction.compute(
                sourceRouterInterface.getIPv4Address().getCidr(), sourceRouterInterface.getRouter().getModelKey().getKey(),
                destinationIpCidr, pathDirection, null, segment,
                new ConcurrentHashMap<>(), null, sourceRouterInterface, null);

        return result;
    }

    /**
     * Returns the source interface paired with the first route that the context's route set for
     * the source VRF yields. It returns null when the path, its context, that set or any route in
     * it is missing. The prefix conversions attach this pair as EVPN route info.
     */
    private Pair<RouterInterface, Route> getOverlayRouteForInnerPacket(RouterInterface sourceRouterInterface, Pair<List<Vertex>, PathContext> overlayPath) {
        if (overlayPath == null) {
            return null;
        }
        PathContext pathContext = overlayPath.getSecond();
        if (pathContext == null) {
            return null;
        }
        ModelKey vrfMk = sourceRouterInterface.getRouter().getModelKey();
        logger.info("Overlay Routes={}", pathContext.getVrfToRoutes().get(vrfMk));
        Route route = pathContext.getVrfToRoutes().get(vrfMk) == null ? null :
                pathContext.getVrfToRoutes().get(vrfMk).iterator().hasNext() ?
                        pathContext.getVrfToRoutes().get(vrfMk).iterator().next() : null;
        if (route == null) {
            return null;
        }
        return Pair.create(sourceRouterInterface, route);
    }

    /**
     * Turns each same-L2 underlay result into a Path: the source leaf interface node, then the
     * route vertices. For error-free paths it records both the forward leaf-spine key and the
     * backward spine-leaf key, each pointing at the physical VXLAN L2. The result's context object
     * is set on the path directly, so the VTEP info added later is visible through both.
     */
    private List<Path> convertVerticesToPathForSameL2(RouterInterface srcLeafRI, Layer2Network layer2Network, Set<ModelKey> srcLeafSwitchMks, List<Pair<List<Vertex>, PathContext>> pairsPaths) {

        List<Path> segmentPaths = Lists.newArrayList();
        // The physical VXLAN L2 is resolved from the first leaf switch the set's iterator returns,
        // and that one reference is used for all results.
        Reference vxlanL2Ref = CentrallyRoutedOverlayUtils.getPhysicalVxlanL2(layer2Network, srcLeafSwitchMks.iterator().next(), session);

        for (Pair<List<Vertex>, PathContext> pathVerticesAndContext : pairsPaths) {
            PathContext pathcontext = pathVerticesAndContext.getValue();
            Iterable<Vertex> pathVertices = pathVerticesAndContext.getKey();
            Path routePath = new Path();
            routePath.setPathContext(pathcontext);

            try {
                if (pathcontext.hasErrors()) {
                    routePath.setPartial(true);
                    logger.error("Routing failed with errors {},", pathcontext.getErrors());
                }

                if (srcLeafRI != null) {
                    routePath.addPathNode(new PathNode(new Node(srcLeafRI.getModelKey().getKey())));
                }

                ComputeRouteReachability.addAllToPath(routePath, pathVertices, session);

                // adding in EVPN info in pathcontext.
                final String leafSpineOrderedKey = pathcontext.hasErrors() ? null : getLeafSpineOrderedKey(routePath);
                // Example: VRF nodes v1, v2, v3 in path order give the forward key "v1-v2" here
                // and the backward key "v2-v3" below, both mapped to the same VXLAN L2.
                if (NullOrEmpty.isFalse(leafSpineOrderedKey)) {
                    pathcontext.addVtepToVxlanInfo(leafSpineOrderedKey, vxlanL2Ref.getModelKey());
                }
                final String spineLeafOrderedKey = pathcontext.hasErrors() ? null : getSpineLeafOrderedKey(routePath);
                if (NullOrEmpty.isFalse(spineLeafOrderedKey)) {
                    pathcontext.addVtepToVxlanInfo(spineLeafOrderedKey, vxlanL2Ref.getModelKey());
                }
            } catch (Exception ex) {
                // Runtime exceptions are rethrown unchanged and checked ones are wrapped, so one
                // failed conversion ends the same-L2 computation.
                Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
                throw new RuntimeException(ex);
            }
            segmentPaths.add(routePath);
        }
        return segmentPaths;
    }

    /**
     * Converts result pairs into paths holding only the route vertices, with no leading interface
     * node and no VXLAN info, and shares each pair's context. Any failure is rethrown as a runtime
     * exception.
     */
    private List<Path> convertPathToVertices(List<Pair<List<Vertex>, PathContext>> pairsPaths) {
        List<Path> segmentPaths = Lists.newArrayList();
        try {
            for (Pair<List<Vertex>, PathContext> pathVerticesAndContext : pairsPaths) {
                PathContext pathcontext = pathVerticesAndContext.getValue();
                Iterable<Vertex> pathVertices = pathVerticesAndContext.getKey();
                Path routePath = new Path();
                routePath.setPathContext(pathcontext);
                ComputeRouteReachability.addAllToPath(routePath, pathVertices, session);
                segmentPaths.add(routePath);
            }
            return segmentPaths;
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }

    /**
     * Scans the path forward and takes the first VRF node as the leaf and the second as the spine,
     * returning "leaf-spine", for example "v1-v2" for VRF nodes v1, v2, v3. Returns null with
     * fewer than two VRF nodes. Every component is cast to PathNode.
     */
    private String getLeafSpineOrderedKey(Path routePath) {
        List<PathComponent> pathNodes = routePath.getPathNodes();
        String leafKey = null;
        String spineKey = null;
        int vrfOccurrence = 0;
        for (int i = 0; i < pathNodes.size(); i++) {
            PathNode node = (PathNode) pathNodes.get(i);
            // object type 96 marks a VRF (router) node
            if (ModelKey.create(node.getNode().getId()).getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
                vrfOccurrence++;
                if (vrfOccurrence == 1) {
                    leafKey = node.getNode().getId();
                }
                if (vrfOccurrence == 2) {
                    spineKey = node.getNode().getId();
                    break;
                }
            }
        }
        return !NullOrEmpty.isTrue(leafKey) && !NullOrEmpty.isTrue(spineKey) ? leafKey + "-" + spineKey : null;
    }

    /**
     * Scans the path backward and takes the last VRF node as the leaf and the one before it as the
     * spine, returning "spine-leaf", for example "v2-v3" for VRF nodes v1, v2, v3. Returns null
     * with fewer than two VRF nodes.
     */
    private String getSpineLeafOrderedKey(Path routePath) {
        List<PathComponent> pathNodes = routePath.getPathNodes();
        String leafKey = null;
        String spineKey = null;
        int vrfOccurrence = 0;
        for (int i = pathNodes.size() - 1; i >= 0; i--) {
            PathNode node = (PathNode) pathNodes.get(i);
            // object type 96 marks a VRF (router) node
            if (ModelKey.create(node.getNode().getId()).getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE) {
                vrfOccurrence++;
                if (vrfOccurrence == 1) {
                    leafKey = node.getNode().getId();
                }
                if (vrfOccurrence == 2) {
                    spineKey = node.getNode().getId();
                    break;
                }
            }
        }
        return !NullOrEmpty.isTrue(leafKey) && !NullOrEmpty.isTrue(spineKey) ? spineKey + "-" + leafKey : null;
    }

    /**
     * Converts the leaf-to-spine results. Before conversion it attaches the overlay route as EVPN
     * route info keyed by the spine VRF and the source VRF. Each path then gets the leaf interface
     * node and the route vertices, and error-free paths record only the forward leaf-spine key.
     * Failures are logged rather than thrown, and the path is still added.
     */
    private List<Path> convertVerticesToPathPrefix(RouterInterface leafRI, RouterInterface spineRI, List<Pair<List<Vertex>, PathContext>> paths, Layer2Network layer2,
                                                   Set<ModelKey> leafSwitchMks, Pair<RouterInterface, Route> evpnOverlayRouteInfo
    ) {
        List<Path> segmentPaths = Lists.newArrayList();
        Reference vxlanL2Ref = CentrallyRoutedOverlayUtils.getPhysicalVxlanL2(layer2, leafSwitchMks.iterator().next(), session);
        for (Pair<List<Vertex>, PathContext> pathVerticesAndContext : CollectionUtils.emptyIfNull(paths)) {
            Path routePath = new Path();
            try {
                PathContext pathcontext = pathVerticesAndContext.getValue();
                if (evpnOverlayRouteInfo != null) {
                    // This runs before the error check, so contexts with routing errors also
                    // receive the EVPN route info.
                    pathcontext.addEvpnRouteInfo(spineRI.getRouter().getModelKey(), evpnOverlayRouteInfo.getKey().getRouter().getModelKey(), getEvpnOverlayRouteInfo(evpnOverlayRouteInfo));
                }
                Iterable<Vertex> pathVertices = pathVerticesAndContext.getKey();
                routePath.setPathContext(pathcontext);
                if (pathcontext.hasErrors()) {
                    routePath.setPartial(true);
                    logger.error("Routing failed with errors {},", pathcontext.getErrors());
                }
                if (leafRI != null) {
                    routePath.addPathNode(new PathNode(new Node(leafRI.getModelKey().getKey())));
                }
                ComputeRouteReachability.addAllToPath(routePath, pathVertices, session);

                // adding in EVPN info in pathcontext.
                final String leafSpineOrderedKey = pathcontext.hasErrors() ? null : getLeafSpineOrderedKey(routePath);
                if (NullOrEmpty.isFalse(leafSpineOrderedKey)) {
                    pathcontext.addVtepToVxlanInfo(leafSpineOrderedKey, vxlanL2Ref.getModelKey());
                }
            } catch (Exception ex) {
                // After a failure the path is still appended below, possibly without a context or
                // with only some of its nodes, and the rest of the results keep being converted.
                logger.error("Couldn't normalize path", ex);
            }
            segmentPaths.add(routePath);
        }
        return segmentPaths;
    }

    /**
     * Builds a single path made of the router interface node followed by the overlay vertices,
     * sharing the overlay context. The error exits use it as their basic path, so the reported
     * path shows how far the overlay route reached.
     */
    private List<Path> addSourceRIToPath(RouterInterface ri, Pair<List<Vertex>, PathContext> pairsPaths
    ) {
        List<Path> segmentPaths = Lists.newArrayList();
        try {
            PathContext pathcontext = pairsPaths.getValue();
            Iterable<Vertex> pathVertices = pairsPaths.getKey();
            Path routePath = new Path();
            routePath.setPathContext(pathcontext);
            routePath.addPathNode(new PathNode(new Node(ri.getModelKey().getKey())));
            ComputeRouteReachability.addAllToPath(routePath, pathVertices, session);
            segmentPaths.add(routePath);
            return segmentPaths;
        } catch (Exception e) {
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a RouteInfo from the overlay route: its network, the next hop "Direct" for direct
     * routes or else the route's own next hop, and interface info made of the source interface's
     * VRF key, the interface name and the route's interface name.
     */
    private ComputeVMToVMTopology.RouteInfo getEvpnOverlayRouteInfo(Pair<RouterInterface, Route> evpnOverlayRouteInfo) {

        ComputeVMToVMTopology.RouteInfo routeInfo = new ComputeVMToVMTopology.RouteInfo();
        Route route = evpnOverlayRouteInfo.getSecond();
        routeInfo.setNetwork(route.getNetwork());
        if (route.isDirect()) {
            routeInfo.setNextHop("Direct");
        } else {
            routeInfo.setNextHop(route.getNextHop());
        }
        routeInfo.setInterfaceInfo(new ComputeVMToVMTopology.InterfaceInfo(evpnOverlayRouteInfo.getKey().getRouter().getModelKey(), evpnOverlayRouteInfo.getKey().getName(), route.getInterfaceName()));

        return routeInfo;

    }

    /**
     * Converts the spine-to-destination results. Unlike the prefix, no leading interface node is
     * added, and only the backward spine-leaf key is recorded, using the VXLAN L2 resolved from
     * the first destination leaf. A failed conversion is rethrown and ends the computation.
     */
    private List<Path> convertVerticesToPathSuffix(List<Pair<List<Vertex>, PathContext>> paths, Layer2Network destLayer2,
                                                   Set<ModelKey> destLeafSwitchMks) {
        List<Path> segmentPaths = Lists.newArrayList();
        Reference vxlanL2Ref = CentrallyRoutedOverlayUtils.getPhysicalVxlanL2(destLayer2, destLeafSwitchMks.iterator().next(), session);
        for (Pair<List<Vertex>, PathContext> pathVerticesAndContext : CollectionUtils.emptyIfNull(paths)) {
            PathContext pathcontext = pathVerticesAndContext.getValue();
            Iterable<Vertex> pathVertices = pathVerticesAndContext.getKey();
            Path routePath = new Path();
            routePath.setPathContext(pathcontext);
            try {

                if (pathcontext.hasErrors()) {
                    routePath.setPartial(true);
                    logger.error("Routing failed with errors {},", pathcontext.getErrors());
                }
                ComputeRouteReachability.addAllToPath(routePath, pathVertices, session);
                final String spineLeafOrderedKey = pathcontext.hasErrors() ? null : getSpineLeafOrderedKey(routePath);
                if (NullOrEmpty.isFalse(spineLeafOrderedKey)) {
                    pathcontext.addVtepToVxlanInfo(spineLeafOrderedKey, vxlanL2Ref.getModelKey());
                }
            } catch (Exception ex) {
                Throwables.propagateIfInstanceOf(ex, RuntimeException.class);
                throw new RuntimeException(ex);
            }
            segmentPaths.add(routePath);
        }
        return segmentPaths;
    }

    /**
     * Runs a search as a program query that returns model keys only, with no facets and no
     * implicit sort, for the given customer, and waits for its future. It returns an empty set
     * when the result is null, when it has no doc ids, or when any exception occurs, which is
     * logged.
     */
    private Set<ModelKey> runSearch(String query, int customerId) {
        Set<ModelKey> modelKeys = Sets.newHashSet();
        try {
            QueryContext context = QueryContext.create(DateTimeZone.UTC);
            context.setQuerySource(QueryContext.QuerySource.PROGRAM);
            context.setDisableImplicitSort(true);
            context.setIncludeFacets(false);
            context.setIncludeModelKeyOnly(true);
            // Start and end of the time range are both the session's init time, so the search is
            // pinned to the same instant the session's reads are tied to.
            DateTime dateTime = new DateTime(session.getSessionInitTime(), context.getTimeZone());
            context.setTimeRange(new TimeRange(dateTime, dateTime));
            logger.info("Executing query [{}] at time={}", query, session.getSessionInitTime());
            SearchUtils.QueryResult queryResult = searchUtils.runSearch(customerId, query, Collections.emptySet(), context).get();
            if (queryResult == null) {
                logger.info("Query result null for query {}", query);
                return modelKeys;
            }
            DocIds elements = queryResult.getDocIds();
            if (DocIds.isNullOrEmpty(elements)) {
                logger.info("Empty docIds for query {}", query);
                return modelKeys;
            }
            modelKeys.addAll(DocIds.toMksSet(elements));
            logger.info("Found {} modelKeys for query {}", NullOrEmpty.isTrue(modelKeys) ? 0 : modelKeys.size(), query);
            return modelKeys;
        } catch (Exception e) {
            logger.error("Problem will running query", e);
        }
        return modelKeys;
    }
}
