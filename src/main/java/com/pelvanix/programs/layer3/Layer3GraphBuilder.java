/*
 * Assembles a layer-3 topology graph for one customer from layer-2 networks, logical routers,
 * cloud gateways, subnets, peerings and tunnels, and returns a deep copy of the result. The public
 * build method fills a single DefaultGraphBuilder in a fixed order: it adds L2 nodes first, then
 * routers and their interfaces, then gateways and the remaining cloud pieces. The order matters
 * because edges are only added when both endpoint nodes already exist. Routers are fetched from
 * the read session in batches of ten. Parent-VRF edges whose parent node is not yet present are
 * held back and added after every router has been processed. Optional IPsec VPN session and tunnel
 * nodes hang off routers and gateways whose VPN service matches a supplied session-VRF relation.
 */
package com.pelvanix.programs.layer3;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.model.aws.core.AWSVpnGateway;
import com.pelvanix.model.core.BaseCoreEntity;
import com.pelvanix.model.core.ICloudGateway;
import com.pelvanix.model.core.ICloudPeeringConnection;
import com.pelvanix.model.core.IEntity;
import com.pelvanix.model.core.ILayer2Network;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.RouterInterface;
import com.pelvanix.model.core.hybridconnect.aws.AWSDxTunnel;
import com.pelvanix.model.core.layer3.L3DeviceNode;
import com.pelvanix.model.core.layer3.L3L2NetworkNode;
import com.pelvanix.model.core.layer3.L3RouterInterfaceNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3VPNSessionNode;
import com.pelvanix.model.core.layer3.L3VPNTunnelNode;
import com.pelvanix.model.core.routing.LogicalRouter;
import com.pelvanix.model.core.routing.LogicalRouterHelper;
import com.pelvanix.model.core.routing.Route;
import com.pelvanix.model.core.routing.RouterDevice;
import com.pelvanix.model.core.routing.interfaces.ILogicalRouter;
import com.pelvanix.model.core.sdwan.SDWANLogicalRouter;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.ModelUtils;
import com.pelvanix.model.core.vpn.IPSecVPNService;
import com.pelvanix.model.graph.Edge;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.mapper.converter.LogicalRouterRuntimeUtil;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.model.utils.EntityUtils;
import com.pelvanix.model.vmware.nsxt.KeyValue;
import com.pelvanix.model.vmware.nsxt.core.NSXTServiceRouter;
import com.pelvanix.network.l3.forwarding.RoutingService;
import com.pelvanix.programlibrary.graphbuilders.DefaultGraphBuilder;
import com.pelvanix.programs.layer3.cloud.CloudLayer3RouterGraphHelperFactory;
import com.pelvanix.programs.layer3.cloud.ICloudLayer3RouterGraphHelper;
import com.pelvanix.programs.layer3.cloud.ILayer3GraphHelper;
import com.pelvanix.programs.layer3.cloud.IPSecL3VpnConnectivityResolver;
import com.pelvanix.programs.layer3.cloud.Layer3GraphHelperFactory;
import com.pelvanix.storage.session.IReadSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The unchecked suppression covers the generic session.get and graph node calls, whose result
 * types are inferred at each call site.
 */
@SuppressWarnings(value = "unchecked")
public class Layer3GraphBuilder {


    /**
     * Logger named after the runtime class; it is public, so other classes can reach it through
     * any instance.
     */
    public final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Source of every entity fetched while building; all reads go through its future-returning get
     * calls.
     */
    private final IReadSession session;
    /**
     * Used only to tag the error message when build fails.
     */
    private final int customerId;
    /**
     * Supplies the per-router helper used for routers that ModelUtils.isCloudLRType classes as
     * cloud routers.
     */
    private final CloudLayer3RouterGraphHelperFactory cloudGraphHelperFactory;
    /**
     * Supplies helpers keyed by ObjectType for subnets, DX tunnels, gateways and peering
     * connections.
     */
    private final Layer3GraphHelperFactory layer3GraphHelperFactory;

    /**
     * Resolves reference lists into entities, dropping references that resolve to null.
     */
    private EntityUtils entityUtils;

    /**
     * Only the session is null-checked here; the two helper factories are dereferenced later
     * without a check.
     */
    public Layer3GraphBuilder(IReadSession source,
                              int customerId,
                              CloudLayer3RouterGraphHelperFactory cloudGraphHelperFactory,
                              Layer3GraphHelperFactory layer3GraphHelperFactory) {

        Preconditions.checkNotNull(source, "entity source");
        this.session = source;
        this.customerId = customerId;
        this.cloudGraphHelperFactory = cloudGraphHelperFactory;
        this.layer3GraphHelperFactory = layer3GraphHelperFactory;

        entityUtils = new EntityUtils();
    }

