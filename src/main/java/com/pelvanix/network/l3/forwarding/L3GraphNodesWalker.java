package com.pelvanix.network.l3.forwarding;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.pelvanix.common.utils.NullOrEmpty;
import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.core.layer3.L3GatewayNode;
import com.pelvanix.model.core.layer3.L3RouterNode;
import com.pelvanix.model.core.layer3.L3Tunnel;
import com.pelvanix.model.core.layer3.L3VPNSessionNode;
import com.pelvanix.model.core.layer3.L3VPNTunnelNode;
import com.pelvanix.model.core.system.ModelKey;
import com.pelvanix.model.graph.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class L3GraphNodesWalker {
    private final Logger logger = LoggerFactory.getLogger(getClass().getName());
    /**
     * These indexes point into the four-element list from walk(): 0 source session, 1 tunnel, 2
     * remote session, 3 remote VRF or gateway.
     */
    private final static int PEER_VRF_INDEX = 3;
    private final static int PEER_SESSION_INDEX = 2;

    /**
     * Walks the l3 graph to retrieve VRF -> session -> tunnel -> session -> remote vrf
     *
     * @param vrfVertex      VRF Vertex of the source router
     * @param srcVPNSessionMk source session MK
     * @return a list of vertices containing in the order src session vertex, vpn tunnel vertex,
     * remote session vertex and remote vrf vertex, or an empty list if the walk is incomplete
     */
    public final List<Vertex> walk(Vertex<Node> vrfVertex, ModelKey srcVPNSessionMk) {
        // walk() returns either all four hops or an empty list, never a partial path. So callers
        // may index up to 3 whenever the list is not empty.
        List<Vertex> vpnVertices = new ArrayList<>();
        Vertex srcVpnSessionVertex = getSourceVPNSessionVertex(vrfVertex, srcVPNSessionMk);
        if (srcVpnSessionVertex == null) {
            return Collections.emptyList();
        }
        vpnVertices.add(srcVpnSessionVertex);

        Vertex vpnTunnelVertex = getVPNTunnelVertex(srcVpnSessionVertex);
        if (vpnTunnelVertex == null) {
            return Collections.emptyList();
        }
        vpnVertices.add(vpnTunnelVertex);

        Vertex remoteVPNSessionVertex = getRemoteVPNSessionVertex(vpnTunnelVertex, srcVpnSessionVertex);
        if (remoteVPNSessionVertex == null) {
            return Collections.emptyList();
        }
        vpnVertices.add(remoteVPNSessionVertex);

        Vertex remoteVrfVertex = getRemoteVPNVertex(remoteVPNSessionVertex);
        if (remoteVrfVertex == null) {
            return Collections.emptyList();
        }
        vpnVertices.add(remoteVrfVertex);
        return vpnVertices;
    }

    /**
     * Given a vpnEnabled Vertex, return the connected vertex that matches the source session provided
     */
    final Vertex getSourceVPNSessionVertex(Vertex vpnEnabledVertex, ModelKey srcVPNSessionMk) {
        // Wrong input fails fast. Null gives NullPointerException, and a vertex that is not a
        // router or gateway gives IllegalArgumentException.
        Preconditions.checkNotNull(vpnEnabledVertex, "VRF is null");
        Preconditions.checkArgument(((Node) vpnEnabledVertex.getRawElement()).getData() instanceof L3RouterNode ||
                        ((Node) vpnEnabledVertex.getRawElement()).getData() instanceof L3GatewayNode,
                "Vertex should be of type router or gateway node %s", vpnEnabledVertex.getId());
        // The session is matched by the key of the model key, not by type.
        Vertex currentVertex = GraphWalkerHelper.getVertexOfTypeWithId(vpnEnabledVertex, srcVPNSessionMk.getKey());
        if (currentVertex != null) {
            logger.info("Found edge between VRF {} -> VPN Tunnel {}", currentVertex.getId(), srcVPNSessionMk);
            return currentVertex;
        }
        logger.warn("Could not find an edge from router {} to VPN source session {}", vpnEnabledVertex.getId(), srcVPNSessionMk);
        return null;
    }

    /**
     * Given a source VPN session, walk the graph and return the vpn tunnel vertex
     *
     * @param vpnSessionVertex local VPN session vertex
     * @return vertex representing VPN tunnel to the remote VPN site
     */
    final Vertex getVPNTunnelVertex(Vertex vpnSessionVertex) {
        Preconditions.checkNotNull(vpnSessionVertex, "VPN Session is null");
        Preconditions.checkArgument(((Node) vpnSessionVertex.getRawElement()).getData() instanceof L3VPNSessionNode,
                "Vertex should be of type VPN session %s", vpnSessionVertex.getId());
        Vertex currentVertex = GraphWalkerHelper.getVertexOfType(vpnSessionVertex, L3VPNTunnelNode.class);
        if (currentVertex != null) {
            logger.info("Found edge between VPN Session {} -> VPN Tunnel {}", vpnSessionVertex.getId(), currentVertex.getId());
            return currentVertex;
        }
        logger.warn("Could not find an edge from VPN session {} to VPN tunnel", vpnSessionVertex.getId());
        return null;
    }

    /**
     * For a given VPN tunnel vertex, traverse the graph and return the vertex representing the remote VPN site
     *
     * @param vpnTunnelVertex VPN tunnel vertex from source site to remote site
     * @return vertex representing the VPN session of the remote VPN site
     */
    final Vertex getRemoteVPNSessionVertex(Vertex vpnTunnelVertex, Vertex localSessionVertex) {
        Preconditions.checkNotNull(vpnTunnelVertex, "VPN Tunnel is null");
        Preconditions.checkArgument(((Node) vpnTunnelVertex.getRawElement()).getData() instanceof L3VPNTunnelNode,
                "Vertex should be of type VPN tunnel node %s", vpnTunnelVertex.getId());
        // The local session and any non-session neighbour are skipped, and the first other OUT
        // session neighbour is returned. If the tunnel has several others, edge order decides
        // which one wins.
        Iterable<Edge> edges = vpnTunnelVertex.getEdges(Direction.OUT);
        for (Edge e : edges) {
            Vertex currentVertex = e.getVertex(Direction.OUT);
            if (localSessionVertex.getId().equals(currentVertex.getId())
                    || !(((Node) currentVertex.getRawElement()).getData() instanceof L3VPNSessionNode)) {
                continue;
            }
            logger.info("Found edge between VPN Tunnel {} -> Remote VPN Session {}", vpnTunnelVertex.getId(), currentVertex.getId());
            return currentVertex;
        }
        logger.warn("Could not find an edge from VPN tunnel {} to VPN session", vpnTunnelVertex.getId());
        return null;
    }

    /**
     * For a given VPN session vertex on a remote VPN site, traverse the graph and return the vertex of the last VPN hop,
     * will be a VRF or a gateway
     *
     * @param vpnSessionVertex remote VPN session
     * @return vertex representing the remote VPN hop
     */
    final Vertex getRemoteVPNVertex(Vertex vpnSessionVertex) {
        Preconditions.checkNotNull(vpnSessionVertex, "VRF is null");
        Preconditions.checkArgument(((Node) vpnSessionVertex.getRawElement()).getData() instanceof L3VPNSessionNode,
                "Vertex should be of type session node");
        // A router is preferred over a gateway when the session links to both.
        Vertex currentVertex = GraphWalkerHelper.getVertexOfType(vpnSessionVertex, L3RouterNode.class);
        if (currentVertex != null) {
            logger.info("Found edge between VPN Session {} -> Remote VRF {}", vpnSessionVertex.getId(), currentVertex.getId());
            return currentVertex;
        }
        currentVertex = GraphWalkerHelper.getVertexOfType(vpnSessionVertex, L3GatewayNode.class);
        if (currentVertex != null) {
            logger.info("Found edge between VPN Session {} -> Remote Gateway {}", vpnSessionVertex.getId(), currentVertex.getId());
            return currentVertex;
        }

        logger.warn("Could not find an edge from VPN session {} to remote VRF", vpnSessionVertex.getId());
        return null;
    }

    /**
     * Returns every session directly reached by an OUT edge. The result is empty when there are
     * none.
     */
    public List<Vertex> getVpnSessionVertices(Vertex srcVrfVertex) {
        Preconditions.checkNotNull(srcVrfVertex, "VRF is null");
        Preconditions.checkArgument(((Node) srcVrfVertex.getRawElement()).getData() instanceof L3RouterNode ||
                        ((Node) srcVrfVertex.getRawElement()).getData() instanceof L3GatewayNode,
                "Vertex should be of type router or gateway node %s", srcVrfVertex.getId());
        Iterable<Edge> edges = srcVrfVertex.getEdges(Direction.OUT);
        List<Vertex> sessionVertices = Lists.newArrayList();
        for (Edge e : edges) {
            Vertex currentVertex = e.getVertex(Direction.OUT);
            Node node = (Node) currentVertex.getRawElement();
            // getClass().equals matches the exact class, so subclasses of L3VPNSessionNode are
            // left out. The preconditions above use instanceof instead.
            if (node.getData().getClass().equals(L3VPNSessionNode.class)) {
                sessionVertices.add(currentVertex);
            }
        }
        return sessionVertices;
    }

    public Vertex getRemoteVrf(Vertex<Node> srcVrfVertex, ModelKey srcVpnSessionMk) {
        Preconditions.checkNotNull(srcVrfVertex, "VRF is null");
        Preconditions.checkNotNull(srcVpnSessionMk, "Session MK is null");

        // Each call does a full walk of its own. getRemoteVrf and getRemoteSession repeat the same
        // work.
        List<Vertex> l3vpnVertices = walk(srcVrfVertex, srcVpnSessionMk);
        if (NullOrEmpty.isTrue(l3vpnVertices)) {
            logger.error("Incomplete VPN L3 Graph for vrf = {} for session {}", srcVrfVertex.getId(), srcVpnSessionMk.getKey());
            return null;
        }
        // walk() returned four vertices at this point, so PEER_VRF_INDEX is in range.
        return l3vpnVertices.get(PEER_VRF_INDEX);
    }

    public Vertex getRemoteSession(Vertex<Node> srcVrfVertex, ModelKey srcVpnSessionMk) {
        Preconditions.checkNotNull(srcVrfVertex, "VRF is null");
        Preconditions.checkNotNull(srcVpnSessionMk, "Session MK is null");

        List<Vertex> l3VpnVertices = walk(srcVrfVertex, srcVpnSessionMk);
        if (NullOrEmpty.isTrue(l3VpnVertices)) {
            logger.error("Incomplete VPN L3 Graph for vrf = {} for session {}", srcVrfVertex.getId(), srcVpnSessionMk.getKey());
            return null;
        }
        // walk() returned four vertices at this point, so PEER_SESSION_INDEX is in range.
        return l3VpnVertices.get(PEER_SESSION_INDEX);
    }

    /**
     * If the given srcVrf is a router node, it returns any outgoing DX tunnel
     * to a neighbouring VRF
     */
    public List<Vertex> getDXTunnelVertices(Vertex srcVrfVertex) {
        Preconditions.checkNotNull(srcVrfVertex, "VRF is null");
        List<Vertex> l3TunnelVertices = Lists.newArrayList();
        // A gateway or any non-router vertex gets an empty list, not an exception. The list is
        // mutable.
        if (!(((Node) srcVrfVertex.getRawElement()).getData() instanceof L3RouterNode)) {
            return l3TunnelVertices;
        }
        Iterable<Edge> edges = srcVrfVertex.getEdges(Direction.OUT);
        for (Edge e : edges) {
            Vertex currentVertex = e.getVertex(Direction.OUT);
            Node node = (Node) currentVertex.getRawElement();
            if (node.getData().getClass().equals(L3Tunnel.class)) {
                l3TunnelVertices.add(currentVertex);
            }
        }
        return l3TunnelVertices;
    }

    /**
     * srcVrfVertex is read only once a router endpoint is found. It is used to skip the tunnel's
     * own end and return the peer router.
     */
    public Vertex getPeerDXVrf(Vertex<Node> srcVrfVertex, Vertex<Node> l3TunnelVertex) {
        Preconditions.checkNotNull(l3TunnelVertex, "L3 Tunnel Vertex is null");
        Iterable<Edge> edges = l3TunnelVertex.getEdges(Direction.OUT);
        for (Edge e : edges) {
            Vertex currentVertex = e.getVertex(Direction.OUT);
            Node node = (Node) currentVertex.getRawElement();
            // The exact-class match means a gateway endpoint is never returned as a DX peer.
            if (node.getData().getClass().equals(L3RouterNode.class)) {
                //if L3 router vertex, should not be the same as the src vertex
                if (!currentVertex.getId().equals(srcVrfVertex.getId())) {
                    logger.info("Found edge between DX Tunnel {} -> Neighbour Routing Entity {}", l3TunnelVertex.getId(), currentVertex.getId());
                    return currentVertex;
                }
            }
        }

        logger.warn("Could not find an edge from DX tunnel {} to Neighbour Routing Entity", l3TunnelVertex.getId());
        return null;
    }
}
