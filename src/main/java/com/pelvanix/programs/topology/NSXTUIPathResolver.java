/*
 * Turns entries of one NSX-T routing path into UI path nodes, reading the shared fullRoutingPath
 * list throughout. locate finds an entity's index in that list, and backtrackToGetTN walks
 * backward from an index to a service router, VNIC or CIF to find the transport node.
 * resolveRouter maps a router interface to the following service router, or to a dummy DDR built
 * from the distributed router and that transport node. nicToL2Path and getPathAcrossSites build
 * nic-side paths ending in a dummy host logical port, and the cross-site case joins two halves
 * with an rtep tunnel node. Dummy host LP nodes are cached in a map passed in from outside and
 * guarded by locking on that map.
 */
package com.pelvanix.programs.topology;

import com.google.common.base.Preconditions;
import com.pelvanix.common.ErrorCodes;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.model.ModelGraph;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.HostLPort;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.NumberedNetworkInterface;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.KubernetesUtils;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.utils.PathUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.Path;
import com.pelvanix.model.graph.PathNode;
import com.pelvanix.model.graph.PropertyBag;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.vmware.nsxt.core.NSXTL2ForwarderStatus;
import com.pelvanix.model.vmware.nsxt.core.NSXTLayer2NetworkRuntime;
import com.pelvanix.model.vmware.nsxt.core.NSXTTransportNode;
import com.pelvanix.model.vmware.vcenter.core.Vnic;
import com.pelvanix.storage.session.IReadSession;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

/**
 * Resolves NSX-T routing paths into UI paths, using dummy host LPs, dummy DDRs and rtep tunnel nodes.
 */
public class NSXTUIPathResolver extends UIPathResolver {
    /**
     * Relation path passed to traverseRelation to reach the RTEP references of an edge node,
     * starting from its model key.
     */
    public static final String EDGE_RTEP_PATH = "->rteps";
    private VMToVMTopologyUtils utils;
    private ModelGraph modelGraph;
    /**
     * Ordered entities of the routing path being resolved; locate returns its size for an absent
     * key, so every caller checks against that size.
     */
    private List<IEntity> fullRoutingPath;
    /**
     * Cache of dummy host LP nodes keyed by "<lp key>-<tn key>"; its size also feeds the synthetic
     * model keys made in getOrCreateDummyHostLP.
     */
    private final ConcurrentMap<String, PathNode> dummyHostLPMap;

    NSXTUIPathResolver(VMToVMTopologyUtils utils, IReadSession session, ModelGraph modelGraph, List<IEntity> fullRoutingPath,
                       ConcurrentMap<String, PathNode> dummyDDRMap, ConcurrentMap<String, PathNode> dummyHostLPMap) {
        // The inherited session is used later for name and runtime lookups, and dummyDDRMap goes
        // to the inherited dummy DDR handling.
        super(session, dummyDDRMap);
        this.utils = utils;
        this.modelGraph = modelGraph;
        this.fullRoutingPath = fullRoutingPath;
        this.dummyHostLPMap = dummyHostLPMap;
    }

    /**
     * Dummy DDR host names are directly router names in NSXT case
     *
     * @param routerName Name of the logical router being resolved
     * @param hostName   Name of the host node to which router is being resolved
     * @return Modified router name based on pre-defined rule
     */
    @Override
    protected String dummyDDRNameGenerator(String routerName, String hostName) {
        return routerName;
    }

