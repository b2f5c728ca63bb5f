/*
 * Turns a routing path of model entities into a display Path of graph nodes, expanding each hop
 * between two numbered interfaces into the switches, networks and routers the display path needs.
 * The constructor converts the incoming Path into an entity list (fullRoutingPath) and asks the
 * factories for one resolver per environment. compute() first prunes a redundant router span from
 * that list, then either takes an IP-to-IP shortcut or splits the list into consecutive nic pairs.
 * It sends each pair through nicToNicPath, which picks a resolver or a model-graph walk by nic
 * type, then joins the prefix before the first nic, the per-pair segments and the tail after the
 * last nic. fullRoutingPath is the state all methods share and read by index, and
 * preprocessLogicalPath removes entries from it, so it has to run before any index is taken.
 */
package com.pelvanix.programs.topology;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.base.Stopwatch;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.graph.traversal.model.ModelVertex;
import com.pelvanix.graph.traversal.processors.PathProcessorBuilder;
import com.pelvanix.graph.traversal.processors.Processor;
import com.pelvanix.model.cisco.CiscoUtils;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.SwitchPort;
import com.pelvanix.model.core.UnknownEntity;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.LogicalRouterHelper;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.genericlb.core.GLBDeviceType;
import com.pelvanix.model.genericlb.core.LBCoreVirtualServer;
import com.pelvanix.model.genericlb.core.VirtualServerNIC;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathComponent;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.mapper.ModelPathUtils;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.VmwareHostDeviceL2Switch;
import com.pelvanix.programs.store.vmware.nsxt.NSXTHelper;
import com.pelvanix.programs.topology.nsxt.NSXTPathUtils;
import com.pelvanix.programs.topology.path.NetworkEndpoint;
import com.pelvanix.programs.utils.AppUtils;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathComputationFunction {
    protected final Logger logger = LoggerFactory.getLogger(getClass());
    private final ModelGraph modelGraph;
    /**
     * Entity form of the routing path; preprocessLogicalPath calls remove on it in place, so every
     * index read later (pair extraction, last-nic index, sibling lookups in sameNSXTRouterNics)
     * refers to the pruned list.
     */
    private final List<IEntity> fullRoutingPath;
    private final VMToVMTopologyUtils utils;
    private final NetworkEndpoint dest;
    /**
     * Copied from the incoming Path and set again on every Path that compute returns; it also
     * gates the destination tail in getLastSegmentPath and makes both isPartialPath... helpers
     * return false when the path is complete.
     */
    private final boolean isRoutingPartial;
    private final ModelPathUtils modelPathUtils;
    /**
     * Cast from the incoming Path's context, so that context must be a PathContext; the same
     * object is attached to the returned Path, and isEvpnOverlay reads its VTEP-to-VXLAN map.
     */
    private final PathContext pathContext;
    private final UIPathResolver nsxvUIPathResolver;
    private final UIPathResolver nsxtUIPathResolver;
    private final L2BridgeUIPathResolver l2BridgeUIPathResolver;
    private final EvpnOverlayUIPathResolver evpnOverlayUIPathResolver;
    private final ICloudUIPathResolver vmcUIPathResolver;
    private final ICloudUIPathResolver awsUIPathResolver;
    private final ICloudUIPathResolver velocloudUIPathResolver;
    private final IReadSession session;
    private final AppUtils appUtils;
    private final HybridConnectionPathResolverFactory crossConnectPathResolverFactory;

    /**
     * Convenience constructor that delegates to the full one with a new
     * HybridConnectionPathResolverFactory backed by a fresh ConcurrentHashMap, so each instance
     * built this way gets its own map and shares nothing with other instances.
     */
    public PathComputationFunction(ModelGraph modelGraph, VMToVMTopologyUtils utils,
                                   Path fullPath, IReadSession session,
                                   NetworkEndpoint dest,
                                   UIPathResolverFactory uiPathResolverFactory,
                                   Map<String, IEntity> pathEntitiesMap) throws Exception {
        this(modelGraph, utils, fullPath, session, dest, uiPathResolverFactory,
                new HybridConnectionPathResolverFactory(modelGraph, new ConcurrentHashMap<>()), pathEntitiesMap);
    }

    public PathComputationFunction(ModelGraph modelGraph, VMToVMTopologyUtils utils,
                                   Path fullPath, IReadSession session,
                                   NetworkEndpoint dest,
                                   UIPathResolverFactory uiPathResolverFactory,
                                   HybridConnectionPathResolverFactory crossConnectUIPathResolverFactory,
                                   Map<String, IEntity> pathEntitiesMap) throws Exception {
        this.modelGraph = modelGraph;
        this.modelPathUtils = new ModelPathUtils(session);
        // Converts the Path's nodes to entities through ModelPathUtils, handing pathEntitiesMap on
        // to toEntityList; the resulting list is the only routing data the rest of the class
        // reads.
        this.fullRoutingPath = modelPathUtils.toEntityList(fullPath, pathEntitiesMap);
        this.isRoutingPartial = fullPath.isPartial();
        this.pathContext = (PathContext) fullPath.getPathContext();
        // Checked after conversion: an empty entity list raises IllegalArgumentException here,
        // which lets compute read get(0) and get(size - 1) without a guard.
        Preconditions.checkArgument(!fullRoutingPath.isEmpty(), "Routing path is empty");
        this.dest = dest;
        this.utils = utils;
        // Each resolver is built here from the list as it stands before compute runs
        // preprocessLogicalPath, so a resolver given fullRoutingPath may still hold entities that
        // the pruning step later drops.
        this.nsxvUIPathResolver = uiPathResolverFactory.getResolverForNSXV(fullRoutingPath);
        this.nsxtUIPathResolver = uiPathResolverFactory.getResolverForNSXT(fullRoutingPath);
        this.l2BridgeUIPathResolver = uiPathResolverFactory.getResolverL2Bridge();
        this.evpnOverlayUIPathResolver = uiPathResolverFactory.getResolverEvpnOverlay(pathContext);
        this.vmcUIPathResolver = uiPathResolverFactory.getResolverForVMC(fullRoutingPath);
        this.awsUIPathResolver = uiPathResolverFactory.getResolverForAWS(fullRoutingPath);
        this.velocloudUIPathResolver = uiPathResolverFactory.getResolverForVelocloud(fullRoutingPath);
        this.session = session;
        this.appUtils = uiPathResolverFactory.getAppUtils();
        this.crossConnectPathResolverFactory = crossConnectUIPathResolverFactory;
    }

    public Path compute() throws Exception {
        logger.debug("Starting path computation for path between entity {} to entity {}", fullRoutingPath.get(0).getModelKey().getKey(), fullRoutingPath.get(
                fullRoutingPath.size() - 1).getModelKey().getKey());
        logger.info("Routing path received {} ", fullRoutingPath.stream().map(iEntity -> iEntity.getModelKey()).collect(Collectors.toList()));
        Stopwatch sw = Stopwatch.createStarted();
        // Must come before the IP-to-IP test and the pair loop, because it can drop entries and
        // shift every later index in fullRoutingPath.
        preprocessLogicalPath();
        List<Pair<NumberedNetworkInterface, NumberedNetworkInterface>> nicPairs = new ArrayList<>();
        List<Path> paths = new ArrayList<>();
        // The IP-to-IP shortcut returns early: it gets only duplicate collapsing, the partial flag
        // and the context, and skips the object-type filter applied to the normal result further
        // down.
        if (PathUtils.isIpToIpPath(fullRoutingPath)) {
            Path p = getIpToIpPath();
            ModelUtils.removeConsecutiveDuplicates(p.getPathNodes());
            if (isRoutingPartial) {
                p.setPartial(true);
            }
            p.setPathContext(pathContext);
            return p;
        }
        // Each numbered interface closes the current pair and opens the next one, e.g. [vm, vnicA,
        // net, rnicB, router, rnicC, net, vnicD, vm] gives pairs (A,B), (B,C), (C,D) and leaves
        // indexOfLastNumberedInterface at 7; entities between two nics are not passed on, since
        // nicToNicPath rebuilds that stretch from the nics alone. With no numbered interface the
        // list stays empty and the index stays 0.
        NumberedNetworkInterface start = null;
        int indexOfLastNumberedInterface = 0;
        for (int k = 0; k < fullRoutingPath.size(); k++) {
            IEntity element = fullRoutingPath.get(k);
            if (start == null && element instanceof NumberedNetworkInterface) {
                start = (NumberedNetworkInterface) element;
                indexOfLastNumberedInterface = k;
            } else if (element instanceof NumberedNetworkInterface) {
                nicPairs.add(Pair.of(start, (NumberedNetworkInterface) element));
                start = (NumberedNetworkInterface) element;
                indexOfLastNumberedInterface = k;
            } else if (element instanceof LBCoreVirtualServer && start != null) {
                NumberedNetworkInterface tempNumberedNetworkInterface = new RouterInterface();
                tempNumberedNetworkInterface.setModelKey(element.getModelKey());
                tempNumberedNetworkInterface.addIpAddress(((LBCoreVirtualServer) element).getDestIP());
                nicPairs.add(Pair.of(start, tempNumberedNetworkInterface));
                start = tempNumberedNetworkInterface;
                indexOfLastNumberedInterface = k;
            }
        }
        logger.info("# of nic pairs found {}", nicPairs.size());
        // Pairs are resolved in list order, each on its own; an exception from any resolver leaves
        // compute with no partial result.
        for (Pair<NumberedNetworkInterface, NumberedNetworkInterface> nicPair : nicPairs) {
            paths.add(nicToNicPath(nicPair.getLeft(), nicPair.getRight()));
        }
        Path finalPath = new Path();
        // Entities before the first nic are emitted node by node; if the list has no nic, this
        // prefix holds the whole route.
        Path initialPath = getPathTillFirstNic();
        for (PathComponent pc : initialPath.getPathNodes()) {
            finalPath.addPathNode(pc);
        }
        for (Path path : paths) {
            for (PathComponent pn : path.getPathNodes()) {
                logger.info("Adding entity {} to path", pn);
                finalPath.addPathNode(pn);
            }
        }
        // The tail covers entities after the last nic and the partial or endpoint-specific closing
        // nodes; see getLastSegmentPath.
        Path pathLast = getLastSegmentPath(indexOfLastNumberedInterface);
        for (PathComponent pc : pathLast.getPathNodes()) {
            finalPath.addPathNode(pc);
        }
        logger.info("finalPath 1 is {}", finalPath.getPathNodes());
        // Drops PathNode entries whose node id parses to a model key of one of the listed object
        // types, including the two given by raw number; entries carrying the "dumyDDR" property
        // and anything that is not a PathNode are kept, whatever their type.
        Iterables.removeIf(finalPath.getPathNodes(), new Predicate<PathComponent>() {
            @Override
            public boolean apply(@Nullable PathComponent pathnode) {
                if (pathnode instanceof PathNode) {
                    String modelKey = ((PathNode) pathnode).getNode().getId();
                    if (pathnode.getPropertyBag().getProperty("dumyDDR") != null) {
                        return false;
                    }
                    ModelKey modelKey1 = ModelKey.create(modelKey);
                    int type = modelKey1.getObjectType();
                    if (type == ObjectType.VXLAN_L2_NETWORK_VALUE || type == ObjectType.VLAN_L2_NETWORK_VALUE || type == ObjectType.NSXT_L2_NETWORK_VALUE || type == ObjectType.VELOCLOUD_L2_NETWORK_VALUE || type == 20 || type == 3
                            || type == ObjectType.VELOCLOUD_LOGICAL_ROUTER_VALUE || type == ObjectType.POLICYMANAGER_SEGMENT_VALUE) {
                        return true;
                    }
                }
                return false;
            }
        });

        logger.info("finalPath 2 is {}", finalPath.getPathNodes());
        // Runs after the type filter, so nodes that end up next to each other once a filtered
        // entry is gone are collapsed too, e.g. [rnicB, segment, rnicB] becomes [rnicB].
        ModelUtils.removeConsecutiveDuplicates(finalPath.getPathNodes());
        logger.debug("Time taken for path computation is {} ms", sw.elapsed(TimeUnit.MILLISECONDS));
        logger.info("Final Computed Path {}. End path computation for path between entity {} to entity {}", finalPath, fullRoutingPath.get(0).getModelKey().getKey(), fullRoutingPath.get(
                fullRoutingPath.size() - 1).getModelKey().getKey());
        if (isRoutingPartial) {
            finalPath.setPartial(true);
        }
        finalPath.setPathContext(pathContext);
        return finalPath;
    }

    /**
     * Walks from index 0 up to, but not including, the first NumberedNetworkInterface; each entity
     * either adds its own nodes through processEntityInPath or becomes one plain node built from
     * its model key.
     */
    private Path getPathTillFirstNic() {
        Path path = new Path();
        for (int i = 0; i < fullRoutingPath.size(); i++) {
            IEntity entity = fullRoutingPath.get(i);
            if (entity instanceof NumberedNetworkInterface) {
                break;
            }
            logger.info("Adding entity {} to path", entity.getModelKey());
            if (!processEntityInPath(path, entity, i)) {
                path.addPathNode(PathUtils.pathNode(entity.getModelKey()));
            }
        }
        return path;
    }

    /**
     * The boolean tells the caller whether nodes were already added; on true the caller must not
     * add the default node as well. Entities the Velocloud check accepts are passed on with their
     * index and the resolver's answer is returned unchanged, while multi-path nodes are added
     * through the entity form of PathUtils.pathNode rather than the model-key form.
     */
    private boolean processEntityInPath(Path path, IEntity entity, int index) {
        if (VelocloudModelUtils.isVelocloudEntity(entity)) {
            return ((VelocloudUIPathResolver) velocloudUIPathResolver).processVelocloudEntityInPath(path, entity, index);
        } else if (ModelUtils.isMultiPathNode(entity.getModelKey())) {
            path.addPathNode(PathUtils.pathNode(entity));
            return true;
        }
        return false;
    }

    /**
     * When the Velocloud resolver does not claim the path, an empty Path is returned; compute
     * still sets the partial flag and context on it and returns it.
     */
    private Path getIpToIpPath() {
        if (((VelocloudUIPathResolver) velocloudUIPathResolver).isVelocloudIpToIpPath()) {
            return ((VelocloudUIPathResolver) velocloudUIPathResolver).handleIpToIpPath();
        }
        return new Path();
    }

    /**
     * When a logical routing path contains multiple NSX-T DR, SR and TN, depending on the actual nodes along the path
     * some of the nodes between them may need to be removed.
     */
    protected void preprocessLogicalPath() {
        // State machine over the list: prevTN holds the transport node of the last service router
        // seen, and drIndex holds the index of a distributed router seen after it, or
        // Integer.MAX_VALUE when there is none.
        final NSXTHelper nsxtHelper = new NSXTHelper();

        NSXTTransportNode prevTN = null;
        int drIndex = Integer.MAX_VALUE;
        for (int k = 0; k < fullRoutingPath.size(); k++) {
            final IEntity entity = fullRoutingPath.get(k);
            // Non-router entities such as interfaces and networks leave both state variables as
            // they are, so a DR and the next SR may have interfaces between them.
            if (entity instanceof LogicalRouter) {
                if (LogicalRouterHelper.isNsxtSRRouter((ILogicalRouter) entity)) {
                    final NSXTTransportNode currentTN = utils.getTransportNode(modelGraph, entity.getModelKey(),
                            ObjectType.NSXT_SERVICE_ROUTER);
                    // All five checks must hold; the manager-version lookup comes last, so the
                    // session is queried only once the transport nodes match and a sibling DR sits
                    // in between. A non-MAX drIndex is always below k, because it was set at an
                    // earlier index.
                    if (prevTN != null && currentTN != null &&
                            currentTN.getModelKey().equals(prevTN.getModelKey()) &&
                            drIndex < k &&
                            areSiblings((ILogicalRouter) entity, (ILogicalRouter) fullRoutingPath.get(drIndex)) &&
                            nsxtHelper.isNSXTFlashOnwards(session, currentTN.getManager().getModelKey())) {
                        // The SR runs on the same TN as the previous SR, a DR sibling (same parent VRF) sits in
                        // between and the manager is Flash onwards: drop the nodes from that DR up to this SR.
                        logger.info("nsx-t path would short circuit, removing nodes from {} to {}", drIndex, k - 1);
                        // Removing at drIndex each time shifts the rest left, so k - drIndex calls
                        // take out the original entries drIndex..k-1, e.g. drIndex 4 and k 6
                        // removes the original entries 4 and 5, and the SR moves to index 4.
                        for (int i = drIndex; i < k; i++) {
                            logger.info("removed {}", fullRoutingPath.remove(drIndex).getModelKey());
                        }
                        // Stops after the first span is removed, since the indexes of later
                        // entries have shifted; each call prunes at most one span.
                        return;
                    }
                    // An SR that does not trigger pruning becomes the new anchor and clears any
                    // pending DR, so a DR only counts between two consecutive SRs.
                    prevTN = currentTN;
                    drIndex = Integer.MAX_VALUE;
                } else if (LogicalRouterHelper.isNsxtDRRouter((ILogicalRouter) entity)) {
                    // A DR counts only once an SR has been seen; a DR before any SR keeps drIndex
                    // at MAX_VALUE and can never trigger removal.
                    drIndex = prevTN == null ? Integer.MAX_VALUE : k;
                } else {
                    // Any other logical router breaks the SR-DR-SR pattern, so both anchors are
                    // reset.
                    prevTN = null;
                    drIndex = Integer.MAX_VALUE;
                }
            }
        }
    }

    /**
     * Siblings only when both routers report a parent VRF and the two model keys are equal; a
     * missing parent on either side gives false.
     */
    private boolean areSiblings(ILogicalRouter sr, ILogicalRouter dr) {
        final Reference parentOfSR = sr.getParentVrf();
        final Reference parentOfDR = dr.getParentVrf();
        return parentOfSR != null && parentOfDR != null &&
                parentOfSR.getModelKey().equals(parentOfDR.getModelKey());
    }

    /**
     * Built in two parts: nodes for entities left after the last numbered interface, then closing
     * nodes picked by the destination endpoint. The first part needs the last nic at an index from
     * 1 to size - 2, e.g. size 5 with the last nic at 3 examines the entity at 4; index 0 covers
     * both "no nic" and "nic first".
     */
    private Path getLastSegmentPath(int indexOfLastNumberedInterface) throws Exception {
        int j = indexOfLastNumberedInterface;
        Path lastSegment = new Path();
        if (indexOfLastNumberedInterface > 0 && indexOfLastNumberedInterface <= fullRoutingPath.size() - 2
                && fullRoutingPath.get(j) instanceof NumberedNetworkInterface) {
            logger.info("Adding path for left over elements for a partial path");
            NumberedNetworkInterface nic = (NumberedNetworkInterface) fullRoutingPath.get(j);
            IEntity nextElement = fullRoutingPath.get(j + 1);
            // Only the element right after the nic is checked; an NVE interface followed by a
            // logical router adds that router alone.
            if (CiscoUtils.isNVE(nic.getName()) && nextElement instanceof LogicalRouter) {
                lastSegment.addPathNode(PathUtils.pathNode(nextElement.getModelKey()));
            } else if (VelocloudModelUtils.isVelocloudEdgeNic(nic)) {
                for (int i = j + 1; i < fullRoutingPath.size(); i++) {
                    IEntity entity = fullRoutingPath.get(i);
                    if (!processEntityInPath(lastSegment, entity, i)) {
                        lastSegment.addPathNode(PathUtils.pathNode(entity.getModelKey()));
                    }
                }
                return lastSegment;
            } else if (ModelUtils.isRouterNic(nic) && nextElement instanceof LogicalRouter) {
                lastSegment.addPathNode(resolveRouter((RouterInterface) nic));
            } else if (ModelUtils.isVnic(nic) && nextElement instanceof ILayer2Network) {
                // Only a last nic at index 1 is expanded here; at any other index this branch adds
                // nothing. The VPN check runs first, so it wins when both checks hold, and because
                // that check is true for any non-cloud nic on a partial path, such a nic takes the
                // VPN route while a complete path falls to getLogicalPath.
                if (indexOfLastNumberedInterface == 1) {
                    boolean isPartialVPNPath = isPartialPathThroughVPNTunnelForCloudNic(nic);
                    boolean isPartialDxPath = isPartialPathThroughDxForCloudNic(nic);
                    if (!isPartialVPNPath && !isPartialDxPath) {
                        logger.info("Encountered partial path that is niether a VPN or DX based path for cloud nic");
                        lastSegment = getLogicalPath(nic);
                    } else if (isPartialVPNPath) {
                        logger.info("Calculating UI path through VPN tunnel for single source cloud Nic {}", nic.getModelKey());
                        lastSegment = partialL3VPNPathBeginningAtNic(nic);
                    } else if (isPartialDxPath) {
                        logger.info("Calculating UI path through DX tunnel for single source cloud Nic {}", nic.getModelKey());
                        // Passing null as the destination nic makes nicToNicHybridL3Path append no
                        // destination segment, so the path ends at the far side of the DX
                        // crossing.
                        IHybridConnectionUIPathResolver crossConnectUIPathResolver = crossConnectPathResolverFactory.getCrossConnectUIPathResolver(fullRoutingPath);
                        lastSegment = nicToNicHybridL3Path(nic, null, (iEntities) -> crossConnectUIPathResolver.resolvePathOverHybridConnection(fullRoutingPath));
                    }
                }
            } else if (nextElement instanceof VirtualMachineData || KubernetesUtils.isKubernetesPod(nextElement.getModelKey())) {
                lastSegment.addPathNode(PathUtils.pathNode(nextElement.getModelKey()));
            }
        }
        // For a partial path toward a vnic or CIF endpoint: load the endpoint's canonical entity,
        // blocking on the future, and add an UnknownEntity node for the gap. Then add the last
        // node of the endpoint's logical path, but only if that path has two or more nodes, e.g. a
        // three-node path gives just its third node, and finish with the endpoint nic and the
        // entity it is connected to.
        if (isRoutingPartial && (dest.isVnicEp() || KubernetesUtils.isCIF(dest.getModelKey()))) {
            NumberedNetworkInterface destVnic = (NumberedNetworkInterface) session.get(dest.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            ModelKey vmMk = VMToVMTopologyUtils.getConnectedTo(destVnic);
            UnknownEntity unknownEntity = new UnknownEntity(destVnic.getModelKey().getCustomerId());
            lastSegment.addPathNode(PathUtils.pathNode(unknownEntity.getModelKey()));
            Path path = getLogicalPath(destVnic);
            List<PathComponent> pathNodes = path.getPathNodes();
            if (pathNodes.size() >= 2) {
                lastSegment.addPathNode(pathNodes.get(pathNodes.size() - 1));
            }
            lastSegment.addPathNode(PathUtils.pathNode(destVnic.getModelKey()));
            lastSegment.addPathNode(PathUtils.pathNode(vmMk));
        } else if (isRoutingPartial && VelocloudModelUtils.isVelocloudEdge(dest.getModelKey())) {
            UnknownEntity unknownEntity = new UnknownEntity(dest.getModelKey().getCustomerId());
            lastSegment.addPathNode(PathUtils.pathNode(unknownEntity.getModelKey()));
            lastSegment.addPathNode(PathUtils.pathNode(dest.getModelKey()));
            if (VelocloudModelUtils.isVelocloudL2(fullRoutingPath.get(fullRoutingPath.size() - 2).getModelKey())) {
                lastSegment.addPathNode(((VelocloudUIPathResolver) velocloudUIPathResolver).handleL2(fullRoutingPath.get(fullRoutingPath.size() - 2).getModelKey()));
            }
            lastSegment.addPathNode(PathUtils.pathNode(fullRoutingPath.get(fullRoutingPath.size() - 1).getModelKey()));
        }
        else if (dest.isUnknownIpEp()) {
            lastSegment.addPathNode(PathUtils.pathNode(fullRoutingPath.get(fullRoutingPath.size() - 1).getModelKey()));
        } else if (dest.isLBVirtualServerEP()) {
            lastSegment.addPathNode(PathUtils.pathNode(fullRoutingPath.get(fullRoutingPath.size() - 1).getModelKey()));
        }
        return lastSegment;
    }

    // We need to support following combinations
    // 1. vnic to vnic - vms connected to distributed switch
    // 2. vnic to pnic - source vm connected to distributed switch & destination connected to standard switch or vice versa
    // 3. edge r nic to pnic - source connected via edge router & destination connected to standard switch or vice versa
    // 4. edge r nic to vnic - source connected via edge router & destination connected to distributed switch or vice versa
    // 5. distributed r nic to pnic - source connected via distributed router & destination connected to standard switch or vice versa
    // 6. distributed r nic to vnic - source connected via distributed router & destination connected to distributed switch or vice versa
    // 7. edge r nic to distributed r nic & vice versa
    // 8. edge r nic to edge r nic & vice versa
    // 9. distributed r nic to distributed r nic & vice versa
    // 10. physical r nic to physical r nic & vice versa
    // 11. physical r nic to edge r nic & vice versa
    // 12. physical r nic to distributed r nic & vice versa
    // 13. physical r nic to vnic & vice versa
    // 14. LB virtual server to nic
    public Path nicToNicPath(NumberedNetworkInterface sourceNic,
                             NumberedNetworkInterface destNic) throws Exception {
        // The first matching branch wins, so order matters: the hybrid-tunnel tests come first and
        // override every nic-type test below them.
        logger.info("in nicToNicPath, Computing path from {} to {}", sourceNic.getModelKey(), destNic.getModelKey());

        // Both hybrid tests and the middle segment use the whole fullRoutingPath, not just the
        // entities between these two nics; the lambdas ignore their argument.
        if (PathUtils.isHybridPath(fullRoutingPath, sourceNic, destNic, ObjectType.AWS_DX_TUNNEL)) {
            logger.info("Processing path over DX connection between source nic {} and dest nic {}", sourceNic.getModelKey(),
                    destNic.getModelKey());
            IHybridConnectionUIPathResolver crossConnectUIPathResolver = crossConnectPathResolverFactory.getCrossConnectUIPathResolver(fullRoutingPath);
            return nicToNicHybridL3Path(sourceNic, destNic, (iEntities) -> crossConnectUIPathResolver.resolvePathOverHybridConnection(fullRoutingPath));
        } else if (PathUtils.isHybridPath(fullRoutingPath, sourceNic, destNic, ObjectType.IPSEC_VPN_TUNNEL)) {
            return nicToNicHybridL3Path(sourceNic, destNic, (iEntities) -> PathUtils.getSourceRouterToDestRouterPathViaTunnel(fullRoutingPath));
        } else if ((ModelUtils.isVnic(sourceNic) && ModelUtils.isVnic(destNic)) &&
                (ModelUtils.isConnectedToPolicySegment(sourceNic) && ModelUtils.isConnectedToPolicySegment(destNic))) {
            return vmcUIPathResolver.resolveCloudNicToNic(sourceNic, destNic);
        } else if ((ModelUtils.isVnic(sourceNic) && ModelUtils.isVnic(destNic)) &&
                (ModelUtils.isConnectedToAWSSubnet(sourceNic) && ModelUtils.isConnectedToAWSSubnet(destNic))) {
            return awsUIPathResolver.resolveCloudNicToNic(sourceNic, destNic);
        } else if (ModelUtils.isVnic(sourceNic) && ModelUtils.isVnic(destNic) ||
                ModelUtils.isVnic(sourceNic) && ModelUtils.isVirtualRouterNic(destNic) ||
                ModelUtils.isVirtualRouterNic(sourceNic) && ModelUtils.isVnic(destNic)) {
            return nicToNicLogicalPath(sourceNic, destNic);
        } else if ((KubernetesUtils.isCIF(sourceNic.getModelKey()) && KubernetesUtils.isCIF(destNic.getModelKey())) ||
                (KubernetesUtils.isCIF(sourceNic.getModelKey()) && ModelUtils.isVirtualRouterNic(destNic)) ||
                (ModelUtils.isVirtualRouterNic(sourceNic) && KubernetesUtils.isCIF(destNic.getModelKey()))) {
            return nicToNicLogicalPath(sourceNic, destNic);
        } else if (((ModelUtils.isVirtualRouterNic(sourceNic) || ModelUtils.isVnic(sourceNic))
                && (ModelUtils.isVSNic(destNic.getModelKey()) || ModelUtils.isLBVirtualServer(destNic.getModelKey())))
                || ((ModelUtils.isVirtualRouterNic(destNic) || ModelUtils.isVnic(destNic))
                && (ModelUtils.isVSNic(sourceNic.getModelKey()) || ModelUtils.isLBVirtualServer(sourceNic.getModelKey())))) {
            if (findNicToNicLogicalPathForNSXVLB(sourceNic, destNic)) {
                // This is an NSX-V load balancer object, continue the NSX-V logic
                NumberedNetworkInterface finalNic = destNic;
                // Only the destination side is swapped: a destination that is the virtual server
                // itself is replaced by its VS nic, and any lookup failure is logged while
                // finalNic stays the original destNic.
                if (ModelUtils.isLBVirtualServer(destNic.getModelKey())) {
                    // Try and resolve the VS MK to a nic MK and finish the logical path
                    try {
                        LBCoreVirtualServer lbCoreVirtualServer = (LBCoreVirtualServer) session.get(
                                destNic.getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        finalNic = (NumberedNetworkInterface) session.get(
                                lbCoreVirtualServer.getVsNic().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                        logger.info("Found final nic {} from virtual server {}", finalNic.getModelKey(), lbCoreVirtualServer.getModelKey());
                    } catch (Exception e) {
                        logger.info("Failed to find virtual server for {}", destNic.getModelKey());
                    }
                }
                return nicToNicLogicalPath(sourceNic, finalNic);
            }
            logger.info("We have load balancer in path, but it is not NSXV, so falling back to Physical LB logic further ahead.");
        }
        // Reached both when no earlier branch matched and when a non-NSXV load-balancer pair fell
        // through from above.
        if (ModelUtils.isVnic(sourceNic) && ModelUtils.isPhysicalRouterNic(destNic) ||
                ModelUtils.isVnic(destNic) && ModelUtils.isPhysicalRouterNic(sourceNic)) {
            return nicToPhysicalRNicPath(sourceNic, destNic);
        } else if ((ModelUtils.isVnic(sourceNic) &&
                (ModelUtils.isVSNic(destNic.getModelKey()) || ModelUtils.isLBVirtualServer(destNic.getModelKey()))) ||
                ModelUtils.isVnic(destNic) &&
                        (ModelUtils.isVSNic(sourceNic.getModelKey()) || ModelUtils.isLBVirtualServer(sourceNic.getModelKey()))) {
            return nicToLBNicPath(sourceNic, destNic);
        } else if (ModelUtils.isVnic(sourceNic) && VelocloudModelUtils.isVelocloudEdgeNic(destNic) ||
                VelocloudModelUtils.isVelocloudEdgeNic(sourceNic) && ModelUtils.isVnic(destNic)) {
            return velocloudUIPathResolver.resolveCloudNicToNic(sourceNic, destNic);
        } else if (ModelUtils.isRouterNic(sourceNic) && ModelUtils.isRouterNic(destNic)) {

            RouterInterface sourceRnic = (RouterInterface) sourceNic;
            RouterInterface destRnic = (RouterInterface) destNic;

            // Same logical router: compares the router keys; false when either nic has no router
            // reference.
            boolean condition1 = false;
            if (null != sourceRnic.getRouter() && null != destRnic.getRouter()) {
                condition1 = sourceRnic.getRouter().getModelKey().getKey().equals(destRnic.getRouter().getModelKey().getKey());
            }

            // Same device: compares the router-device keys; false when either reference is
            // missing.
            boolean condition2 = false;
            if (null != sourceRnic.getRouterDevice() && null != destRnic.getRouterDevice()) {
                condition2 = sourceRnic.getRouterDevice().getModelKey().getKey().equals(destRnic.getRouterDevice().getModelKey().getKey());
            }

            // Special treatment for NSXT Logical Routers, Router and RouterDevice for NSXT objects are not
            // available, so the first 2 conditions are not applicable.  Compare all the way to thier SR.
            final boolean condition3 = sameNSXTRouterNics(sourceRnic, destRnic);

            // Any of the three same-router tests yields the short src, router, dst path before any
            // cross-router case is tried.
            if (condition1 || condition2 || condition3) {
                return rnicToRnicSameRouterPath(sourceRnic, destRnic);
            } else if ((ModelUtils.isVirtualRouterNic(sourceNic) && ModelUtils.isVirtualRouterNic(destNic)) ||
                    (ModelUtils.isVirtualRouterNic(sourceNic) && VelocloudModelUtils.isVelocloudEdgeNic(destNic)) ||
                    (VelocloudModelUtils.isVelocloudEdgeNic(sourceNic) && ModelUtils.isVirtualRouterNic(destNic))) {
                return nicToNicLogicalPath(sourceRnic, destRnic);
            } else if (isEvpnOverlay(sourceNic, destNic)) {
                return evpnOverlayUIPathResolver.resolveCloudNicToNic(sourceNic, destNic);
            } else if (ModelUtils.isEdgeRouterNic(sourceNic) && ModelUtils.isPhysicalRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destNic);
            } else if (ModelUtils.isPhysicalRouterNic(sourceNic) && ModelUtils.isEdgeRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destRnic);
            } else if (ModelUtils.isDistributedRouterNic(sourceNic) && ModelUtils.isPhysicalRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destNic);
            } else if (ModelUtils.isPhysicalRouterNic(sourceNic) && ModelUtils.isDistributedRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destNic);
            } else if (ModelUtils.isNSXTRouterNic(sourceNic) && ModelUtils.isPhysicalRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destRnic);
            } else if (ModelUtils.isPhysicalRouterNic(sourceNic) && ModelUtils.isNSXTRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destRnic);
            } else if (VelocloudModelUtils.isVelocloudEdgeNic(sourceNic) && ModelUtils.isPhysicalRouterNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destNic);
            } else if (ModelUtils.isPhysicalRouterNic(sourceNic) && VelocloudModelUtils.isVelocloudEdgeNic(destNic)) {
                return nicToPhysicalRNicPath(sourceNic, destNic);
            } else if (VelocloudModelUtils.isVelocloudEdgeNic(sourceNic) && VelocloudModelUtils.isVelocloudEdgeNic(destNic)) {
                return velocloudUIPathResolver.resolveCloudNicToNic(sourceNic, destNic);
            } else {
                // Router-nic pairs matching no earlier case end here, where both nics must be
                // physical router nics or the Preconditions checks raise IllegalArgumentException.
                return physicalRnicToPhysicalRnicPath(sourceNic, destNic);
            }
        }
        // Pairs that are not both router nics and matched nothing above yield an empty Path, which
        // adds no nodes to compute's result.
        logger.error("Returning empty path as none of the cases satisfied for {}, {}", sourceNic.getModelKey(), destNic.getModelKey());
        return new Path();
    }

    private boolean isEvpnOverlay(NumberedNetworkInterface sourceNic, NumberedNetworkInterface destinationNic) {
        // A null or empty VTEP map means no overlay information, so the pair is never treated as
        // EVPN.
        if (NullOrEmpty.isTrue(pathContext.getVtepToVxlanInfos())) {
            return false;
        }
        if (!(sourceNic instanceof RouterInterface) || !(destinationNic instanceof RouterInterface)
                || ((RouterInterface) sourceNic).getRouter() == null || ((RouterInterface) destinationNic).getRouter() == null) {
            return false;
        }
        String vrfMk1 = ((RouterInterface) sourceNic).getRouter().getModelKey().getKey();
        String vrfMk2 = ((RouterInterface) destinationNic).getRouter().getModelKey().getKey();
        // The key is directional, e.g. routers "r1" and "r2" look up "r1-r2", so an entry stored
        // as "r2-r1" does not match.
        return pathContext.getVtepToVxlanInfos().containsKey(vrfMk1 + "-" + vrfMk2);
    }

    private boolean findNicToNicLogicalPathForNSXVLB(NumberedNetworkInterface sourceNic,
                                                     NumberedNetworkInterface destNic) throws InterruptedException, ExecutionException {
        VirtualServerNIC vsnic = null;
        LBCoreVirtualServer vs = null;
        ModelKey vsNicMk = null, vsMk = null;
        // At most one key is picked, in this order: destination VS nic, source VS nic, destination
        // virtual server, source virtual server.
        if (ModelUtils.isVSNic(destNic.getModelKey())) {
            vsNicMk = destNic.getModelKey();
        } else if (ModelUtils.isVSNic(sourceNic.getModelKey())) {
            vsNicMk = sourceNic.getModelKey();
        } else if (ModelUtils.isLBVirtualServer(destNic.getModelKey())) {
            vsMk = destNic.getModelKey();
        } else if (ModelUtils.isLBVirtualServer(sourceNic.getModelKey())) {
            vsMk = sourceNic.getModelKey();
        }
        if (vsNicMk != null) {
            logger.info("We seem to have a vs nic, fetching it");
            // Blocking session reads; an interrupted or failed fetch propagates as the declared
            // exceptions. A VS nic is followed through its VS reference to reach the virtual
            // server.
            vsnic = (VirtualServerNIC) session.get(vsNicMk, BaseCoreEntity.PropertyName._canonical.name()).get();
            if (null != vsnic) {
                logger.info("Got the vsnic, fetching the virtual server");
                vs = (LBCoreVirtualServer) session.get(vsnic.getVsRef().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            }
        } else if (vsMk != null) {
            logger.info("We seem to have a virtual server itself, fetching it");
            vs = (LBCoreVirtualServer) session.get(vsMk, BaseCoreEntity.PropertyName._canonical.name()).get();
        }
        // True only when a virtual server was found and its device type is NSXV; with no
        // load-balancer key on either nic the result is false.
        if (null != vs && vs.getLbDeviceType().equals(GLBDeviceType.NSXV)) {
            logger.info("NSXV Load Balancer in path {}", vs.getModelKey());
            return true;
        }
        return false;
    }

    private boolean sameNSXTRouterNics(RouterInterface sourceRnic, RouterInterface destRnic) {
        // Applies only when both interfaces are NSX-T router nics; every other pair gives false.
        final boolean areBothNSXTNics = ModelUtils.isNSXTRouterNic(sourceRnic) && ModelUtils.isNSXTRouterNic(destRnic);
        if (!areBothNSXTNics) {
            return false;
        }
        // If the Distributed Router LIF is connected to its Service Router Router, then the source and destination
        // are of the same router
        final boolean condition1 = sourceRnic.getInternalVrf() != null &&
                sourceRnic.getInternalVrf().getModelKey().getKey().equals(destRnic.getRouter().getModelKey().getKey()) ||
                destRnic.getInternalVrf() != null &&
                        destRnic.getInternalVrf().getModelKey().getKey().equals(sourceRnic.getRouter().getModelKey().getKey());
        if (condition1) {
            return true;
        }

        // If the Distributed Router LIF is connected to the Distributed Router, and the destination and source
        // router interfaces point to each other via the Distributed Router Interface, the 2 routers are connected
        for (int i = 0; i < fullRoutingPath.size() - 2; i++) {
            if (sourceRnic.getModelKey().equals(fullRoutingPath.get(i).getModelKey())) {
                if (destRnic.getModelKey().equals(fullRoutingPath.get(i + 2).getModelKey())) {
                    if (ModelUtils.isRouter(fullRoutingPath.get(i + 1).getModelKey())) {
                        return true;
                    }
                }
                break;
            }
        }

        return false;
    }

    private Path physicalRnicToPhysicalRnicPath(NumberedNetworkInterface sourceNic,
                                                NumberedNetworkInterface destNic) {
        // Both nics must be physical router nics, otherwise IllegalArgumentException is raised
        // before any path is built.
        Preconditions.checkArgument(ModelUtils.isPhysicalRouterNic(sourceNic));
        Preconditions.checkArgument(ModelUtils.isPhysicalRouterNic(destNic));
        logger.error("Returning empty path as physical routers path is not yet implemented.");
        return new Path();
    }

    /**
     * The source and destination halves are built apart and joined with combinePath; a nic
     * matching none of the branches leaves its half empty.
     */
    private Path nicToPhysicalRNicPath(NumberedNetworkInterface sourceNic,
                                       NumberedNetworkInterface destNic) throws Exception {
        Path path1 = new Path();
        Path path2 = new Path();

        if (ModelUtils.isPhysicalRouterNic(sourceNic)) {
            path1 = physicalRnicToSwitchPort(sourceNic);
            path1.getPathNodes().addAll(l2BridgeUIPathResolver.nicToL2Path(destNic).getPathNodes());
        } else if (ModelUtils.isEdgeRouterNic(sourceNic) || ModelUtils.isVnic(sourceNic) || ModelUtils.isDistributedRouterNic(sourceNic)) {
            // For the source side, DR nics share the getHostRef lookup with edge nics and vnics,
            // whereas on the destination side a DR nic must name a designate host.
            path1 = nicToPnicPath(sourceNic, utils.getHostRef(modelGraph, sourceNic, fullRoutingPath));
        } else if (ModelUtils.isNSXTRouterNic(sourceNic)) {
            path1 = nsxtUIPathResolver.nicToL2Path(sourceNic);
        } else if (VelocloudModelUtils.isVelocloudEdgeNic(sourceNic)) {
            path1 = velocloudUIPathResolver.nicToL2Path(sourceNic);
        }

        if (ModelUtils.isPhysicalRouterNic(destNic)) {
            path2 = physicalRnicToSwitchPort(destNic);
            path2.getPathNodes().addAll(l2BridgeUIPathResolver.nicToL2Path(sourceNic).getPathNodes());
        } else if (ModelUtils.isEdgeRouterNic(destNic) || ModelUtils.isVnic(destNic)) {
            path2 = nicToPnicPath(destNic, utils.getHostRef(modelGraph, destNic, fullRoutingPath));
        } else if (ModelUtils.isDistributedRouterNic(destNic)) {
            Reference host = ((RouterInterface) destNic).getDesignateHost();
            // A DR destination with no designate host stops the whole computation with a
            // RuntimeException instead of giving an empty half.
            if (host == null) {
                throw new RuntimeException("Unable to find designate host for LIF " + destNic.getName());
            }
            path2 = nicToPnicPath(destNic, host);
        } else if (ModelUtils.isNSXTRouterNic(destNic)) {
            path2 = nsxtUIPathResolver.nicToL2Path(destNic);
        } else if (VelocloudModelUtils.isVelocloudEdgeNic(destNic)) {
            path2 = velocloudUIPathResolver.nicToL2Path(destNic);
        }
        return utils.combinePath(path1, path2);
    }

    private Path nicToLBNicPath(NumberedNetworkInterface sourceNic,
                                NumberedNetworkInterface destNic) throws Exception {
        Path path1 = new Path();
        Path path2 = new Path();
        logger.info("In nicToLBNicPath");

        // The load-balancer side is a single node holding the VS nic or virtual-server key; only
        // the other side is expanded toward its physical nic.
        if (ModelUtils.isVSNic(sourceNic.getModelKey()) || ModelUtils.isLBVirtualServer(sourceNic.getModelKey())) {
            path1 = physicalRnicToSwitchPort(sourceNic);
        } else if (ModelUtils.isEdgeRouterNic(sourceNic) || ModelUtils.isVnic(sourceNic) || ModelUtils.isDistributedRouterNic(sourceNic)) {
            logger.info("In nicToLBNicPath for {}, {}", sourceNic.getModelKey(), destNic.getModelKey());
            path1 = nicToPnicPath(sourceNic, utils.getHostRef(modelGraph, sourceNic, fullRoutingPath));
        } else if (ModelUtils.isNSXTRouterNic(sourceNic)) {
            path1 = nsxtUIPathResolver.nicToL2Path(sourceNic);
        }

        if (ModelUtils.isVSNic(destNic.getModelKey()) || ModelUtils.isLBVirtualServer(destNic.getModelKey())) {
            path2 = physicalRnicToSwitchPort(destNic);
        } else if (ModelUtils.isEdgeRouterNic(destNic) || ModelUtils.isVnic(destNic)) {
            path2 = nicToPnicPath(destNic, utils.getHostRef(modelGraph, destNic, fullRoutingPath));
        } else if (ModelUtils.isDistributedRouterNic(destNic)) {
            Reference host = ((RouterInterface) destNic).getDesignateHost();
            if (host == null) {
                throw new RuntimeException("Unable to find designate host for LIF " + destNic.getName());
            }
            path2 = nicToPnicPath(destNic, host);
        } else if (ModelUtils.isNSXTRouterNic(destNic)) {
            path2 = nsxtUIPathResolver.nicToL2Path(destNic);
        }
        return utils.combinePath(path1, path2);
    }

    /**
     * Yields a one-node path holding only the nic's own key; no switch port is looked up.
     */
    private Path physicalRnicToSwitchPort(NumberedNetworkInterface nic) {
        Path path = new Path();
        path.addPathNode(PathUtils.pathNode(nic.getModelKey()));
        return path;
    }

    private Path rnicToRnicSameRouterPath(RouterInterface sourceRnic, RouterInterface destRnic) throws Exception {
        Path path = new Path();
        path.addPathNode(PathUtils.pathNode(sourceRnic.getModelKey()));
        // The router is resolved from the source nic unless that nic is an NVE, a TEP or a
        // loopback, in which case the destination nic's router is used; the result is always three
        // nodes: source, router, destination.
        if (!CiscoUtils.isNVE(sourceRnic.getName()) && !sourceRnic.isTep() && !CiscoUtils.isLoopback(sourceRnic.getName())) {
            path.addPathNode(resolveRouter(sourceRnic));
        } else {
            path.addPathNode(resolveRouter(destRnic));
        }
        path.addPathNode(PathUtils.pathNode(destRnic.getModelKey()));
        return path;
    }

    /**
     * Nics that none of the resolvers claim map straight to their router reference, so that
     * reference must be present there.
     */
    private PathNode resolveRouter(RouterInterface sourceRnic) throws Exception {
        if (ModelUtils.isNSXTRouterNic(sourceRnic)) {
            return nsxtUIPathResolver.resolveRouter(sourceRnic);
        } else if (ModelUtils.isDistributedRouterNic(sourceRnic)) {
            return nsxvUIPathResolver.resolveRouter(sourceRnic);
        } else if (VelocloudModelUtils.isVelocloudEdgeNic(sourceRnic)) {
            return velocloudUIPathResolver.resolveRouter(sourceRnic);
        } else {
            logger.info("Resolved router for rnic {} to router {}", sourceRnic.getObjectGuid(), sourceRnic.getRouter().getObjectGuid());
            return PathUtils.pathNode(sourceRnic.getRouter().getModelKey());
        }
    }

    private Path nicToNicLogicalPath(NumberedNetworkInterface sourceVnic,
                                     NumberedNetworkInterface destRnic) throws Exception {
        // Nics on different sites are handled entirely by the nsxt resolver; otherwise each nic's
        // logical path is built on its own and the two are joined.
        if (NSXTPathUtils.areNicsAcrossSites(sourceVnic, destRnic, session)) {
            return nsxtUIPathResolver.getPathAcrossSites(sourceVnic, destRnic);
        } else {
            Path path = getLogicalPath(sourceVnic);
            Path path2 = getLogicalPath(destRnic);
            return utils.combinePath(path, path2);
        }
    }

    private Path getLogicalPath(NumberedNetworkInterface srcNic) {
        // First match wins: policy segment, AWS subnet, Velocloud edge, NSX-T managed, and the
        // nsxv resolver for everything else.
        if (ModelUtils.isConnectedToPolicySegment(srcNic)) {
            return vmcUIPathResolver.nicToL2Path(srcNic);
        } else if (ModelUtils.isConnectedToAWSSubnet(srcNic)) {
            return awsUIPathResolver.lastSegmentPathToInternet(srcNic);
        } else if (VelocloudModelUtils.isVelocloudEdgeNic(srcNic)) {
            return velocloudUIPathResolver.nicToL2Path(srcNic);
        } else if (ModelUtils.isManagedByNSXT(srcNic)) {
            return nsxtUIPathResolver.nicToL2Path(srcNic);
        } else {
            return nsxvUIPathResolver.nicToL2Path(srcNic);
        }
    }

    @VisibleForTesting
    protected Path nicToPnicPath(NumberedNetworkInterface nic, Reference hostRef)
            throws Exception {

        Path path = new Path();
        // With no host reference the path is just the nic's own node, so nicToPhysicalRNicPath
        // still gets a non-empty half.
        if (hostRef == null) {
            logger.info("hostref is null");
            path.addPathNode(PathUtils.pathNode(nic.getModelKey()));
            return path;
        }

        boolean vxlan = false;
        // The nic's layer-2 network decides the route: a virtual-wire backing sets the vxlan flag
        // for the walk below, while an NSX-T L2 network returns early with the resolver's L2 path
        // plus one switch port.
        if (ModelUtils.isEdgeRouterNic(nic) || ModelUtils.isVnic(nic) || ModelUtils.isDistributedRouterNic(nic)) {
            logger.info("In isEdgeRouterNic etc. for {}", nic.getModelKey());
            Processor<Vertex, Vertex> processor =
                    new PathProcessorBuilder(modelGraph)
                            .start(nic.getModelKey().getKey())
                            .rel("layer2Network")
                            .build();

            if (processor.hasNext()) {
                ILayer2Network layer2Network = (ILayer2Network) processor.next().getRawElement();
                if (layer2Network.getBackingNetworkType() == ILayer2Network.BackingNetworkType.VIRTUAL_WIRE) {
                    logger.info("vxlan is true");
                    vxlan = true;
                } else if (layer2Network.getModelKey().getObjectType() == ObjectType.NSXT_L2_NETWORK_VALUE) {
                    Set<ModelKey> pnics = appUtils.getVnicPathSwitchPorts(Reference.createCanonicalRef(nic), Lists.newArrayList(ObjectType.SWITCH_PORT), logger);
                    logger.info("vnic {} pnics {}", nic.getModelKey(), pnics);
                    if (NullOrEmpty.isFalse(pnics)) {
                        Path nicToL2Path = nsxtUIPathResolver.nicToL2Path(nic);
                        path.getPathNodes().addAll(nicToL2Path.getPathNodes());
                        // Only the first element the set's iterator returns is used; an empty or
                        // null set raises a RuntimeException instead.
                        path.addPathNode(PathUtils.pathNode(pnics.iterator().next()));
                        logger.info("Vnic to Pnic path for vnic {} - {}", nic.getModelKey(), path.getPathNodes());
                        return path;
                    } else {
                        throw new RuntimeException("Unable to find Pnic for Vnic " + nic.getName());
                    }
                }
            }
        }

        // The relation from nic to host device L2 switch depends on the nic type: port group for
        // vnics, switch port base for edge router interfaces, layer-2 network for DR interfaces.
        String pathToDeviceL2Switch = "";
        if (nic.getModelKey().getObjectType() == ObjectType.VNIC.getNumber()) {
            pathToDeviceL2Switch = "switchPortGroup.deviceL2Switches";
        } else if (nic.getModelKey().getObjectType() == ObjectType.ROUTER_INTERFACE.getNumber()) {
            if (nic.getSubTypesEnum().contains(ObjectType.VMW_EDGE_ROUTER_INTERFACE)) {
                pathToDeviceL2Switch = "switchPortBase.deviceL2Switches";
            } else if (nic.getSubTypesEnum().contains(ObjectType.VMW_DISTRIBUTED_ROUTER_INTERFACE)) {
                pathToDeviceL2Switch = "layer2Network.deviceL2Switches";
            }
        }
        logger.info("pathToDeviceL2Switch is {}", pathToDeviceL2Switch);

        Map<String, List<Vertex>> storeData = new HashMap<>();
        // Shared first leg: follow that relation and keep only device L2 switches whose host
        // matches hostRef, storing the matches under "vxlan"; the non-vxlan branch extends this
        // same builder.
        PathProcessorBuilder builder =
                new PathProcessorBuilder(modelGraph)
                        .start(nic.getModelKey().getKey())
                        .rel(pathToDeviceL2Switch)
                        .filterClass(VmwareHostDeviceL2Switch.class)
                        .filterFunction(new Predicate<Vertex>() {
                            @Override
                            public boolean apply(@Nullable Vertex input) {
                                VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) input.getRawElement();
                                if (deviceL2Switch.getHost().getModelKey().equals(hostRef.getModelKey())) {
                                    return true;
                                }
                                return false;
                            }
                        })
                        .store("vxlan", storeData);

        List processorCurrentPath = null;

        // The vxlan route takes two walks: the first must store exactly one device L2 switch, or a
        // RuntimeException is raised; the second goes from that switch through its underlay vmknic
        // to switches on the same host, then to their uplink ports.
        if (vxlan) {
            Processor<Vertex, Vertex> processor = builder.build();

            if (processor.hasNext()) {
                processor.next();
            }
            processorCurrentPath = processor.getCurrentPath();
            List<Vertex> vertexList = storeData.get("vxlan");
            ModelKey vxlanDeviceL2SwitchMK = null;
            if (!vertexList.isEmpty() && vertexList.size() == 1) {
                vxlanDeviceL2SwitchMK = (((ModelVertex) vertexList.iterator().next()).getModelKey());
            }

            if (null == vxlanDeviceL2SwitchMK) {
                throw new RuntimeException("Unable to find deviceL2Switch for nic " + nic.getModelKey().getKey());
            }

            PathProcessorBuilder vxlanBuilder =
                    new PathProcessorBuilder(modelGraph)
                            .start(vxlanDeviceL2SwitchMK.getKey())
                            .rel("switchPortBases.underlayVmknic.switchPortGroup.deviceL2Switches")
                            .filterFunction(new Predicate<Vertex>() {
                                @Override
                                public boolean apply(@Nullable Vertex input) {
                                    VmwareHostDeviceL2Switch deviceL2Switch = (VmwareHostDeviceL2Switch) input.getRawElement();
                                    if (deviceL2Switch.getHost().getModelKey().equals(hostRef.getModelKey())) {
                                        return true;
                                    }
                                    return false;
                                }
                            });
            vxlanBuilder.rel("switchPortBases")
                    .filterClass(SwitchPort.class)
                    .filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            SwitchPort sp = (SwitchPort) input.getRawElement();
                            // An uplink port with no underlay vmknic is what this walk counts as
                            // the physical nic.
                            return sp.isUplink() && sp.getUnderlayVmknic() == null;
                        }
                    }).store("pnic", storeData);
            ModelVertex pnic = null;
            Processor<Vertex, Vertex> pnicProcessor = vxlanBuilder.build();
            if (pnicProcessor.hasNext()) {
                pnicProcessor.next();
                pnicProcessor.getCurrentPath();
                vertexList = storeData.get("pnic");
                // Exactly one matching port is appended to the first walk's path; with none or
                // several, only an error is logged and the path ends at the device L2 switch.
                if (!vertexList.isEmpty() && vertexList.size() == 1) {
                    pnic = (ModelVertex) vertexList.iterator().next();
                    processorCurrentPath.add(pnic);
                }
            }

            if (null == pnic) {
                logger.error("Unable to find pnic for nic {}", nic.getModelKey().getKey());
            }
        } else {
            // Without vxlan the shared builder goes on to uplink ports with no underlay vmknic,
            // and only the first result's traversal path is used.
            Processor<Vertex, Vertex> processor =
                    builder.rel("switchPortBases")
                            .filterClass(SwitchPort.class).filterFunction(new Predicate<Vertex>() {
                        @Override
                        public boolean apply(@Nullable Vertex input) {
                            SwitchPort sp = (SwitchPort) input.getRawElement();
                            return sp.isUplink() && sp.getUnderlayVmknic() == null;
                        }
                    })
                            .build();
            if (processor.hasNext()) {
                processor.next();
                processorCurrentPath = processor.getCurrentPath();
            }
        }

        // Only ModelVertex elements of the traversal become nodes, in walk order, e.g. nic, device
        // L2 switch, uplink port; when no walk matched, the path stays empty.
        if (null != processorCurrentPath) {
            Iterable<ModelVertex> filteredPath = Iterables.filter(processorCurrentPath, new Predicate() {
                @Override
                public boolean apply(@Nullable Object input) {
                    return input instanceof ModelVertex;
                }
            });
            for (ModelVertex element : filteredPath) {
                path.addPathNode(new PathNode(new Node(element.getId())));
            }
        }

        return path;
    }

    /**
     * Three segments: source to its L3 VPN endpoint, the middle span from the function applied to
     * fullRoutingPath, and the destination to its endpoint, which is empty for a null destNic. The
     * first two are appended as they are and the third is joined with combinePath.
     */
    private Path nicToNicHybridL3Path(NumberedNetworkInterface sourceNic, NumberedNetworkInterface destNic, Function<List<IEntity>, Path> function) {
        Path finalPath = new Path();
        final Path srcPathTillHybridTunnel = getHybridPathSegmentForNic(sourceNic);
        final Path sourceLRToDestLRHybridSegment = function.apply(fullRoutingPath);
        final Path dstPathTillHybridTunnel = destNic != null ? getHybridPathSegmentForNic(destNic) : new Path();

        srcPathTillHybridTunnel.getPathNodes().forEach(finalPath::addPathNode);
        sourceLRToDestLRHybridSegment.getPathNodes().forEach(finalPath::addPathNode);
        return utils.combinePath(finalPath, dstPathTillHybridTunnel);
    }

    private Path partialL3VPNPathBeginningAtNic(NumberedNetworkInterface beginNic) {
        // Returns an empty Path unless the VPN test holds, so direct callers get nothing for a
        // complete path.
        if (!isPartialPathThroughVPNTunnelForCloudNic(beginNic)) {
            return new Path();
        }
        final Path finalPath = new Path();
        final Path pathUntilTunnel = getHybridPathSegmentForNic(beginNic);
        pathUntilTunnel.getPathNodes().forEach(finalPath::addPathNode);
        // After the source segment come the entities the utility returns from the tunnel onward,
        // up to the first nic it meets.
        final Path pathAfterTunnel = PathUtils.getAllEntitiesFromTunnelTillFirstNicOccurence(fullRoutingPath);
        pathAfterTunnel.getPathNodes().forEach(finalPath::addPathNode);
        return finalPath;
    }

    private Path getHybridPathSegmentForNic(NumberedNetworkInterface nic) {
        // First match wins: policy segment, AWS interface, NSX-T router nic, and the nsxv resolver
        // as the fallback.
        if (ModelUtils.isConnectedToPolicySegment(nic)) {
            return vmcUIPathResolver.resolvePathTillL3VpnEndpoint(nic);
        } else if (ModelUtils.isAWSInterface(nic)) {
            return awsUIPathResolver.resolvePathTillL3VpnEndpoint(nic);
        } else if (ModelUtils.isNSXTRouterNic(nic)) {
            return nsxtUIPathResolver.resolvePathTillL3VpnEndpoint(nic);
        } else {
            return nsxvUIPathResolver.resolvePathTillL3VpnEndpoint(nic);
        }
    }

    /**
     * For a partial path: true when the nic is not a cloud nic, or when it is one and the path holds an L3 VPN tunnel.
     */
    private boolean isPartialPathThroughVPNTunnelForCloudNic(NumberedNetworkInterface nic) {
        // A complete path is never treated as a partial VPN path; for a partial path any non-cloud
        // nic counts as true, and a cloud nic needs an L3 VPN tunnel in the route.
        if (!isRoutingPartial) {
            return false;
        }
        if (!(ModelUtils.isConnectedToPolicySegment(nic) || ModelUtils.isConnectedToAWSSubnet(nic))) {
            return true;
        } else {
            final IEntity vpnTunnelEntity = PathUtils.locateL3VPNTunnel(fullRoutingPath);
            return vpnTunnelEntity != null;
        }
    }

    private boolean isPartialPathThroughDxForCloudNic(NumberedNetworkInterface nic) {
        if (!isRoutingPartial) {
            return false;
        }
        // Unlike the VPN test, a non-cloud nic gives false here; a cloud nic on a partial path
        // needs a DX tunnel somewhere in fullRoutingPath.
        if (!(ModelUtils.isConnectedToPolicySegment(nic) || ModelUtils.isConnectedToAWSSubnet(nic))) {
            logger.info("Nic {} is not a cloud nic.", nic.getModelKey());
            return false;
        } else {
            final IEntity tunnelEntity = PathUtils.locateDxTunnel(fullRoutingPath);
            return tunnelEntity != null;
        }
    }
}