    public Graph build(Iterable<ModelKey> routerMks,
                       Iterable<ILayer2Network> l2s,
                       Iterable<ICloudGateway> cloudGateways,
                       Iterable<ILayer2Network> awsSubnetL2s,
                       Iterable<ICloudPeeringConnection> cloudPeeringConnections,
                       Iterable<AWSDxTunnel> awsDxTunnels,
                       Iterable<ILayer2Network> cloudSubnetL2s,
                       Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> vrfRelations,
                       boolean enableL3VPNNetwork,
                       boolean enableVmcDxNetworking,
                       boolean enableCloudNetworking,
                       Set<Reference> layer3NetworkRouters) {

        // One builder is shared by every step below, so node keys (entity model keys) must be
        // unique across all entity kinds.
        DefaultGraphBuilder graphBuilder = DefaultGraphBuilder.newBuilder();

        try {
            // L2 nodes must exist before routers, because router-interface edges to an L2 are
            // skipped when its node is absent.
            buildL2Graph(l2s, graphBuilder);

            // Routers go in before cloud gateways and peerings so that helpers and tunnel code can
            // link to router nodes that are already present.
            buildRouterGraph(routerMks, vrfRelations, enableL3VPNNetwork, enableCloudNetworking, graphBuilder, layer3NetworkRouters);

            // Gateway failures are caught per gateway inside this call, so one bad gateway does
            // not abort the whole build.
            buildCloudGatewayGraph(cloudGateways, enableL3VPNNetwork, graphBuilder, vrfRelations);

            // A single AWS_SUBNET helper is reused for every subnet in the loop.
            ILayer3GraphHelper builder = layer3GraphHelperFactory.getGraphHelper(ObjectType.AWS_SUBNET);

            for (ILayer2Network l2Subnet : awsSubnetL2s) {
                logger.info("Adding AWS subnet {}", l2Subnet.getModelKey());
                builder.build(session, graphBuilder, l2Subnet);
            }

            buildCloudPeeringGraph(cloudPeeringConnections, graphBuilder);

            if (enableVmcDxNetworking) {
                logger.info("VMC DX networking is enabled. Adding DX peerings");
                ILayer3GraphHelper graphHelper = layer3GraphHelperFactory.getGraphHelper(ObjectType.AWS_DX_TUNNEL);
                for (AWSDxTunnel dxPeeringConfig : awsDxTunnels) {
                    logger.info("Adding dxPeeringConfig {}", dxPeeringConfig.getModelKey());
                    graphHelper.build(session, graphBuilder, dxPeeringConfig);
                }
            } else {
                logger.info("VMC DX networking is not enabled. Skipping DX peerings");
            }

            if (enableCloudNetworking) {
                ILayer3GraphHelper graphHelper = layer3GraphHelperFactory.getGraphHelper(ObjectType.CLOUD_SUBNET);
                for (ILayer2Network l2Subnet : cloudSubnetL2s) {
                    logger.info("Adding Cloud Subnets {}", l2Subnet.getModelKey());
                    graphHelper.build(session, graphBuilder, l2Subnet);
                }
            }

            // The returned graph is a deep copy of the builder's data, so later changes to node
            // data objects held here do not reach it.
            Graph graph = graphBuilder.build();
            return graph.deepCloneData();
        } catch (Exception e) {
            String msg = String.format(
                    "Error in computing l3 graph error [%s] customerId [%s]",
                    e.getMessage(), customerId);

            logger.error(msg, e);
            // RuntimeExceptions are rethrown unchanged; only checked exceptions fall through to
            // the wrapping below, which adds the message and customer id.
            Throwables.propagateIfInstanceOf(e, RuntimeException.class);
            throw new RuntimeException(msg, e);
        }
    }

