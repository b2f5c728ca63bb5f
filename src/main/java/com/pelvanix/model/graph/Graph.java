package com.pelvanix.model.graph;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import com.google.protobuf.Message;
import org.apache.commons.lang3.SerializationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Nodes by id and the edges between them. A BI (undirected) edge is stored once and is outgoing
 * from both its ends. The ids list names the objects the graph was computed for.
 */
public class Graph {

    /** Why a graph could not be computed in full. */
    public enum ErrorStatus {
        APP_FLOW_LIMIT_ERROR,
        NSXT_MP_CLUSTER_FETCH_ERROR
    }

    /** An error met while computing the graph, with an optional message. */
    public static class Error {
        private final ErrorStatus status;
        private String message;
        /** Details of the error by name, e.g. the count and the limit that was passed. */
        private final Map<String, Object> properties = new LinkedHashMap<>();

        @JsonCreator
        public Error(@JsonProperty("status") ErrorStatus status) {
            this.status = status;
        }

        public Error(ErrorStatus status, String message) {
            this.status = status;
            this.message = message;
        }

        public ErrorStatus getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public void addProperty(String name, Object value) {
            properties.put(name, value);
        }

        @Override
        public String toString() {
            return status + (message == null ? "" : ": " + message) + (properties.isEmpty() ? "" : " " + properties);
        }
    }

    private final Map<String, Node> nodes = new LinkedHashMap<>();
    private final List<Edge> edges = new ArrayList<>();
    private List<String> ids = new ArrayList<>();
    private PropertyBag propertyBag;
    private Error error;

    public Graph() {
    }

    /**
     * @return the node stored under the key, created with the given properties when there is none
     */
    public Node createNode(String key, PropertyBag propertyBag) {
        return nodes.computeIfAbsent(key, k -> new Node(k, propertyBag));
    }

    /** Adds the node; a node already stored under its id is kept. */
    public Node addNode(Node node) {
        Node existing = nodes.putIfAbsent(node.getId(), node);
        return existing != null ? existing : node;
    }

    public void addEdge(Edge edge) {
        edges.add(edge);
    }

    public Node getNode(String id) {
        return nodes.get(id);
    }

    public boolean containsNode(String id) {
        return nodes.containsKey(id);
    }

    public List<Node> getNodes() {
        return new ArrayList<>(nodes.values());
    }

    public List<Node> getNodes(Predicate<Node> predicate) {
        return nodes.values().stream().filter(predicate).collect(Collectors.toList());
    }

    public List<Edge> getEdges() {
        return edges;
    }

    public List<Edge> getOutgoingEdges(Node node) {
        return getOutgoingEdges(node.getId(), e -> true);
    }

    /**
     * @return the edges leaving the node that the predicate accepts; a BI edge that ends at the node
     * is given reversed, so that its to-node is always the neighbour
     */
    public List<Edge> getOutgoingEdges(String nodeId, Predicate<Edge> predicate) {
        List<Edge> out = new ArrayList<>();
        for (Edge edge : edges) {
            Edge candidate = null;
            if (nodeId.equals(edge.getFromNodeId())) {
                candidate = edge;
            } else if (edge.getEdgeDirection() == Edge.EdgeDirection.BI && nodeId.equals(edge.getToNodeId())) {
                candidate = edge.reverse();
            }
            if (candidate != null && predicate.test(candidate)) {
                out.add(candidate);
            }
        }
        return out;
    }

    /**
     * @return the nodes at the other end of the edges leaving the node (see
     * {@link #getOutgoingEdges(String, Predicate)}), in edge order; those the graph does not hold left out
     */
    public List<Node> getOutgoingNeighbours(Node node) {
        List<Node> neighbours = new ArrayList<>();
        for (Edge edge : getOutgoingEdges(node)) {
            Node neighbour = nodes.get(edge.getToNodeId());
            if (neighbour != null) {
                neighbours.add(neighbour);
            }
        }
        return neighbours;
    }

    /** The nodes as stored: each under its id, in the order given. */
    @JsonProperty("nodes")
    private void setNodes(List<Node> nodes) {
        this.nodes.clear();
        for (Node node : nodes) {
            addNode(node);
        }
    }

    /** @return the ids of all nodes of the graph */
    @JsonIgnore
    public Set<String> getAllIds() {
        return nodes.keySet();
    }

    public List<String> getIds() {
        return ids;
    }

    public void setIds(List<String> ids) {
        this.ids = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
    }

    public PropertyBag getPropertyBag() {
        return propertyBag;
    }

    public void setPropertyBag(PropertyBag propertyBag) {
        this.propertyBag = propertyBag;
    }

    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    /**
     * @return a copy with its own nodes, edges and property bags; the nodes' data is shared
     */
    public Graph deepClone() {
        return copy(false);
    }

    /**
     * @return a copy like {@link #deepClone()} whose nodes' data is copied too, where it can be (a
     * protobuf message or a serializable object); other data is shared
     */
    public Graph deepCloneData() {
        return copy(true);
    }

    @SuppressWarnings("unchecked")
    private Graph copy(boolean copyData) {
        Graph copy = new Graph();
        for (Node node : nodes.values()) {
            Node n = new Node(node.getId(), PropertyBag.copy(node.getPropertyBag()));
            Object data = node.getData();
            if (copyData && data instanceof Message) {
                data = ((Message) data).toBuilder().build();
            } else if (copyData && data instanceof Serializable) {
                data = SerializationUtils.clone((Serializable) data);
            }
            n.setData(data);
            copy.nodes.put(n.getId(), n);
        }
        for (Edge edge : edges) {
            copy.edges.add(new Edge(edge.getFromNodeId(), edge.getToNodeId(), edge.getEdgeRelationship(),
                    edge.getEdgeDirection(), PropertyBag.copy(edge.getPropertyBag())));
        }
        copy.ids = new ArrayList<>(ids);
        copy.propertyBag = propertyBag == null ? null : PropertyBag.copy(propertyBag);
        copy.error = error;
        return copy;
    }

    @Override
    public String toString() {
        return "Graph{nodes=" + nodes.size() + ", edges=" + edges.size() + "}";
    }
}