    /**
     * Example: path [vnic, rnic, DR] with rnic at index 1 gives the DR at index 2; backtracking
     * from index 1 reaches the vnic at 0, whose VM key yields the transport node used for the
     * dummy DDR.
     */
    @Override
    public PathNode resolveRouter(RouterInterface sourceRnic) throws Exception {
        Preconditions.checkArgument(ModelUtils.isNSXTRouterNic(sourceRnic), "RI should be of NSX-T vrf");
        // Needed because backtrackToGetTN clamps its start to size - 1, and an empty path would
        // leave nothing to resolve.
        Preconditions.checkArgument(!fullRoutingPath.isEmpty(), "Routing path is empty");

        // If the RI is not in the path, riIndex equals the path size, the bounds check below fails
        // and error 6032 is thrown.
        int riIndex = locate(sourceRnic.getModelKey());
        logger.info("Index of RI {} in the path is {}", sourceRnic.getModelKey().getKey(), riIndex);
        //The next LR in the path, even after fwd expansion should be the immediate next entry
        if ((riIndex + 1) < fullRoutingPath.size()) {
            IEntity lr = fullRoutingPath.get(riIndex + 1);
            // The service router test comes first, so an entity carrying both subtypes is returned
            // as a service router.
            if (lr.getSubTypesEnum().contains(ObjectType.NSXT_SERVICE_ROUTER)) {
                return PathUtils.pathNode(lr.getModelKey());
            } else if (lr.getSubTypesEnum().contains(ObjectType.NSXT_DISTRIBUTED_ROUTER)) {
                PathNode dummyDDR = null;
                // The walk starts at the RI's own index, not at the DR's, so the transport node
                // comes from the entities before the RI.
                NSXTTransportNode transportNode = backtrackToGetTN(riIndex);
                if (transportNode != null) {
                    logger.info("Found TN {} for DR {} of RI {}", transportNode.getModelKey().getKey(), lr.getModelKey().getKey(),
                            sourceRnic.getModelKey().getKey());
                    dummyDDR = getOrCreateDummyDDR(Reference.createCanonicalRef(lr), Reference.createCanonicalRef(transportNode));
                    return dummyDDR;
                } else {
                    logger.error("NSX-T: Could not find transport node for distributed router {}", lr.getModelKey());
                    throw new PathComputationException(6031,
                            ErrorCodes.getPathErrorMsg(String.format("Unable to find transport node for distributed router %s", lr.getName())));
                }
            }
        }
        // Reached when the RI is the last entry, is absent from the path, or is followed by an
        // entity that is neither SR nor DR.
        logger.error("NSX-T: Could not find SR or DR for RI {}", sourceRnic.getModelKey());
        throw new PathComputationException(6032,
                ErrorCodes.getPathErrorMsg(String.format("Unable to resolve logical router for rnic %s", sourceRnic.getName())));
    }

    @Override
    public Path resolvePathTillL3VpnEndpoint(NumberedNetworkInterface nic) {
        // The result is a single node: the RI's internal VRF when set, otherwise its router.
        Preconditions.checkArgument(ModelUtils.isNSXTRouterNic(nic), "Nic is not an NSXT Router Nic");
        Path path = new Path();
        RouterInterface ri = (RouterInterface) nic;
        if (ri.getInternalVrf() == null) {
            path.addPathNode(PathUtils.pathNode(ri.getRouter().getModelKey()));
        } else {
            path.addPathNode(PathUtils.pathNode(ri.getInternalVrf().getModelKey()));
        }
        return path;
    }

    /**
     * @param i can be index of RNIC or SR of a DR
     * @return transport node found by walking back the routing path from the index, or null if none is found
     */
    private NSXTTransportNode backtrackToGetTN(int i) {
        ModelKey key = null;
        ObjectType subType = null;
        // Clamps the start into the list: with size 5, a not-found index of 5 starts at 4 and -1
        // starts at 0; an empty list gives -1 and the loop does not run.
        int start = Math.min(Math.max(0, i), fullRoutingPath.size() - 1);
        for (int j = start; j >= 0; j--) {
            IEntity entity = fullRoutingPath.get(j);
            // subType is set only for a service router, so VNIC and CIF hits reach
            // getTransportNode with a null subtype.
            if (entity.getSubTypesEnum().contains(ObjectType.NSXT_SERVICE_ROUTER)) {
                key = entity.getModelKey();
                subType = ObjectType.NSXT_SERVICE_ROUTER;
                break;
            } else if (entity.getModelKey().getObjectType() == ObjectType.VNIC_VALUE) {
                Vnic vnic = (Vnic) entity;
                if (vnic.getVirtualMachine() != null) {
                    key = vnic.getVirtualMachine().getModelKey();
                }
                break;
            } else if (KubernetesUtils.isCIF(entity.getModelKey())) {
                key = entity.getModelKey();
                break;
            }
        }
        NSXTTransportNode transportNode = null;
        if (key != null) {
            transportNode = utils.getTransportNode(modelGraph, key, subType);
        }
        return transportNode;
    }