    /**
     * Adds each router's node, interfaces and VPN pieces, collecting parent-VRF edges that cannot
     * be added yet into cachedEdgeNodesList. Router keys are read in batches: with 23 keys,
     * counter hits 10 and 20 and triggers two fetches, then the trailing check fetches the last 3.
     */
    private void buildRouterGraph(Iterable<ModelKey> routerMks,
                                  Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> vrfRelations,
                                  boolean enableL3VPNNetwork,
                                  boolean enableCloudNetworking,
                                  DefaultGraphBuilder graphBuilder,
                                  Set<Reference> layer3NetworkRouters) throws Exception {

        // Each KeyValue holds a parent VRF key and a router-interface key whose edge was deferred
        // because the parent node did not yet exist.
        List<KeyValue> cachedEdgeNodesList = Lists.newArrayList();
        List<ModelKey> batch = new ArrayList<>();
        int BATCH_SIZE = 10;
        int counter = 0;

        for (ModelKey routerMk : routerMks) {
            batch.add(routerMk);
            counter++;

            if (counter % BATCH_SIZE == 0) {
                List<ILogicalRouter> routers = fetchRouters(batch);
                for (ILogicalRouter router : routers) {
                    processRouter(router, vrfRelations, enableL3VPNNetwork, enableCloudNetworking, graphBuilder, layer3NetworkRouters, cachedEdgeNodesList);
                }
                // Clearing the batch after each fetch keeps every key in exactly one fetch.
                batch.clear();
            }
        }

        // Fetches the partial last batch; this is skipped when the count is an exact multiple of
        // ten, because the loop has already cleared the batch.
        if (!batch.isEmpty()) {
            List<ILogicalRouter> routers = fetchRouters(batch);
            for (ILogicalRouter router : routers) {
                processRouter(router, vrfRelations, enableL3VPNNetwork, enableCloudNetworking, graphBuilder, layer3NetworkRouters, cachedEdgeNodesList);
            }
        }

        // Deferred edges are added only here, after all batches, when any parent VRF that appears
        // among the routers has its node.
        cachedEdgeNodesList.forEach(cachedEdgeNodes -> addBidirectionalEdgesForNodes(graphBuilder, cachedEdgeNodes.getKey(), cachedEdgeNodes.getValue()));
    }

    /**
     * Issues all reads of a batch at once, then blocks on Guava's allAsList, which keeps input
     * order and fails as a whole if any single read fails.
     */
    private List<ILogicalRouter> fetchRouters(List<ModelKey> routerMks) throws Exception {
        List<ListenableFuture<ILogicalRouter>> futures = new ArrayList<>();
        for (ModelKey routerMk : routerMks) {
            futures.add(session.get(routerMk, BaseCoreEntity.PropertyName._canonical.name()));
        }
        return Futures.allAsList(futures).get();
    }

    /**
     * Adds one router to the graph. Routers that fail shouldProcessVrf are dropped before anything
     * is recorded. Accepted routers are added to the caller's layer3NetworkRouters set, which acts
     * as an output. Cloud routers are delegated wholly to a cloud helper and get no interface
     * processing here.
     */
    private void processRouter(ILogicalRouter router, Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> vrfRelations, boolean enableL3VPNNetwork, boolean enableCloudNetworking, DefaultGraphBuilder graphBuilder, Set<Reference> layer3NetworkRouters, List<KeyValue> cachedEdgeNodesList) throws Exception {
        if (!shouldProcessVrf(enableCloudNetworking, router)) return;

        layer3NetworkRouters.add(Reference.createCanonicalRef(router));
        logger.info("Adding router {}", router.getModelKey());

        if (ModelUtils.isCloudLRType(router)) {
            // Cloud VRFs are left out of the graph when cloud networking is off.
            if (!enableCloudNetworking && router.isCloudVrf()) return;

            logger.info("Encountered cloud router {}", router.getModelKey());
            ICloudLayer3RouterGraphHelper builder = cloudGraphHelperFactory.getCloudRouterGraphHelper(router, session);
            builder.build(session, graphBuilder, router);

            if (enableL3VPNNetwork) {
                logger.info("L3 VPN network feature enabled. Computing VPN relations");
                handleL3VPNOnRouter(graphBuilder, vrfRelations, router);
            }

            return;
        }

        Node<L3RouterNode> node = getL3RouterNode(graphBuilder, router);
        // The router node is added before the standby check, so a standby service router still
        // appears in the graph, just flagged inactive.
        graphBuilder.addNode(node);

        if (enableL3VPNNetwork) {
            if(LogicalRouterHelper.isNsxtSRRouter(router)) {
                if(!isNSXTServiceRouterInActiveMode(router)){
                    node.getData().setActive(false);
                    logger.info("Skipping L3 VPN graph nodes for NSXT router {} in standby mode",
                            router.getModelKey());
                    // A standby service router returns before VPN handling and before
                    // processRouterInterfaces, so its interfaces get no nodes or edges.
                    return;
                } else {
                    logger.info("Building L3 VPN graph nodes for NSXT router {} in active mode",
                            router.getModelKey());
                }
            }
            handleL3VPNOnRouter(graphBuilder, vrfRelations, router);
        }

        // Interfaces are processed only when the early returns above were not taken.
        processRouterInterfaces(graphBuilder, router, cachedEdgeNodesList);
    }

