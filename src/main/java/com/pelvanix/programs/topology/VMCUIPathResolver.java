/*
 * Builds display paths between VM network interfaces on policy-managed segments, from a
 * precomputed routing path of model entities. resolveCloudNicToNic sorts that routing path into
 * one case: no logical router, routers without a VMC provider, a provider, or an IPsec tunnel. It
 * then joins NIC nodes, synthetic host logical ports, routers and providers into a Path in
 * forwarding order. Synthetic ports and hosts are cached in caller-supplied concurrent maps keyed
 * by strings, so later resolutions can reuse the same PathNode or HostData. Each router, segment
 * or provider is looked up in the routing path, and a miss raises IllegalStateException.
 */
package com.pelvanix.programs.topology;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;
import static com.pelvanix.common.utils.NullOrEmpty.isTrue;
import static com.pelvanix.model.core.utils.ModelUtils.isConnectedToPolicySegment;
import static com.pelvanix.model.core.utils.ModelUtils.isVnic;
import static com.pelvanix.model.core.utils.PathUtils.isHybridPath;
import static com.pelvanix.model.core.utils.PathUtils.pathNode;

import com.google.common.annotations.VisibleForTesting;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.HostData;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.Layer2Network;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.VirtualMachineData;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.IReadSession;

import java.util.List;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Holds no state of its own beyond the injected collections, so the cache maps decide what is
 * shared between calls and resolvers.
 */
public class VMCUIPathResolver extends UIPathResolver implements ICloudUIPathResolver {
    private static final String VMC_PROPERTY_NAME = "VMC";
    /**
     * Ordered entities of the computed route; every lookup searches it, and its last element
     * decides the internet case, so it must not be empty.
     */
    private final List<IEntity> fullRoutingPath;
    private final VMToVMTopologyUtils utils;
    /**
     * Caches port nodes under either a "routerKey:segmentModelKey" or a "segmentKey:vnicModelKey"
     * string, so a port added once is reused by later paths.
     */
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;
    /**
     * Keyed by a router's key string; the synthetic HostData stored here becomes the host of every
     * synthetic router port for that router.
     */
    private final ConcurrentMap<String, HostData> dummySDDCRouterHostMap;
    private final ModelGraph modelGraph;

    /**
     * The dummyDDRMap goes only to the superclass; the other collections are kept by reference, so
     * entries added here are visible to the caller.
     */
    VMCUIPathResolver(final IReadSession session,
                      final ConcurrentMap<String, PathNode> dummyDDRMap,
                      final List<IEntity> fullRoutingPath,
                      final ConcurrentMap<String, PathNode> dummyHostLPMap,
                      final ConcurrentMap<String, HostData> dummySDDCHostMap,
                      final ModelGraph modelGraph) {
        super(session, dummyDDRMap);
        this.fullRoutingPath = fullRoutingPath;
        this.utils = new VMToVMTopologyUtils();
        this.dummyHostLPMap = dummyHostLPMap;
        this.dummySDDCRouterHostMap = dummySDDCHostMap;
        this.modelGraph = modelGraph;
    }

    @Override
    public Path nicToL2Path(final NumberedNetworkInterface nic) {
        checkNotNull(nic, "VNIC cannot be null");
        checkArgument(isConnectedToPolicySegment(nic), "VNic should be managed by VMC %s", nic.getModelKey());
        if (isPathToInternet()) {
            return lastSegmentPathToInternet(nic);
        } else if (isSingleNicAtSourcePresentInPath(nic)) {
            return lastSegmentPathForNoNicPairs(nic);
        }
        Path path = getNicToL2PathSegment(nic);
        return path;
    }

    /**
     * Compares the object type of the last routing-path entity; get(size() - 1) throws
     * IndexOutOfBoundsException on an empty list.
     */
    private boolean isPathToInternet() {
        return fullRoutingPath.get(fullRoutingPath.size() - 1)
                .getModelKey().getObjectType() == ObjectType.SECURITY_INTERNET_VALUE;
    }

    @Override
    public PathNode resolveRouter(final RouterInterface sourceRnic) throws Exception {
        throw new UnsupportedOperationException(String.format("Operation not supported for VMC based paths for soure nic %s",
                sourceRnic.getModelKey()));
    }

