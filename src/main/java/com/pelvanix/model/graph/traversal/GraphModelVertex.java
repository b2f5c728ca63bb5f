package com.pelvanix.model.graph.traversal;

import com.pelvanix.graph.traversal.Direction;
import com.pelvanix.graph.traversal.Edge;
import com.pelvanix.graph.traversal.Vertex;
import com.pelvanix.model.graph.Graph;
import com.pelvanix.model.graph.Node;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A node of a computed {@link Graph} as a traversal vertex. Its edges are the graph's edges at the
 * node; a BI edge counts as outgoing and incoming at both its ends. Each edge is seen from this
 * vertex: its OUT vertex is the node at the other end, its IN vertex this one.
 */
public class GraphModelVertex implements Vertex<Node> {

    private final Graph graph;
    private final Node node;

    /** @throws NullPointerException when the node is null (not in the graph) */
    public GraphModelVertex(Graph graph, Node node) {
        this.graph = graph;
        this.node = Objects.requireNonNull(node, "node");
    }

    public Graph getGraph() {
        return graph;
    }

    @Override
    public String getId() {
        return node.getId();
    }

    /** @return the node */
    @Override
    public Node getRawElement() {
        return node;
    }

    /**
     * @param labels edge relationships (CONNECTIVITY, CONTAINMENT); none means all
     */
    @Override
    public Iterable<Edge> getEdges(Direction direction, String... labels) {
        List<String> wanted = Arrays.asList(labels);
        List<Edge> edges = new ArrayList<>();
        String id = node.getId();
        for (com.pelvanix.model.graph.Edge edge : graph.getEdges()) {
            if (!wanted.isEmpty() && !wanted.contains(edge.getEdgeRelationship().name())) {
                continue;
            }
            boolean bi = edge.getEdgeDirection() == com.pelvanix.model.graph.Edge.EdgeDirection.BI;
            boolean from = id.equals(edge.getFromNodeId());
            boolean to = id.equals(edge.getToNodeId());
            if (direction != Direction.IN && (from || (bi && to))) {
                edges.add(new GraphModelEdge(this, from ? edge : edge.reverse()));
            }
            if (direction != Direction.OUT && (to || (bi && from))) {
                edges.add(new GraphModelEdge(this, to ? edge.reverse() : edge));
            }
        }
        return edges;
    }

    /** @return the vertices at the other end of getEdges(direction, labels); nodes not in the graph left out */
    @Override
    public Iterable<Vertex> getVertices(Direction direction, String... labels) {
        List<Vertex> vertices = new ArrayList<>();
        for (Edge edge : getEdges(direction, labels)) {
            Vertex v = edge.getVertex(Direction.OUT);
            if (v != null) {
                vertices.add(v);
            }
        }
        return vertices;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphModelVertex && ((GraphModelVertex) o).node.equals(node);
    }

    @Override
    public int hashCode() {
        return node.hashCode();
    }

    @Override
    public String toString() {
        return "GraphModelVertex(" + node.getId() + ")";
    }
}
