/*
 * Picks the route-selection predicate used when walking the forwarding graph out of a source VRF.
 * getRouteSelectionPredicate first resolves the VRF key to a graph vertex; for Velocloud VRFs it
 * builds a router vertex on the fly. It then checks that the vertex carries L3Node data and
 * returns an AWS, VMC, NSX-T, Velocloud or generic predicate based on the node's class and router
 * subtypes. An L3VPN predicate is built before the branch choice so the VMC, NSX-T and generic
 * predicates can delegate VPN hops to it. The graph, session and helper services are fixed at
 * construction and handed into the predicates it creates.
 */
package com.pelvanix.network.l3.forwarding;

import com.google.common.base.Preconditions;
import com.pelvanix.common.utils.IPolicyManager;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.PredicateWithContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3Node;
import com.pelvanix.model.core.layer3.L3PeeringNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.core.utils.VelocloudModelUtils;
import com.pelvanix.model.graph.Node;
import com.pelvanix.model.graph.traversal.GraphModelGraph;
import com.pelvanix.model.protobufs.ObjectType;
import com.pelvanix.network.l3.AWSRouteSelectionPredicate;
import com.pelvanix.network.l3.NSXTRouteSelectionPredicate;
import com.pelvanix.network.l3.RouteSelectionPredicate;
import com.pelvanix.network.l3.VMCRouteSelectionPredicate;
import com.pelvanix.network.l3.VelocloudRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.hybridconnect.VmcDxRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.vpn.IL3VPNSessionSelector;
import com.pelvanix.network.l3.forwarding.vpn.L3VPNRouteSelectionPredicate;
import com.pelvanix.programs.layer3.L3VPNService;
import com.pelvanix.programs.layer3.SDWanHelper;
import com.pelvanix.programs.topology.NatService;
import com.pelvanix.programs.topology.VelocloudTopologyHelper;
import com.pelvanix.query.SearchUtils;
import com.pelvanix.storage.session.IReadSession;

import javax.annotation.Nullable;

public class RouteSelectionPredicateFactory
{
    private final Graph graph;
    private final IReadSession session;
    private final L3VPNService l3VPNService;
    private final L3VPNSessionSelectorFactory vpnSessionSelectorFactory;
    private final IPolicyManager policyManager;
    private final VelocloudTopologyHelper velocloudTopologyHelper;
    /**
     * May be null when the six-argument constructor is used; it is passed as is to the NSX-T and
     * generic predicates.
     */
    private final NatService natService;
    private final SearchUtils searchUtils;

    /**
     * Uses a fresh L3VPNSessionSelectorFactory and no NatService.
     */
    public RouteSelectionPredicateFactory(Graph graph, IReadSession session, L3VPNService l3VPNService,
            VelocloudTopologyHelper velocloudTopologyHelper, IPolicyManager policyManager, SearchUtils searchUtils)
    {
        this(graph, session, l3VPNService,
            new L3VPNSessionSelectorFactory(), velocloudTopologyHelper, policyManager, null, searchUtils);
    }

    public RouteSelectionPredicateFactory(Graph graph, IReadSession session, L3VPNService l3VPNService,
            L3VPNSessionSelectorFactory vpnSessionSelectorFactory, VelocloudTopologyHelper velocloudTopologyHelper,
            IPolicyManager policyManager, NatService natService, SearchUtils searchUtils)
    {
        this.graph = graph;
        this.session = session;
        this.l3VPNService = l3VPNService;
        this.vpnSessionSelectorFactory = vpnSessionSelectorFactory;
        this.velocloudTopologyHelper = velocloudTopologyHelper;
        this.policyManager = policyManager;
        this.natService = natService;
        this.searchUtils = searchUtils;
    }