    /**
     * @param nic from which to resolve L2Path
     * @return path of the form <nic> or <nic> -> <LP> -> TN
     */
    @Override
    public Path nicToL2Path(NumberedNetworkInterface nic) {
        // Vnics and CIFs take their LP from getLp and their transport node from their own key;
        // NSX-T router nics take the switch port and a node found by backtracking from their VRF's
        // position.
        Preconditions.checkArgument(ModelUtils.isManagedByNSXT(nic), "NIC should be managed by NSX-T");

        Path path = new Path();
        //add nic as child
        path.addPathNode(PathUtils.pathNode(nic.getModelKey()));

        Reference lpRef = null;
        NSXTTransportNode tn = null;
        // The LP reference is read before the transport node is looked up, and no lookup happens
        // when the nic has no LP.
        if (ModelUtils.isVnic(nic) || KubernetesUtils.isCIF(nic.getModelKey())) {
            lpRef = nic.getLp();
            if (lpRef != null) {
                tn = utils.getTransportNode(modelGraph, nic.getModelKey(), null);
            }
        } else if (ModelUtils.isNSXTRouterNic(nic)) {
            RouterInterface ri = (RouterInterface) nic;
            lpRef = ri.getSwitchPortBase();
            if (lpRef != null) {
                // The internal VRF is preferred over the router, matching
                // resolvePathTillL3VpnEndpoint.
                ModelKey intVrfMK = ri.getInternalVrf() == null ? ri.getRouter().getModelKey() : ri.getInternalVrf().getModelKey();
                int vrfIndex = locate(intVrfMK);
                // locate returned the size, meaning the VRF is absent; the RI's own index is tried
                // next, and if that is also absent backtrackToGetTN clamps to the last entry.
                if (vrfIndex >= fullRoutingPath.size()) {
                    logger.info("could not locate vrf {} for ri {} in the path", intVrfMK, ri.getModelKey());
                    vrfIndex = locate(ri.getModelKey());
                }
                tn = backtrackToGetTN(vrfIndex);
            }
        }

        // Both parts are required; otherwise the path holds only the nic.
        if (lpRef != null && tn != null) {
            logger.info("nic {} connected to lp {} on tn {}", nic.getModelKey().getKey(), lpRef.getModelKey().getKey(),
                    tn.getModelKey().getKey());
            path.addPathNode(getOrCreateDummyHostLP(Reference.createCanonicalRef(tn), lpRef));
        }
        return path;
    }

    /**
     * Linear scan returning the first matching index, or fullRoutingPath.size() when nothing
     * matches.
     */
    private int locate(ModelKey mk) {
        int i = 0;
        for (i = 0; i < fullRoutingPath.size(); i++) {
            if (mk.equals(fullRoutingPath.get(i).getModelKey())) {
                break;
            }
        }
        return i;
    }