    /**
     * Creates the synthetic host logical port standing for where a vNIC attaches. The host comes
     * from the VM found in the routing path, or else from utils.hostForVnic on the model graph.
     * Error 6076 is thrown only when the vNIC has no VM reference at all.
     */
    private HostLPort createEphemeralPortForVnic(final Vnic vnic) {
        final ModelKey vmKey = vnic.getVirtualMachine() != null ? vnic.getVirtualMachine().getModelKey() : null;
        final VirtualMachineData vm = vmKey != null
                ? (VirtualMachineData) PathUtils.locate(fullRoutingPath, vmKey) : null;
        if (vm == null && vnic.getVirtualMachine() == null) {
            logger.warn("VM associated with VNIC {} cannot be found. Skipping HostLPort creation", vnic.getModelKey());
            throw new PathComputationException(6076,
                    ErrorCodes.getPathErrorMsg(String
                            .format("VM for Vnic %s deleted", vnic.getName())));
        }
        final Reference hostRef = vm != null ? vm.getHost() :
                new Reference(utils.hostForVnic(modelGraph, vnic).getModelKey());
        final HostLPort hostLPort = new HostLPort();
        hostLPort.setHost(hostRef);
        hostLPort.setLayer2Network(vnic.getLayer2Network());
        // The port id counts down from Long.MAX_VALUE, e.g. a vNIC with object id 42 gets
        // Long.MAX_VALUE - 42, with the vNIC's customer id.
        hostLPort.setModelKey(ModelKey.create(vnic.getModelKey().getCustomerId(),
                ObjectType.HOST_LOGICAL_PORT_VALUE, Long.MAX_VALUE - vnic.getModelKey().getObjectId()));
        return hostLPort;
    }

    @Override
    public Path resolveCloudNicToNic(final NumberedNetworkInterface sourceNic,
                                     final NumberedNetworkInterface destNic) {
        checkNotNull(sourceNic, "Source NIC is null");
        checkNotNull(destNic, "Dest nic is null");
        checkArgument(isConnectedToPolicySegment(sourceNic), "Source NIC %s not managed by policy",
                sourceNic.getModelKey());
        checkArgument(isConnectedToPolicySegment(destNic), "Dest NIC %s not managed by policy",
                destNic.getModelKey());

        //Error out if Source and Destination VMs are in different SDDCs
        checkSourceAndDestinationVMsInSameSDDC(sourceNic, destNic);

        // With no logical router on the route, the two NIC-to-port legs are simply joined, source
        // first.
        if (isIntraSegmentPath()) {
            final Path path1 = nicToL2Path(sourceNic);
            final Path path2 = nicToL2Path(destNic);
            return utils.combinePath(path1, path2);
        } else if (isInterSegmentPathOnSameNetwork()) {
            return getInterSegmentPathOnSameNetwork(sourceNic, destNic);
        } else if (isInterSegmentPathOnDifferentNetwork(sourceNic, destNic)) {
            return getInterSegmentPathAcrossProvider(sourceNic, destNic);
        } else if (isHybridPath(fullRoutingPath, sourceNic, destNic, ObjectType.IPSEC_VPN_TUNNEL)) {
            return getVPNPath(sourceNic, destNic);
        }
        return new Path();
    }

    @Override
    public Path lastSegmentPathToInternet(final NumberedNetworkInterface nic) {
        return resolvePathTillL3VpnEndpoint(nic);
    }

    @Override
    public Path lastSegmentPathForNoNicPairs(final NumberedNetworkInterface nic) {
        if (nic == null) {
            return new Path();
        }
        return resolvePathTillL3VpnEndpoint(nic);
    }