    /**
     * Null routers and SD-WAN VRFs are always rejected; cloud VRFs are accepted only when cloud
     * networking is enabled.
     */
    private boolean shouldProcessVrf(boolean enableCloudNetworking, ILogicalRouter router) {
        return router != null
                && !router.isSdwanVrf()
                && (enableCloudNetworking || !router.isCloudVrf());
    }

    private void processRouterInterfaces(DefaultGraphBuilder graphBuilder, ILogicalRouter router, List<KeyValue> cachedEdgeNodesList) throws Exception {
        // Check if Tier router and skip routerInterface processing as it will be processed for Provider Router
        if (LogicalRouterHelper.isNsxtTierRouter(router)) {
            logger.info("Wont process router interfaces from NSX-T tier router {}, they will be processed by internal router(s)",
                    router.getModelKey().getKey());
            return;
        }

        // References that resolve to null are dropped, so the loop below sees only existing
        // interfaces.
        List<RouterInterface> routerInterfaces = entityUtils.resolveReferencesRemoveNull(
                router.getRouterInterfaces(), session);

        // Keys in this map are lowercased interface names; it is empty for router kinds that
        // getUplinkInterfacesWithNextHop does not handle, so none of their interfaces become
        // uplinks.
        Map<String, Set<IpAddress>> infToNextHops = Layer3GraphBuilder.this.getUplinkInterfacesWithNextHop(router);
        // get router interfaces based on ids
        for (RouterInterface ri : routerInterfaces) {

            logger.info("Adding router interface {}", ri.getObjectGuid());

            // create
            Node<L3RouterInterfaceNode> n = graphBuilder.createNode(ri.getModelKey().getKey(), null);

            L3RouterInterfaceNode riNode = new L3RouterInterfaceNode();
            riNode.setKey(n.getId());
            riNode.setAddresses(ri.getIpAddresses());
            riNode.setInterfaceName(ri.getInterfaceName());
            riNode.setRouterInterface(Reference.createCanonicalRef(ri));
            riNode.setConnected(ri.isConnected());
            riNode.setMtu(ri.getMtu());
            riNode.setLbState(ri.getLbState());

            if (ri.getRouterInterfaceType() != null) {
                riNode.setRouterInterfaceType(ri.getRouterInterfaceType().name());
            }

            Set<String> uplinkInfNames = infToNextHops.keySet();

            // Lowercased to match the lowercased keys of infToNextHops; for example, an interface
            // "Uplink-1" matches a default route on "UPLINK-1" through the shared key "uplink-1".
            String riName = ri.getInterfaceName().toLowerCase();


            // On service routers, internal routing ports are never uplinks, even when a default
            // route points at them; this check runs before the uplink-name match.
            if (LogicalRouterHelper.isNsxtSRRouter(router) && "INTERNAL_ROUTING_PORT".equalsIgnoreCase(ri.getRouterPortType())) {
                riNode.setUplink(false);
            } else if (uplinkInfNames.contains(riName)) {
                riNode.setUplink(true);
                riNode.setNextHops(infToNextHops.get(riName));
            }

            n.setData(riNode);
            // add
            graphBuilder.addNode(n);

            logger.info("Adding edges router {} router interface {}", router.getObjectGuid(), ri.getObjectGuid());
            // Every interface is linked both ways to its owning router node.
            addBidirectionalEdgesForNodes(graphBuilder, router.getModelKey().getKey(), riNode.getKey());

            // nsx-t tier interface
            if (ri.getInternalVrf() != null &&
                    (LogicalRouterHelper.isNsxtSRRouter(router) || LogicalRouterHelper.isNsxtDRRouter(router))) {

                Reference parentVrf = router.getParentVrf();
                if (parentVrf != null) {

                    logger.info("Adding edges nsx-t tier router {} router interface {}", parentVrf.getModelKey().getKey(), riNode.getKey());

                    if (graphBuilder.isNodeExist(parentVrf.getModelKey().getKey())) {
                        addBidirectionalEdgesForNodes(graphBuilder, parentVrf.getModelKey().getKey(), riNode.getKey());
                    } else {
                        logger.info("Parent vrf node - {} doesn't exist in graph", parentVrf.getModelKey().getKey());
                        logger.info("Adding parentVrf- {} and RouterInterfaceNode - {} to cachedEdgeNodesList", parentVrf.getModelKey().getKey(), riNode.getKey());
                        KeyValue kv = new KeyValue();
                        kv.setKey(parentVrf.getModelKey().getKey());
                        kv.setValue(riNode.getKey());
                        cachedEdgeNodesList.add(kv);
                    }
                }
            }

            if (ri.getLayer2Network() != null) {
                // Blocks on the L2 fetch; the edge is made only if buildL2Graph already added that
                // L2's node, otherwise the interface stays unlinked to it and an error is logged.
                ILayer2Network l2 = session.<ILayer2Network>get(ri.getLayer2Network().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
                if (l2 != null) {
                    logger.info("Adding edges l2 {} router interface {}", l2.getObjectGuid(), ri.getObjectGuid());
                    if (graphBuilder.isNodeExist(l2.getModelKey().getKey())) {
                        addBidirectionalEdgesForNodes(graphBuilder, l2.getModelKey().getKey(), riNode.getKey());
                    } else {
                        logger.error("L2 node not present in graph l2 {}", l2.getModelKey().getKey());
                    }
                }
            } else {
                logger.warn("No L2 for Router Interface {}", ri.getObjectGuid());
            }
        }

        // Physical and Pan routers also get a containment edge to the device hosting them.
        if (router.isPhysicalRouter() || router.isPanRouter()) {
            RouterDevice routerDevice = (RouterDevice) session.get(router.getRouterDevice().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();

            Reference associatedDevice = null;
            // Only the first associated device is used; any others are ignored.
            Iterator<Reference> iterator = routerDevice.getAssociatedDevices().iterator();
            if (iterator.hasNext()) {
                associatedDevice = iterator.next();
            }

            if (associatedDevice != null) {

                Node<L3DeviceNode> deviceNode = graphBuilder.createNode(associatedDevice.getModelKey().getKey(), null);
                L3DeviceNode device = new L3DeviceNode();
                device.setKey(deviceNode.getId());
                device.setDevice(associatedDevice);
                deviceNode.setData(device);
                graphBuilder.addNode(deviceNode);
                // Containment is one-directional, from router to device, unlike the paired edges
                // used elsewhere.
                graphBuilder.addEdge(router.getModelKey().getKey(), associatedDevice.getModelKey().getKey(), Edge.EdgeRelationship.CONTAINMENT, Edge.EdgeDirection.UNI);
            } else {
                logger.error("Associated Device is null for router {}", router.getModelKey());
            }
        }
    }

    /**
     * Adds two directed edges, one each way, so the link can be walked from either node.
     */
    private void addBidirectionalEdgesForNodes(DefaultGraphBuilder graphBuilder, String srcNode, String destNode) {
        graphBuilder.addDirectedEdge(srcNode, destNode);
        graphBuilder.addDirectedEdge(destNode, srcNode);
    }

    /**
     * Builds, but does not add, the router node; the caller adds it.
     */
    private Node<L3RouterNode> getL3RouterNode(DefaultGraphBuilder graphBuilder, ILogicalRouter router) throws Exception {
        Node<L3RouterNode> node = graphBuilder.createNode(router.getModelKey().getKey(), null);
        L3RouterNode routerNode = new L3RouterNode();

        routerNode.setKey(node.getId());
        routerNode.setName(router.getName());
        routerNode.setNatEnabled(router.isNatEnabled());
        routerNode.setChildVrfs(router.getChildVrfs());
        routerNode.setVpnService(router.getIpsecVPNService());

        // For NSX edge VRFs the VPN service may be cleared first, which changes the
        // ipsecVpnEnabled flag set just below.
        if (LogicalRouterHelper.isNsxEdgeVrf((LogicalRouter) router)) {
            handleL3VPNOnNSXRouter(router, routerNode);
        }
        // a router with a VPN service (an NSX edge's only when the service has sessions) is IPsec VPN enabled
        routerNode.setIpsecVpnEnabled(routerNode.getVpnService() != null);
        if (LogicalRouterHelper.isSDWANEdgeSegmentVrf((LogicalRouter) router)) {
            // SD-WAN edge segment VRFs are cloud-VPN enabled exactly when their router reports B2B
            // VPN.
            routerNode.setCloudVpnEnabled(((SDWANLogicalRouter) router).isB2BVPN());
        }

        if (router.getParentVrf() != null) {
            String parentKey = router.getParentVrf().getModelKey().getKey();
            logger.info("parent key {} for router {}", parentKey, routerNode.getKey());
            // parentKey records the parent VRF's model key, the same key that the parent's node
            // uses.
            routerNode.setParentKey(parentKey);
        }

        // Subtypes are copied only when present, so an empty subtype set leaves the node's own
        // default in place.
        if (!router.getSubTypesEnum().isEmpty()) {
            routerNode.setSubTypes(router.getSubTypesEnum());
        }

        // Associated VRFs are appended to the node's existing set rather than replacing it.
        routerNode.getAssociatedVrfs().addAll(((LogicalRouter) router).getAssociatedVrfs());
        node.setData(routerNode);
        return node;
    }

    /**
     * Adds one node per L2 network, keyed by its model key, with no edges; edges come later from
     * router interfaces and helpers.
     */
    private void buildL2Graph(Iterable<ILayer2Network> l2s, DefaultGraphBuilder graphBuilder) {
        //Add Layer 2's.
        for (ILayer2Network l2 : l2s) {
            logger.info("Adding L2 {}", l2.getObjectGuid());
            Node<L3L2NetworkNode> n = graphBuilder.createNode(l2.getModelKey().getKey(), null);
            L3L2NetworkNode l2Node = new L3L2NetworkNode();
            l2Node.setKey(n.getId());
            l2Node.setLayer2Network(Reference.createCanonicalRef(l2));
            l2Node.setNetworkAddresses(l2.getNetworkAddresses());
            n.setData(l2Node);
            graphBuilder.addNode(n);
        }
    }

    /**
     * Clears the node's VPN service when the fetched service exists but NullOrEmpty.isTrue reports
     * its session list, leaving ipsecVpnEnabled false for that router.
     */
    private void handleL3VPNOnNSXRouter(ILogicalRouter router, L3RouterNode routerNode) throws Exception {
        // if nsx gateway router is attached with vpn service but without any vpn session
        if (router.getIpsecVPNService() != null) {
            IPSecVPNService vpnSvc = session.<IPSecVPNService>get(router.getIpsecVPNService().getModelKey(), BaseCoreEntity.PropertyName._canonical.name()).get();
            if (vpnSvc != null && NullOrEmpty.isTrue(vpnSvc.getIpsecVPNSessions())) {
                routerNode.setVpnService(null);
            }
        }
    }

    /**
     * Adds VPN session and tunnel nodes for relations whose local IPsec service key equals this
     * router's service key. Routers without a VPN service are skipped entirely.
     */
    private void handleL3VPNOnRouter(DefaultGraphBuilder graphBuilder,
                                     Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> vrfRelations,
                                     ILogicalRouter router) {

        if (router.getIpsecVPNService() != null) {
            logger.info("Adding L3 VPN entities for router {}. Number of vrf relations {}", router.getModelKey(),
                    vrfRelations.size());
            // Logs every relation, not just matching ones, to show what was available for this
            // router.
            for (IPSecL3VpnConnectivityResolver.SessionVRFRelation r : vrfRelations) {
                String routerVrfRelation = String.format("Local VRF : %s, Local IPsec session : %s, IPSec service : " +
                                "%s, Router : %s", r.getLocalVpnSessionDescriptor().getAssociatedVrfMk(),
                        r.getLocalVpnSessionDescriptor().getIpsecVPNSessionMk(),
                        r.getLocalVpnSessionDescriptor().getIpsecVPNServiceMK(),
                        router.getModelKey());
                logger.info("Debug - {}", routerVrfRelation);
            }

            Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> filtered =
                    vrfRelations.stream()
                            .filter(r -> r.getLocalVpnSessionDescriptor().getIpsecVPNServiceMK()
                                    .equals(router.getIpsecVPNService().getModelKey()))
                            .collect(Collectors.toSet());
            // No matching relation means this router gets no session or tunnel nodes.
            if (filtered.isEmpty()) {
                logger.warn("No L3 VPN Session VRF relations found for router {}", router.getModelKey());
                return;
            }

            addTunnelNodesToGraph(graphBuilder, router, filtered);
        }
    }

    /**
     * Adds each gateway through the helper for its object type, then attaches VPN session and
     * tunnel nodes for AWS VPN gateways when L3 VPN is on.
     */
    private void buildCloudGatewayGraph(Iterable<ICloudGateway> cloudGateways,
                                        boolean enableL3VPNNetwork,
                                        DefaultGraphBuilder graphBuilder,
                                        Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> vrfRelations) throws Exception {

        for (ICloudGateway cloudGateway : cloudGateways) {
            try {
                logger.info("Adding gateway {}", cloudGateway.getModelKey());
                // ObjectType.valueOf throws for a type name with no enum constant; the catch below
                // logs it and moves to the next gateway.
                ILayer3GraphHelper builder = layer3GraphHelperFactory.getGraphHelper(ObjectType.valueOf(cloudGateway.getModelKey().getObjectType()));
                builder.build(session, graphBuilder, cloudGateway);
                if (cloudGateway instanceof AWSVpnGateway) {
                    AWSVpnGateway awsVpnGateway = (AWSVpnGateway) cloudGateway;
                    if (enableL3VPNNetwork && awsVpnGateway.getAwsIPSecVPNService() != null) {

                        Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> filtered =
                                vrfRelations.stream()
                                        .filter(r -> r.getLocalVpnSessionDescriptor().getIpsecVPNServiceMK()
                                                .equals(awsVpnGateway.getAwsIPSecVPNService().getModelKey()))
                                        .collect(Collectors.toSet());
                        if (filtered.isEmpty()) {
                            // Skips to the next gateway; nothing else in this iteration remains to
                            // be done.
                            continue;
                        }

                        addTunnelNodesToGraph(graphBuilder, awsVpnGateway, filtered);
                    }
                }
            } catch (Exception e) {
                logger.error("Error when building cloud gateway graph for gateway {}", cloudGateway.getModelKey(), e);
            }
        }
    }

    /**
     * Adds each peering connection through the helper for its object type; any failure is logged
     * and the rest continue.
     */
    private void buildCloudPeeringGraph(Iterable<ICloudPeeringConnection> cloudPeeringConnections,
                                        DefaultGraphBuilder graphBuilder) throws Exception {

        for (ICloudPeeringConnection cloudPeeringConnection : cloudPeeringConnections) {
            try {
                logger.info("Adding cloud peering connection {}", cloudPeeringConnection.getModelKey().getKey());
                ILayer3GraphHelper builder = layer3GraphHelperFactory.getGraphHelper(ObjectType.valueOf(cloudPeeringConnection.getModelKey().getObjectType()));
                builder.build(session, graphBuilder, cloudPeeringConnection);
            } catch (Exception ex) {
                logger.error("Error when creating cloud peering graph {}", cloudPeeringConnection.getModelKey(), ex);
            }
        }
    }

    /**
     * For each relation, adds or updates a VPN session node and a tunnel node, links the routing
     * entity to the session and the session to the tunnel, both ways. Tunnels are merged across
     * relations: two relations sharing tunnel T with sessions S1 and S2 leave T holding both
     * session references and linked to both sessions.
     */
    private void addTunnelNodesToGraph(DefaultGraphBuilder graphBuilder,
                                       IEntity routingEntity,
                                       Set<IPSecL3VpnConnectivityResolver.SessionVRFRelation> filtered) {

        for (IPSecL3VpnConnectivityResolver.SessionVRFRelation relation : filtered) {
            try {

                String l3vpnSessionId = relation.getLocalVpnSessionDescriptor().getIpsecVPNSessionMk().getKey();
                L3VPNSessionNode l3VpnSession = new L3VPNSessionNode();
                l3VpnSession.setKey(l3vpnSessionId);
                l3VpnSession.setVpnService(new Reference(relation.getLocalVpnSessionDescriptor().getIpsecVPNServiceMK()));

                // The session node's data is replaced on every relation, while the tunnel below
                // keeps and extends its existing data.
                Node<L3VPNSessionNode> l3vpnSessionNode = graphBuilder.getOrCreateNode(l3vpnSessionId);
                l3vpnSessionNode.setData(l3VpnSession);
                graphBuilder.addNode(l3vpnSessionNode);

                // The routing entity is linked only if its node is already in the graph; a gateway
                // whose helper did not add a node gets no edge.
                if (graphBuilder.isNodeExist(routingEntity.getModelKey().getKey()) && graphBuilder.isNodeExist(l3VpnSession.getKey())) {
                    addBidirectionalEdgesForNodes(graphBuilder, routingEntity.getModelKey().getKey(), l3VpnSession.getKey());
                }

                String tunnelId = relation.getLocalVpnSessionDescriptor().getTunnelMk().getKey();

                Node<L3VPNTunnelNode> tunnelNode = graphBuilder.getOrCreateNode(tunnelId);
                // Reuses tunnel data from an earlier relation so that service and session
                // references accumulate rather than overwrite.
                L3VPNTunnelNode tunnel = tunnelNode.getData() != null ? tunnelNode.getData() : new L3VPNTunnelNode();

                // add vpn and vpn session references
                tunnel.setKey(tunnelId);
                Set<Reference> vpnServiceRefs = tunnel.getVpnServices();
                vpnServiceRefs.add(new Reference(relation.getLocalVpnSessionDescriptor().getIpsecVPNServiceMK()));
                tunnel.setVpnServices(vpnServiceRefs);

                Set<Reference> vpnSessionRefs = tunnel.getVpnSessions();
                vpnSessionRefs.add(new Reference(relation.getLocalVpnSessionDescriptor().getIpsecVPNSessionMk()));
                tunnel.setVpnSessions(vpnSessionRefs);

                tunnelNode.setData(tunnel);
                graphBuilder.addNode(tunnelNode);

                if (graphBuilder.isNodeExist(l3VpnSession.getKey()) && graphBuilder.isNodeExist(tunnel.getKey())) {
                    graphBuilder.addDirectedEdge(l3VpnSession.getKey(), tunnel.getKey());
                    graphBuilder.addDirectedEdge(tunnel.getKey(), l3VpnSession.getKey());
                }
            } catch (Exception ex) {
                logger.error("Error when adding tunnel nodes to graph for vpn relation {} on routing entity {}",
                        relation,
                        routingEntity.getModelKey(),
                        ex);
            }
        }
    }

    /**
     * Maps lowercased interface names to the next-hop addresses of default routes leaving through
     * them. Only distributed, edge and NSXT routers are examined; every other router returns an
     * empty map.
     */
    private Map<String, Set<IpAddress>> getUplinkInterfacesWithNextHop(ILogicalRouter router) throws Exception {
        // uplink interfaces are those that carry a default route
        if (router.isDistributedRouter() || router.isEdgeRouter() || LogicalRouterHelper.isNsxtRouter(router)) {
            List<Route> routes = entityUtils.resolveReferencesRemoveNull(LogicalRouterRuntimeUtil.getRoutes(session, router.getModelKey()), session);
            RoutingService rs = new RoutingService();
            // RoutingService picks out the default routes from the router's resolved route list.
            rs.addAllRoutes(routes);
            Set<Route> defaultRoutes = rs.getDefaultRoutes();
            Map<String, Set<IpAddress>> infToNextHopsMap = new HashMap<>();
            String infName;
            for (Route r : defaultRoutes) {
                // Default routes without an interface name cannot be tied to an interface and are
                // skipped.
                if (r.getInterfaceName() == null)
                    continue;
                infName = r.getInterfaceName().toLowerCase();
                Set<IpAddress> nextHops = infToNextHopsMap.get(infName);
                if (nextHops == null) {
                    nextHops = new HashSet<>();
                    infToNextHopsMap.put(infName, nextHops);
                }
                // Several default routes on the same interface collect into one set, so duplicate
                // next hops collapse.
                nextHops.add(r.getNextHopIp());
            }
            return infToNextHopsMap;
        }
        return Collections.emptyMap();
    }

    /**
     * True only for a non-null router whose subtypes include either of the two POLICYMANAGER
     * types.
     */
    public static boolean isPolicyManagerRouter(ILogicalRouter router) {
        return router != null && NullOrEmpty.isFalse(router.getSubTypesEnum())
                && (router.getSubTypesEnum().contains(ObjectType.POLICYMANAGER_PROVIDER)
                || router.getSubTypesEnum().contains(ObjectType.POLICYMANAGER_NETWORK));
    }

    /**
     * Decides whether an NSXT service router is active. The preconditions run outside the try and
     * throw for a null or non-service router. Every later failure (no device reference, missing
     * device, wrong device type, fetch error) yields false, which processRouter treats as standby.
     */
    @VisibleForTesting
    boolean isNSXTServiceRouterInActiveMode(ILogicalRouter router) throws Exception {
        Preconditions.checkNotNull(router, "Router cannot be null");
        Preconditions.checkArgument(LogicalRouterHelper.isNsxtSRRouter(router),
                "Router %s is not a NSXT service router",
                router.getModelKey());

        if(router.getRouterDevice() == null) {
            logger.warn("No router device found for router {}. Assuming standby router", router.getModelKey());
            // Gracefully return false
            return false;
        }

        try {
            ModelKey routerDeviceMk = router.getRouterDevice().getModelKey();
            RouterDevice device = session.<RouterDevice>get(routerDeviceMk,
                    BaseCoreEntity.PropertyName._canonical.name()).get();
            if (device == null) {
                logger.warn("Router device {} does not exist for router {}",
                        routerDeviceMk,
                        router.getModelKey());
                // Gracefully return false
                return false;
            }

            if (!(device instanceof NSXTServiceRouter)) {
                logger.warn("Router device {} for NSXT service router {} is not a NSXT " +
                                "service router device",
                        device.getModelKey(),
                        router.getModelKey());
                // Gracefully return false
                return false;
            }
            // Actual check is here
            return ((NSXTServiceRouter) device).getActiveTransportNode() != null;
        } catch (Exception ex) {
            logger.error("Error when performing NSXT service router active mode check for router {}: ",
                    router.getModelKey(),
                    ex);
            return false;
        }
    }
}