    /**
     * Reuse previously created dummy host lp instances based on object key
     *
     * @param tnRef TN reference added to hostLP
     * @param lpRef LP reference added to hostLP
     * @return created or retrieved pathNode from previous call
     */
    private PathNode getOrCreateDummyHostLP(Reference tnRef, Reference lpRef) {
        PathNode pathNode = null;
        // Locking the map makes the check, the size read and the put one step for callers locking
        // the same map; ConcurrentMap alone would not stop two threads creating nodes for the same
        // key.
        synchronized (dummyHostLPMap) {
            String key = lpRef.getModelKey().getKey() + "-" + tnRef.getModelKey().getKey();
            if (dummyHostLPMap.containsKey(key)) {
                pathNode = dummyHostLPMap.get(key);
            } else {
                String lpName = lpRef.getName();
                try {
                    // On failure the name from the LP reference is kept and only a warning is
                    // logged.
                    lpName = (String) session.retrieve(lpRef.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
                } catch (Exception e) {
                    logger.warn("Exception while retrieving LP {}, TN {} names.", lpRef.getModelKey().getKey(), tnRef.getModelKey().getKey());
                }
                HostLPort hlp = new HostLPort();
                hlp.setHost(tnRef);
                hlp.setLogicalPort(lpRef);
                hlp.setName(lpName);
                // Synthetic keys count down from Long.MAX_VALUE: with an empty map the first id is
                // MAX_VALUE - 1 and the next MAX_VALUE - 2, so ids stay distinct while entries are
                // only added here.
                hlp.setModelKey(new ModelKey(tnRef.getModelKey().getCustomerId(), ObjectType.HOST_LOGICAL_PORT_VALUE,
                        Long.MAX_VALUE - (1 + dummyHostLPMap.size())));
                Node n = new Node(hlp.getModelKey().getKey()).setData(hlp);
                pathNode = new PathNode(n);
                dummyHostLPMap.put(key, pathNode);
            }
        }
        return pathNode;
    }

    /**
     * Builds a source half and a destination half that each end at an RTEP, appends an rtep tunnel
     * node to the source half, then joins the two with combinePath.
     */
    @Override
    public Path getPathAcrossSites(NumberedNetworkInterface srcNic, NumberedNetworkInterface destNic) throws Exception {
        logger.info("path across sites {} - {}", srcNic.getModelKey(), destNic.getModelKey());
        // If the source nic is not in the path, backtracking starts at the last entry; a null
        // result leaves no preferred edge.
        NSXTTransportNode srcTN = backtrackToGetTN(locate(srcNic.getModelKey()));
        ModelKey srcTnMk = srcTN == null ? null : srcTN.getModelKey();
        logger.info("srcTN {}", srcTnMk);

        /**
         * resolve source path till rtep
         * <nic> [-> <lp>] -> <rtep lp> -> <rtep>
         */
        Path srcPath = new Path();
        ModelKey srcEdgeForL2Fwd = getEdgeNodeForL2Forward(srcNic.getLayer2Network(), srcTnMk);
        logger.info("srcEdgeForL2Fwd {}", srcEdgeForL2Fwd);
        Reference srcRtepRef = selectRtep(srcEdgeForL2Fwd);
        logger.info("srcRtepRef {}", srcRtepRef);
        // When the chosen forwarding edge is the source's own transport node, the nic alone starts
        // the path; otherwise, including when srcTnMk is null, the full L2 path is used.
        if (srcEdgeForL2Fwd.equals(srcTnMk)) {
            logger.info("src rtep taken from same edge {}", srcEdgeForL2Fwd);
            srcPath.addPathNode(PathUtils.pathNode(srcNic.getModelKey()));
        } else {
            srcPath = nicToL2Path(srcNic);
            logger.info("src rtep taken from diff edge");
        }
        srcPath.addPathNode(getDummyLpForRtep(srcEdgeForL2Fwd, srcRtepRef, srcNic.getLayer2Network()));
        srcPath.addPathNode(PathUtils.pathNode(srcRtepRef.getModelKey()));

        /**
         * resolve destination path till rtep
         * <nic> [-> <lp>] -> <rtep lp> -> <rtep>
         */
        Path destPath = new Path();
        ModelKey destEdgeMk = null;
        ModelKey destEdgeForL2Fwd = null;
        // For a vnic destEdgeMk stays null, so no edge is preferred; other nics are cast to
        // RouterInterface and prefer the edge found from their VRF's position.
        if (ModelUtils.isVnic(destNic)) {
            destPath = nicToL2Path(destNic);
        } else {
            RouterInterface ri = (RouterInterface) destNic;
            ModelKey intVrfMK = ri.getInternalVrf() == null ? ri.getRouter().getModelKey() : ri.getInternalVrf().getModelKey();
            NSXTTransportNode destEdge = backtrackToGetTN(locate(intVrfMK));
            destEdgeMk = destEdge != null ? destEdge.getModelKey() : null;
            //no l2 path for ri, rather start with RI itself and add dummyLP for rtep tunnel path
            destPath.addPathNode(PathUtils.pathNode(destNic));
        }
        destEdgeForL2Fwd = getEdgeNodeForL2Forward(destNic.getLayer2Network(), destEdgeMk);
        logger.info("destEdgeForL2Fwd {}", destEdgeForL2Fwd);
        Reference destRtep = selectRtep(destEdgeForL2Fwd);
        logger.info("destRtep {}", destRtep);
        destPath.addPathNode(getDummyLpForRtep(destEdgeForL2Fwd, destRtep, destNic.getLayer2Network()));
        destPath.addPathNode(PathUtils.pathNode(destRtep.getModelKey()));

        //add tunnel node between rtep(s)
        ModelKey tunnelMk = new ModelKey(srcNic.getModelKey().getCustomerId(), 940,
                srcRtepRef.getModelKey().getObjectId() ^ destRtep.getModelKey().getObjectId());
        // The tunnel key XORs the two RTEP object ids, so swapping source and destination gives
        // the same key; ids 6 and 3 give 5.
        PropertyBag pb = new PropertyBag();
        pb.setProperty("type", "rtep");
        PathNode pn = PathUtils.pathNode(tunnelMk);
        pn.setPropertyBag(pb);
        // The tunnel node ends the source half, just before the halves are combined.
        srcPath.addPathNode(pn);

        return utils.combinePath(srcPath, destPath);
    }

    /**
     * Selects the edge node acting as active L2 forwarder for the layer2 network.
     * When several edge nodes are active, the preferred one is picked if it is among them.
     *
     * @param layer2Network   NSX-T L2 network
     * @param preferredEdgeMk Preferred Edge Model key to pick L2 forwarder from.
     * @return model key of the selected edge node
     * @throws Exception if the runtime cannot be read or no active edge node is found
     */
    private ModelKey getEdgeNodeForL2Forward(Reference layer2Network, ModelKey preferredEdgeMk) throws Exception {
        // A null runtime becomes an empty status set, which leads to error 7003 below.
        NSXTLayer2NetworkRuntime l2Runtime = (NSXTLayer2NetworkRuntime) session.get(layer2Network.getModelKey(), BaseCoreEntity.PropertyName._runtime.name()).get();
        Set<NSXTL2ForwarderStatus> l2ForwarderStatuses = l2Runtime == null ? new HashSet<>() : l2Runtime.getL2ForwarderStatuses();
        // Only statuses equal to "active", ignoring case, count, and repeated transport nodes
        // collapse into one set entry.
        Set<ModelKey> edges = l2ForwarderStatuses.stream()
                .filter(s -> "active".equalsIgnoreCase(s.getStatus())).map(NSXTL2ForwarderStatus::getTransportNode)
                .map(Reference::getModelKey).collect(Collectors.toSet());

        if (NullOrEmpty.isTrue(edges)) {
            logger.warn("Could not find edge node for rtep tunnel for l2 {} preferredEdgeMk {}", layer2Network.getModelKey(), preferredEdgeMk);
            String l2Name = (String) session.retrieve(layer2Network.getModelKey(), BaseCoreEntity.PropertyName._name.name()).get();
            throw new PathComputationException(7003,
                    ErrorCodes.getPathErrorMsg(String.format("Unable to locate active NSX-T Edge Node for inter site forwarder for layer2 %s", l2Name)));
        }

        // The preferred edge is chosen only among several active edges; with exactly one, that one
        // is returned whatever the preference.
        if (edges.size() > 1 && edges.contains(preferredEdgeMk)) {
            logger.info("found multiple edge nodes for l2 fwd, selecting preferred one {}", preferredEdgeMk);
            return preferredEdgeMk;
        }
        logger.info("found multiple edge nodes {} for l2 fwd, but could not select preferred one {}", edges, preferredEdgeMk);
        // Set iteration order is not specified, so without a usable preference any active edge may
        // be returned.
        return edges.iterator().next();
    }

    /**
     * Returns the first RTEP found on the edge, in unspecified order; when none exists, error 7002
     * is thrown with the edge's name from the session.
     */
    private Reference selectRtep(ModelKey edgeMk) throws Exception {
        Set<Reference> rteps = utils.traverseRelation(edgeMk, EDGE_RTEP_PATH, modelGraph);
        if (NullOrEmpty.isFalse(rteps)) {
            return rteps.iterator().next();
        }
        logger.warn("RTEP not found in edge node {}", edgeMk);
        String edgeName = (String) session.retrieve(edgeMk, BaseCoreEntity.PropertyName._name.name()).get();
        throw new PathComputationException(7002,
                ErrorCodes.getPathErrorMsg(String.format("Unable to locate RTEP in NSX-T Edge Node %s. Please check Edge's health", edgeName)));
    }

    private PathNode getDummyLpForRtep(ModelKey edgeMk, Reference rtepRef, Reference l2Ref) {
        // The cache key is built from the L2 network and the edge, so calls with the same pair
        // share one node, and its name is taken from the L2 network.
        PathNode dummyLpForRtep = getOrCreateDummyHostLP(new Reference(edgeMk), l2Ref);
        // The cached node's data is changed in place, so any earlier holder of this node sees the
        // RTEP logical port, the L2 network and the new property bag.
        HostLPort data = (HostLPort) dummyLpForRtep.getNode().getData();
        data.setLayer2Network(l2Ref);
        data.setLogicalPort(rtepRef);
        PropertyBag pb = new PropertyBag();
        pb.setProperty("type", "rtep");
        dummyLpForRtep.setPropertyBag(pb);
        return dummyLpForRtep;
    }
}