    @Override
    public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
        checkNotNull(nic, "VNIC is null");
        checkArgument(isConnectedToPolicySegment(nic), "VNIC %s is not managed by policy", nic.getModelKey());
        final Path finalPath = new Path();
        final IEntity sourceL2 = getL2ForNicFromRoutingPath(nic);
        if (isTrue(((Layer2Network) sourceL2).getGatewayEntities())) {
            logger.error("Policy segment {} does not have any associated T1 router", sourceL2.getModelKey());
            throw new PathComputationException(6055, ErrorCodes.getPathErrorMsg("No T1 router found for segment"));
        }
        final IEntity srcNetwork = getNetworkRouterForSegment((Layer2Network) sourceL2);
        if (isTrue(((LogicalRouter) srcNetwork).getDefaultGateways())) {
            logger.error("There is no T0 router associated with T1 router {}", srcNetwork.getModelKey());
            throw new PathComputationException(6044,
                    ErrorCodes.getPathErrorMsg(String.format("No upstream Provider found for Network router %s",
                            srcNetwork.getModelKey())));
        }
        final IEntity provider = getProviderForNetwork((LogicalRouter) srcNetwork);
        final Path path1 = getNicToL2PathSegment(nic);
        // Copies the nodes rather than reusing path1, so later additions go only to finalPath.
        path1.getPathNodes().forEach(finalPath::addPathNode);
        // This cache entry uses the same router:segment key as getInterSegmentPathOnSameNetwork,
        // so each segment of this router gets its own port node.
        final String dummyHostLPKey = String.format("%s:%s", srcNetwork.getModelKey().getKey(), sourceL2.getModelKey());
        if (this.dummyHostLPMap.containsKey(dummyHostLPKey)) {
            finalPath.addPathNode(this.dummyHostLPMap.get(dummyHostLPKey));
        } else {
            final HostLPort srcEphemeralPort = createEphemeralPortForTier1Router((LogicalRouter) srcNetwork,
                    (Layer2Network) sourceL2, nic.getManager().getModelKey());
            // A cached port node is reused as is; only a newly built port is stored, and
            // putIfAbsent keeps an entry another thread stored first.
            if (srcEphemeralPort != null) {
                PathNode node = addEntityNode(srcEphemeralPort, finalPath);
                this.dummyHostLPMap.putIfAbsent(dummyHostLPKey, node);
            }
        }
        // Router and provider are added after the port, matching the order traffic leaves the
        // segment.
        addEntityNode(srcNetwork, finalPath);
        addEntityNode(provider, finalPath);
        return finalPath;
    }

    /**
     * Resolves the NIC's segment through the routing path, not the NIC's own reference, so the
     * entity returned is the routing path's copy; a segment missing from the route raises
     * IllegalStateException.
     */
    private IEntity getL2ForNicFromRoutingPath(final NumberedNetworkInterface nic) {
        IEntity sourceL2 = PathUtils.locate(fullRoutingPath, nic.getLayer2Network().getModelKey());
        validateEntityFromRoutingPath(sourceL2,  nic.getLayer2Network().getModelKey());
        return sourceL2;
    }

    private void validateEntityFromRoutingPath(IEntity entity, ModelKey mk) {
        if (entity == null) {
            throw new IllegalStateException(String.format("Entity %s from routing path not found", mk));
        }
    }

    /**
     * The node id is the entity's model-key string and the entity is its data; the node is
     * returned so callers can cache it.
     */
    private PathNode addEntityNode(final IEntity entity, final Path finalPath) {
        final Node networkNode = new Node(entity.getModelKey().getKey()).setData(entity);
        final PathNode node = new PathNode(networkNode);
        finalPath.addPathNode(node);
        return node;
    }

    @VisibleForTesting
    boolean isIntraSegmentPath() {
        final List<IEntity> networkEntity = fullRoutingPath.stream()
                .filter((e) -> e.getModelKey().getObjectType() == ObjectType.LOGICAL_ROUTER_VALUE)
                .collect(Collectors.toList());
        return networkEntity.isEmpty();
    }

    @VisibleForTesting
    boolean isInterSegmentPathOnSameNetwork() {
        if (isIntraSegmentPath()) {
            return false;
        }
        final List<IEntity> providerEntity = fullRoutingPath.stream()
                .filter(new Predicate<IEntity>() {
                    @Override
                    public boolean test(final IEntity entity) {
                        if (entity.getModelKey().getObjectType() != ObjectType.LOGICAL_ROUTER_VALUE) {
                            return false;
                        }
                        final ILogicalRouter lr = (ILogicalRouter)entity;
                        return lr.isVMCProvider();
                    }
                })
                .collect(Collectors.toList());

        return providerEntity.isEmpty();
    }

    @VisibleForTesting
    boolean isInterSegmentPathOnDifferentNetwork(final NumberedNetworkInterface sourceNic, final NumberedNetworkInterface destNic) {
        if (isInterSegmentPathOnSameNetwork()) {
            return false;
        }
        return !isHybridPath(fullRoutingPath, sourceNic, destNic, ObjectType.IPSEC_VPN_TUNNEL);
    }

    /**
     * Order is source NIC up to its provider, then the located tunnel, then the destination side
     * from resolvePathTillL3VpnEndpoint handed to utils.combinePath with finalPath.
     */
    private Path getVPNPath(final NumberedNetworkInterface sourceNic, final NumberedNetworkInterface destNic) {
        final Path finalPath = new Path();

        final Path srcVpnPath = resolvePathTillL3VpnEndpoint(sourceNic);
        srcVpnPath.getPathNodes().forEach(finalPath::addPathNode);

        final IEntity tunnelEntity = PathUtils.locateL3VPNTunnel(fullRoutingPath);
        addEntityNode(tunnelEntity, finalPath);

        final Path dstVpnPath = resolvePathTillL3VpnEndpoint(destNic);
        utils.combinePath(finalPath, dstVpnPath);

        return finalPath;
    }

    /**
     * Builds source leg, source tier-1 port, source router, provider, destination router,
     * destination tier-1 port, then the destination leg. Only the source router's provider is
     * added. These router ports are built fresh on each call and not put in dummyHostLPMap.
     */
    private Path getInterSegmentPathAcrossProvider(final NumberedNetworkInterface sourceNic,
                                                   final NumberedNetworkInterface destNic) {
        final Path finalPath = new Path();
        final IEntity sourceL2 = getL2ForNicFromRoutingPath(sourceNic);
        final IEntity srcNetwork = getNetworkRouterForSegment((Layer2Network) sourceL2);
        final IEntity provider = getProviderForNetwork((LogicalRouter) srcNetwork);

        final IEntity destL2 = getL2ForNicFromRoutingPath(destNic);
        final IEntity destNetwork = getNetworkRouterForSegment((Layer2Network) destL2);

        final Path path1 = nicToL2Path(sourceNic);
        path1.getPathNodes().forEach(finalPath::addPathNode);
        final HostLPort srcEphemeralPort = createEphemeralPortForTier1Router((LogicalRouter) srcNetwork,
                (Layer2Network) sourceL2, sourceNic.getManager().getModelKey());
        if (srcEphemeralPort != null) {
            addEntityNode(srcEphemeralPort, finalPath);
        }
        addEntityNode(srcNetwork, finalPath);
        addEntityNode(provider, finalPath);
        addEntityNode(destNetwork, finalPath);

        final HostLPort destEphemeralPort = createEphemeralPortForTier1Router((LogicalRouter) destNetwork,
                (Layer2Network) destL2, destNic.getManager().getModelKey());
        if (destEphemeralPort != null) {
            addEntityNode(destEphemeralPort, finalPath);
        }

        final Path path2 = nicToL2Path(destNic);
        utils.combinePath(finalPath, path2);

        return finalPath;
    }

    /**
     * Takes the first default gateway the collection's iterator yields, so with several gateways
     * the collection's order decides the provider; an empty collection throws
     * NoSuchElementException.
     */
    private IEntity getProviderForNetwork(final LogicalRouter srcNetwork) {
        final ModelKey providerMk = srcNetwork.getDefaultGateways().iterator().next().getModelKey();
        final IEntity provider = PathUtils.locate(fullRoutingPath, providerMk);
        validateEntityFromRoutingPath(provider, providerMk);
        return provider;
    }

    /**
     * Uses the segment's first gateway entity as its router; callers other than
     * resolvePathTillL3VpnEndpoint make no emptiness check first.
     */
    private IEntity getNetworkRouterForSegment(final Layer2Network sourceL2) {
        final ModelKey srcNetworkMk = sourceL2.getGatewayEntities().iterator().next().getModelKey();
        final IEntity srcNetwork = PathUtils.locate(fullRoutingPath, srcNetworkMk);
        validateEntityFromRoutingPath(srcNetwork, srcNetworkMk);
        return srcNetwork;
    }

    /**
     * Both segments are treated as attached to the source segment's router. Ports are cached per
     * router and segment, so two different segments give two distinct port nodes around the single
     * router node.
     */
    private Path getInterSegmentPathOnSameNetwork(final NumberedNetworkInterface sourceNic,
                                                  final NumberedNetworkInterface destNic) {
        final IEntity segmentEntity = getL2ForNicFromRoutingPath(sourceNic);
        final Layer2Network segmentL2 = (Layer2Network) segmentEntity;

        final IEntity destSegmentEntity = getL2ForNicFromRoutingPath(destNic);
        final Layer2Network destSegmentL2 = (Layer2Network) destSegmentEntity;
        final IEntity networkEntity = getNetworkRouterForSegment(segmentL2);
        final Path path1 = nicToL2Path(sourceNic);
        final Path path2 = nicToL2Path(destNic);

        final Path finalPath = new Path();
        path1.getPathNodes().forEach(finalPath::addPathNode);
        // Reassigned below for the destination segment, so one variable serves both cache lookups.
        String dummyHostLPKey = String.format("%s:%s", networkEntity.getModelKey().getKey(), segmentL2.getModelKey());
        if (this.dummyHostLPMap.containsKey(dummyHostLPKey)) {
            finalPath.addPathNode(this.dummyHostLPMap.get(dummyHostLPKey));
        } else {
            final HostLPort srcEphemeralPort = createEphemeralPortForTier1Router((LogicalRouter) networkEntity,
                    segmentL2, sourceNic.getManager().getModelKey());
            if (srcEphemeralPort != null) {
                PathNode node = addEntityNode(srcEphemeralPort, finalPath);
                this.dummyHostLPMap.putIfAbsent(dummyHostLPKey, node);
            }
        }
        addEntityNode(networkEntity, finalPath);

        dummyHostLPKey = String.format("%s:%s", networkEntity.getModelKey().getKey(), destSegmentL2.getModelKey());
        if (this.dummyHostLPMap.containsKey(dummyHostLPKey)) {
            finalPath.addPathNode(this.dummyHostLPMap.get(dummyHostLPKey));
        } else {
            final HostLPort destEphemeralPort = createEphemeralPortForTier1Router((LogicalRouter) networkEntity,
                    destSegmentL2, destNic.getManager().getModelKey());
            if (destEphemeralPort != null) {
                final PathNode node = addEntityNode(destEphemeralPort, finalPath);
                this.dummyHostLPMap.putIfAbsent(dummyHostLPKey, node);
            }
        }
        // The destination leg is joined last, after the destination-side router port.
        utils.combinePath(finalPath, path2);
        return finalPath;
    }

    /**
     * Builds a port on the given segment for a tier-1 router. Its synthetic host is looked up by
     * router key and created only on a miss. A new host takes its manager from the vNIC's manager
     * key and an id of Long.MAX_VALUE minus the segment's object id.
     */
    private HostLPort createEphemeralPortForTier1Router(final LogicalRouter router,
                                                        final Layer2Network layer2Network,
                                                        final ModelKey vnicManager) {
        final HostLPort routerHostLPort = new HostLPort();

        // Create a dummy host for the dummy router host lport
        HostData dummyRouterHost = this.dummySDDCRouterHostMap.get(router.getModelKey().getKey());
        if (dummyRouterHost == null) {
            dummyRouterHost = new HostData();
            dummyRouterHost.setModelKey(ModelKey.create(router.getModelKey().getCustomerId(),
                    ObjectType.HOST_VALUE, Long.MAX_VALUE - layer2Network.getModelKey().getObjectId()));
            dummyRouterHost.setManager(new Reference(vnicManager));
        }

        routerHostLPort.setHost(new Reference(dummyRouterHost.getModelKey()));
        routerHostLPort.setLayer2Network(new Reference(layer2Network.getModelKey()));
        // Host and port share the same number but differ in object type, e.g. segment object id 7
        // gives HOST and HOST_LOGICAL_PORT keys both ending in Long.MAX_VALUE - 7.
        routerHostLPort.setModelKey(ModelKey.create(router.getModelKey().getCustomerId(),
                ObjectType.HOST_LOGICAL_PORT_VALUE, Long.MAX_VALUE - layer2Network.getModelKey().getObjectId()));
        logger.debug("Created dummy router host LPort with ModelKey : {}", routerHostLPort.getModelKey());
        // putIfAbsent leaves an existing host for this router in place, so the first host created
        // for a router is the one later calls find.
        this.dummySDDCRouterHostMap.putIfAbsent(router.getModelKey().getKey(), dummyRouterHost);

        return routerHostLPort;
    }

    private HostLPort createEphemeralPortForTier0Router(final LogicalRouter router, final ModelKey vnicManager) {
        final HostLPort routerHostLPort = new HostLPort();

        // Create a dummy host for the dummy router host lport
        final ModelKey tier1RouterMk = router.getDirectlyConnectedGateways().iterator().next().getModelKey();
        HostData dummyRouterHost = this.dummySDDCRouterHostMap.get(tier1RouterMk.getKey());
        if (dummyRouterHost == null) {
            dummyRouterHost = new HostData();
            dummyRouterHost.setModelKey(ModelKey.create(router.getModelKey().getCustomerId(),
                    ObjectType.HOST_VALUE, Long.MAX_VALUE - (1 + this.dummySDDCRouterHostMap.size())));
            dummyRouterHost.setManager(new Reference(vnicManager));
        }

        routerHostLPort.setHost(new Reference(dummyRouterHost.getModelKey()));
        routerHostLPort.setModelKey(ModelKey.create(router.getModelKey().getCustomerId(),
                ObjectType.HOST_LOGICAL_PORT_VALUE, Long.MAX_VALUE - (1 + this.dummyHostLPMap.size())));
        this.dummySDDCRouterHostMap.putIfAbsent(router.getModelKey().getKey(), dummyRouterHost);

        return routerHostLPort;
    }

    /**
     * Always starts with the NIC's own node. Only vNICs get a second node: a cached port for
     * "segmentKey:vnicModelKey", or a new port whose VMC property holds the port's host key. Other
     * NIC kinds yield a one-node path.
     */
    private Path getNicToL2PathSegment(final NumberedNetworkInterface nic) {
        final Path path = new Path();
        path.addPathNode(pathNode(nic.getModelKey()));
        if (isVnic(nic)) {
            final Vnic vnic = (Vnic) nic;
            final String dummyHostLPKey = String.format("%s:%s",
                    vnic.getLayer2Network().getModelKey().getKey(),
                    vnic.getModelKey());
            if (this.dummyHostLPMap.containsKey(dummyHostLPKey)) {
                path.addPathNode(this.dummyHostLPMap.get(dummyHostLPKey));
            } else {
                final HostLPort ephemeralPort = createEphemeralPortForVnic(vnic);
                final PropertyBag properties = new PropertyBag();
                if (ephemeralPort != null) {
                    properties.setProperty(VMC_PROPERTY_NAME, ephemeralPort.getHost().getModelKey().getKey());
                    final Node n = new Node(ephemeralPort.getModelKey().getKey(), properties).setData(ephemeralPort);
                    final PathNode node = new PathNode(n);
                    path.addPathNode(node);
                    this.dummyHostLPMap.putIfAbsent(dummyHostLPKey, node);
                }
            }
        }
        return path;
    }

    // Check if only One NIc is found on path and that nic is same as input
    private boolean isSingleNicAtSourcePresentInPath(final NumberedNetworkInterface nic) {
        if (nic == null) {
            return false;
        }
        // Counts every NumberedNetworkInterface on the route, e.g. a route holding only this NIC
        // gives true, while one holding both source and destination NICs gives false.
        final List<IEntity> nics = fullRoutingPath.stream()
                .filter((e) -> e instanceof NumberedNetworkInterface)
                .collect(Collectors.toList());
        return nics.size() == 1 && nics.iterator().next().getModelKey().equals(nic.getModelKey());
    }

    /**
     * The manager model key serves as the SDDC identity. NICs with different managers fail with
     * error 6011 unless the route is an IPsec hybrid path, which may span SDDCs.
     */
    private void checkSourceAndDestinationVMsInSameSDDC(final NumberedNetworkInterface sourceNic,
                                                        final NumberedNetworkInterface destNic) {
        final boolean isL3VPNPath = isHybridPath(fullRoutingPath, sourceNic, destNic, ObjectType.IPSEC_VPN_TUNNEL);
        final boolean isOnSameSDDC = sourceNic.getManager().getModelKey().equals(destNic.getManager().getModelKey());

        if (!isL3VPNPath && !isOnSameSDDC) {
            throw new PathComputationException(6011,
                    "Source and Destination VM are not in the same SDDC.");
        }
    }
}
