/*
 * Decides, during graph traversal, whether a vertex may be used on an IPsec VPN path between one
 * fixed source and destination address. For a router vertex whose router has a VPN service, it
 * asks the injected session selector for a session reference. It then walks from that vertex to
 * the session and records the walked vertices in the traversal context as a visited segment.
 * Session and tunnel vertices are accepted as they come, and any other node type aborts traversal
 * with an exception.
 */
package com.pelvanix.network.l3.forwarding.vpn;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;
import com.pelvanix.graph.traversal.Graph;
import com.pelvanix.graph.traversal.TraversalContext;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.IpAddress;
import com.pelvanix.model.core.Reference;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3VPNSessionNode;
import com.pelvanix.model.core.layer3.L3VPNTunnelNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;
import com.pelvanix.network.l3.CloudRouteSelectionPredicate;
import com.pelvanix.network.l3.forwarding.L3GraphNodesWalker;

import java.util.List;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Selects virtual vrf and vpn entity nodes for ipsec vpn traffic.
 *
 */
public class L3VPNRouteSelectionPredicate extends CloudRouteSelectionPredicate {
    private static final Logger logger = LoggerFactory.getLogger(L3VPNRouteSelectionPredicate.class.getName());
    /**
     * The exact number of vertices the walker must return for a session path to be accepted;
     * addNodesToPath rejects any other size.
     */
    public static final int NUM_VPN_ENTITY_NODES = 4;
    private final Graph graph;
    private final IpAddress srcIp;
    private final IpAddress destinationIp;
    private final L3GraphNodesWalker walker;
    private final IL3VPNSessionSelector l3VPNSessionSelector;

    /**
     * Uses a fresh default walker; the package-private constructor lets a walker be supplied
     * instead.
     */
    public L3VPNRouteSelectionPredicate(Graph graph, IL3VPNSessionSelector l3VPNSessionSelector, String srcIp, String destIp) {
        this(graph, l3VPNSessionSelector, srcIp, destIp, new L3GraphNodesWalker());
    }

    @VisibleForTesting
    L3VPNRouteSelectionPredicate(Graph graph, IL3VPNSessionSelector l3VPNSessionSelector, String srcIp, String destIp,
                                 L3GraphNodesWalker walker) {
        this.graph = graph;
        this.l3VPNSessionSelector = l3VPNSessionSelector;
        // Both CIDR strings are parsed once here, so every apply call compares against the same
        // two addresses.
        this.srcIp = IpAddress.createFromCidr(srcIp);
        this.destinationIp = IpAddress.createFromCidr(destIp);
        this.walker = walker;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <K extends TraversalContext> boolean apply(@Nullable Vertex input, K context) {
        if (input == null) {
            logger.info("Vertex not specified for srcIp {} and destIp {}", this.srcIp, this.destinationIp);
            return false;
        }
        if (input.getRawElement() == null) {
            logger.warn("Malformed vertex node with key {} for srcIp {} and destIp {}", input.getId(), this.srcIp,
                    this.destinationIp);
            return false;
        }

        Node node = (Node) input.getRawElement();
        if (node.getData() instanceof L3RouterNode) {
            L3RouterNode routerNode = (L3RouterNode) node.getData();
            // A router without a VPN service is rejected, so session selection only runs for VRFs
            // that carry one.
            if (routerNode.getVpnService() == null) {
                return false;
            }
            ModelKey ipsecVpnServiceMk = routerNode.getVpnService().getModelKey();
            logger.info("Selecting L3 VPN session for IPsec VPN service {} on VRF {}", ipsecVpnServiceMk, input.getId());
            // The choice depends only on the address pair fixed at construction, not on the
            // vertex. A null reference, which NoOpVPNSessionSelector always returns, rejects the
            // vertex.
            Reference vpnSessionRef = this.l3VPNSessionSelector.select(this.srcIp, this.destinationIp);
            if (vpnSessionRef == null) {
                return false;
            }
            return addNodesToPath(input, vpnSessionRef, context);
        } else if (node.getData() instanceof L3VPNSessionNode) {
            return true;
        } else if (node.getData() instanceof L3VPNTunnelNode) {
            return true;
        } else {
            // Unknown node types stop the traversal with an unchecked exception rather than
            // returning false.
            throw Throwables.propagate(
                new IllegalArgumentException(String.format("Unsupported node type : %s", node.getData().getClass().getName())));
        }
    }

    /**
     * Expects the configured number of vpn nodes for success and add it to the path.
     */
    @Override
    protected boolean addNodesToPath(Vertex<Node> fromVertex, Reference nextHopRef, TraversalContext context) {
        // Walks from the router vertex toward the selected session's model key. With
        // NUM_VPN_ENTITY_NODES at 4, a walk of 3 or 5 vertices returns false and leaves the
        // context unchanged.
        List<Vertex> l3VpnNodes = this.walker.walk(fromVertex, nextHopRef.getModelKey());
        if (l3VpnNodes.size() != NUM_VPN_ENTITY_NODES) {
            return false;
        }
        context.addVisitedPathSegment(l3VpnNodes);
        return true;
    }
}