    /**
     * Only fromVrf decides which predicate is returned. toVrf and destEP are forwarded only to the
     * predicates that accept them, and srcIp is not given to the NSX-T or generic predicate.
     */
    public PredicateWithContext<Vertex> getRouteSelectionPredicate(ModelKey fromVrf, ModelKey toVrf, String srcIp,
            String destinationIp, @Nullable ModelKey destEP)
    {
        Vertex<Node> vertex = getVertex(fromVrf);
        Node vertexElement = vertex.getRawElement();
        // Both checks throw NullPointerException and the type check throws
        // IllegalArgumentException, so a malformed vertex fails here before any predicate is
        // built.
        Preconditions.checkNotNull(vertexElement, "Programming error - Encountered vertex %s with no node set",
            vertex.getId());
        Object nodeData = vertexElement.getData();
        Preconditions.checkNotNull(vertexElement.getData(), "Programming error - Encountered node %s with no data set",
            vertexElement.getId());
        Preconditions.checkArgument(nodeData instanceof L3Node, "Node data %s is not an L3Node", vertex.getId());

        // The session selector depends on the concrete L3Node. The VPN predicate is built on every
        // call, even on the AWS and Velocloud paths that do not use it.
        IL3VPNSessionSelector vpnSessionSelector = vpnSessionSelectorFactory.getL3VPNSessionSelector(l3VPNService,
            (L3Node) nodeData);
        L3VPNRouteSelectionPredicate l3vpnPredicate = new L3VPNRouteSelectionPredicate(graph, vpnSessionSelector,
            srcIp, destinationIp);

        // Gateway and peering nodes are handled by the AWS route selection
        if (nodeData instanceof L3GatewayNode || nodeData instanceof L3PeeringNode)
        {
            return new AWSRouteSelectionPredicate(session, new AWSCloudRoutingService(session, graph), srcIp,
                destinationIp, destEP);
        }

        // The subtype tests run in a fixed order and the first hit wins. A router tagged with both
        // POLICYMANAGER_PROVIDER and AWS_VRF gets the VMC predicate, not the AWS one.
        if (nodeData instanceof L3RouterNode)
        {
            L3RouterNode routerNode = (L3RouterNode) nodeData;

            if (routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_NETWORK) ||
                    routerNode.getSubTypes().contains(ObjectType.POLICYMANAGER_PROVIDER))
            {
                return new VMCRouteSelectionPredicate(session, new VMCCloudRoutingService(session), l3vpnPredicate,
                        new VmcDxRouteSelectionPredicate(session), srcIp, destinationIp, destEP);
            }

            if (routerNode.getSubTypes().contains(ObjectType.AWS_VRF))
            {
                return new AWSRouteSelectionPredicate(session,
                        new AWSCloudRoutingService(session, graph), srcIp, destinationIp, destEP);
            }

            if (routerNode.getSubTypes().contains(ObjectType.NSXT_SERVICE_ROUTER))
            {
                return new NSXTRouteSelectionPredicate(destinationIp, session, graph, l3vpnPredicate,
                    velocloudTopologyHelper, new VmcDxRouteSelectionPredicate(session), toVrf, policyManager,
                    natService, searchUtils);
            }

            if (routerNode.getSubTypes().contains(ObjectType.VELOCLOUD_EDGE_SEGMENT_ROUTER))
            {
                return new VelocloudRouteSelectionPredicate(
                        new SDWanHelper.SDWANGraphWalker(session, graph, velocloudTopologyHelper),
                                srcIp, destinationIp, fromVrf, toVrf, destEP);
            }
        }
        // Fallback for L3Nodes that are neither gateway, peering nor router, and for routers that
        // carry none of the four subtypes tested above.
        return new RouteSelectionPredicate(destinationIp, session, graph, l3vpnPredicate,
            velocloudTopologyHelper, new VmcDxRouteSelectionPredicate(session), toVrf, policyManager, natService, searchUtils);
    }

    /**
     * Velocloud VRF keys are not looked up in the graph. A router node is synthesised by the
     * topology helper and wrapped in a new vertex, which requires the graph to be a
     * GraphModelGraph. A failed cast or a failed node build is rethrown as an unchecked
     * RuntimeException. Other keys are looked up by their key string.
     */
    private Vertex<Node> getVertex(ModelKey vrfKey)
    {
        Vertex<Node> vertex;
        if (VelocloudModelUtils.isVelocloudVrf(vrfKey)) {
            try {
                GraphModelGraph modelGraph = (GraphModelGraph) graph;
                vertex = modelGraph.createVertex(
                        velocloudTopologyHelper.createVelocloudRouterNode(vrfKey));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } else {
            vertex = graph.getVertex(vrfKey.getKey());
        }
        return vertex;
    }

    /**
     * Exposes the collaborators given at construction so callers can reuse the same instances.
     */
    public SearchUtils getSearchUtils() {
        return searchUtils;
    }

    public IPolicyManager getPolicyManager() {
        return policyManager;
    }


}
